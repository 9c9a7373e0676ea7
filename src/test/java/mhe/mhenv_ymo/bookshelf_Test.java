/*
 * Robolectric tests of the shelf screen: books are written straight into the database with store,
 * the activity is built, and the tests work the options menu, the side list of filters, tags and
 * sites, the row buttons and the dialogs that follow, then check the shown titles and what was
 * saved to settings or the database. Static state used by the app (context, data_limit,
 * tag_access.now_bi and the download list) outlives activities, so it is reset before each test.
 * The click helpers drain the main looper afterwards so posted dialogs and reloads have run before
 * the next lookup.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//本棚：Filter、検索、並べ替えと頁、タグ、本の操作、作者
@RunWith(RobolectricTestRunner.class)
public class bookshelf_Test {
	/**
	 * Milliseconds in a day, 86,400,000; being long keeps 30 * DAY (2,592,000,000) from
	 * overflowing int.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	Application app;

	//ブラウザでは開かず、渡されたURLだけ記録する
	public static class url_rec extends mhenv_ymo {
		/**
		 * Holds the last link the activity tried to open, so link actions can be asserted without
		 * a browser.
		 */
		String url;

		@Override
		void open_url(String u) {
			url = u;
		}
	}

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		mhenv_ymo.context = app;
		// data_limit is the rows per page: with 2 rows per page, three books leave one on page 2,
		// so 100 keeps every test book on one page.
		mhenv_ymo.data_limit = 100;
		tag_access.now_bi = null;
		intentserv.download_fn_list.clear();
	}

	/**
	 * tags goes into tag_num[0] as a bit set, so 1L << 2 marks tag 2 (恋愛 in these tests); writer
	 * name and id are derived from ncode, e.g. n1 gives 作者n1 and wn1.
	 */
	book_info store(String ncode, String title, int fav, int state, long update, long tags) {
		book_info bi = new book_info();
		bi.ncode = ncode;
		bi.title = title;
		bi.writter = "作者" + ncode;
		bi.writter_id = "w" + ncode;
		bi.fav = fav;
		bi.state = state;
		bi.novel_update = update;
		bi.tag_num[0] = tags;
		bi.novel_type = 2;//短編
		bi.top_site = novel_access.site_yomou;
		bi.server_url = "https://ncode.syosetu.com/";
		bi.download_url = "https://ncode.syosetu.com/txtdownload/dlstart/ncode/" + ncode + "/";
		file_db_access.add_key(bi, app);
		return bi;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void item(int i) {
		shadowOf(dlg()).clickOnItem(i);
		idle();
	}

	static void button(int which) {
		dlg().getButton(which).performClick();
		idle();
	}

	static void menu(mhenv_ymo a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	static List<String> titles(mhenv_ymo a) {
		List<String> l = new ArrayList<String>();
		// Type 0 rows are books and show the title; other rows, as in the author list, show the
		// writer name.
		for (book_info bi : a.book_ad.DATA) l.add(bi.type == 0 ? bi.title : bi.writter);
		return l;
	}

	//本棚の行の一部をタップ（book_adapterが行の位置でListViewへ渡す）
	static void tap(mhenv_ymo a, int pos, int view_id) {
		a.book_ad.getView(pos, null, a.book_lv).findViewById(view_id).performClick();
		idle();
	}

	//サイドリストの行を選ぶ
	static void side(mhenv_ymo a, int type, String name) {
		for (int i = 0; i < a.tag_nav.getCount(); i++) {
			tag_navigation.tag_item_c it = a.tag_nav.tag_list_array.get(i);
			if (it.type == type && it.name.equals(name)) {
				// The AssertionError below makes a missing row fail loudly instead of clicking
				// nothing.
				a.tag_lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no side row " + name);
	}

	//サイドリストの見出しのボタン（Filter編集、タグ追加）
	static void side_button(mhenv_ymo a, String name) {
		for (int i = 0; i < a.tag_nav.getCount(); i++) {
			if (a.tag_nav.tag_list_array.get(i).name.equals(name)) {
				((tag_navigation.ViewHolder) a.tag_nav.getView(i, null, a.tag_lv).getTag()).tag_imgbt.performClick();
				idle();
				return;
			}
		}
	}

	mhenv_ymo start() {
		return Robolectric.buildActivity(mhenv_ymo.class).setup().get();
	}

	@Test
	public void filter_choose_add_and_init() {
		store("n1", "読書中の本", 1, 1, 0, 0);
		store("n2", "読了の本", 1, 2, 0, 0);
		mhenv_ymo a = start();
		// A page size of 1 puts the second book on page 2, so the filter result shows whether
		// choosing it reset the page.
		mhenv_ymo.data_limit = 1;
		menu(a, 7);//2頁目から選んでも1頁目
		side(a, tag_navigation.tag_item_c.type_filter, "読了");
		assertEquals(Arrays.asList("読了の本"), titles(a));
		mhenv_ymo.data_limit = 100;
		// The chosen filter is stored by index; 読了 is index 3.
		assertEquals(3, setting.load_setting_int(app, "now_filter", 0));

		side_button(a, "Filter　");
		// Positive adds a filter; with seven filters present it gets index 7, so filter_max
		// becomes 8 and the name is stored as fl_name7.
		button(AlertDialog.BUTTON_POSITIVE);//追加
		((EditText) shadowOf(dlg()).getView()).setText("自作");
		item(6);//読了を外す
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(8, setting.load_setting_int(app, "filter_max", 0));
		assertEquals("自作", setting.load_setting_string(app, "fl_name7", ""));
		side(a, tag_navigation.tag_item_c.type_filter, "自作");
		assertEquals(Arrays.asList("読書中の本"), titles(a));

		side_button(a, "Filter　");
		button(AlertDialog.BUTTON_NEUTRAL);//初期化
		// Initialising drops back to the seven filters and filter 0, which shows both books.
		assertEquals(7, mhenv_ymo.filter_max);
		assertEquals(0, setting.load_setting_int(app, "now_filter", -1));
		assertEquals(2, titles(a).size());
	}

	@Test
	public void search_word_narrows_shelf() {
		store("n1", "剣の物語", 1, 0, 0, 0);
		store("n2", "海の物語", 1, 0, 0, 0);
		mhenv_ymo a = start();
		mhenv_ymo.data_limit = 1;
		menu(a, 7);//2頁目から検索しても1頁目
		menu(a, 5);
		((EditText) shadowOf(dlg()).getView()).setText("剣");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("剣の物語"), titles(a));
		mhenv_ymo.data_limit = 100;
		assertTrue(setting.load_setting_boolean(app, "search_on_f", false));
		assertEquals("剣", setting.load_setting_string(app, "search_word:0", ""));
		menu(a, 5);
		button(AlertDialog.BUTTON_NEUTRAL);//解除
		assertEquals(2, titles(a).size());
	}

	@Test
	public void empty_search_word_keeps_whole_shelf() {
		store("n1", "剣の物語", 1, 0, 0, 0);
		store("n2", "海の物語", 1, 0, 0, 0);
		mhenv_ymo a = start();
		menu(a, 5);
		((EditText) shadowOf(dlg()).getView()).setText("");
		button(AlertDialog.BUTTON_POSITIVE);
		// An empty word still turns searching on but matches every title.
		assertTrue(mhenv_ymo.search_on_f);
		assertEquals(2, titles(a).size());
	}

	@Test
	public void sort_items_and_pages_order_shelf() {
		store("n1", "あ", 1, 0, 0, 0);
		store("n2", "い", 3, 0, 0, 0);
		store("n3", "う", 2, 0, 0, 0);
		mhenv_ymo a = start();
		// Favourites 1, 3 and 2 sort descending to い, う, あ.
		assertEquals(Arrays.asList("い", "う", "あ"), titles(a));//お気に入り▽
		menu(a, 4);
		// Choosing the current sort item again flips it, giving あ (1), う (2), い (3).
		item(0);//同じ項目：昇順へ
		assertEquals(Arrays.asList("あ", "う", "い"), titles(a));
		menu(a, 4);
		item(7);//作品名
		assertEquals(Arrays.asList("あ", "い", "う"), titles(a));
		mhenv_ymo.data_limit = 2;
		// With two rows per page, the title order あ, い, う leaves only う for the second page.
		menu(a, 7);//次の頁
		assertEquals(Arrays.asList("う"), titles(a));
	}

	@Test
	public void page_turns_stop_at_ends_and_page_is_kept_per_sort_item() {
		store("n1", "あ", 3, 0, 0, 0);
		store("n2", "い", 2, 0, 0, 0);
		store("n3", "う", 1, 0, 0, 0);
		mhenv_ymo.data_limit = 2;
		mhenv_ymo a = start();
		// The previous-page action at page 0 stays on page 0.
		menu(a, 6);//前の頁：0頁より前はない
		assertEquals(Arrays.asList("あ", "い"), titles(a));
		menu(a, 7);
		menu(a, 7);//最後の頁より先はない
		assertEquals(Arrays.asList("う"), titles(a));
		// Pages count from 0, and the second forward turn stays on the last page, 1.
		assertEquals(1, a.sort_c.get_page());
		menu(a, 4);
		item(7);
		// Each sort item keeps its own page: title order starts at 0, and returning to favourites
		// restores page 1, shown 1-based as 2頁.
		assertEquals(0, a.sort_c.get_page());
		menu(a, 4);
		item(0);
		assertEquals(Arrays.asList("う"), titles(a));
		assertTrue(a.list_header.getText().toString().endsWith("2頁"));
	}

	@Test
	public void tags_set_on_book_choose_add_and_rename() {
		store("n1", "タグ付き", 2, 0, 0, 0);
		store("n2", "タグなし", 1, 0, 0, 0);
		mhenv_ymo a = start();
		tap(a, 0, R.id.xxx);
		item(3);//タグ
		ListView lv = (ListView) shadowOf(dlg()).getView();
		int i = 0;
		while (tag_access.tag_select_num[i] != 2) i++;//恋愛
		((tag_access.ViewHolder) lv.getAdapter().getView(i, null, lv).getTag()).sel_cb.performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// Only bit 2 set gives 4.
		assertEquals(1L << 2, file_db_access.get_book_info("n1", app).tag_num[0]);
		side(a, tag_navigation.tag_item_c.type_tag, "恋愛");
		assertEquals(Arrays.asList("タグ付き"), titles(a));

		side_button(a, "タグ　");//新規タグ追加
		((EditText) shadowOf(dlg()).getView()).setText("長編");
		button(AlertDialog.BUTTON_POSITIVE);
		// The tag just added is numbered 19, so its long-tap menu is opened by that number.
		tag_navigation.tag_long_tap(19);
		button(AlertDialog.BUTTON_POSITIVE);//名前変更
		((EditText) shadowOf(dlg()).getView()).setText("大長編");
		// A message left from an earlier failure must not block the rename.
		tag_access.err_code = "sql get error";//前の失敗の文言が残っていても書き込む
		button(AlertDialog.BUTTON_POSITIVE);
		side(a, tag_navigation.tag_item_c.type_tag, "大長編");
		assertEquals(0, titles(a).size());
	}

	@Test
	public void tag_selection_is_and_and_tag0_off_means_untagged() {
		// n1 carries tags 2 and 3 (value 12), n2 only tag 2, n3 none.
		store("n1", "恋愛歴史", 3, 0, 0, (1L << 2) | (1L << 3));
		store("n2", "恋愛", 2, 0, 0, 1L << 2);
		store("n3", "なし", 1, 0, 0, 0);
		mhenv_ymo a = start();
		side(a, tag_navigation.tag_item_c.type_tag, "恋愛");
		assertEquals(Arrays.asList("恋愛歴史", "恋愛"), titles(a));
		side(a, tag_navigation.tag_item_c.type_tag, "歴史");
		// A second tag narrows the list: a book must carry every selected tag.
		assertEquals(Arrays.asList("恋愛歴史"), titles(a));
		assertEquals(3, mhenv_ymo.now_tag_sel);
		a.onBackPressed();//戻るでタグ選択を解除
		assertEquals(3, titles(a).size());
		side(a, tag_navigation.tag_item_c.type_tag, "すべてのタグ");
		// Choosing すべてのタグ shows only the untagged book.
		assertEquals(Arrays.asList("なし"), titles(a));
		a.onBackPressed();
		assertEquals(3, titles(a).size());
		assertFalse(a.isFinishing());
		// With no tag selection left, back finishes the activity.
		a.onBackPressed();//解除するタグがなければ終了
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleting_a_chosen_tag_releases_the_shelf() {
		// The tag list is loaded before tag 19 is written with add_key.
		tag_access.get_tag_list(app);
		tag_access.add_key(19, "自作タグ", 0, 0, 1, -1, app);
		store("n1", "自作タグの本", 2, 0, 0, 1L << 19);
		store("n2", "ほか", 1, 0, 0, 0);
		mhenv_ymo a = start();
		side(a, tag_navigation.tag_item_c.type_tag, "自作タグ");
		assertEquals(Arrays.asList("自作タグの本"), titles(a));
		tag_navigation.tag_long_tap(19);
		button(AlertDialog.BUTTON_NEUTRAL);//削除
		button(AlertDialog.BUTTON_NEGATIVE);//実行
		// Deleting the selected tag clears the selection, so both books show again.
		assertEquals(2, titles(a).size());
	}

	@Test
	public void book_actions_state_star_update_pages_delete() {
		// The update time is now, so the info text later has a recent update to show.
		store("n1", "本", 1, 0, System.currentTimeMillis(), 0);
		url_rec a = Robolectric.buildActivity(url_rec.class).setup().get();
		tap(a, 0, R.id.xxx);
		item(1);//読書状態
		item(2);//読了
		assertEquals(2, file_db_access.get_book_info("n1", app).state);
		tap(a, 0, R.id.fav);
		item(5);
		// The star button opens a rating list; item 5 stores fav 5.
		assertEquals(5, file_db_access.get_book_info("n1", app).fav);

		tap(a, 0, R.id.xxx);
		item(0);//更新してMHE Novel Viewerで開く
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(intentserv.class.getName(), it.getComponent().getClassName());
		assertEquals("n1", it.getStringExtra("ncode"));
		// Item 0 starts intentserv for this ncode with exe_mhe_flag 1 instead of opening a page.
		assertEquals(1, it.getIntExtra("exe_mhe_flag", 0));
		tap(a, 0, R.id.xxx);
		item(4);
		assertEquals("https://novelcom.syosetu.com/impression/list/ncode/n1/", a.url);
		tap(a, 0, R.id.xxx);
		item(5);
		assertEquals("https://novelcom.syosetu.com/novelreview/list/ncode/n1/", a.url);
		tap(a, 0, R.id.xxx);
		item(6);
		// The writer page link is built from writter_id, wn1.
		assertEquals("https://mypage.syosetu.com/wn1/", a.url);

		a.book_ad.DATA[0].tmp_info = 1;
		// With tmp_info set the row's info text begins with the length, here 1200.
		a.book_ad.DATA[0].novel_length = 1200;
		View row = a.book_ad.getView(0, null, a.book_lv);
		assertTrue(((TextView) row.findViewById(R.id.info_text)).getText().toString().startsWith("【文字数:1200 更新:"));

		tap(a, 0, R.id.xxx);
		item(7);//削除
		button(AlertDialog.BUTTON_POSITIVE);
		assertNull(file_db_access.get_book_info("n1", app));
		assertEquals(0, titles(a).size());
	}

	@Test
	public void filter_state_and_update_time_conditions() {
		store("n1", "読書中新着", 3, 1, System.currentTimeMillis() - DAY, 0);
		store("n2", "読了古い", 2, 2, System.currentTimeMillis() - 30 * DAY, 0);
		store("n3", "もう読まない", 1, 4, System.currentTimeMillis() - DAY, 0);
		mhenv_ymo a = start();
		side(a, tag_navigation.tag_item_c.type_filter, "読書中");
		// The 読書中 filter keeps only state 1; n3's state 4 and n2's state 2 drop out.
		assertEquals(Arrays.asList("読書中新着"), titles(a));
		side(a, tag_navigation.tag_item_c.type_filter, "新着");
		// The 新着 filter goes by update time, so both books updated a day ago show whatever their
		// state, and the 30-day-old one does not.
		assertEquals(Arrays.asList("読書中新着", "もう読まない"), titles(a));
	}

	@Test
	public void author_list_auto_update_and_works() {
		book_info bi = store("n1", "作者の本", 1, 0, 0, 0);
		store("n2", "別の本", 1, 0, 0, 0);
		book_info old = store("n3", "作者IDのない本", 1, 0, 0, 0);
		old.writter_id = null;//作者IDの列ができる前からある行
		// Writing n3 again with a null writer id gives a row without one; the shelf later still
		// counts three books, not four.
		file_db_access.add_key(old, app);
		long t0 = System.currentTimeMillis();
		// Only n1's writer enters the writer table, so the author list holds one row.
		writter_db_access.add_key(bi, app);
		mhenv_ymo a = start();
		menu(a, 1);//作者
		assertEquals(Arrays.asList("作者n1"), titles(a));
		View row = a.book_ad.getView(0, null, a.book_lv);
		// lastread is compared with a millisecond clock reading taken before the write.
		assertTrue(a.book_ad.DATA[0].lastread >= t0);//最終読書時刻はミリ秒
		// The author row is clicked with position 1 and id 0.
		a.book_lv.performItemClick(a.book_ad.getView(0, null, a.book_lv), 1, 0);
		idle();
		item(1);//自動更新する
		book_info wi = writter_db_access.get_writter_info("作者n1", app);
		// Item 1 turns on automatic update, stored as state 1 with a fresh lastread.
		assertEquals(1, wi.state);
		assertTrue(wi.lastread >= t0);
		a.book_lv.performItemClick(a.book_ad.getView(0, null, a.book_lv), 1, 0);
		idle();
		item(0);//作品一覧
		// The works list holds only the book whose writer matches.
		assertEquals(Arrays.asList("作者の本"), Arrays.asList(shadowOf(dlg()).getItems()));
		//自動更新の作者がいても、作者IDのない本ごと本棚を読む
		menu(a, 0);
		assertEquals(3, titles(a).size());
		//作者の行のViewが本棚の行に使い回されても連載アイコンを出す
		assertEquals(View.VISIBLE, a.book_ad.getView(0, row, a.book_lv).findViewById(R.id.rensai).getVisibility());
	}
}
