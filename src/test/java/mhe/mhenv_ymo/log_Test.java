/*
 * Tests reading history. Returning from the viewer with RESULT_OK writes an entry to a log file
 * under sd_path and raises the work's open count. The history screen then lists entries by year,
 * month or day. The log list and its loaded flag are static on mhenv_ymo, and LogAdapter keeps a
 * static ncode cache. So reset() clears them before each test, and tests that add entries clear
 * them again to make the screen read back from the file.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

//読書履歴：MHE Novel Viewerから戻ったときの記録、履歴画面の拡大・縮小
@RunWith(RobolectricTestRunner.class)
public class log_Test {
	Application app;
	mhenv_ymo a;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		mhenv_ymo.load_log_f = false;
		mhenv_ymo.ymo_log_list.hist.clear();
		LogAdapter.cacsh_ncode.clear();
	}

	/**
	 * Calendar months count from 0, so m - 1 converts a 1-based month. Seconds and milliseconds
	 * are zeroed so equal arguments give equal times.
	 */
	static long time(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		c.set(y, m - 1, d, h, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	//履歴画面の行（pos）の日付と作品名
	String row(int pos, int id) {
		// Builds a fresh row view from log_ad and reads one TextView, so assertions see the
		// adapter's text without the list being scrolled.
		ListView lv = (ListView) a.findViewById(R.id.log_lv);
		return ((TextView) a.log_ad.getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * The tests read this after each zoom, so log_time is expected to follow the tapped period.
	 */
	int now_pos() {
		return a.log_ad.get_time_position(a.log_time);
	}

	void tap_date(int pos) {
		ListView lv = (ListView) a.findViewById(R.id.log_lv);
		a.log_ad.getView(pos, null, lv).findViewById(R.id.log_date).performClick();
	}

	@Test
	public void viewer_round_trip_is_logged_and_shown_in_history() throws Exception {
		browser_Test.make_site();
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(2));
		String url = "http://www.mai-net.net/bbs/sst/sst.php?act=dump&cate=eva&all=12345&n=0&count=1";
		a.web.loadUrl(url);
		android.webkit.WebView wv = (android.webkit.WebView) a.web.getview();
		// The page-finished callback is invoked by hand so the activity treats the page as loaded
		// before the download button is pressed.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		a.but_download.performClick();
		Intent si = shadowOf(app).getNextStartedService();
		// The download service is created and run on this thread. Queued main-looper work then
		// runs so the viewer launch can be read.
		intentserv s = Robolectric.buildService(intentserv.class, si).create().get();
		s.onHandleIntent(si);
		shadowOf(Looper.getMainLooper()).idle();
		Intent v = shadowOf(a).getNextStartedActivityForResult().intent;
		//新しいタスクで開くと、戻るのを待たずにキャンセルが返り読書時間が記録されない
		assertEquals(0, v.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// Delivering RESULT_OK stands in for the reader coming back from the viewer.
		shadowOf(a).receiveResult(v, Activity.RESULT_OK, null);
		//ログファイルに記録
		File[] logs = new File(mhenv_ymo.sd_path + "mhenv/.yomou/YMO!log").listFiles();
		assertEquals(1, logs.length);
		String txt = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// Log fields are separated by a comma followed by a NUL character. The entry must hold the
		// ncode and the ev_read event.
		assertTrue(txt.contains(",\0n_arca12345,\0" + ymo_log.ev_read + ",\0"));
		assertEquals(1, file_db_access.get_book_info("n_arca12345", app).open_count);
		//読書履歴画面：今日の行と下の一覧
		mhenv_ymo.load_log_f = false;
		mhenv_ymo.ymo_log_list.hist.clear();
		a.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(View.VISIBLE, a.findViewById(R.id.log_ll).getVisibility());
		assertEquals("第一話\n", row(now_pos(), R.id.log_title));
		assertEquals("n_arca12345", a.latest_ad.DATA[0].ncode);
		//一覧で選ぶと履歴でその作品を強調
		ListView latest = (ListView) a.findViewById(R.id.latest_lv);
		latest.performItemClick(null, 1, 1);
		assertEquals("n_arca12345", a.log_view_ncode);
	}

	@Test
	public void history_zooms_in_on_tap_and_out_on_back() {
		mhenv_ymo_Test.store_book(app, "n2222bb", "三月の作品", 0);
		mhenv_ymo.sd_path = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
		mhenv_ymo.ymo_log_list.add_log(mhenv_ymo.sd_path, "n2222bb", time(2024, 3, 15, 10), time(2024, 3, 15, 11), ymo_log.ev_read, 0, 0, "", "");
		mhenv_ymo.load_log_f = false;
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(3));
		// History opens at log_range 2, the day scale. Two back presses step through month (1) to
		// year (0).
		assertEquals(2, a.log_ad.log_range);
		a.onBackPressed();
		a.onBackPressed();
		assertEquals(0, a.log_ad.log_range);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", row(now_pos(), R.id.log_date));
		//2024年→月単位、一覧はその年に読んだ作品
		tap_date(a.log_ad.get_time_position(time(2024, 6, 1, 0)));
		// Any time inside that year selects its row; tapping the date zooms to months, with
		// now_pos landing on January.
		assertEquals(1, a.log_ad.log_range);
		assertEquals("2024年1月", row(now_pos(), R.id.log_date));
		assertEquals("三月の作品", a.latest_ad.DATA[0].title);
		//3月→日単位、戻ると3月の月単位
		tap_date(now_pos() + 2);
		// Two rows after January is March, and tapping it zooms to days.
		assertEquals(2, a.log_ad.log_range);
		assertEquals("3月1日\n", row(now_pos(), R.id.log_date));
		// The single stored work is the only entry in the latest list.
		assertEquals(1, a.latest_ad.DATA.length);
		a.onBackPressed();
		assertEquals(1, a.log_ad.log_range);
		assertEquals("3月", row(now_pos(), R.id.log_date));
		//今月まで並ぶ
		Calendar c = Calendar.getInstance();
		// One month row runs from the first month of the formula's base year to the current month.
		// Calendar.MONTH is 0-based, so three years in with month index 2 gives 3 * 12 + 2 + 1 =
		// 39 rows.
		assertEquals((c.get(Calendar.YEAR) - 2015) * 12 + c.get(Calendar.MONTH) + 1, a.log_ad.getCount());
	}

	@Test
	public void only_state_read_is_marked_and_log_is_read_back_from_file() {
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		// Setting state 2 is expected to log a finished-reading entry, but state 1 is not. History
		// shows only the first, prefixed with a bracketed label.
		a.set_book_state(mhenv_ymo_Test.store_book(app, "n3333cc", "読了した作品", 0), 2);
		a.set_book_state(mhenv_ymo_Test.store_book(app, "n4444dd", "読書中の作品", 0), 1);
		mhenv_ymo.load_log_f = false;
		mhenv_ymo.ymo_log_list.hist.clear();
		a.onOptionsItemSelected(new RoboMenuItem(3));
		String t = row(now_pos(), R.id.log_title);
		assertTrue(t, t.startsWith("【読了 ") && t.endsWith("】読了した作品\n"));
		assertFalse(t.contains("読書中の作品"));
		// The latest list stays empty, so setting a state does not count as reading a work.
		assertEquals(0, a.latest_ad.DATA.length);
	}
}
