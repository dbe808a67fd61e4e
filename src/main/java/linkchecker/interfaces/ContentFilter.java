package linkchecker.interfaces;

import java.io.InputStream;

import linkchecker.WebResource;

/**
 * A filter that examines the contents of each fetched resource.
 */
public interface ContentFilter extends BaseFilter {

	void examineContents(InputStream content, WebResource resource);
}
