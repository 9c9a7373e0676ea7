package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.probe_site;
import stubs.stub_proxy;

//更新確認：手動（メニュー）と自動（アラーム→check_intentserv）。Arcadiaの代役サイト
@RunWith(RobolectricTestRunner.class)
public class check_kousin_Test {
	Application app;
	File site;
	mhenv_ymo a;

	void put_episode(String id, int k, String date) throws Exception {
		File w = new File(site, id);
		w.mkdirs();
		Files.write(new File(w, "writer.txt").toPath(), "テスト作者◆abcd1234".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(w, k + ".txt").toPath(), ("第" + k + "話\n" + date + "\n本文" + k).getBytes(StandardCharsets.UTF_8));
	}

	//2話の作品3つを読書中(自動更新)、星1つで本棚に置き、12345に新しい話を足し、333をサイトから消す
	@Before
	public void start() throws Exception {
		http_access.http_cache.clear();//前のテストで読んだページを使わない
		site = browser_Test.make_site();
		stub_proxy.add_host("novel-check.example", new probe_site());
		for (int k = 0; k < 2; k++) {
			put_episode("222", k, "2009/01/21 23:18");
			put_episode("333", k, "2009/01/21 23:18");
		}
		app = RuntimeEnvironment.getApplication();
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		for (String id : new String[] {"12345", "222", "333"}) {
			// Each work's ncode is "n_arca" plus its site folder id, which is how later assertions
			// find the matching row.
			novel_access.set_ncode_db(novel_access.novel_ncode_top[novel_access.site_arcadia], "n_arca" + id, mhenv_ymo.sd_path, novel_access.site_arcadia, 1);
			file_db_access.set_state("n_arca" + id, 5, app);
			file_db_access.set_fav("n_arca" + id, 1, app);//本棚の既定の並び（お気に入り）に出す
		}
		// The current time uses the same yyyy/MM/dd HH:mm layout as the older episodes' dates.
		put_episode("12345", 2, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
		// File.delete does not remove a directory that still has entries, so the episode files go
		// first. After this, 333 answers as a work no longer on the site.
		for (File f : new File(site, "333").listFiles()) f.delete();
		new File(site, "333").delete();
		// Cleared again after the site is edited, so no page read while the activity was built is
		// served in place of the edited site.
		http_access.http_cache.clear();
		intentserv.download_fn_list.clear();
	}

	book_info row(String ncode) {
		return file_db_access.get_book_info(ncode, app);
	}

	//更新確認へはアプリと同じく本棚の一覧の行を渡す
	book_info shelf_row(String ncode) {
		return file_db_access.get_book_info_list("where ncode='" + ncode + "' ", "ncode", -1, app)[0];
	}

	@Test
	public void check_by_hand_shows_updated_work_and_counts() throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(0));
		a.onOptionsItemSelected(new RoboMenuItem(8));
		Dialog pd = ShadowDialog.getLatestDialog();
		// Polls up to 600 times at 50 ms, about 30 s in all. Each round runs queued main-looper
		// work, until the check's progress dialog closes.
		for (int i = 0; i < 600 && pd.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("更新確認完了　更新:1　更新なし:1　削除？:1　エラー:0", ShadowToast.getTextOfLatestToast());
		book_info d[] = a.book_ad.DATA;
		for (int i = 0; i < d.length; i++) {
			// Expected tmp_info per work: 1 for the updated work, -2 for the unchanged one and
			// -100 for the one gone from the site. These match the toast's counts of one each.
			int want = d[i].ncode.equals("n_arca12345") ? 1 : d[i].ncode.equals("n_arca222") ? -2 : -100;
			assertEquals(d[i].ncode, want, d[i].tmp_info);
			View v = a.book_ad.getView(i, null, a.book_lv);
			// The info and new-episode markers in a shelf row are visible only for the updated
			// work and gone for the other two.
			int shown = (want == 1) ? View.VISIBLE : View.GONE;
			assertEquals(shown, v.findViewById(R.id.info_text).getVisibility());
			assertEquals(shown, v.findViewById(R.id.new_text).getVisibility());
		}
		assertEquals(4, row("n_arca12345").max_num);
		assertEquals(book_info.delete_b, row("n_arca333").flag);
	}

	//アラームからの実行（check_intentserv は確認前に30秒待つ）
	@Test
	public void alarm_run_notifies_and_downloads_only_the_updated_work() throws Exception {
		//12345は3話までダウンロード済みで、その後4話目が出た
		book_info b0 = row("n_arca12345");
		// Queues a download of 12345 and runs the started intentserv on this thread, so the saved
		// text exists before the next episode is added.
		http_access.download_txt_ncode(b0.server_url, b0.ncode, b0.top_site, -1, 1, -1, b0.lastaccess);
		Intent d0 = shadowOf(app).getNextStartedService();
		Robolectric.buildService(intentserv.class, d0).create().get().onHandleIntent(d0);
		put_episode("12345", 3, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
		new alarm_reciver().onReceive(app, new Intent("YMO_ALARM"));
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(check_intentserv.class.getName(), si.getComponent().getClassName());
		// onHandleIntent is called directly on the test thread, so the whole check, including its
		// notification and queued downloads, is done when it returns.
		Robolectric.buildService(check_intentserv.class, si).create().get().onHandleIntent(si);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals("更新作品があります",
				shadowOf(nm).getNotification(check_intentserv.CHECK_SERV_ID).extras.getString("android.title"));
		assertEquals(book_info.delete_b, row("n_arca333").flag);
		Intent di = shadowOf(app).getNextStartedService();
		assertEquals("n_arca12345", di.getStringExtra("ncode"));
		// After the download request for the updated work there must be no further started
		// service, so neither the unchanged nor the removed work is downloaded.
		assertNull(shadowOf(app).getNextStartedService());
		Robolectric.buildService(intentserv.class, di).create().get().onHandleIntent(di);
		shadowOf(Looper.getMainLooper()).idle();
		book_info bi = row("n_arca12345");
		assertEquals(4, bi.download_num);
		assertTrue(new String(Files.readAllBytes(new File(bi.file_name).toPath()), StandardCharsets.UTF_8).contains("本文3"));
		//続きから取得し、同じ本文の旧版を残さない
		assertEquals(0, new File(bi.file_name).getParentFile().list((dir, n) -> n.contains("_rev")).length);
	}

	//アラームが続けて来ても前のウェイクロックを残さず、確認が終わらなくても時間切れで放す
	@Test
	public void alarm_wake_lock_is_not_left_held() {
		new alarm_reciver().onReceive(app, new Intent("YMO_ALARM"));
		PowerManager.WakeLock w1 = ShadowPowerManager.getLatestWakeLock();
		new alarm_reciver().onReceive(app, new Intent("YMO_ALARM"));
		PowerManager.WakeLock w2 = ShadowPowerManager.getLatestWakeLock();
		// The second alarm must release the first wake lock before holding a new one, so only one
		// lock is ever held.
		assertFalse(w1.isHeld());
		assertTrue(w2.isHeld());
		// Advancing the main looper one second past 30 minutes lets the timeout run, which must
		// release w2 even though no check finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30).plusSeconds(1));
		assertFalse(w2.isHeld());
		alarm_reciver.releaseWakeLock();//時間切れの後に確認が終わっても落ちない
	}

	@Test
	public void site_errors_edits_and_gone_flag() throws Exception {
		//サイトに届かない：-1、削除扱いにしない
		stub_proxy.add_host("www.mai-net.net", ex -> stub_proxy.reply(ex, 503, "busy"));
		// A 503 from the site makes check_kousin_sub return -1 while delete_check still returns 1,
		// so a temporary outage does not mark the work as gone.
		assertEquals(-1, mhenv_ymo.check_kousin_sub(shelf_row("n_arca222")));
		assertEquals(1, mhenv_ymo.delete_check(row("n_arca222")));
		//既存の話が書き換わった：2、最初から取り直す
		stub_proxy.add_host("www.mai-net.net", new stubs.arcadia_site(site));
		// Registering the site stub again for the same host brings back normal answers. Episode 0
		// is then rewritten with a new date while the record claims 2 downloaded. The check must
		// answer 2 and reset download_num to 0.
		put_episode("222", 0, "2010/02/02 12:00");
		file_db_access.set_download_num("n_arca222", 2, app);
		assertEquals(2, mhenv_ymo.check_kousin_sub(shelf_row("n_arca222")));
		assertEquals(0, row("n_arca222").download_num);
		//消えた作品は自動ダウンロードで上書きしない
		assertEquals(-100, mhenv_ymo.check_kousin_sub(shelf_row("n_arca333")));
		assertTrue(mhenv_ymo.delete_check(row("n_arca333")) <= 0);
		//サイトに戻れば自動ダウンロードできる
		for (int k = 0; k < 3; k++) put_episode("333", k, "2009/01/21 23:18");
		// Cleared so the check reads the restored pages rather than responses kept from the
		// earlier checks of 333.
		http_access.http_cache.clear();
		assertEquals(1, mhenv_ymo.check_kousin_sub(shelf_row("n_arca333")));
		assertEquals(1, mhenv_ymo.delete_check(row("n_arca333")));
	}

	@Test
	public void boot_arms_alarm_for_check_and_setting_off_cancels_it() {
		// Turns the automatic check on before the boot broadcast is delivered.
		setting.save_setting_boolean(app, "mhe_alarm_check_f", true);
		new broadcast_reciver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
		// The alarm must wake the device, be allowed while idle and fire exactly at the time
		// stored in next_check_time.
		assertEquals(AlarmManager.RTC_WAKEUP, al.getType());
		assertTrue(al.isAllowWhileIdle());
		long t = setting.load_setting_long(app, "next_check_time", -1);
		assertEquals(t, al.getTriggerAtMs());
		// The PendingIntent must carry a YMO_ALARM broadcast addressed to alarm_reciver.
		Intent i = shadowOf(al.operation).getSavedIntent();
		assertEquals("YMO_ALARM", i.getAction());
		assertEquals(alarm_reciver.class.getName(), i.getComponent().getClassName());
		//予約済みの時刻は、アプリの起動では保ち、確認の実行では間隔後に置き直す
		long later = t + 10 * mhenv_ymo.check_interval;
		setting.save_setting_long(app, "next_check_time", later);
		Robolectric.buildActivity(mhenv_ymo.class).setup();
		assertEquals(later, am.peekNextScheduledAlarm().getTriggerAtMs());
		setting.load_setting(app, 0);
		assertEquals(1, am.getScheduledAlarms().size());
		assertTrue(am.peekNextScheduledAlarm().getTriggerAtMs() < later);
		setting.save_setting_boolean(app, "mhe_alarm_check_f", false);
		// With the setting off, load_setting with 2 must cancel every alarm and reset
		// next_check_time to -1.
		setting.load_setting(app, 2);
		assertEquals(0, am.getScheduledAlarms().size());
		assertEquals(-1, setting.load_setting_long(app, "next_check_time", 0));
	}
}
