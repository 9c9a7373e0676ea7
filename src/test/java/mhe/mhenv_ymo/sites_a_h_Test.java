/*
 * Parses pages of two sites from hand-written input. The hosizora test serves a fixed page for
 * slib.net through stub_proxy and expects get_sakuhin_info to return 1, read 1234 from the title
 * 1,234文字 and set type 2 for 短編. The berry test expects change_img to return the text as it was
 * when the illustration can't be fetched.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.stub_proxy;

//サイトA～Hのページ解析：作品情報と挿絵の置き換え
@RunWith(RobolectricTestRunner.class)
public class sites_a_h_Test {
	//星空文庫：文字数の後の種別が「短編」で始まる作品は短編
	@Test
	public void hosizora_short_story() throws Exception {
		String page = "<html><head><meta property=\"og:title\" content=\"短い話\"/>"
				+ "<meta name=\"description\" content=\"あらすじです\"></head><body>"
				+ "<div class=\"container_workinfo\"><a href=\"/a/777/\">作者</a><p><strong>テスト作者</strong></p></div>"
				+ "<div class=\"workinfo-outline\" id=\"outline\"><ul><li title=\"1,234文字\">短編</li>"
				+ "<li><time datetime=\"2013-04-18 22:37:36 +0900\">2013年4月18日</time></li></ul></div></body></html>";
		// The cache is static; clearing it keeps a page stored by another test from being used
		// instead of this one.
		http_access.http_cache.clear();
		stub_proxy.start();
		// The handler answers every path for slib.net with the same page.
		stub_proxy.add_host("slib.net", ex -> stub_proxy.reply(ex, 200, page));
		book_info bi = new book_info();
		bi.ncode = novel_access.novel_ncode[novel_access.site_hosizora] + "12345";
		assertEquals(1, novel_access_hosizora.get_sakuhin_info(bi));
		assertEquals(1234, bi.novel_length);
		assertEquals(2, bi.novel_type);
	}

	//ベリーズカフェ：挿絵のimgタグより前に別の.jpgへのリンクがある本文
	@Test
	public void berry_img_after_other_jpg() throws Exception {
		// A temporary folder gives change_img a place for the work's file, dir/作品.txt.
		File dir = Files.createTempDirectory("berry").toFile();
		//挿絵のhttpsは手元の代役を通す（代役は断るので取得は失敗する）
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + stub_proxy.start());
		// The example.com link ends in .jpg and comes before the img tag, so a search for .jpg
		// alone would meet it first.
		String s = "<a href=\"https://example.com/a.jpg\">写真</a><br>本文"
				+ "<img src=\"https://www.berrys-cafe.jp/mgen/1/b.jpg\" />続き";
		//挿絵はここでは取得できないので本文はそのまま返る
		try {
			assertEquals(s, novel_access_berry.change_img(s, novel_access.novel_ncode[novel_access.site_berry] + "1", novel_access.novel_ncode[novel_access.site_berry] + "2", dir + "/作品.txt"));
		} finally {
			System.clearProperty("https.proxyHost");
		}
	}
}
