/*
 * Fetches single WebResources from a local server and checks how each response becomes a
 * classification, a status code, a location and a list of issues. The server serves ok.html, plus
 * three extra paths that answer with an empty body: 301 with a Location header, 302 without one,
 * and 500. A last test fetches from a closed port to cover a failed connection.
 */
package linkchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class WebResourceTest {

	private static HttpServer server;
	private static String site;

	@BeforeAll
	static void start() throws Exception {
		server = TestSite.serve(Map.of("/ok.html", "ok"));
		site = "http://127.0.0.1:" + server.getAddress().getPort();
		// Each status gets its own context, and the lambda captures the loop value; for example,
		// /301 answers 301 with Location /ok.html.
		for (final int status : new int[] { 301, 302, 500 }) {
			server.createContext("/" + status, exchange -> {
				if (status == 301) {
					exchange.getResponseHeaders().set("Location", "/ok.html");
				}
				// A length of -1 tells HttpExchange that the response has no body.
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			});
		}
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static WebResource fetch(final String uri) throws Exception {
		final WebResource resource = new WebResource(new URI(uri));
		resource.fetch();
		return resource;
	}

	private static List<String> issueTypes(final WebResource resource) {
		return resource.getIssues().map(Issue::getType).collect(Collectors.toList());
	}

	@Test
	void successAndRedirects() throws Exception {
		final WebResource ok = new WebResource(new URI(site + "/ok.html"));
		assertTrue(ok.fetch().isPresent());
		assertEquals(PageClassification.SUCCESS, ok.getType());

		final WebResource moved = fetch(site + "/301");
		assertEquals(PageClassification.REDIRECT, moved.getType());
		// The relative Location /ok.html is resolved against the address that was fetched.
		assertEquals(new URI(site + "/ok.html"), moved.getLocation());

		final WebResource noLocation = fetch(site + "/302");
		// A redirect status without a Location header is classified as ERROR, and no location is
		// kept.
		assertEquals(PageClassification.ERROR, noLocation.getType());
		assertNull(noLocation.getLocation());
	}

	@Test
	void errorResponsesKeepTheirStatusAndOneIssue() throws Exception {
		final WebResource missing = fetch(site + "/missing.html");
		assertEquals(404, missing.getStatusCode());
		assertEquals(PageClassification.ERROR, missing.getType());
		assertEquals(List.of("HTTP 4XX"), issueTypes(missing));

		final WebResource broken = fetch(site + "/500");
		assertEquals(500, broken.getStatusCode());
		assertEquals(List.of("HTTP 5XX"), issueTypes(broken));
	}

	@Test
	void unreachableHostIsAnIoError() throws Exception {
		final int port;
		// Binding port 0 and closing the socket again gives a port that, most likely, nothing
		// listens on, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final WebResource refused = new WebResource(new URI("http://127.0.0.1:" + port + "/"));
		assertFalse(refused.fetch().isPresent());
		// A failed connection is recorded as status 503 with two issues, IO Error then HTTP 5XX,
		// and fetch returns an empty Optional.
		assertEquals(503, refused.getStatusCode());
		assertEquals(PageClassification.ERROR, refused.getType());
		assertEquals(List.of("IO Error", "HTTP 5XX"), issueTypes(refused));
	}
}
