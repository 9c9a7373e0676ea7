/*
 * Robolectric tests that drive the activity's bookmark dialogs from its options menu: a folder is
 * made, the shown page and its favicon are saved into it, the activity is rebuilt to show the
 * entries persist, and entries are opened, renamed, moved and deleted through the long-press menu.
 * The helpers drain the main looper before taking the newest alert dialog, so each check reads the
 * dialog that the last action produced.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

//ブラウザのブックマーク（フォルダ、開く、名前変更、移動、削除）
@RunWith(RobolectricTestRunner.class)
public class bookmark_Test {
	/**
	 * Saved as the bookmark in both tests; the first test expects it back as the URL the WebView
	 * last loaded.
	 */
	static final String page = "http://www.mai-net.net/bbs/sst/sst.php?act=list&cate=eva";
	mhenv_ymo a;

	@Before
	public void start() {
		// now_dir is static and outlives the activity, so it is reset to folder 0, the top list
		// titled お気に入り.
		BookMark.now_dir = 0;
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		// Item 2 selects the browser mode; the second test shows bookmarks are only added there.
		a.onOptionsItemSelected(new RoboMenuItem(2));
	}

	//ページ表示の完了とfavicon（WebViewはRobolectricでは読み込まないので、ホストとして呼ぶ）
	void show_page(String url, Bitmap icon) {
		WebView wv = (WebView) a.web.getview();
		a.web.loadUrl(url);
		// The client the activity registered is called by hand, since that is how the activity
		// learns which page is shown.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		// A null icon skips the call, leaving the page without a favicon.
		if (icon != null) shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, icon);
	}

	AlertDialog last() {
		// Dialogs come from posted work, so pending tasks are run before asking for the latest
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void menu(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	//名前を入れてOK
	void name_ok(String name) {
		// The name dialog's view is the EditText; the positive button commits the typed name.
		AlertDialog d = last();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	View row(int i) {
		ListView lv = last().getListView();
		// No convertView is passed, so each call inflates a fresh row.
		return lv.getAdapter().getView(i, null, lv);
	}

	//一覧ダイアログ：題名と各行の名前
	String list() {
		ListAdapter ad = last().getListView().getAdapter();
		String s = shadowOf(last()).getTitle() + ":";
		// Example: title 小説 with one row Arcadia 一覧 gives "小説: Arcadia 一覧"; an empty folder gives
		// "小説:".
		for (int i = 0; i < ad.getCount(); i++) s += " " + ((TextView) row(i).findViewById(R.id.book_mark_list)).getText();
		return s;
	}

	void click(int i) {
		shadowOf(last()).clickOnItem(i);
	}

	void long_click(int i, int item) {
		ListView lv = last().getListView();
		// Position i is passed as both position and id; the tests then pick 0 to rename, 1 to move
		// and 2 to delete.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		shadowOf(last()).clickOnItem(item);
	}

	@Test
	public void bookmark_in_folder_is_kept_after_restart_opened_and_deleted() {
		Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		show_page(page, icon);
		menu(10);
		// The neutral button of the list asks for a new folder name.
		last().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		name_ok("小説");
		assertEquals("お気に入り: 小説", list());
		// Opening folder 0 makes the next added bookmark land inside it.
		click(0);
		menu(9);
		name_ok("Arcadia 一覧");
		assertEquals("小説: Arcadia 一覧", list());
		//再起動
		BookMark.now_dir = 0;
		a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		show_page("http://www.mai-net.net/", null);
		menu(10);
		click(0);
		assertEquals("小説: Arcadia 一覧", list());
		// The red 2x2 icon saved before the rebuild must come back as the row's favicon.
		Bitmap b = ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.bm_favicon_img)).getDrawable()).getBitmap();
		assertEquals(Color.RED, b.getPixel(1, 1));
		click(0);
		assertEquals(page, shadowOf((WebView) a.web.getview()).getLastLoadedUrl());
		menu(10);
		long_click(0, 2);
		assertEquals("小説:", list());
		//削除の操作中に開いたフォルダが消えても一覧を出す
		last().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ListView lv = last().getListView();
		// The edit menu for the folder is kept open while the folder itself is opened, then its
		// delete entry is used.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog edit = last();
		menu(10);
		click(0);
		shadowOf(edit).clickOnItem(2);
		assertEquals("お気に入り:", list());
		last().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();//上へ
		assertEquals("お気に入り:", list());
	}

	@Test
	public void bookmark_is_renamed_moved_and_folder_left_upward() {
		show_page(page, null);
		menu(10);
		last().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		name_ok("A");
		menu(9);
		name_ok("ページ");
		assertEquals("お気に入り: A ページ", list());
		long_click(1, 1);
		click(1);
		assertEquals("お気に入り: A", list());
		click(0);
		long_click(0, 0);
		name_ok("新しい名前");
		assertEquals("A: 新しい名前", list());
		last().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("お気に入り: A", list());
		//ブラウザ以外では追加しない
		AlertDialog d = last();
		// Item 0 leaves the browser, so item 9 must add nothing and the same dialog stays newest.
		menu(0);
		menu(9);
		assertSame(d, last());
	}
}
