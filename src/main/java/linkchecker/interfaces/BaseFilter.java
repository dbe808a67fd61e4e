package linkchecker.interfaces;

import java.net.URI;
import java.util.Set;

/**
 * Common base of all filters named on the command line.
 */
public interface BaseFilter {

	/**
	 * @param paths the start URIs of the crawl
	 */
	void init(Set<URI> paths);
}
