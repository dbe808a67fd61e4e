package linkchecker.deferredfilters;

import java.net.URI;
import java.util.Set;
import java.util.stream.Stream;

import linkchecker.Issue;
import linkchecker.PageClassification;
import linkchecker.Severity;
import linkchecker.WebResource;
import linkchecker.interfaces.DeferredFilter;
import linkchecker.interfaces.ResourceSource;

/**
 * Reports each broken link on the pages that hold it.
 */
public final class BrokenLinks implements DeferredFilter {

	@Override
	public void init(final Set<URI> paths) {
		// Nothing to keep
	}

	@Override
	public void analyse(final Stream<WebResource> resources, final ResourceSource source) {
		// Sequential: a page's issue list is not safe for concurrent adds, and one page may link to
		// several broken resources.
		resources.sequential()
			.filter(resource -> resource.getType() == PageClassification.ERROR)
			.forEach(broken -> broken.getSources().forEach(uri -> source.getResource(uri)
				.ifPresent(page -> page.addIssue(new Issue(Severity.ERROR, BrokenLinks.class, "Broken Link",
						"Link to " + broken.getUri() + " is broken (status " + broken.getStatusCode() + ')', 0, 0)))));
	}
}
