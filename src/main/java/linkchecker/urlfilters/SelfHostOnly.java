package linkchecker.urlfilters;

import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import linkchecker.WebResource;
import linkchecker.contentfilters.SelfHostHTMLOnlyContentFilter;
import linkchecker.interfaces.URLFilter;

/**
 * Follow links found on pages of the hosts of the start URIs or their subdomains only, so every link of the site
 * itself is checked and the crawl does not run over other sites.
 */
public final class SelfHostOnly implements URLFilter {

	private final Set<String> hosts = new HashSet<>(8);

	@Override
	public void init(final Set<URI> paths) {
		hosts.addAll(paths.stream().map(URI::getHost).filter(Objects::nonNull).collect(Collectors.toList()));
	}

	@Override
	public boolean shouldFollow(final WebResource resource, final URI target) {
		final String resourceHost = resource.getUri().getHost();
		return resourceHost != null
				&& hosts.stream().anyMatch(host -> SelfHostHTMLOnlyContentFilter.isHostMatching(host, resourceHost));
	}
}
