/*
 * Covers sending and receiving work files over TCP on the loopback address, with lan_peer playing
 * the other device. The app takes its port from the static tcp_access.port, so each test points it
 * at a socket the test holds or at a free port it probed. Receive tests stage the sender's files
 * in a temporary folder by swapping the static mhenv_ymo.sd_path. They expect the app to write
 * those files under its own sd_path and register them on the shelf.
 */
package mhe.mhenv_ymo;

import static mhe.mhenv_ymo.test_util.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lan_peer;

//LAN内の別の端末とのデータ転送（相手の端末は stubs の代役）
@RunWith(RobolectricTestRunner.class)
public class lan_Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binds to port 0 so the system picks an unused port, then closes the socket and returns only
	 * the number for the app to listen on.
	 */
	static int free_port() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void send_menu_sends_the_yomou_tree() throws Exception {
		mhenv_ymo a = start();
		book_info bi = store_text("n7777gg", "送る作品");
		// The test opens the listening socket before clicking, so the app's connection cannot
		// arrive before anything is listening.
		ServerSocket ss = new ServerSocket(0);
		tcp_access.port = ss.getLocalPort();
		AtomicReference<Map<String, byte[]>> got = new AtomicReference<>();
		// lan_peer.recive blocks until the transfer ends, so it runs on its own thread while the
		// menu is driven from this one. Its result maps each relative path to that file's bytes.
		new Thread(() -> {
			try {
				got.set(lan_peer.recive(ss));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();

		shadowOf(a).clickMenuItem(12);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("127.0.0.1");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Waits for both the received data and the closing of the send dialog, so the summary text
		// checked below is final.
		wait_for(() -> got.get() != null && !a.send_ad.isShowing());
		ss.close();
		assertArrayEquals(Files.readAllBytes(new File(bi.file_name).toPath()), got.get().get("mhenv/.yomou/テスト作者/送る作品.txt"));
		assertEquals("送信先:127.0.0.1\nmhenv/.yomou/テスト作者/送る作品.txt", a.send_text_view.getText().toString());
	}

	//もう一台の端末の sd_path に、本文と本棚の情報(.index_)を作る
	File other_phone(String ncode, String title) throws Exception {
		// sd_path is static and shared, so it is restored before returning. Everything written in
		// between lands in the temporary folder.
		String mine = mhenv_ymo.sd_path;
		mhenv_ymo.sd_path = tmp.getRoot() + "/";
		book_info bi = new book_info();
		bi.ncode = ncode;
		bi.title = title;
		bi.writter = "送信側作者";
		bi.fav = 1;
		bi.book_url = bi.download_url = "http://ncode.syosetu.com/" + ncode + "/";
		bi.file_name = mhenv_ymo.sd_path + "mhenv/.yomou/送信側作者/" + title + ".txt";
		book_info.write_data(bi.file_name, "受信する本文".getBytes("UTF-8"), false);
		book_info.save_info(bi);
		mhenv_ymo.sd_path = mine;
		return tmp.getRoot();
	}

	@Test
	public void recive_menu_receives_files_and_reloads_shelf() throws Exception {
		mhenv_ymo a = start();
		File root = other_phone("n8888hh", "受信作品");
		tcp_access.port = free_port();
		shadowOf(a).clickMenuItem(13);
		//15秒待っても送信側がつながらなければやめ、次の受信で同じポートを開ける
		wait_toast("データを受信できませんでした");
		shadowOf(a).clickMenuItem(13);
		// The last argument is the between-files callback that the cancel test uses; here it is
		// null.
		lan_peer.send("127.0.0.1", tcp_access.port, root,
				new String[] {"mhenv/.yomou/送信側作者/受信作品.txt", "mhenv/.yomou/送信側作者/.index_n8888hh"}, null);
		wait_toast("データを受信しました");
		assertFalse(a.recive_ad.isShowing());
		assertEquals("受信する本文", new String(Files.readAllBytes(new File(mhenv_ymo.sd_path + "mhenv/.yomou/送信側作者/受信作品.txt").toPath()), "UTF-8"));
		book_info bi = file_db_access.get_book_info("n8888hh", a);
		assertEquals(mhenv_ymo.sd_path + "mhenv/.yomou/送信側作者/受信作品.txt", bi.file_name);
		// The shelf is reloaded after receiving, so the new work appears as the first row of
		// book_ad.
		assertEquals("受信作品", a.book_ad.DATA[0].title);
	}

	@Test
	public void recive_cancelled_midway_takes_no_more_files() throws Exception {
		mhenv_ymo a = start();
		File root = other_phone("n9999ii", "中止作品");
		tcp_access.port = free_port();
		shadowOf(a).clickMenuItem(13);
		CountDownLatch cancelled = new CountDownLatch(1);
		new Thread(() -> {
			try {
				lan_peer.send("127.0.0.1", tcp_access.port, root,
						new String[] {"mhenv/.yomou/送信側作者/中止作品.txt", "mhenv/.yomou/送信側作者/.index_n9999ii"}, () -> {
							try {
								cancelled.await();
							} catch (InterruptedException e) {
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		File first = new File(mhenv_ymo.sd_path + "mhenv/.yomou/送信側作者/中止作品.txt");
		// Waits until the first file is completely written, comparing its length with the byte
		// length of its text.
		wait_for(() -> first.length() == "受信する本文".getBytes().length);
		click(a.recive_ad, DialogInterface.BUTTON_NEGATIVE);
		cancelled.countDown();
		wait_toast("データを受信できませんでした");
		// Cancelling before the index file arrives must leave neither the index file nor a
		// database record for the work.
		assertFalse(new File(mhenv_ymo.sd_path + "mhenv/.yomou/送信側作者/.index_n9999ii").exists());
		assertNull(file_db_access.get_book_info("n9999ii", a));
	}
}
