package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in, not the real thing: the sync server of gae_access (http://app-server.example/api) can't be had.
// It keeps accounts and each account's rows, and answers gae_access's line protocol as the app uses it:
//   CHECK_USER\nuser\npass\n         -> "0" ok, "1" unknown user or wrong password
//   ADDUSER\nuser\npass\n            -> "0" added, "4" the user exists
//   SYNC\nuser\npass\nsince\nrow...  -> it keeps the sent rows, then "0" and the account's rows it received at or
//                                      after since (the device's start of its last sync), but for the ones just sent
// A row is one line "ncode\tdeleted\tlastaccess\t..." (mhenv_ymo.sync_row); per ncode the newest lastaccess is kept,
// with the time the server received it.
public class sync_server implements HttpHandler {
	public static final Map<String, String> pass = new LinkedHashMap<String, String>();
	public static final Map<String, Map<String, String>> rows = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Long> received = new HashMap<String, Long>();// "user\tncode" -> when the kept row came in

	public static void start() throws IOException {
		stub_proxy.start();
		stub_proxy.add_host("app-server.example", new sync_server());
	}

	public void handle(HttpExchange ex) throws IOException {
		String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		stub_proxy.reply(ex, 200, answer(req.split("\n")));
	}

	static long date(String row) {
		return Long.parseLong(row.split("\t")[2]);
	}

	static synchronized String answer(String[] l) {
		if (l.length < 3) return "1\n";
		if (l[0].equals("ADDUSER")) {
			if (pass.containsKey(l[1])) return "4\n";
			pass.put(l[1], l[2]);
			rows.put(l[1], new LinkedHashMap<String, String>());
			return "0\n";
		}
		if (!l[2].equals(pass.get(l[1]))) return "1\n";
		if (l[0].equals("CHECK_USER")) return "0\n";
		if (!l[0].equals("SYNC") || l.length < 4) return "2\n";
		Map<String, String> m = rows.get(l[1]);
		long since = Long.parseLong(l[3]);
		for (int i = 4; i < l.length; i++) {
			String key = l[i].split("\t")[0];
			if (m.containsKey(key) && date(m.get(key)) >= date(l[i])) continue;
			m.put(key, l[i]);
			received.put(l[1] + "\t" + key, System.currentTimeMillis());
		}
		List<String> sent = Arrays.asList(l).subList(4, l.length);
		StringBuilder out = new StringBuilder("0\n");
		for (String key : m.keySet()) {
			if (received.get(l[1] + "\t" + key) >= since && !sent.contains(m.get(key))) out.append(m.get(key)).append("\n");
		}
		return out.toString();
	}
}
