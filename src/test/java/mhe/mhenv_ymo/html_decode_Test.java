/*
 * Pins down the string helpers in html_decode, and one htmlConvert formatting rule, with literal
 * inputs and expected outputs. Where tested, each helper passes through text it cannot interpret
 * unchanged, returns null for null and returns an empty string for empty input.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class html_decode_Test {

	@Test
	public void decode_special_char_decodes_named_and_numeric_references() {
		assertEquals("<a & \"b\" 'c'>", html_decode.decode_special_char("&lt;a &amp; &quot;b&quot; &apos;c&apos;&gt;"));
		assertEquals("\u00A0\u2026\u2014\u2013\u2018\u2019\u201C\u201D\u00A5\u00A9",
				html_decode.decode_special_char("&nbsp;&hellip;&mdash;&ndash;&lsquo;&rsquo;&ldquo;&rdquo;&yen;&copy;"));
		assertEquals("あいう", html_decode.decode_special_char("&#12354;&#x3044;&#X3046;"));
		// U+20BB7 (𠮷) はサロゲートペアになる
		assertEquals("\uD842\uDFB7野家", html_decode.decode_special_char("&#x20BB7;野家"));
		// 0x20BB7 minus 0x10000 is 0x10BB7. Its top ten bits, 0x42, give the high surrogate
		// 0xD842, and its low ten bits, 0x3B7, give the low surrogate 0xDFB7. Decimal 134071 is
		// the same code point.
		assertEquals("\uD842\uDFB7", html_decode.decode_special_char("&#134071;"));
		// 1回だけデコードする
		assertEquals("&lt;", html_decode.decode_special_char("&amp;lt;"));
	}

	@Test
	public void decode_special_char_leaves_unknown_or_malformed_references() {
		// Unknown names, a reference missing its semicolon, bad hex digits, an empty number, code
		// point 0 and a lone surrogate 0xD800 must all stay exactly as written.
		assertEquals("&unknown; &amp &#xZZ; &#; &#0; &#xD800; & ;",
				html_decode.decode_special_char("&unknown; &amp &#xZZ; &#; &#0; &#xD800; & ;"));
		assertEquals("AT&T と 成功率は50%です", html_decode.decode_special_char("AT&T と 成功率は50%です"));
		assertEquals("参照なしの本文。", html_decode.decode_special_char("参照なしの本文。"));
		assertEquals("", html_decode.decode_special_char(""));
		assertNull(html_decode.decode_special_char(null));
	}

	@Test
	public void get_abs_path_resolves_dot_segments() {
		assertEquals("https://www.aozora.gr.jp/cards/000081/files/456_ruby_145.zip",
				html_decode.get_abs_path("https://www.aozora.gr.jp/cards/000081/./files/456_ruby_145.zip"));
		// Each .. removes one segment, so /a/b/../ becomes /a/. Surplus .. at the root are
		// dropped, and the query and fragment are untouched even when they contain ./.
		assertEquals("http://h/a/c.html", html_decode.get_abs_path("http://h/a/b/../c.html"));
		assertEquals("http://h/c.html?x=1&y=./z#top", html_decode.get_abs_path("http://h/a/b/../../../c.html?x=1&y=./z#top"));
		assertEquals("http://h/a/", html_decode.get_abs_path("http://h/a/b/.."));
		assertEquals("http://h", html_decode.get_abs_path("http://h"));
		// A scheme-relative URL keeps its leading // and host, while its path is normalised like
		// an absolute one.
		assertEquals("//cdn.example.jp/img/a.png", html_decode.get_abs_path("//cdn.example.jp/x/../img/./a.png"));
	}

	@Test
	public void get_abs_path_keeps_relative_paths() {
		// Relative input loses a leading ./ but keeps a leading .., since there is nothing above
		// it to remove. A dot inside a name is not a segment.
		assertEquals("img/a.png", html_decode.get_abs_path("./img/a.png"));
		assertEquals("../img/a.png", html_decode.get_abs_path("../img/a.png"));
		assertEquals("/x.png", html_decode.get_abs_path("/y/../x.png"));
		assertEquals("a.b/c.png", html_decode.get_abs_path("a.b/c.png"));
		assertEquals("", html_decode.get_abs_path(""));
		assertNull(html_decode.get_abs_path(null));
	}

	@Test
	public void decode_url_decodes_only_valid_utf8_percent_runs() {
		// Hex digits may be upper or lower case, and a plus sign is kept rather than turned into a
		// space.
		assertEquals("あ/い.png", html_decode.decode_url("%E3%81%82/%e3%81%84.png"));
		assertEquals("A B+C", html_decode.decode_url("%41%20B+C"));
		assertEquals("成功率は50%です", html_decode.decode_url("成功率は50%です"));
		assertEquals("100% %Z1 %4 %", html_decode.decode_url("100% %Z1 %4 %"));
		// 不完全・不正なUTF-8の並びは元のまま
		assertEquals("%E3%81x", html_decode.decode_url("%E3%81x"));
		// 0xFF never occurs in UTF-8, and C0 AF is an overlong form. Both stay encoded while the
		// valid three-byte run between them decodes.
		assertEquals("%FFあ%C0%AF", html_decode.decode_url("%FF%E3%81%82%C0%AF"));
		assertEquals("普通の本文", html_decode.decode_url("普通の本文"));
	}

	@Test
	public void clean_html_drops_control_characters() {
		// CR, LF and tab are removed rather than replaced by spaces, and entities stay encoded.
		assertEquals("<p>一行目</p><p>二行目</p>", html_decode.clean_html("<p>一行目</p>\r\n<p>二行目</p>\n"));
		assertEquals("a&amp;b c", html_decode.clean_html("a&amp;b\t c"));
		assertEquals("変化なし", html_decode.clean_html("変化なし"));
	}

	@Test
	public void format_aozora_marks_emphasis_dots() {
		assertEquals("［＃傍点］強調［＃傍点終わり］", new htmlConvert().format_aozora("<em class=\"emphasisDots\">強調</em>", ""));
	}
}
