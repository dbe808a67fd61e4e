package linkchecker.interfaces;

import java.util.stream.Stream;

import linkchecker.WebResource;

/**
 * A filter run over all resources once the crawl is done.
 */
public interface DeferredFilter extends BaseFilter {

	void analyse(Stream<WebResource> resources, ResourceSource source);
}
