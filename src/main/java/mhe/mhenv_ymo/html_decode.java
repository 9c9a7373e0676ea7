/*
 * Decoders for text taken from HTML pages: percent escapes, character references, dot segments in
 * URL paths, and control characters. The functions are static and independent, and their only
 * shared state is entity_map, built once from entity_list. Each returns null for null input, and
 * the decoders leave anything they cannot decode as written.
 */
package mhe.mhenv_ymo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

// htmlの文字デコード関係 (htmlConvert / novel_access_* から使う)
public class html_decode {

	// 名前付き文字参照 (名前, 文字)
	private static final String[] entity_list = {
		"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
		"nbsp", "\u00A0", "ensp", "\u2002", "emsp", "\u2003", "thinsp", "\u2009",
		"hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013",
		"lsquo", "\u2018", "rsquo", "\u2019", "sbquo", "\u201A",
		"ldquo", "\u201C", "rdquo", "\u201D", "bdquo", "\u201E",
		"laquo", "\u00AB", "raquo", "\u00BB", "lsaquo", "\u2039", "rsaquo", "\u203A",
		"middot", "\u00B7", "bull", "\u2022", "prime", "\u2032", "Prime", "\u2033",
		"dagger", "\u2020", "Dagger", "\u2021", "sect", "\u00A7", "para", "\u00B6",
		"yen", "\u00A5", "cent", "\u00A2", "pound", "\u00A3", "euro", "\u20AC",
		"copy", "\u00A9", "reg", "\u00AE", "trade", "\u2122",
		"deg", "\u00B0", "plusmn", "\u00B1", "times", "\u00D7", "divide", "\u00F7",
		"larr", "\u2190", "uarr", "\u2191", "rarr", "\u2192", "darr", "\u2193", "harr", "\u2194",
		"spades", "\u2660", "clubs", "\u2663", "hearts", "\u2665", "diams", "\u2666",
	};
	private static final HashMap<String, String> entity_map = new HashMap<String, String>();
	static {
		// Fills the map from name/character pairs; the i + 1 bound stops an odd trailing name
		// being read without its character.
		for (int i = 0; i + 1 < entity_list.length; i += 2) {
			entity_map.put(entity_list[i], entity_list[i + 1]);
		}
	}

	// %XX のデコード (UTF-8として正しい並びだけ。単独の%や + はそのまま)
	static String decode_url(String str) {
		if (str == null || str.indexOf('%') < 0) return str;
		int len = str.length();
		StringBuilder sb = new StringBuilder(len);
		// Each %XX takes three characters, so a run cannot hold more than len / 3 bytes; for
		// example, "%41%42" has len 6, a buffer of 3 and a run of 2.
		byte[] buf = new byte[len / 3 + 1];
		int i = 0;
		while (i < len) {
			// A lone '%', "%G1" or a cut-off "%4" is copied as is.
			if (hex_byte(str, i) < 0) {
				sb.append(str.charAt(i));
				i++;
				continue;
			}
			// 連続した%XXをバイト列にする
			int n = 0;
			int j = i;
			// The whole run of escapes is gathered first so a character split over several escapes
			// can be decoded.
			while (hex_byte(str, j) >= 0) {
				buf[n++] = (byte) hex_byte(str, j);
				j += 3;
			}
			// UTF-8として正しい部分だけ文字にし、残りは元の%XXのまま
			int k = 0;
			while (k < n) {
				// Trace for "%41%FF": the bytes are 41 FF; k=0 decodes "A", then at k=1 FF is not
				// valid, so its source text "%FF" is copied.
				String ch = utf8_char(buf, k, n);
				if (ch != null) {
					sb.append(ch);
					k += utf8_len(buf[k]);
				} else {
					// Each byte came from exactly three characters, so k * 3 maps it back to its
					// escape.
					sb.append(str, i + k * 3, i + k * 3 + 3);
					k++;
				}
			}
			i = j;
		}
		return sb.toString();
	}

	// pos位置が%XXならその値、違えば-1
	private static int hex_byte(String str, int pos) {
		// The escape must be complete, with both hex digits inside the string.
		if (pos + 2 >= str.length() || str.charAt(pos) != '%') return -1;
		int h = Character.digit(str.charAt(pos + 1), 16);
		int l = Character.digit(str.charAt(pos + 2), 16);
		// Character.digit also accepts non-ASCII digits such as fullwidth ones, so characters
		// above 0x7f are rejected.
		if (h < 0 || l < 0 || str.charAt(pos + 1) > 0x7f || str.charAt(pos + 2) > 0x7f) return -1;
		return (h << 4) | l;
	}

	// 先頭バイトから見たUTF-8の1文字のバイト数 (不正なら-1)
	private static int utf8_len(byte b) {
		if ((b & 0x80) == 0) return 1;
		if ((b & 0xE0) == 0xC0) return 2;
		if ((b & 0xF0) == 0xE0) return 3;
		if ((b & 0xF8) == 0xF0) return 4;
		// Continuation bytes (10xxxxxx) and lead bytes from F8 up get -1.
		return -1;
	}

	// buf[pos]から1文字をUTF-8として厳密にデコード (不正ならnull)
	private static String utf8_char(byte[] buf, int pos, int end) {
		int l = utf8_len(buf[pos]);
		// utf8_len checks only the lead byte; the decoder from newDecoder reports errors, so bad
		// continuation bytes and overlong forms throw and give null.
		if (l < 0 || pos + l > end) return null;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buf, pos, l)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	// 文字参照 (&amp; &#12354; &#x3042;) のデコード。知らないものはそのまま
	static String decode_special_char(String str) {
		if (str == null || str.indexOf('&') < 0) return str;
		int len = str.length();
		StringBuilder sb = new StringBuilder(len);
		int i = 0;
		while (i < len) {
			char c = str.charAt(i);
			if (c == '&') {
				int e = i + 1;
				while (e < len && e - i <= 32 && is_ref_char(str.charAt(e))) e++;
				// The name needs at least one character and a closing ';', so "&amp" without ';'
				// and a bare "&" stay literal.
				if (e > i + 1 && e < len && str.charAt(e) == ';') {
					String ref = decode_ref(str.substring(i + 1, e));
					if (ref != null) {
						sb.append(ref);
						i = e + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean is_ref_char(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '#';
	}

	// &と;の間の名前から文字を得る (不明ならnull)
	private static String decode_ref(String name) {
		// Named lookup is case-sensitive: "Prime" and "prime" map to different characters.
		if (name.charAt(0) != '#') return entity_map.get(name);
		int radix = 10;
		String num = name.substring(1);
		if (num.startsWith("x") || num.startsWith("X")) {
			radix = 16;
			num = num.substring(1);
		}
		// The digit cap bounds parsing; eight hex digits above 7FFFFFFF still throw and return
		// null.
		if (num.length() == 0 || num.length() > 8) return null;
		int cp;
		try {
			cp = Integer.parseInt(num, radix);
		} catch (NumberFormatException e) {
			return null;
		}
		// Zero, values past U+10FFFF and surrogate halves return null, so the reference stays
		// literal.
		if (cp <= 0 || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) return null;
		return new String(Character.toChars(cp));
	}

	// URLの ./ ../ を解決する (scheme://host, ?query, #fragment はそのまま)
	static String get_abs_path(String url) {
		if (url == null || url.indexOf('.') < 0) return url;
		try {
			int q = url.length();
			int p = url.indexOf('?');
			if (p >= 0) q = p;
			p = url.indexOf('#');
			// The query or fragment starts at whichever of '?' and '#' comes first, and is
			// appended back unchanged.
			if (p >= 0 && p < q) q = p;
			String tail = url.substring(q);
			String path = url.substring(0, q);
			String head = "";

			int h = -1;
			if (path.startsWith("//")) {
				h = 2;
			} else {
				int s = path.indexOf("://");
				// Only a valid scheme name before "://" counts, and h then points at the host.
				if (s > 0 && path.substring(0, s).matches("[A-Za-z][A-Za-z0-9+.-]*")) h = s + 3;
			}
			if (h >= 0) {
				p = path.indexOf('/', h);
				// A host without a path has nothing to resolve.
				if (p < 0) return url;
				head = path.substring(0, p);
				path = path.substring(p);
			}

			boolean abs = path.startsWith("/");
			String[] seg = (abs ? path.substring(1) : path).split("/", -1);
			ArrayList<String> st = new ArrayList<String>();
			for (int i = 0; i < seg.length; i++) {
				if (seg[i].equals(".") || seg[i].equals("..")) {
					if (seg[i].equals("..")) {
						// ".." pops the previous segment unless none is left or it is itself a
						// kept ".."; in an absolute path, ".." beyond the root is dropped.
						if (!st.isEmpty() && !st.get(st.size() - 1).equals("..")) {
							st.remove(st.size() - 1);
						} else if (!abs) {
							// 相対パスで戻れない../は残す
							st.add("..");
						}
					}
					// 最後が . や .. ならディレクトリとして / で終わる
					if (i == seg.length - 1) st.add("");
				} else {
					st.add(seg[i]);
				}
			}
			StringBuilder sb = new StringBuilder(head);
			if (abs) sb.append('/');
			for (int i = 0; i < st.size(); i++) {
				if (i > 0) sb.append('/');
				sb.append(st.get(i));
			}
			return sb.append(tail).toString();
		} catch (RuntimeException e) {
			// Any runtime failure returns the URL unchanged.
			return url;
		}
	}

	// 制御文字(改行含む)を除去。改行はタグからのみ作る
	static String clean_html(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Tab, CR and LF are below 0x20 and are dropped too; DEL (0x7f) is kept.
			if (c >= 0x20) sb.append(c);
		}
		return sb.toString();
	}
}
