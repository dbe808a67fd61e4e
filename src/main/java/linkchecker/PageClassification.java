package linkchecker;

/**
 * The different types a link can be classified into.
 *
 * <ul>
 * <li>UNCHECKED: The default classification; the system has not yet
 * determined where this points, or whether this link is valid</li>
 * <li>SUCCESS: The link points to an extant resource</li>
 * <li>REDIRECT: The link responded with a redirect (3XX)</li>
 * <li>ERROR: The link points to a resource that is broken (5XX)</li>
 * <li>UNKNOWN: The link does not resolve to a resource, or the resource is
 * otherwise inaccessible for consumers.</li>
 * </ul>
 *
 */
public enum PageClassification {

	/**
	 * printStats counts every value except UNCHECKED as examined.
	 */
	UNCHECKED, SUCCESS, REDIRECT, ERROR, UNKNOWN;
}
