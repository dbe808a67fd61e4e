package linkchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * One crawl of a tiny site with every shipped filter, run as main runs it; each test reads what it left.
 */
class LinkCheckerTest {

	private static HttpServer server;
	private static String site;
	private static String otherHost;
	private static String log;
	private static String report;

	@BeforeAll
	static void crawl() throws Exception {
		final Map<String, String> pages = new ConcurrentHashMap<>();
		server = TestSite.serve(pages);
		site = "http://127.0.0.1:" + server.getAddress().getPort();
		// This is the same server under a second host name, so SelfHostOnly fetches and checks
		// other.html but does not follow its link to next.html.
		otherHost = "http://localhost:" + server.getAddress().getPort();
		// The start page holds an invalid CSS colour, an unclosed b inside p, a link to a missing
		// page and an absolute img src on the other host; each of these should raise one of the
		// issues the tests look for.
		pages.put("/", "<!DOCTYPE html><html><head><title>t</title><link rel=\"stylesheet\" href=\"style.css\"></head>\n"
				+ "<body><p style=\"color: nonsense\">Hi <b>there</p> <a href=\"missing.html\">dead</a>\n"
				+ "<img src=\"" + otherHost + "/other.html\" alt=\"\"></body></html>");
		pages.put("/style.css", "body { background: url(missing.html); }");
		pages.put("/other.html", "<!DOCTYPE html><html><head><title>o</title></head><body><a href=\"next.html\">n</a></body></html>");
		pages.put("/next.html", "next");

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream stdin = System.in;
		// An empty standard input means the run sees no typed commands, and the real stream is put
		// back in finally even if the run fails.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			new LinkChecker(new String[] { "--count=4", "--namespace=linkchecker", "contentfilters.NoCDNSources",
					"NuValidator", "SelfHostOnly", "BrokenLinks", "StoreContents", site },
					new PrintStream(out, true, StandardCharsets.UTF_8)).run();
		} finally {
			System.setIn(stdin);
		}
		log = out.toString(StandardCharsets.UTF_8);
		// The run writes its report to report.txt in the working directory.
		report = Files.readString(Path.of("report.txt"));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * @return the report's entry of one resource, from its file element to the end of it
	 */
	private static String entry(final String uri) {
		// If the entry is missing, the assertion fails and shows the whole report; the returned
		// text stops before the closing tag, so exact comparisons end at the last error element.
		final int start = report.indexOf("<file name=\"" + uri + "\">");
		assertTrue(start >= 0, report);
		return report.substring(start, report.indexOf("</file>", start));
	}

	@Test
	void usageOnTooFewArguments() throws Exception {
		// A separate JVM with the test classpath runs main, so its exit status can be read; a
		// filter name without a start URI must give status 1 and an error message starting with
		// "args: ".
		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), LinkChecker.class.getName(), "NuValidator").start();
		assertEquals(1, process.waitFor());
		assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("args: "));
	}

	@Test
	void crawlReportsEveryResourceWithItsIssues() {
		assertTrue(log.startsWith("Threads: 4\n"), log);
		// There are five Filter lines, one for each filter named on the command line.
		assertEquals(5, log.lines().filter(line -> line.startsWith("Filter: linkchecker.")).count(), log);
		assertTrue(report.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><checkstyle><file name=\"" + site + "\">"));
		// The missing page's entry must hold exactly one issue, its 404 error, with line and
		// column 0.
		assertEquals("<file name=\"" + site + "/missing.html\"><error line=\"0\" column=\"0\" severity=\"error\""
				+ " message=\"HTTP 4XX: Page not found (status 404)\" source=\"linkchecker.FatalError\"/>",
				entry(site + "/missing.html"));
	}

	@Test
	void dataSerHoldsEveryResource() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("data.ser"))) {
			@SuppressWarnings("unchecked")
			final List<WebResource> resources = (List<WebResource>) in.readObject();
			// next.html is absent because it was never followed, so it was never recorded.
			assertEquals(Set.of(site, site + "/style.css", site + "/missing.html", otherHost + "/other.html"),
					resources.stream().map(resource -> resource.getUri().toString()).collect(Collectors.toSet()));
		}
	}

	@Test
	void nuValidatorReportsHtmlAndCssMessages() {
		assertTrue(report.contains("severity=\"error\" message=\"HTML: End tag `p` seen, but there were open elements.\""
				+ " source=\"linkchecker.contentfilters.NuValidator\""), report);
		// The type prefix "CSS" is followed by the validator's own message, which also begins with
		// "CSS:".
		assertTrue(report.contains("severity=\"error\" message=\"CSS: CSS: `color`: `nonsense` is not a `color` value.\""), report);
	}

	@Test
	void noCdnSourcesWarnsOnAbsoluteSrc() {
		// The message quotes the attribute, so its quotes appear as &quot; after XML escaping.
		assertTrue(report.contains("severity=\"warning\" message=\"Non-LazyLoaded src: Found protocol link in src attribute,"
				+ " should be lazy loaded: src=&quot;http://localhost:"), report);
	}

	@Test
	void selfHostOnlyChecksOtherHostButFollowsNoFurther() {
		assertTrue(entry(otherHost + "/other.html").contains("severity=\"ignore\" message=\"Link not followed: next.html\""),
				report);
	}

	@Test
	void brokenLinksListedOnTheLinkingPages() {
		final String issue = "message=\"Broken Link: Link to " + site + "/missing.html is broken (status 404)\"";
		// Both the HTML anchor and the CSS url() link to missing.html, so each page gets its own
		// Broken Link issue.
		assertTrue(entry(site).contains(issue), report);
		assertTrue(entry(site + "/style.css").contains(issue), report);
	}

	@Test
	void storeContentsWritesPages() throws Exception {
		// The start address has no trailing slash; it is stored like "/"
		assertTrue(Files.readString(Path.of("http", "127.0.0.1", "_")).contains(otherHost));
		// Stored files are laid out by scheme, host and path, so style.css lands under
		// http/127.0.0.1.
		assertEquals("body { background: url(missing.html); }",
				Files.readString(Path.of("http", "127.0.0.1", "style.css")));
	}
}
