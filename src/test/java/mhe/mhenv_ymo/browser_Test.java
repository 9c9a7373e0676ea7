/*
 * Robolectric tests of browsing and downloading, with stub_proxy routing the site's host to an
 * arcadia_site built over files in a temporary directory. Each test writes a two-chapter work,
 * builds the activity in browser mode, and reports page loads by calling the WebView client
 * directly. download clicks the button, can end the activity first, then runs the started
 * intentserv on the test thread and drains the main looper. The tests check the shelf row, the
 * saved text file, the viewer launch intent, the failure toast, the site list and the stop intent,
 * and how encode_uri survives Uri.parse.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.arcadia_site;
import stubs.stub_proxy;

//ブラウザでの閲覧とダウンロード（Arcadiaの代役サイト）
@RunWith(RobolectricTestRunner.class)
public class browser_Test {
	/**
	 * The all=12345 part names the work, matching the folder make_site writes.
	 */
	static final String work_url = "http://www.mai-net.net/bbs/sst/sst.php?act=dump&cate=eva&all=12345&n=0&count=1";
	Application app;
	File site;
	ActivityController<mhenv_ymo> ac;
	mhenv_ymo a;

	//代役サイトのデータ：2話の作品
	static File make_site() throws Exception {
		File dir = Files.createTempDirectory("arcadia").toFile();
		File w = new File(dir, "12345");
		w.mkdirs();
		// The writer file holds the name and a ◆ part; only テスト作者 shows up in the saved path.
		Files.write(new File(w, "writer.txt").toPath(), "テスト作者◆abcd1234".getBytes(StandardCharsets.UTF_8));
		// Each chapter file is a title line, a date line and body lines; the first title becomes
		// the book title.
		Files.write(new File(w, "0.txt").toPath(), "第一話\n2009/01/21 23:18\n一話の本文です\n二行目".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(w, "1.txt").toPath(), "第二話\n2009/01/22 10:00\n二話の本文です".getBytes(StandardCharsets.UTF_8));
		stub_proxy.start();
		stub_proxy.add_host("www.mai-net.net", new arcadia_site(dir));
		return dir;
	}

	@Before
	public void start() throws Exception {
		site = make_site();
		app = RuntimeEnvironment.getApplication();
		ac = Robolectric.buildActivity(mhenv_ymo.class).setup();
		a = ac.get();
		a.onOptionsItemSelected(new RoboMenuItem(2));
		// Item 2 must switch to mode_web before any page is shown.
		assertEquals(mhenv_ymo.mode_web, a.now_mode);
	}

	//ページ表示の完了（WebViewはRobolectricでは読み込まないので、ホストとして呼ぶ）
	void show_page(String url) {
		a.web.loadUrl(url);
		WebView wv = (WebView) a.web.getview();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
	}

	//ダウンロード操作から、起動されたintentservを実行する（close_screen: その前にBackで画面を閉じる）
	void download(boolean close_screen) {
		a.but_download.performClick();
		// Ending the activity first tests a download that finishes after the screen is gone.
		if (close_screen) ac.pause().stop().destroy();
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(intentserv.class.getName(), si.getComponent().getClassName());
		intentserv s = Robolectric.buildService(intentserv.class, si).create().get();
		// Robolectric does not run started services, so the intent is handled here directly.
		s.onHandleIntent(si);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void work_shown_in_browser_is_downloaded_to_text_and_shelf() throws Exception {
		show_page(work_url);
		assertTrue(a.but_download.isEnabled());
		download(false);
		// The shelf key is n_arca plus the work number.
		book_info bi = file_db_access.get_book_info("n_arca12345", app);
		assertEquals("第一話", bi.title);
		// Two chapter files give download_num 2.
		assertEquals(2, bi.download_num);
		String txt = new String(Files.readAllBytes(new File(bi.file_name).toPath()), StandardCharsets.UTF_8);
		assertTrue(bi.file_name.startsWith(mhenv_ymo.sd_path + "mhenv/.yomou/テスト作者/"));
		assertTrue(txt.contains("一話の本文です") && txt.contains("二話の本文です"));
		//MHE Novel Viewerで開く
		Intent v = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("mhe.mhenv", v.getComponent().getPackageName());
		assertTrue(v.getData().toString().startsWith("YMO_EXE:"));
		// The viewer gets the file path after the YMO_EXE: scheme.
		assertTrue(v.getData().getSchemeSpecificPart().endsWith(bi.file_name));
		//画面を閉じた後に終わっても、保存して開き、読書中にする
		new File(site, "222").mkdirs();
		// Work 222 copies only chapter 0, so it is a one-chapter work.
		for (String f : new String[] {"writer.txt", "0.txt"}) Files.copy(new File(site, "12345/" + f).toPath(), new File(site, "222/" + f).toPath());
		show_page(work_url.replace("12345", "222"));
		setting.save_setting_int(app, "mhenv_type", 1);
		download(true);
		assertEquals("mhe.mhenv", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// With the activity gone, the viewer is started from the application, mhenv_type returns
		// to 0 and the book is marked reading, state 1.
		assertEquals(0, setting.load_setting_int(app, "mhenv_type", -1));
		assertEquals(1, file_db_access.get_book_info("n_arca222", app).state);
	}

	@Test
	public void page_that_is_no_work_leaves_download_off() {
		show_page("http://www.mai-net.net/");
		assertFalse(a.but_download.isEnabled());
	}

	@Test
	public void work_the_site_does_not_have_fails_without_shelf_row() {
		// No folder 99999 exists, so the download fails.
		show_page("http://www.mai-net.net/bbs/sst/sst.php?act=dump&cate=eva&all=99999&n=0&count=1");
		download(false);
		assertEquals("ダウンロードに失敗しました", ShadowToast.getTextOfLatestToast());
		assertNull(file_db_access.get_book_info("n_arca99999", app));
	}

	@Test
	public void site_list_opens_site_and_stop_action_stops_download() {
		tag_navigation nav = a.tag_nav;
		int p = 0;
		while (nav.tag_list_array.get(p).num != novel_access.site_arcadia) p++;
		a.tag_click(p);
		assertEquals(novel_access.site_arcadia, novel_access.top_site);
		assertEquals("http://www.mai-net.net/", shadowOf((WebView) a.web.getview()).getLastLoadedUrl());
		a.onNewIntent(new Intent("DOWNLOAD_STOP"));
		// A DOWNLOAD_STOP intent sets the shared stop flag to 1.
		assertEquals(1, mhenv_ymo.download_stop);
	}

	@Test
	public void encode_uri_keeps_file_path_through_uri_parse() {
		String path = "YMO_EXE:0:0:/sd/mhenv/.yomou/作者/100%の#話_n1.txt";
		// The path holds % and #, which Uri.parse would read as an escape and a fragment;
		// substring(8) drops the 8-character YMO_EXE: prefix.
		assertEquals(path.substring(8), android.net.Uri.parse(mhenv_ymo.encode_uri(path)).getSchemeSpecificPart());
	}
}
