package linkchecker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the given pages on 127.0.0.1 and a free port: CSS for paths ending in .css, HTML otherwise, 404 for the
 * rest.
 */
final class TestSite {

	private TestSite() {
	}

	static HttpServer serve(final Map<String, String> pages) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final String body = pages.get(path);
			final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".css") ? "text/css" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}
}
