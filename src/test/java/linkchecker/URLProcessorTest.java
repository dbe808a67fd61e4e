/*
 * Tests URLProcessor on its own: that a typed quit ends idle worker threads quickly, how
 * printStatus counts submitted URIs, and which link forms followLinks takes out of HTML. No test
 * submits work to running threads, so the hosts on ports 1 and 2 only serve as parts of the URIs.
 */
package linkchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class URLProcessorTest {

	@Test
	void quitEndsWaitingWorkers() {
		final URLProcessor processor = new URLProcessor();
		processor.startThreads(2);
		final InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream("quit\n".getBytes(StandardCharsets.UTF_8)));
		try {
			new UserInputThread(processor).start();
		} finally {
			System.setIn(stdin);
		}
		// Idle workers would only give up after QUEUE_TIMEOUT (10 s)
		assertTimeoutPreemptively(Duration.ofSeconds(5), processor::waitForCompletion);
	}

	@Test
	void statusCountsOnlyTheQueueAsPending() throws Exception {
		final URLProcessor processor = new URLProcessor();
		// Two URIs are submitted, and the expected output below counts one as processed and one as
		// pending.
		processor.submit(new URI("http://127.0.0.1:1/"), null);
		processor.submit(new URI("mailto:a@b.c"), null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		processor.printStatus(new PrintStream(out, true, StandardCharsets.UTF_8));
		assertEquals("1 processed\n1 pending\n", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void linksFoundInEveryForm() throws Exception {
		final URLProcessor processor = new URLProcessor();
		final WebResource page = processor.submit(new URI("http://127.0.0.1:1/dir/page.html"), null);
		// The page mixes an encoded slash with a fragment, an entity in a query, a bare URL in
		// text, a CSS url() in a style attribute, a data: link and a mailto: link.
		final String html = "<a href=\"a%2Fb.html#top\"> <img src=\"img/b.png?x=1&amp;y=2\"> see https://127.0.0.1:2/c<br>"
				+ "<div style=\"background: url(e.png);\"> <a href=\"data:text/plain,x\"> <a href=\"mailto:a@b.c\">";
		new URLProcessingThread(processor, 1, List.of(), List.of())
				.followLinks("text/html", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), page);
		// In the expected set, #top is dropped, %2F stays encoded, &amp; becomes &, relative links
		// resolve against /dir/, and the data: and mailto: links are absent; the page itself is
		// included.
		assertEquals(Set.of("http://127.0.0.1:1/dir/page.html", "http://127.0.0.1:1/dir/a%2Fb.html",
				"http://127.0.0.1:1/dir/img/b.png?x=1&y=2", "https://127.0.0.1:2/c", "http://127.0.0.1:1/dir/e.png"),
				processor.stream().map(resource -> resource.getUri().toString()).collect(Collectors.toSet()));
	}
}
