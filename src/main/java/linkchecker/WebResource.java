package linkchecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Representation of a request to download a single URI, the outcome of that request, and any issues found during
 * processing the content.
 */
public final class WebResource implements Serializable {
	/**
	 * Status boundaries are compared as half-open ranges. The timeouts are in milliseconds, as
	 * passed to HttpURLConnection.
	 */
	private static final long serialVersionUID = 1L;
	static final int HTTP_OK = 200;
	static final int HTTP_REDIRECT_BLOCK = 300;
	static final int HTTP_CLIENT_ERROR_BLOCK = 400;
	static final int HTTP_SERVER_ERROR_BLOCK = 500;
	static final int CONNECT_TIMEOUT = 2_500;
	static final int READ_TIMEOUT = 12_000;
	private final URI uri;

	/**
	 * True for 300 to 399 inclusive.
	 */
	static boolean isStatusRedirect(final int statusCode) {
		return statusCode >= HTTP_REDIRECT_BLOCK && statusCode < HTTP_CLIENT_ERROR_BLOCK;
	}

	/**
	 * Every code from 400 upward counts as an error, including codes above 599.
	 */
	static boolean isStatusError(final int statusCode) {
		return statusCode >= HTTP_CLIENT_ERROR_BLOCK;
	}

	/**
	 * These hold URIs rather than WebResources, so each referrer or target is counted once no
	 * matter how often it links.
	 */
	private final Set<URI> sources = new HashSet<>(32);

	private final Set<URI> targets = new HashSet<>(32);

	private final Set<String> unresolved = new HashSet<>(32);

	private final List<Issue> issues = new ArrayList<>(8);

	private PageClassification type;
	private int statusCode;
	private String contentType;
	private URI location;
	private int contentLength;

	/**
	 * Create a representation of a resource that should be fetched.
	 *
	 * @param target the URL that should be requested during processing
	 */
	public WebResource(final URI target) {
		// Starts as UNCHECKED with status 0. Non-HTTP URIs keep this state after fetch().
		this.uri = target;
		type = PageClassification.UNCHECKED;
		statusCode = 0;
		contentLength = 0;
		contentType = null;
		location = null;
	}

	/**
	 * The hashcode of two WebReferences must be identical if the point to the same URL.
	 */
	@Override
	public int hashCode() {
		// Identity is the URI alone, so sets of resources deduplicate by URL whatever their status
		// or issues.
		return uri.hashCode();
	}

	/**
	 * Two WebReferences are equal if their URLs are equal.
	 *
	 * @param other the other object to compare to
	 * @return its equality status
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof WebResource) {
			return ((WebResource) other).getUri().equals(uri);
		}
		return false;
	}

	/**
	 * Open a connection to the requested URL and get an input stream for its contents.
	 *
	 * @return an open stream to read a document from, if available
	 */
	public Optional<InputStream> fetch() {
		InputStream dataStream = null;
		String locationHeader = null;

		try {
			final URL url = uri.toURL();

			final URLConnection baseConn = url.openConnection();
			// For non-HTTP schemes nothing is requested, the status stays 0 and an empty Optional
			// is returned.
			if (baseConn instanceof HttpURLConnection) {
				final HttpURLConnection conn = (HttpURLConnection) baseConn;
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				// Redirects are not followed here, so the 3xx status and its Location header stay
				// visible and the target is recorded as a link.
				conn.setInstanceFollowRedirects(false);
				conn.connect();

				// Status and headers are read first. getInputStream throws an IOException for error
				// responses, so it is not asked for them: they keep their status and HTTP issue.
				setStatusCode(conn.getResponseCode());
				contentType = conn.getContentType();
				contentLength = conn.getContentLength();
				locationHeader = conn.getHeaderField("Location");
				dataStream = isStatusError(statusCode) ? null : conn.getInputStream();
			}

		} catch (final MalformedURLException ex) {
			addFatalIssue("IO Error", "Malformed URL " + uri);
		} catch (final UnknownHostException ex) {
			addFatalIssue("IO Error", "Error on " + uri + ": " + ex.getMessage());
			// An unknown host is reported as 404, so it also gets an "HTTP 4XX" issue next to the
			// IO error.
			setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
		} catch (final IOException ex) {
			addFatalIssue("IO Error", "Error opening " + uri + ": " + ex.getMessage());
			// Other IO failures such as timeouts or refused connections become 503 and also get an
			// "HTTP 5XX" issue.
			setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		// A redirect without a Location header is classified as ERROR but gets no issue of its
		// own.
		if (isStatusRedirect(statusCode)) {
			if (locationHeader == null) {
				this.type = PageClassification.ERROR;
			} else {
				this.type = PageClassification.REDIRECT;
				handleRedirect(locationHeader);
			}

		}
		return Optional.ofNullable(dataStream);
	}

	private void handleRedirect(final String locationHeader) {
		try {
			final URI next = uri.resolve(locationHeader);
			targets.add(next);
			location = next;
		} catch (NullPointerException | IllegalArgumentException ex) {
			this.type = PageClassification.ERROR;
			location = null;
			addFatalIssue("Invalid Location Header",
					"Unable to resolve Location Header in redirect (code " + statusCode + ", Location: "
							+ locationHeader + ", Error: " + ex + ')');
		}
	}

	/**
	 * Add a status code ot this resource request. Updated the state variables accordingly and create issues for failed
	 * requests.
	 *
	 * @param statusCode the received status code
	 */
	private void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
		// Each call resets the type, so statuses that are not 200, 3xx or at least 400 (e.g. 204)
		// end as UNKNOWN.
		this.type = PageClassification.UNKNOWN;
		if (statusCode == HTTP_OK) {
			this.type = PageClassification.SUCCESS;
		}
		if (isStatusRedirect(statusCode)) {
			this.type = PageClassification.REDIRECT;
		}
		if (isStatusError(statusCode)) {
			// Codes from 500 upward are server errors and 400 to 499 are client errors. Either way
			// the type becomes ERROR.
			if (statusCode >= HTTP_SERVER_ERROR_BLOCK) {
				addFatalIssue("HTTP 5XX", "Page not failed to load (status " + statusCode + ')');
			} else {
				addFatalIssue("HTTP 4XX", "Page not found (status " + statusCode + ')');
			}
			this.type = PageClassification.ERROR;
		}
	}

	/**
	 * @return the URI requested
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * @return the received status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return potential classifications of this resource
	 */
	public PageClassification getType() {
		return type;
	}

	/**
	 * @return the received content type or {@code null} if request failed
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the URI received in a location header
	 */
	public URI getLocation() {
		return location;
	}

	/**
	 * @return the number of resources referencing this page
	 */
	public int countSources() {
		return sources.size();
	}

	/**
	 * @return all recorded sources for this resource (maybe empty, but not {@code null})
	 */
	public Set<URI> getSources() {
		return Collections.unmodifiableSet(sources);
	}

	/**
	 * @return the current count of issues found on this page (after the latest parsing stage)
	 */
	public int countIssues() {
		return issues.size();
	}

	/**
	 * @return a stream of the current list of issues for this resource (may be empty, but not {@code null})
	 */
	public Stream<Issue> getIssues() {
		return issues.stream();
	}

	/**
	 * Add a resource that provides a link to this one.
	 *
	 * @param source the resource referencing this
	 * @return {@code true} if the resource was previously unknown as a reference
	 */
	boolean addSource(final WebResource source) {
		return sources.add(source.getUri());
	}

	boolean addTarget(final WebResource followed) {
		return targets.add(followed.getUri());
	}

	/**
	 * Add a fatal issue to the list of issues for this URI, for example if the resource did not load or caused errors
	 * during parsing. This is a utility method to add this common type of {@link Issue}s.
	 *
	 * @param reason a type key for this issue, reported under "linkchecker.FatalError"
	 * @param details the message to report
	 * @return the result of {@link java.util.List#add(Object)}
	 */
	boolean addFatalIssue(final String reason, final String details) {
		// Line and column 0 mark an issue with no position in the document.
		return issues.add(new Issue(Severity.ERROR, "linkchecker.FatalError", reason, details, 0, 0));
	}

	/**
	 * Add an issue to the (pre-filled) collection of issues for this URI.
	 *
	 * @param issue the {@link Issue} to add
	 * @return the result of {@link java.util.List#add(Object)}
	 * @see #addFatalIssue(java.lang.String, java.lang.String)
	 */
	public boolean addIssue(final Issue issue) {
		return issues.add(issue);
	}

	/**
	 * Provide a textual overview of this link.
	 *
	 * @return an information string about this reference
	 */
	@Override
	public String toString() {
		// contentLength is -1 when the server sent no length, and is printed as "-1b".
		return String.format("%s - Status %d %s (%s, %db) with %d issues. Referrers: %d, References: %d", uri,
				statusCode, type.name(), contentType, contentLength, issues.size(), sources.size(), targets.size());
	}

}
