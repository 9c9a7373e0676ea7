package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in, not the real thing: the crash-report upload host of BugReport (http://crash-upload.example/report/)
// can't be had. It decodes each posted form (key=value&..., as BugReport sends it) and keeps it.
public class crash_upload implements HttpHandler {
	public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

	public static void start() throws IOException {
		stub_proxy.start();
		stub_proxy.add_host("crash-upload.example", new crash_upload());
	}

	public void handle(HttpExchange ex) throws IOException {
		reports.add(stub_proxy.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		stub_proxy.reply(ex, 200, "OK");
	}
}
