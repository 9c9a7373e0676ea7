package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

// Stand-in, not the real server: the connectivity probe (http://novel-check.example/android/pic.html) that
// check_intentserv polls before an automatic update check can't be had here. It answers the probe's path with a
// small page, anything else with 404.
public class probe_site implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		if ("/android/pic.html".equals(ex.getRequestURI().getPath())) stub_proxy.reply(ex, 200, "<html><body>ok</body></html>");
		else stub_proxy.reply(ex, 404, "not found: " + ex.getRequestURI().getPath());
	}
}
