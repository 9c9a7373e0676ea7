/*
 * Tests the list of old text revisions for a work. These are files named like the work's text plus
 * _rev and a timestamp, kept in the same author folder. Each is shown with its date and the number
 * of lines changed against the current text. Line counts arrive from a worker thread that reports
 * to the UI thread, so rows() waits for one data-change notification per row before reading the
 * dialog. Choosing a row opens that file in the viewer for a result and logs the reading under a
 * revision-specific ncode.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

//旧版テキストの一覧（変更行数）とMHE Novel Viewerで開く
@RunWith(RobolectricTestRunner.class)
public class rev_Test {
	Application app;
	mhenv_ymo a;
	File dir;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		mhenv_ymo.ymo_log_list.hist.clear();
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		dir = new File(mhenv_ymo.sd_path + "mhenv/.yomou/テスト作者");
		dir.mkdirs();
	}

	void write(String name, String txt) throws Exception {
		Files.write(new File(dir, name).toPath(), txt.getBytes(StandardCharsets.UTF_8));
	}

	book_info book(String ncode, String file) {
		book_info bi = mhenv_ymo_Test.store_book(app, ncode, "作品" + ncode, 0);
		// store_book has already saved the record, so this file name is set only on the returned
		// object.
		bi.file_name = file;
		return bi;
	}

	//一覧を開き、差分計算のスレッドがUIスレッドに知らせた後の各行（日付 行数）
	String[] rows(book_info bi) throws Exception {
		a.book_menu(bi);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);//旧版
		// Counts onChanged calls; one call per row means every line count has arrived.
		final int[] changed = {0};
		a.rev_ad.registerDataSetObserver(new android.database.DataSetObserver() {
			public void onChanged() {
				changed[0]++;
			}
		});
		// Polls up to 100 times at 50 ms, about 5 s in all, idling the main looper so updates
		// posted by the worker are delivered.
		for (int i = 0; i < 100 && changed[0] < a.rev_ad.getCount(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(a.rev_ad.getCount(), changed[0]);
		ListAdapter ad = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		String[] r = new String[ad.getCount()];
		for (int i = 0; i < r.length; i++) {
			android.view.View v = ad.getView(i, null, null);
			r[i] = ((TextView) v.findViewById(R.id.rev_text)).getText() + " " + ((TextView) v.findViewById(R.id.rev_p_text)).getText();
		}
		return r;
	}

	@Test
	public void old_revisions_are_listed_with_changed_lines_and_open_in_viewer() throws Exception {
		// The newer revision differs from this text only in its second line and is expected to
		// show 2; the older copy is identical and shows 0.
		write("作品_n5555ee.txt", "一行目\n二行目\n三行目\n");
		write("作品_n5555ee_rev20240101120000.txt", "一行目\n古い二行目\n三行目\n");
		write("作品_n5555ee_rev20230505090000.txt", "一行目\n二行目\n三行目\n");
		// A revision belonging to another ncode in the same folder must not be listed.
		write("他の作品_n6666ff_rev20240101120000.txt", "別\n");
		book_info bi = book("n5555ee", dir + "/作品_n5555ee.txt");
		String[] r = rows(bi);
		assertEquals(2, r.length);
		// Newest revision first, with the date taken from the timestamp in the file name down to
		// the minute.
		assertEquals("2024/01/01 12:00 2行", r[0]);
		assertEquals("2023/05/05 09:00 0行", r[1]);
		assertEquals("旧版：作品n5555ee", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		//選ぶとテキストと同じようにMHE Novel Viewerで開き、戻ると旧版として記録
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent v = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("mhe.mhenv", v.getComponent().getPackageName());
		// The viewer receives the revision file's path after a 0:0: prefix in the URI's
		// scheme-specific part.
		assertEquals("0:0:" + dir + "/作品_n5555ee_rev20240101120000.txt", v.getData().getSchemeSpecificPart());
		//新しいタスクで開くと、戻るのを待たずにキャンセルが返り読書時間が記録されない
		assertEquals(0, v.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		shadowOf(a).receiveResult(v, Activity.RESULT_OK, null);
		// The log entry uses the ncode plus the _rev timestamp, so reading a revision is recorded
		// apart from the current text.
		assertEquals("n5555ee_rev20240101120000", mhenv_ymo.ymo_log_list.hist.get(0).ncode);
	}

	@Test
	public void missing_text_shows_unknown_count_and_work_without_revisions_lists_none() throws Exception {
		write("消えた_n7777gg_rev20240101120000.txt", "一行目\n");
		// Without the current text there is nothing to compare against, so the count shows ???. A
		// work with no revision files, or with an empty file name, lists nothing.
		assertEquals("2024/01/01 12:00 ???", rows(book("n7777gg", dir + "/消えた_n7777gg.txt"))[0]);
		write("新しい_n8888hh.txt", "一行目\n");
		assertEquals(0, rows(book("n8888hh", dir + "/新しい_n8888hh.txt")).length);
		assertEquals(0, rows(book("n9999ii", "")).length);
	}
}
