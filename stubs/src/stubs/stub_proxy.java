package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

// Stand-in, not the real thing: the outside hosts that the app reaches over plain http (novel sites,
// sync server, crash upload, connectivity probe) can't be had here. This is one local HTTP server that the
// JVM's http proxy settings point at; it hands each request to the stand-in registered for its Host header.
public class stub_proxy {
	static HttpServer server;
	static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	// starts the server once and points http.proxyHost/http.proxyPort at it; returns its port
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String host = ex.getRequestHeaders().getFirst("Host");
					if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
					HttpHandler h = (host == null) ? null : hosts.get(host);
					if (h == null) reply(ex, 404, "no such host: " + host);
					else h.handle(ex);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return port;
	}

	// java -cp target/test-classes stubs.stub_proxy <data folder>: runs the stand-ins until stopped
	public static void main(String[] args) throws Exception {
		java.io.File data = new java.io.File(args.length > 0 ? args[0] : "stub_data");
		add_host("www.mai-net.net", new arcadia_site(new java.io.File(data, "arcadia")));
		add_host("novel-check.example", new probe_site());
		add_host("app-server.example", new sync_server());
		add_host("crash-upload.example", new crash_upload());
		System.out.println("stub proxy: 127.0.0.1:" + start());
	}

	public static void add_host(String host, HttpHandler h) {
		hosts.put(host, h);
	}

	// key=value&... (a query or a form body) as a map, values as sent
	public static HashMap<String, String> form(String raw) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
		}
		return m;
	}

	public static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
