/*
 * Drives the setting activity under Robolectric. It covers opening it from the main screen's menu
 * and applying its result, the sync entry enabled only once the package mhe.mhenv is installed,
 * moving the data folder to a removable volume, deleting the HTTP cache, the backup message, and
 * the account dialog that registers users with sync_server. Each test starts the main activity
 * with test_util.start, builds setting on its own, taps rows with click_pref and presses dialog
 * buttons with click. reset runs before every test and empties the server's static account and row
 * maps, so accounts don't carry over between tests.
 */
package mhe.mhenv_ymo;

import static mhe.mhenv_ymo.test_util.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.sync_server;

//設定画面とそのダイアログ
@RunWith(RobolectricTestRunner.class)
public class setting_Test {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		// start registers the handler for app-server.example and points http.proxyHost at the
		// local server, so gae_access requests reach it.
		sync_server.start();
		sync_server.pass.clear();
		sync_server.rows.clear();
	}

	/**
	 * True while the main activity's window has FLAG_KEEP_SCREEN_ON; the move test uses it to see
	 * the copy begin and end.
	 */
	static boolean keep_screen(mhenv_ymo a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void settings_menu_opens_setting_and_return_applies_it() {
		mhenv_ymo a = start();
		// Menu item 14 starts setting for a result with request code 1; the test builds setting
		// from that same intent, so the intent's extras are used.
		shadowOf(a).clickMenuItem(14);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(setting.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1, r.requestCode);
		setting s = Robolectric.buildActivity(setting.class, r.intent).setup().get();
		click_pref(s, "mhe_http_cacsh_f");
		setting.save_setting_string(s, "user_ag_type", "1");//ユーザーエージェント：PC
		// The tap and the saved user agent type only change preferences; the static flag stays
		// false until the main activity gets RESULT_OK.
		assertFalse(http_access.cacsh_f);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(http_access.cacsh_f);
		assertEquals(http_access.ua_pc, a.web.get_user_ag());
	}

	@Test
	public void sync_setting_is_enabled_only_with_paid_viewer() {
		start();
		// mhe_exist_f is static and is read at start, so start must run again after install_mhe
		// for it to become 1.
		assertEquals(0, mhenv_ymo.mhe_exist_f);
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		assertFalse(s.findPreference("mhenv_ymo_sync_set_dialog_tmp").isEnabled());
		install_mhe();
		start();
		assertEquals(1, mhenv_ymo.mhe_exist_f);
		s = Robolectric.buildActivity(setting.class).setup().get();
		assertTrue(s.findPreference("mhenv_ymo_sync_set_dialog_tmp").isEnabled());
	}

	@Test
	public void move_dir_copies_data_and_restores_shelf_there() throws Exception {
		mhenv_ymo a = start();
		String old = mhenv_ymo.sd_path;
		store_text("n3333cc", "移動作品");
		mhenv_ymo.save_sync_date(12345L);
		// A sibling folder of sd_path is registered as a mounted, removable StorageVolume, so
		// move_dir_dialog can offer it as a target.
		File sd = new File(old, "../sdcard1");
		sd.mkdirs();
		// Canonical path with a trailing slash, the same form that media_dir_list and sd_path
		// hold, so indexOf and the equality checks match.
		String dst = sd.getCanonicalPath() + "/";
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("sd1", sd.getCanonicalFile(), "SDカード", UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());

		setting s = Robolectric.buildActivity(setting.class).setup().get();
		click_pref(s, "mhenv_ymo_move_dir_dialog");
		// The first dialog only confirms; the folder choice is the next latest dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The choice dialog's view is a ScrollView whose first child is the RadioGroup; the index
		// of dst in media_dir_list is passed as the radio id.
		RadioGroup rg = (RadioGroup) ((ScrollView) shadowOf(d).getView()).getChildAt(0);
		rg.check(java.util.Arrays.asList(move_dir_dialog.media_dir_list).indexOf(dst));
		synchronized (file_db_access.dblock) {//コピーを始めさせずに画面点灯を確かめる
			click(d, DialogInterface.BUTTON_POSITIVE);
			assertTrue(keep_screen(a));
		}
		// The copy runs on another thread; the flag being cleared again marks its end.
		wait_for(() -> !keep_screen(a));

		assertEquals(dst, mhenv_ymo.sd_path);
		assertEquals(dst, setting.load_setting_string(app, "sd_path_str", ""));
		// The source file is still there, so the data is copied, not moved, while the DB entry and
		// the index file point into the new folder.
		assertTrue(new File(old + "mhenv/.yomou/テスト作者/移動作品.txt").exists());
		assertEquals(dst + "mhenv/.yomou/テスト作者/移動作品.txt", file_db_access.get_book_info("n3333cc", app).file_name);
		assertTrue(new File(dst + "mhenv/.yomou/テスト作者/.index_n3333cc").exists());
		assertEquals(12345L, mhenv_ymo.get_sync_date(app, false));
	}

	@Test
	public void delete_cache_empties_download_dir_and_backup_tells_what_is_kept() throws Exception {
		start();
		// A file two levels under .download checks that the whole tree, folder included, is
		// removed.
		File cache = new File(mhenv_ymo.sd_path + "mhenv/.download/x/page.html");
		cache.getParentFile().mkdirs();
		cache.createNewFile();
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		click_pref(s, "mhenv_ymo_delete_cache_dialog");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		wait_toast("HTTP通信キャッシュを削除しました");
		assertFalse(new File(mhenv_ymo.sd_path + "mhenv/.download").exists());

		click_pref(s, "mhenv_ymo_backup_dialog");
		String mes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(mes.contains(".index_") && mes.contains(".tag_name_list") && mes.contains("mhenv/.yomou/"));
	}

	//同期設定ダイアログ
	static sync_set_dialog open_account(String id, String pw) {
		// Opens setting, taps the sync row so its dialog shows, and fills the id and password
		// fields; the preference holds the dialog and its widgets.
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		click_pref(s, "mhenv_ymo_sync_set_dialog_tmp");
		sync_set_dialog ssd = (sync_set_dialog) s.findPreference("mhenv_ymo_sync_set_dialog_tmp");
		ssd.et_id.setText(id);
		ssd.et_pw.setText(pw);
		return ssd;
	}

	static void tap_add_user(sync_set_dialog ssd) {
		((ViewGroup) ((ViewGroup) ssd.et_id.getParent()).getChildAt(2)).getChildAt(0).performClick();
	}

	@Test
	public void account_dialog_adds_user_and_turns_sync_on() throws Exception {
		// install_mhe before start, or the sync row stays disabled.
		install_mhe();
		start();
		sync_set_dialog ssd = open_account("taro", "pass1");
		tap_add_user(ssd);
		wait_toast("ユーザー:taro を登録しました");
		ssd.cb_sync_flag.setChecked(true);
		// The positive button checks the typed pair with the server before saving, as the next
		// test's failure toast shows.
		click((AlertDialog) ssd.getDialog(), DialogInterface.BUTTON_POSITIVE);
		wait_toast("「taro」で同期設定しました");
		assertEquals("taro", setting.load_setting_string(app, "user_id", ""));
		assertTrue(setting.load_setting_boolean(app, "sync_flag", false));
		assertEquals("pass1", sync_server.pass.get("taro"));
	}

	@Test
	public void account_dialog_rejects_existing_user_and_wrong_password() throws Exception {
		// Registering taro directly makes the server answer 4 to the dialog's add and 1 to the
		// check with the other password.
		gae_access.post_data("ADDUSER\ntaro\npass1\n");
		install_mhe();
		start();
		sync_set_dialog ssd = open_account("taro", "other");
		tap_add_user(ssd);
		wait_toast("ユーザー名がすでに使われています");
		click((AlertDialog) ssd.getDialog(), DialogInterface.BUTTON_POSITIVE);
		wait_toast("ユーザー認証に失敗しました");
		// After a failed check nothing is saved, so user_id stays at its default.
		assertEquals("", setting.load_setting_string(app, "user_id", ""));
	}
}
