package linkchecker.interfaces;

import java.net.URI;

import linkchecker.WebResource;

/**
 * A filter that decides whether a link found on a resource is followed.
 */
public interface URLFilter extends BaseFilter {

	/**
	 * @param resource the page the link was found on
	 * @param target the link
	 * @return {@code true} to fetch the target
	 */
	boolean shouldFollow(WebResource resource, URI target);
}
