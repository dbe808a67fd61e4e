/*
 * Feeds the reporter two resources as a parallel stream in reverse URI order and compares the
 * whole XML output. This one test covers sorting by URI, a resource with no issues, and the
 * escaping of special characters in attributes.
 */
package linkchecker.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import linkchecker.Issue;
import linkchecker.Severity;
import linkchecker.WebResource;

class CheckstyleReporterTest {

	@Test
	void filesInUriOrderWithEscapedAttributes() throws Exception {
		final WebResource b = new WebResource(new URI("http://h/b?x=1&y=2"));
		b.addIssue(new Issue(Severity.WARNING, "cat", "Type", "a <b> \"c\" & d", 3, 4));
		final WebResource a = new WebResource(new URI("http://h/a"));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// b comes first in a parallel stream, so getting a before b in the output proves the
		// reporter sorts.
		new CheckstyleReporter().report(Stream.of(b, a).parallel(), new PrintStream(out, true, StandardCharsets.UTF_8));
		// The resource without issues still gets a file element, written with separate start and
		// end tags; &, <, > and quotes in attributes come out escaped.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><checkstyle><file name=\"http://h/a\"></file>"
				+ "<file name=\"http://h/b?x=1&amp;y=2\"><error line=\"3\" column=\"4\" severity=\"warning\""
				+ " message=\"Type: a &lt;b&gt; &quot;c&quot; &amp; d\" source=\"cat\"/></file></checkstyle>",
				out.toString(StandardCharsets.UTF_8));
	}
}
