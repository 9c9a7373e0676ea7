/*
 * Holds one bookmark row, plus static helpers that read and write rows through BookMark_db_access.
 * After each add or change, the helpers reload the static list for that bookmark's directory. URL
 * entries (type 0) and folders (any other type) take IDs from separate ranges of the same ID
 * column.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Bitmap;

//for table BookMark
public class BookMark {
	long BookMarkID = 0;
	String BookMarkName = "";
	String BookMarkURL = "";
	int BookMarkType = 0;
	long DirectoryID = 0;
	int SortLevel = 0;
	long update = 0;
	int open = 0;
	String favicon_str;
	Bitmap favicon=null;

	static long now_dir;
	static BookMark list[]; //now list

	static void delete_BookMark(long key, Context con) {
		BookMark_db_access.del_key(key, con);
	}

	// 開かれているディレクトリを更新、リストを取得する
	static void load_BookMark_list_dir(long dir, Context con) {
		// Entries with a higher BookMarkType come first, then entries are sorted by name, A to Z.
		list = BookMark_db_access.get_BookMark_list("WHERE DirectoryID=" + dir,
				"ORDER BY BookMarkType DESC, BookMarkName ASC", con);
		System.out.println("bm list size:"+list.length);
	}

	static BookMark[] get_BookMark_list_dir(long dir, Context con) {
		return BookMark_db_access.get_BookMark_list("WHERE DirectoryID=" + dir,
				"ORDER BY BookMarkType DESC, BookMarkName ASC", con);
	}

	static BookMark get_BookMark_ID(long id, Context con) {
		return BookMark_db_access.get_book_mark("WHERE BookMarkID=" + id, "",
				con);
	}

	// URL ids start above 2^24-1
	static long get_next_id_url(Context con) {
		long next_no = 0;
		BookMark b = BookMark_db_access.get_book_mark("WHERE BookMarkType=0",
				"ORDER BY BookMarkID DESC LIMIT 1", con);
		if (b != null)
			next_no = b.BookMarkID;
		// Example: with no URL yet, or a highest URL ID of 5, next_no becomes 16777215, so the new
		// ID is 16777216; a highest ID of 16777300 gives 16777301.
		if (next_no <= (1 << 24) - 1)
			next_no = (1 << 24) - 1;
		return next_no + 1;
	}

	// folder ids stay at or below 2^24
	static long get_next_id_folder(Context con) {
		long next_no = 0;
		BookMark b = BookMark_db_access.get_book_mark("WHERE BookMarkType<>0",
				"ORDER BY BookMarkID DESC LIMIT 1", con);
		if (b != null)
			next_no = b.BookMarkID;
		if (next_no < 0)
			next_no = 0;
		// An empty folder set gives 1. Once the highest folder ID reaches 16777215, each new
		// folder gets 16777216.
		if (next_no >= (1 << 24) - 1)
			next_no = (1 << 24) - 1;
		return next_no + 1;
	}

	static void add_BookMark(BookMark bm, Context con) {
		if (bm.BookMarkType == 0) {
			bm.BookMarkID = get_next_id_url(con);
		} else {
			bm.BookMarkID = get_next_id_folder(con);
		}

		BookMark_db_access.add_key(bm, con);
		BookMark.load_BookMark_list_dir(bm.DirectoryID, con);
	}

	static void change_BookMark(BookMark bm, Context con) {
		BookMark_db_access.add_key(bm, con);
		// ディレクトリを最新情報に変更する
		BookMark.load_BookMark_list_dir(bm.DirectoryID, con);
	}

	static String get_bookmark_title(long mode) {
		String now_mode_name;
		// Zero or negative modes give the root title, and a folder ID that is not found also falls
		// back to the root title.
		if (mode <= 0) {
			now_mode_name = "お気に入り";
		} else {
			BookMark dir_bm = BookMark.get_BookMark_ID(mode, mhenv_ymo.context);
			now_mode_name = (dir_bm == null) ? null : dir_bm.BookMarkName;
			if (now_mode_name == null)
				now_mode_name = "お気に入り";
		}
		return now_mode_name;
	}
}
