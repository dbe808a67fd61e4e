package linkchecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Pattern;

import linkchecker.interfaces.ContentFilter;
import linkchecker.interfaces.URLFilter;
import linkchecker.lib.StringUtil;

/**
 * An instance of a thread that is responsible for interrogating a @WebResource
 */
final class URLProcessingThread extends Thread {

    /**
     * Pattern matching absolute http(s) URLs, link-bearing attributes and CSS
     * url(...) references
     */
    private static final Pattern URI_PATTERN = Pattern.compile("(?:https?://[^\\s\"'><]+| (?:href|data-uri|data-url|url|uri|src|ref)=\"[^\"]+\"|url\\([^d][^)]+\\);)",
		Pattern.CASE_INSENSITIVE);

    private final URLProcessor processor;

    private final Collection<URLFilter> urlFilters;

    private final Collection<ContentFilter> contentFilters;

    URLProcessingThread(URLProcessor processor,
	    int id,
	    Collection<URLFilter> urlFilters,
	    Collection<ContentFilter> contentFilters) {
	// Joining the processor's thread group lets activeCount track this worker. Daemon status keeps
	// it from holding the JVM open.
	super(processor, "Resolver " + id);
	setDaemon(true);
	this.processor = processor;
	this.urlFilters = urlFilters;
	this.contentFilters = contentFilters;
    }

    @Override
    public void run() {
	while (!isInterrupted()) {
	    try {
		// Get the currently lined up resource with a timeout; stop once
		// no work arrives within the timeout
		WebResource currentLink = this.processor.poll();

		// Null means no work arrived for QUEUE_TIMEOUT (10) seconds. The worker ends, and
		// once all have ended waitForCompletion returns.
		if (currentLink == null) break;
		lookup(currentLink);

	    } catch (InterruptedException e) {
		// Catching the interrupt clears the flag, so stop here: shutdown interrupts to end workers
		break;
	    } catch (Throwable ex) {
		// Any other failure is logged and the loop continues, so one bad resource does not end the
		// worker.
		URLProcessor.LOGGER.log(Level.SEVERE, "Error in main processing loop", ex);
	    }
	}
    }

    /**
     * The main utility method of the class. It handles the lookup of a link
     * and all resulting processing steps and updates the link with various
     * de/classifications as it progresses.
     *
     * @param resource
     *            The resource to look up
     */
    private void lookup(WebResource resource) {
	Optional<InputStream> stream = resource.fetch();

	URI location = resource.getLocation();
	String mime = resource.getContentType();

	// Nothing is scanned or filtered unless both a content type and a body are present.
	if (mime != null && stream.isPresent()) {
	    if (location != null) {
		// Every URL filter must accept. With no URL filters, allMatch is true and the location is
		// always followed.
		boolean follow = this.urlFilters
		    .stream()
		    .allMatch(filter -> filter.shouldFollow(resource, location));
		
		/*
		 * Recheck for redirect but set source to the used resource so we don't
		 * get too tangled in the graph
		 */
		if (follow) {
		    processor.submit(location, resource);
		}
	    }

	    try (InputStream dataStream = stream.get()) {
		// Read fully once so link scanning and each content filter can get their own fresh stream
		// over the same bytes.
		byte[] contents = URLProcessingThread.readContents(dataStream);

		// Handle text pages (HTML, XML, CSS, SVG, etc)
		if (mime.startsWith("text/") || mime.contains("xml")) {
		    try (InputStream in = new ByteArrayInputStream(contents);) {
			this.followLinks(mime, in, resource);
		    } catch (IOException ex) {
			URLProcessor.LOGGER.log(Level.SEVERE, "Error following links", ex);
		    }
		}

		// Content filters run for every content type, not only text.
		this.contentFilters.forEach(filter -> URLProcessingThread.dispatchToContentFilters(resource, contents, filter));
	    } catch (IOException ex) {
		// On a read failure no links are scanned, no content filter runs, and the resource gets a
		// fatal issue.
		resource.addFatalIssue("IO Error", "Error reading contents: " + ex.getMessage());
	    }
	} else if (stream.isPresent()) {
	    // Without a content type the body is not read, but its stream is still closed.
	    try {
		stream.get().close();
	    } catch (IOException ex) {
		URLProcessor.LOGGER.log(Level.SEVERE, "Error closing stream", ex);
	    }
	}
    }

    private static void dispatchToContentFilters(WebResource resource,
	    byte[] contents,
	    ContentFilter filter) {
	// Everything thrown, Errors included, is caught per filter, so one failing filter does not
	// stop the rest.
	try (InputStream in = new ByteArrayInputStream(contents)) {
	    filter.examineContents(in, resource);
	} catch (Throwable ex) {
	    resource.addFatalIssue("Error in Content Filter",
		    "Error running content filter " + filter.getClass().getName() + ": " + ex.getMessage());
	    URLProcessor.LOGGER.log(Level.SEVERE, "Error in content filter " + filter, ex);
	}
    }

    /**
     * Read from a stream to a byte array
     *
     * @param inputStream
     *            The stream to read from.
     * @return The data from the stream as a byte array
     * @throws IOException
     *             If I/O fails.
     */
    private static byte[] readContents(InputStream inputStream)
	    throws IOException {
	try (ByteArrayOutputStream result = new ByteArrayOutputStream();) {
	    byte[] buffer = new byte[4096];
	    int length;
	    while ((length = inputStream.read(buffer)) != -1) {
		result.write(buffer, 0, length);
	    }
	    inputStream.close();
	    return result.toByteArray();
	}
    }

    void followLinks(final String mime,
	    final InputStream in,
	    final WebResource resource) {
	/*
	 * Get the resource URI with the fragment stripped
	 */
	URI current = normaliseCurrentUrl(resource);

	/*
	 * Scan through the returned stream looking for urls
	 */
	try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
	    // HTML is treated like XML so that entities in attribute values are unescaped before
	    // resolving.
	    final boolean isXml = mime.contains("xml") || mime.contains("text/html");
	    // A horizon of 0 lets each search run to the end of input. Each call resumes after the
	    // previous match.
	    for (String potential = scanner.findWithinHorizon(URLProcessingThread.URI_PATTERN, 0);
		    potential != null;
		    potential = scanner.findWithinHorizon(URLProcessingThread.URI_PATTERN, 0)) {
		potential = URLProcessingThread.cleanUriString(potential, isXml);

		/*
		 * Any data: URIs can be ignored as these are actual documents rather
		 * than pointers to documents; mailto: links are skipped as well.
		 */
		if (potential.startsWith("data:")
		        || potential.startsWith("mailto:")) {
		    continue;
		}

		/*
		 * Create and normalise the absolute URI for the specified link
		 */
		try {
		    // Relative links resolve against the fragment-free page URI. Malformed text makes
		    // resolve throw IllegalArgumentException, which is recorded as INFO below.
		    URI next = current.resolve(potential);

		    /*
		     * Check that all the filters deem the location to be accessible
		     */
		    if (this.urlFilters.stream().allMatch(filter -> filter.shouldFollow(resource, next))) {
			this.processor.submit(next, resource);
		    } else {
			// Refused links are kept as IGNORE issues holding the raw link text. The position is
			// unknown, so 0 and 0.
			resource.addIssue(new Issue(Severity.IGNORE,
			URLFilter.class,
			"Link not followed",
			potential,
			0,
			0));
		    }
		} catch (final IllegalArgumentException ex) {
		    resource.addIssue(new Issue(Severity.INFO,
			    URLFilter.class,
			    "Link not understood",
			    potential + ": " + ex,
			    0,
			    0));
		}

	    }
	}
    }

    /**
     * Worked examples: ` src="img/a.png"` becomes `img/a.png`, and `url(x.png);` becomes `x.png`.
     */
    private static String cleanUriString(String potential,
	    final boolean isXml) {
	String parsed = potential;
	/*
	 * For XML and HTML data, strip out HTML entities
	 */
	if (isXml) {
	    parsed = StringUtil.unEscapeHtml(parsed).toString();
	}

	/*
	 * Strip url(...) - don't think any of this regex will trap this - if it
	 * does the code will need another update.
	 */
	if (parsed.endsWith(");")) {
	    // Keeps the text between the first '(' and the final ");".
	    parsed = parsed.substring(parsed.indexOf('(') + 1, parsed.length() - 2);
	} else if (parsed.endsWith(")") && parsed.indexOf('(') < 0) {
	    // A closing parenthesis after an absolute URL, as in url(http://...), is dropped; one that
	    // closes a parenthesis of the URL itself stays.
	    parsed = parsed.substring(0, parsed.length() - 1);
	}

	/*
	 * Clean up any escaped "-quoted values which break the regex
	 */
	if (parsed.endsWith("\\\"")) {
	    // Keeps the text between the first and the last \" pair.
	    parsed = parsed.substring(0, parsed.length() - 2);
	    parsed = parsed.substring(parsed.indexOf("\\\"") + 2);
	}

	/*
	 * Strip url=" - this isn't ideal but don't think any of the regex options
	 * will trap this.
	 */
	if (parsed.endsWith("\"")) {
	    // Keeps the text between the first and the last '"'.
	    parsed = parsed.substring(0, parsed.length() - 1);
	    parsed = parsed.substring(parsed.indexOf('"') + 1);
	}

	return parsed;
    }

    private static URI normaliseCurrentUrl(WebResource resource) {
	/*
	 * Get the resource URI with the fragment stripped
	 */
	URI current = resource.getUri();

	// Normalize location to have a trailing slash where needed
	if (current.getPath().isEmpty()) {
	    current = current.resolve("/");
	}

	return URLProcessor.getSanitisedUri(current);
    }
}
