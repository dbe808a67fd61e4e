package linkchecker.interfaces;

import java.io.PrintStream;
import java.util.stream.Stream;

import linkchecker.WebResource;

/**
 * Writes the resources and their issues to a stream.
 */
public interface Reporter {

	void report(Stream<WebResource> resources, PrintStream out);
}
