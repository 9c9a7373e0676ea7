/*
 * Helpers for the Robolectric tests: starting the main activity, running main-looper tasks,
 * polling for work done on other threads, tapping dialog buttons and preference rows, installing
 * the mhe.mhenv package and shelving a work with a body file. Most helpers end with idle, so UI
 * work they posted has run before a test asserts.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

//テストの補助: アプリの起動、設定画面の項目のタップ、別スレッドの処理待ち
class test_util {
	static mhenv_ymo start() {
		return Robolectric.buildActivity(mhenv_ymo.class).setup().get();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, which Robolectric doesn't run by itself.
		shadowOf(Looper.getMainLooper()).idle();
	}

	//メインスレッドの処理を回しながら条件が成り立つまで待つ
	static void wait_for(BooleanSupplier c) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 seconds; it returns without failing on timeout, so
		// callers assert afterwards.
		for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	static void wait_toast(String t) throws InterruptedException {
		wait_for(() -> t.equals(ShadowToast.getTextOfLatestToast()));
		// Asserting after the wait makes a timeout fail with the expected and latest toast texts.
		assertEquals(t, ShadowToast.getTextOfLatestToast());
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	//設定画面の一覧で項目をタップする
	static void click_pref(setting s, String key) {
		ListView lv = s.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows are matched by identity with findPreference; no key match means no click.
			if (ad.getItem(i) == s.findPreference(key)) lv.performItemClick(null, i, i);
		}
		idle();
	}

	//MHE Novel Viewer有償版を入れる
	static void install_mhe() {
		PackageInfo pi = new PackageInfo();
		// Only the package name is set, which is all the presence check on mhe.mhenv needs.
		pi.packageName = "mhe.mhenv";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	//sd_path の mhenv/.yomou/ に本文のある作品を本棚に入れる
	static book_info store_text(String ncode, String title) throws Exception {
		book_info bi = mhenv_ymo_Test.store_book(RuntimeEnvironment.getApplication(), ncode, title, 0);
		// The body file goes under sd_path, so a folder move must copy it and rewrite file_name.
		bi.book_url = "http://ncode.syosetu.com/" + ncode + "/";
		bi.file_name = mhenv_ymo.sd_path + "mhenv/.yomou/テスト作者/" + title + ".txt";
		file_db_access.add_key(bi, mhenv_ymo.context);
		new File(bi.file_name).getParentFile().mkdirs();
		book_info.write_data(bi.file_name, ("本文:" + title).getBytes("UTF-8"), false);
		return bi;
	}
}
