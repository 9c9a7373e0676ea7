/*
 * Encodes a string to UTF-8 by hand, one code point at a time.
 */
package mhe.mhenv_ymo;

public class UtfToByte {


static byte[] getUtf8(String txt) {
	// Each char yields at most 3 bytes and a surrogate pair of 2 chars yields 4, so 5 per char
	// always suffices.
	byte[] buf = new byte[txt.length()*5];
	int o = 0;
	int len = txt.length();
	for (int i = 0; i < len; i += Character.charCount(txt.codePointAt(i))) {
	  int cp = Character.codePointAt(txt, i);
	  if (cp < 0x80) {
	    buf[o++] = (byte) cp;
	  } else if (cp < 0x800) {
	    // Example U+00E9: 0xE9 >> 6 is 3, giving 0xC3, and 0xE9 & 0x3F is 0x29, giving 0xA9.
	    buf[o++] = (byte) ((cp >> 6) + 0xc0);
	    buf[o++] = (byte) ((cp & 0x3f) + 0x80);
	  } else if (cp < 0x10000) {
	    buf[o++] = (byte) ((cp >> 12) + 0xe0);
	    buf[o++] = (byte) (((cp >> 6) & 0x3f) + 0x80);
	    buf[o++] = (byte) ((cp & 0x3f) + 0x80);
	  } else {
	    buf[o++] = (byte) ((cp >> 18) + 0xf0);
	    buf[o++] = (byte) (((cp >> 12) & 0x3f) + 0x80);
	    buf[o++] = (byte) (((cp >> 6) & 0x3f) + 0x80);
	    buf[o++] = (byte) ((cp & 0x3f) + 0x80);
	  }
	}

	// Trims to the bytes actually written; an empty string gives an empty array.
	byte[] res = new byte[o];
	System.arraycopy(buf,0,res,0,o);

	return res;
	}

}
