package linkchecker.contentfilters;

import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import linkchecker.WebResource;
import linkchecker.interfaces.ContentFilter;

/**
 * Utility content filter checking only HTML resources on the hosts of the start URIs or their subdomains.
 */
public abstract class SelfHostHTMLOnlyContentFilter implements ContentFilter {

	private final Set<String> hosts = new HashSet<>(8);

	protected SelfHostHTMLOnlyContentFilter() {
		super();
	}

	/**
	 * Limit to HTML requests only for with the same hosts as the {@code startURIs}.
	 *
	 * @param paths contains the hosts to allow
	 */
	@Override
	public final void init(final Set<URI> paths) {
		// Hosts of the start URIs. URIs without a host are dropped, and with no hosts nothing is
		// ever checked.
		hosts.addAll(paths.stream().map(URI::getHost).filter(Objects::nonNull).collect(Collectors.toList()));
	}

	/**
	 * Check only HTML files if the host of the URI matches one of the common hosts.
	 *
	 * @param content a stream to read document contents from
	 * @param resource a resource describing the current download attempt
	 *
	 */
	@Override
	public final void examineContents(final InputStream content, final WebResource resource) {
		final String resourceHost = resource.getUri().getHost();
		final String contentType = resource.getContentType();
		// The prefix test accepts parameters such as "text/html; charset=utf-8" and is
		// case-sensitive.
		if (contentType == null || !contentType.startsWith("text/html")) {
			return;
		}
		if (resourceHost == null) {
			// probably bad URI, should be reported elsewhere
			return;
		}

		if (hosts.stream().noneMatch(host -> isHostMatching(host, resourceHost))) {
			return;
		}

		actualCheckContents(content, resource);
	}

	public static boolean isHostMatching(final String desiredHost, final String observedHost) {
		return desiredHost.equalsIgnoreCase(observedHost) || observedHost.endsWith('.' + desiredHost);
	}

	protected abstract void actualCheckContents(InputStream content, WebResource resource);
}
