/* Stand-ins for the two servers the app talks to, on the JDK alone: run `java stubs/Stubs.java` from the
 * project's root (`java stubs/Stubs.java website` for the website alone).
 * - The WiFi router (a device, res string router, 127.0.0.1:8081): a plain stand-in that serves
 *   stubs/router/ (router.xml), made-up ad images, videos and apk, and the flow calls: open…php starts
 *   counting the bytes it serves, get_flow.php tells that count, close.php stops it.
 * - The website (res string websit, 127.0.0.1:8082): a small working replacement that counts visits
 *   (hw/test.php, hw/getpv.php) and logins (app_interface.php, hw/getcount.php), hands out the messages
 *   queued in stubs/push.txt one by one to each mac, and serves stubs/website/. A request for an absolute
 *   URL (the proxy form for version.example and the other fixed hosts) is answered by its path. */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Stubs {
	static final Path DIR = Path.of("stubs");
	static final Pattern NUMBERED = Pattern.compile(".*/(adv_img/(?:flip)?|adv_video/|company/)(\\d+)\\.(jpg|mp4|html)");

	// router: bytes served since open…php, or -1 when not counting
	static long served = -1;
	// website: visits by site and day, logins (device and mac) by day, messages handed out by mac
	static final Map<String, Integer> visits = new ConcurrentHashMap<>();
	static final Map<String, Set<String>> logins = new ConcurrentHashMap<>();
	static final Map<String, Integer> pushed = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		List<String> which = args.length == 0 ? List.of("router", "website") : List.of(args);
		if (which.contains("router")) serve(8081, Stubs::router);
		if (which.contains("website")) serve(8082, Stubs::website);
		System.out.println(which + " on http://127.0.0.1:8081 and :8082");
	}

	interface Handler {
		byte[] answer(String path, Map<String, String> query) throws IOException;
	}

	static void serve(int port, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			synchronized (Stubs.class) {
				body = handler.answer(path, query(exchange));
				if (port == 8081 && served >= 0 && body != null) served += body.length;
			}
			System.out.println(port + " " + exchange.getRequestURI() + (body == null ? " 404" : ""));
			exchange.getResponseHeaders().set("Content-Type", type(path));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static byte[] router(String path, Map<String, String> query) throws IOException {
		switch (path) {
		case "/mobile/open90fO2n0z6M8c2B1V7a.php":
			served = 0;
			return text("ERROR=0");
		case "/mobile/get_flow.php":
			return text("FILTER=" + Math.max(served, 0));
		case "/mobile/close.php":
			served = -1;
			return text("OK");
		case "/mobile/get_download_info.php":
			return text("device_id=ZG0001&mac=02:00:00:00:00:01");
		case "/mobile/zgwifi.apk":
			return text("placeholder apk from the router stand-in");
		}
		return numbered(path, file("router", path));
	}

	static byte[] website(String path, Map<String, String> query) throws IOException {
		String today = LocalDate.now().toString();
		switch (path) {
		case "/check_network.php":
			return text("network=ok");
		case "/hw/test.php":
			visits.merge(query.get("site") + "|" + query.get("_date"), 1, Integer::sum);
		case "/hw/getpv.php":
			return text("{\"pv\":\"" + visits.getOrDefault(query.get("site") + "|" + query.get("_date"), 0) + "\"}");
		case "/app_interface.php":
			Set<String> day = logins.computeIfAbsent(today, d -> new HashSet<>());
			day.add(query.get("device_id") + "|" + query.get("mac"));
			return text("flow_num=30\tvisits_num=" + day.size() + "\tfile_server=http://127.0.0.1:8082/file_server.php");
		case "/hw/getcount.php":
			return text("{\"count\":\"" + logins.getOrDefault(query.get("date"), Set.of()).size() + "\"}");
		case "/file_server.php":
			return text("OK");
		case "/get_push_title.php":
			List<String> messages = Files.readAllLines(DIR.resolve("push.txt"));
			int next = pushed.getOrDefault(query.get("mac"), 0);
			if (next >= messages.size()) return text("msg_null");
			pushed.put(query.get("mac"), next + 1);
			String[] message = messages.get(next).split("\t");
			return text(message[0] + "\t" + message[1]);
		case "/get_push_msg.php":
			for (String line : Files.readAllLines(DIR.resolve("push.txt"))) {
				String[] shown = line.split("\t");
				if (shown[0].equals(query.get("id")))
					return text("<html><head><meta charset=\"utf-8\"></head><body><h1>" + shown[1] + "</h1><p>" + shown[2] + "</p></body></html>");
			}
			return null;
		case "/mobile/zgwifi.apk":
			return text("placeholder apk from the website stand-in");
		}
		return numbered(path, file("website", path));
	}

	static byte[] file(String root, String path) throws IOException {
		Path file = DIR.resolve(root).resolve(path.substring(1)).normalize();
		return file.startsWith(DIR.resolve(root)) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	// Ad images, videos and company pages, each number told apart (an image by its colour).
	static byte[] numbered(String path, byte[] found) throws IOException {
		Matcher m = NUMBERED.matcher(path);
		if (found != null || !m.matches()) return found;
		int n = Integer.parseInt(m.group(2));
		if (m.group(3).equals("mp4")) return text("placeholder video " + n);
		if (m.group(3).equals("html"))
			return text("<html><head><meta charset=\"utf-8\"></head><body><h1>广告商 " + n + "</h1></body></html>");
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.getHSBColor((m.group(1).contains("flip") ? n + 6 : n) / 9f, 0.7f, 0.9f));
		g.fillRect(0, 0, 320, 180);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) query.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	static String type(String path) {
		if (path.endsWith(".html") || path.endsWith("push_msg.php") || path.endsWith("app.php")) return "text/html; charset=utf-8";
		if (path.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (path.endsWith(".jpg")) return "image/jpeg";
		return path.endsWith(".php") || path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
