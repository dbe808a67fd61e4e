package linkchecker.lib;

import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Decodes HTML character references such as {@code &amp;} and {@code &#x2F;}.
	 */
	public static CharSequence unEscapeHtml(final CharSequence text) {
		return StringEscapeUtils.unescapeHtml4(text.toString());
	}
}
