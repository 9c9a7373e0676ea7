/*
 * Tests syncing reading state and tags through gae_access and sync_server. account registers
 * taro/pass1 on the server and stores the matching sync preferences before each test. Tests run
 * the sync from menu item 11, through check_intentserv.sync_exe, or with mhenv_ymo.do_sync, then
 * check the server's rows, the local DB and the stored sync dates. Another device is imitated by
 * posting SYNC requests whose rows are built with mhenv_ymo.sync_row.
 */
package mhe.mhenv_ymo;

import static mhe.mhenv_ymo.test_util.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.sync_server;

//端末間の同期（同期サーバーは stubs の代役）
@RunWith(RobolectricTestRunner.class)
public class sync_Test {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void account() throws Exception {
		sync_server.start();
		sync_server.pass.clear();
		// Cleared before ADDUSER, or the server would answer 4 for an existing taro.
		sync_server.rows.clear();
		gae_access.post_data("ADDUSER\ntaro\npass1\n");
		setting.save_setting_boolean(app, "sync_flag", true);
		setting.save_setting_string(app, "user_id", "taro");
		setting.save_setting_string(app, "pass_wd", "pass1");
		// Static, so it is reset here and one test's value doesn't carry into the next.
		mhenv_ymo.sync_th_flag = 0;
	}

	@Test
	public void sync_menu_sends_changed_rows_and_keeps_sync_date() throws Exception {
		install_mhe();
		mhenv_ymo a = start();
		mhenv_ymo_Test.store_book(app, "n4444dd", "同期作品", 0);
		file_db_access.set_state("n4444dd", 2, app);
		shadowOf(a).clickMenuItem(11);
		wait_toast("同期しました");
		// Field 3 of the kept row carries the state 2 set above.
		assertEquals("2", sync_server.rows.get("taro").get("n4444dd").split("\t")[3]);
		// After a successful sync both stored dates are the same positive value.
		long d = mhenv_ymo.get_sync_date(app, true);
		assertTrue(d > 0);
		assertEquals(d, mhenv_ymo.get_sync_date(app, false));
	}

	@Test
	public void auto_sync_brings_rows_made_on_another_device() throws Exception {
		setting.save_setting_boolean(app, "sync_auto", true);
		start();
		mhenv_ymo_Test.store_book(app, "n5555ee", "他端末で読んだ作品", 0);
		//もう一台が読了にし、タグを作った（この端末の同期より前）
		book_info bi = new book_info();
		// One millisecond later than now, so these rows are newer than the local entry and win.
		bi.lastaccess = System.currentTimeMillis() + 1;
		bi.state = 2;
		bi.now_line = 40;
		book_info tag = new book_info();
		tag.lastaccess = bi.lastaccess;
		tag.tag_name = "もう一台のタグ";
		// Lets time pass so the first sync starts after the rows' times, and the rows, received
		// later, fall at or after that sync's start.
		Thread.sleep(10);
		check_intentserv.sync_exe(app);
		//もう一台はその後で同期した
		gae_access.post_data("SYNC\ntaro\npass1\n0\n" + mhenv_ymo.sync_row("n5555ee", bi, 0) + mhenv_ymo.sync_row("n0000tag_30", tag, 0));

		// This sync sends the first sync's start as since, so the server returns the rows it
		// received after it.
		check_intentserv.sync_exe(app);
		book_info got = file_db_access.get_book_info("n5555ee", app);
		assertEquals(2, got.state);
		assertEquals(40, got.now_line);
		assertEquals(bi.lastaccess, got.lastaccess);
		assertEquals("もう一台のタグ", tag_access.get_tag_bi(30, app).tag_name);
	}

	@Test
	public void sync_does_not_run_when_off_or_unlicensed_or_refused() throws Exception {
		// install_mhe is never called here, and the menu sync only shows the not-configured toast.
		mhenv_ymo a = start();
		shadowOf(a).clickMenuItem(11);
		assertEquals("同期設定がされていません", ShadowToast.getTextOfLatestToast());
		mhenv_ymo.sync_auto = false;
		check_intentserv.sync_exe(app);
		mhenv_ymo.sync_flag = false;
		assertTrue(mhenv_ymo.do_sync(app) <= 0);
		assertTrue(sync_server.rows.get("taro").isEmpty());

		mhenv_ymo.sync_flag = true;
		// The server answers 1 to a wrong password, so do_sync gives up.
		mhenv_ymo.pass_wd = "wrong";
		book_info tag = new book_info();
		tag.ncode = "n0000tag_30";
		mhenv_ymo.add_delete_list(tag);
		assertTrue(mhenv_ymo.do_sync(app) <= 0);
		// A refused sync keeps the start date and the pending delete entry, deleted field 1, for a
		// later run.
		assertEquals(-1000000000000000000L, mhenv_ymo.get_sync_date(app, true));
		assertTrue(setting.load_setting_string(app, "sync_delete_list", "").startsWith("n0000tag_30\t1\t"));
		assertTrue(sync_server.rows.get("taro").isEmpty());
	}

	@Test
	public void deleted_tag_is_sent_once_and_older_rows_do_not_overwrite() throws Exception {
		install_mhe();
		start();
		mhenv_ymo_Test.store_book(app, "n6666ff", "手元で読んでいる作品", 0);
		file_db_access.set_state("n6666ff", 1, app);
		book_info old = new book_info();
		// lastaccess 1000 is older than the local entry's, so the server row must not overwrite
		// local state 1.
		old.lastaccess = 1000;
		old.state = 4;
		gae_access.post_data("SYNC\ntaro\npass1\n0\n" + mhenv_ymo.sync_row("n6666ff", old, 0));
		tag_access.add_key(30, "消すタグ", 0, 0, 0, -1, app);
		tag_navigation.tag_delete(30);

		assertEquals(1, mhenv_ymo.do_sync(app));
		assertEquals(1, file_db_access.get_book_info("n6666ff", app).state);
		// The deleted tag reaches the server with field 1 set, and after success the pending list
		// is empty.
		assertEquals("1", sync_server.rows.get("taro").get("n0000tag_30").split("\t")[1]);
		assertEquals("", setting.load_setting_string(app, "sync_delete_list", ""));
	}
}
