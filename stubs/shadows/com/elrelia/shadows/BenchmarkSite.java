// Stand-in for the benchmark web site that AboutActivity submits to (benchmark-site.example), which can't be had:
// a small HTTP server on 127.0.0.1 only. GET /benchmark/submit.php?deviceId=..&user=..&result=.. keeps the
// submission and answers its id on the first line; GET /benchmarks?id=N is the results page. The app's own
// address stays: runs and tests reach the server as the JVM's HTTP proxy (http.proxyHost/http.proxyPort).
package com.elrelia.shadows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BenchmarkSite {
	/** The submissions in order; a submission's id is its index + 1. */
	public final List<Map<String, String>> submissions = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	private BenchmarkSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/benchmark/submit.php", exchange -> {
			submissions.add(query(exchange));
			answer(exchange, "text/plain", submissions.size() + "\n");
		});
		server.createContext("/benchmarks", exchange -> {
			String id = query(exchange).getOrDefault("id", "");
			StringBuilder page = new StringBuilder("<html><body><h3>Benchmark results</h3><table>");
			for (int i = 0; i < submissions.size(); i++) {
				Map<String, String> s = submissions.get(i);
				page.append(id.equals("" + (i + 1)) ? "<tr style=\"font-weight:bold\">" : "<tr>").append("<td>").append(s.get("user"))
						.append("</td><td>").append(s.get("deviceId")).append("</td><td>")
						.append(Long.parseLong(s.get("result")) / 1000000000.0).append(" s</td></tr>");
			}
			answer(exchange, "text/html", page.append("</table></body></html>").toString());
		});
	}

	/** Starts the site and makes it the JVM's HTTP proxy. */
	public static BenchmarkSite start() throws IOException {
		BenchmarkSite site = new BenchmarkSite();
		site.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.server.getAddress().getPort());
		return site;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
