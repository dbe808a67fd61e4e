package linkchecker.interfaces;

import java.net.URI;
import java.util.Optional;

import linkchecker.WebResource;

/**
 * Looks up the resources recorded during a crawl.
 */
public interface ResourceSource {

	Optional<WebResource> getResource(URI uri);
}
