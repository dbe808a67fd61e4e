package linkchecker.contentfilters;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Pattern;

import linkchecker.Issue;
import linkchecker.Severity;
import linkchecker.WebResource;
import linkchecker.lib.StringUtil;

/**
 * Look for src attributes that load from absolute or protocol-relative URLs instead of the website itself.
 */
public final class NoCDNSources extends SelfHostHTMLOnlyContentFilter {

	/**
	 * The match starts at the whitespace before `src="` and stops before the closing quote. For `
	 * SRC="//x.example/a.js"` it yields ` SRC="//x.example/a.js`.
	 */
	private static final Pattern URI_PATTERN = Pattern.compile("\\ssrc=\"(?:https?:)?//[^\"]+", Pattern.CASE_INSENSITIVE);

	@Override
	protected void actualCheckContents(final InputStream content, final WebResource resource) {
		try (final Scanner scanner = new Scanner(content, StandardCharsets.UTF_8.name())) {
			CharSequence potential;
			// A horizon of 0 lets each search scan the rest of the stream. The loop ends when no
			// further match exists.
			while ((potential = scanner.findWithinHorizon(URI_PATTERN, 0)) != null) {
				potential = StringUtil.unEscapeHtml(potential);

				resource.addIssue(new Issue(Severity.WARNING, NoCDNSources.class, "Non-LazyLoaded src",
						"Found protocol link in src attribute, should be lazy loaded:" + potential, 0, 0));

			}

		}
	}
}
