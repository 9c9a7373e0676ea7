package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

// Stand-in, not the real site: Arcadia (www.mai-net.net, plain http) can't be reached here. It serves the works
// kept in a data folder, in the markup that novel_access_arcadia parses: <data>/<all>/writer.txt holds
// "name◆id", <data>/<all>/<k>.txt is episode k (line 1 its title, line 2 its date yyyy/MM/dd HH:mm, then the body).
public class arcadia_site implements HttpHandler {
	final File data;

	public arcadia_site(File data) {
		this.data = data;
	}

	public void handle(HttpExchange ex) throws IOException {
		HashMap<String, String> q = stub_proxy.form(ex.getRequestURI().getRawQuery());
		String all = q.get("all");
		File dir = (all == null) ? null : new File(data, all);
		if (!"dump".equals(q.get("act")) || dir == null || !new File(dir, "0.txt").exists()) {
			stub_proxy.reply(ex, 200, "<html><body>該当する記事はありません</body></html>");
			return;
		}
		StringBuilder pg = new StringBuilder("<html><body>");
		if ("1".equals(q.get("count"))) {
			pg.append("<table>");
			for (int k = 0; new File(dir, k + ".txt").exists(); k++) {
				List<String> ep = Files.readAllLines(new File(dir, k + ".txt").toPath(), StandardCharsets.UTF_8);
				pg.append("<tr><td><b><a href=\"/bbs/sst/sst.php?act=dump&amp;cate=eva&amp;all=" + all + "&amp;n=" + k
						+ "#kiji\">" + ep.get(0) + "</a></b></td><td width=\"0%\" style=\"font-size:60%\">(" + ep.get(1)
						+ ")</td></tr>\n");
			}
			String writer = new String(Files.readAllBytes(new File(dir, "writer.txt").toPath()), StandardCharsets.UTF_8).trim();
			pg.append("</table>\n<table><tr><td><tt>Name:" + writer + "</tt></td></tr></table>\n");
		} else {
			File f = new File(dir, q.get("n") + ".txt");
			if (f.exists()) {
				List<String> ep = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				pg.append("<blockquote>" + String.join("<br>", ep.subList(2, ep.size())) + "<br></blockquote>");
			}
		}
		stub_proxy.reply(ex, 200, pg.append("</body></html>").toString());
	}
}
