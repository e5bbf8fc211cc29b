package com.dralera.zgwifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/* Test helper: the router (8081) and the website (8082) of strings.xml answer the paths given to them
 * (a request for an absolute URL, through http.proxyHost, by its path) and record every request. */
class Servers extends ExternalResource {
	/**
	 * Keys are the port followed by the path, e.g. "8081/mobile/close.php". The query is not part
	 * of the key, so one reply answers every query on that path.
	 */
	final Map<String, byte[]> replies = new ConcurrentHashMap<>();
	/**
	 * Each entry is the port, a space and the full request URI with its query, e.g. "8081
	 * /mobile/close.php", matched by substring in asked().
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer router, website;

	Servers router(String path, String reply) {
		replies.put("8081" + path, reply.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	Servers website(String path, String reply) {
		replies.put("8082" + path, reply.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	boolean asked(String request) {
		return requests.stream().anyMatch(r -> r.contains(request));
	}

	@Override
	protected void before() throws IOException {
		router = serve(8081);
		website = serve(8082);
	}

	@Override
	protected void after() {
		router.stop(0);
		website.stop(0);
	}

	HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.add(port + " " + exchange.getRequestURI());
			byte[] body = replies.get(port + exchange.getRequestURI().getPath());
			// A length of -1 sends no body. Paths without a reply get 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	// Runs the main looper (its clock five times as fast as real time) until done, at most 10 s.
	static void until(BooleanSupplier done) throws InterruptedException {
		// On timeout the loop just ends without failing, so the caller's own assertion must report
		// it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// Lets a reply that has just been sent reach the main looper, and runs it.
	static void settle() throws InterruptedException {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
