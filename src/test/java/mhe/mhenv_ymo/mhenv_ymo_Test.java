/*
 * Checks that the main activity starts with a stored work on the shelf and that notification
 * intents set the static stop flags. Other test classes reuse store_book to put a work straight
 * into the database.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//起動と本棚
@RunWith(RobolectricTestRunner.class)
public class mhenv_ymo_Test {
	/**
	 * Sets the static context to the application before add_key, so the database call works even
	 * when no activity has been built yet.
	 */
	static book_info store_book(Application app, String ncode, String title, int fav) {
		mhenv_ymo.context = app;
		book_info bi = new book_info();
		bi.ncode = ncode;
		bi.title = title;
		bi.writter = "テスト作者";
		bi.fav = fav;
		bi.download_url = "dummy_url";
		file_db_access.add_key(bi, app);
		return bi;
	}

	@Test
	public void app_starts_and_shelf_shows_stored_book() {
		store_book(RuntimeEnvironment.getApplication(), "n1111aa", "テスト作品", 3);
		mhenv_ymo a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		assertEquals(a, mhenv_ymo.mhe_2);
		ListView lv = (ListView) a.findViewById(R.id.book_lv);
		assertEquals(1, lv.getHeaderViewsCount());
		// Two items: the list header and the single stored work, which sits at position 1.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("テスト作品", ((TextView) row.findViewById(R.id.title)).getText().toString());
		//サイドリストの最後はメニュー
		ListView tag = (ListView) a.findViewById(R.id.tag_lv);
		View last = tag.getAdapter().getView(tag.getAdapter().getCount() - 1, null, tag);
		assertTrue(((TextView) last.findViewById(R.id.tag_sel_name)).getText().toString().startsWith("メニュー"));
	}

	@Test
	public void notification_actions_stop_download_and_check() {
		// Launching with a DOWNLOAD_STOP intent must set download_stop to 1 during setup.
		mhenv_ymo a = Robolectric.buildActivity(mhenv_ymo.class, new Intent("DOWNLOAD_STOP")).setup().get();
		assertEquals(1, mhenv_ymo.download_stop);
		// stop_check is static, so it is set false first; otherwise a value left over from another
		// test could satisfy the assertion.
		check_intentserv.stop_check = false;
		a.onNewIntent(new Intent("STOP_AUTO_CHECK"));
		assertTrue(check_intentserv.stop_check);
	}
}
