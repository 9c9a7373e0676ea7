/*
 * Keeps one record per book in a local SQLite database file named file_db, in a table named file
 * whose ncode column is unique and is the key for every single-row write and lookup. Most methods
 * hold the shared dblock monitor for the whole call. Inside it they open the database through
 * open_db, which also creates or widens the table, run one update, insert, delete or query, and
 * close the handle again, so no connection is kept between calls. Queries turn cursor rows into
 * book_info objects by fixed column position. Database errors are mostly printed or shown as a
 * toast, and getters then return null or an empty array.
 */
package mhe.mhenv_ymo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import java.util.Calendar;

/**
 * All members are static, so callers use the class name and share err_code and dblock across
 * threads.
 */
public class file_db_access {

	/**
	 * Error text built by appending lines. open_db and get_book_info_list reset it to empty first,
	 * and open_db treats any non-empty value after create_table as a failed open. As a plain
	 * static it is shared by every thread, so it reflects whichever call wrote it last.
	 */
	static String err_code = "";
	/**
	 * Capacity of the scratch array in get_tag_num, so a string holding more than this many
	 * space-terminated numbers makes that parse throw an index exception.
	 */
	static final int tag_max = 200;
	/**
	 * Monitor that serializes database use. The synchronized methods open, use and close the
	 * database entirely inside it, so no two of them do their database work at the same time. Java
	 * monitors are reentrant, which lets set_max_num_maxline_fix call get_book_info while it
	 * already holds the lock.
	 */
	static Object dblock = new Object();

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal, as the ncode
	 * where clauses build it; for example a'b becomes a''b. Only quotes are changed.
	 */
	static String esc_char(String str){
		str = str.replace("'", "''");
		return str;
	}

	/**
	 * Does the same quote doubling as esc_char, then puts * before each % and _, so the text
	 * matches literally in a LIKE pattern that declares * as its ESCAPE character. For example
	 * 50%_a'b becomes 50%_a''b, then 50*%_a''b, then 50*%*_a''b.
	 */
	static String esc_char_text(String str){
		str = str.replace("'", "''");
		str = str.replace("%","*%");
		str = str.replace("_","*_");
		return str;
	}

	/**
	 * Opens or creates file_db in the app's private storage and makes sure the file table and all
	 * its columns exist, returning null on failure. Callers must close the returned handle; the
	 * setters do so through close_db before they leave the lock.
	 */
	static SQLiteDatabase open_db(Context ctx){
		SQLiteDatabase db = null;
		// Cleared here so that the check after create_table sees only text written during this
		// open.
		err_code = "";
		try{
			// An exception from this first attempt is swallowed and leaves db null, which sends
			// control into the single retry below.
			db = ctx.openOrCreateDatabase("file_db", 0, null);
		}catch(Exception e){
			// retried below
		}

		try{
		if(db == null){
			System.out.println("open database error.retry!!");
			// Waits 200 ms before the one retry. An exception from the retry itself, or from the
			// sleep being interrupted, falls to the outer catch, which returns null.
			Thread.sleep(200);
			db = ctx.openOrCreateDatabase("file_db", 0, null);
		}
		// Both attempts failed without throwing; the error is shown and recorded, and null tells
		// the caller to stop.
		if(db == null){
			db_error_out("open_db db open error:ret null",null);
			err_code = err_code + "\nopen_db db open error:ret null";
			return null;
		}else{
			err_code = err_code + "";
		}
		// Runs on every open, so a database with an older schema gains any missing columns before
		// the caller touches them.
		create_table(db);
		// create_table reports problems only by appending to err_code, so a non-empty value here
		// means the table could not be prepared, and the handle is closed rather than returned.
		if(err_code != null && err_code.length() > 0){
			if(db != null) db.close();
			db_error_out("open_db db open error2:ret null:"+err_code,null);
			return null;
		}
		}catch(Exception e){
			db_error_out("DB open error",e);
			System.out.println("create database error file");
			if(db != null) db.close();
			err_code = err_code + "\nopen_db db open error:context"+ctx+"\n"+e;
			return null;
		}
		return db;
	}

	/**
	 * Closes the handle and only prints any exception, so a close failure never reaches the caller
	 * and its lock is released normally. A null handle throws inside the try and is likewise only
	 * printed.
	 */
	static void close_db(SQLiteDatabase db){
		try{
		db.close();
		}catch(Exception e){System.out.println("close db error:"+e);}
	}

	/**
	 * Creates the file table if it is missing, then adds each later column one by one. Each
	 * statement has its own try block because SQLite rejects creating an existing table and adding
	 * an existing column. Catching each SQLException separately lets the remaining steps still
	 * run, so the whole sequence can repeat on every open without changing an up-to-date table.
	 */
	static void create_table(SQLiteDatabase db){
		// A null handle is reported only through err_code, which open_db checks after this call.
		if(db == null){
			err_code = err_code + "\ncreate_table error :db is null";
			return;
		}
		try{
		// ncode is declared UNIQUE, which add_key relies on when it updates by ncode and inserts
		// only when no row matched. Columns that an insert leaves out take the defaults given
		// here.
		db.execSQL("create table file (" +
				"  id integer primary key autoincrement, " +
				"ncode text UNIQUE, " +
				"title text, " +
				"writter text, " +
				"server_url text, " +
				"book_url text, " +
				"download_url text, " +
				"file_name text, " +
				"download_num integer DEFAULT '-1', " +
				"max_num integer DEFAULT '-1', " +
				"lastaccess integer DEFAULT '0', " +
				"lastread integer DEFAULT '0', " +
				"fav integer DEFAULT '0', " +
				"line_max integer DEFAULT '-1', " +
				"kidoku_line integer DEFAULT '-1', " +
				"liststr text, " +
				"top_site integer DEFAULT '-1', " +
				"flag1 integer DEFAULT '-1', " +
				"flag2 integer DEFAULT '-1'" +

				");");
		}catch(SQLException e){System.out.println("data base create table error");}
		// Columns from here on exist only through alter statements. A new column must be added as
		// another guarded alter below rather than only in the create statement, because the create
		// fails on databases that already have the table, so they would never get it.
		try{
		db.execSQL("alter table file add column info_text text;");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column writter_id text;");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column state integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column genre integer DEFAULT '-1'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column novel_type integer DEFAULT '-1'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column novel_end integer DEFAULT '-1'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column novel_length integer DEFAULT '-1'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column all_point integer DEFAULT '-1'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column novel_update integer DEFAULT '0'");
		}catch(SQLException e){}


		try{
		db.execSQL("alter table file add column keyword text;");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column check_update integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		// Unlike most integer columns added here, sync_flag has no DEFAULT, so rows that predate
		// this column, and inserts that omit it, hold NULL.
		db.execSQL("alter table file add column sync_flag integer;");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column tag_num0 integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column tag_num1 integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column total_time integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column open_count integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column tmp_int1 integer DEFAULT '0'");
		}catch(SQLException e){}
		try{
		db.execSQL("alter table file add column tmp_str1 text");
		}catch(SQLException e){}
	}

	/**
	 * Deletes every row, since the empty where clause places no condition, then runs VACUUM so the
	 * file shrinks. It takes a handle that is already open, and neither locks dblock nor closes
	 * the handle, so the caller owns both; errors are only printed.
	 */
	static void clear_key(SQLiteDatabase db){
		try{
		db.delete("file", "", null);
		db.execSQL("VACUUM;");
		}catch(Exception e){System.out.println("clear_key error db:"+e);}
	}

	/**
	 * Saves every field of binfo as one row keyed by ncode. It first tries an update and inserts a
	 * new row only when no row matched, which gives insert-or-update behaviour resting on the
	 * UNIQUE ncode column. Both paths stamp lastaccess with the current time, which makes the row
	 * visible to get_book_info_list_for_sync.
	 */
	static void add_key(book_info binfo,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			// Trims title and writter on the caller's own object, so the caller sees the trimmed
			// values afterwards. A null title or writter throws NullPointerException out of this
			// method, since only SQLiteException is caught.
			binfo.title = binfo.title.trim();
			binfo.writter = binfo.writter.trim();
			values.clear();

			values.put("info_text", binfo.info_text);

			values.put("writter_id", binfo.writter_id);
			values.put("ncode", binfo.ncode);
			values.put("title", binfo.title);
			// flag1 holds the packed read position that the readers decode, with the line in the
			// low 32 bits and the position above it. Only now_line is written here, so a
			// non-negative line reads back with now_pos 0; set_line_now writes both parts.
			values.put("flag1", binfo.now_line);
			values.put("liststr", binfo.liststr);
			values.put("top_site", binfo.top_site);
			values.put("writter", binfo.writter);
			values.put("server_url", binfo.server_url);
			values.put("book_url", binfo.book_url);
			values.put("download_url", binfo.download_url);
			values.put("file_name", binfo.file_name);
			values.put("download_num", binfo.download_num);
			values.put("max_num", binfo.max_num);
			values.put("fav", binfo.fav);

			Calendar now = Calendar.getInstance();
			values.put("lastaccess", now.getTimeInMillis() );
			values.put("state", binfo.state);
			values.put("genre",binfo.genre);
			values.put("novel_type",binfo.novel_type);
			values.put("novel_end",binfo.novel_end);
			values.put("novel_length",binfo.novel_length);
			values.put("all_point",binfo.all_point);
			values.put("novel_update",binfo.novel_update);
			values.put("keyword",binfo.keyword);
			values.put("check_update",binfo.check_update);
			// book_info.flag is stored in the flag2 column, not flag1; set_flag and the readers
			// use the same mapping.
			values.put("flag2",binfo.flag);
			values.put("sync_flag",binfo.sync_flag);
			values.put("line_max",binfo.line_max);
			values.put("kidoku_line",binfo.kidoku_line);
			// Only the first two tag_num entries are stored, as tag_num0 and tag_num1.
			values.put("tag_num0",binfo.tag_num[0]);
			values.put("tag_num1",binfo.tag_num[1]);
			values.put("total_time",binfo.total_time);
			values.put("open_count",binfo.open_count);
			values.put("tmp_int1",binfo.tmp_int1);
			values.put("tmp_str1",binfo.tmp_str1);

			// update returns the number of rows changed. Because ncode is UNIQUE this is 0 or 1,
			// and 0 means the book is new.
			long count = db.update("file", values, "ncode='" + esc_char(binfo.ncode) + "'", null);
			if(count < 1){
				try{
					// The values are rebuilt for the insert. Unlike the update, this set includes
					// lastread, so a new row gets one.
					values.clear();
					values.put("info_text", binfo.info_text);
					values.put("writter_id", binfo.writter_id);
					values.put("ncode", binfo.ncode);
					values.put("flag1", binfo.now_line);
					values.put("title", binfo.title);
					values.put("liststr", binfo.liststr);
					values.put("top_site", binfo.top_site);
					values.put("writter", binfo.writter);
					values.put("server_url", binfo.server_url);
					values.put("book_url", binfo.book_url);
					values.put("download_url", binfo.download_url);
					values.put("file_name", binfo.file_name);
					values.put("download_num", binfo.download_num);
					values.put("max_num", binfo.max_num);
					values.put("fav", binfo.fav);
					now = Calendar.getInstance();
					values.put("lastaccess", now.getTimeInMillis() );
					// This current-time lastread is replaced by the put of binfo.lastread further
					// down, because a later put of the same key in ContentValues overwrites the
					// earlier one.
					values.put("lastread", now.getTimeInMillis() );

					values.put("state", binfo.state);
					values.put("genre",binfo.genre);
					values.put("novel_type",binfo.novel_type);
					values.put("novel_end",binfo.novel_end);
					values.put("novel_length",binfo.novel_length);
					values.put("all_point",binfo.all_point);
					values.put("novel_update",binfo.novel_update);
					values.put("keyword",binfo.keyword);
					values.put("check_update",binfo.check_update);

					values.put("flag2",binfo.flag);
					values.put("sync_flag",binfo.sync_flag);
					values.put("line_max",binfo.line_max);
					values.put("kidoku_line",binfo.kidoku_line);

					values.put("lastread",binfo.lastread);
					values.put("tag_num0",binfo.tag_num[0]);
					values.put("tag_num1",binfo.tag_num[1]);
					values.put("total_time",binfo.total_time);
					values.put("open_count",binfo.open_count);
					values.put("tmp_int1",binfo.tmp_int1);
					values.put("tmp_str1",binfo.tmp_str1);
					long ret = db.insert("file", null, values);
					// insert reports failure by returning -1 rather than by throwing, so the row
					// can be missing after this call with only a printed message.
					if(ret<0){
						System.out.println("db insert error:"+ret);
					}
				}catch(SQLiteException e){
					System.out.println("db insert error");
				}
			}
		}catch(SQLiteException e){System.out.println("update_error:"+e);}

		// Reached after either path or a caught SQLiteException, so the handle is closed before
		// the lock is released.
		close_db(db);
		}
	}
	/**
	 * Sets download_num for one book. Most setters below follow the same steps. Inside dblock they
	 * open the database, run one update whose where clause matches ncode with quotes doubled, and
	 * print a message when no row matched, then close the handle. Nothing is returned or thrown
	 * for a missing row. This setter leaves lastaccess alone, so the change alone does not make
	 * the row newer for get_book_info_list_for_sync.
	 */
	static void set_download_num(String ncode,int dnum,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("download_num", dnum);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}

	/**
	 * Sets max_num alone, without adjusting line_max and without touching lastaccess;
	 * set_max_num_maxline_fix is the variant that also scales line_max.
	 */
	static void set_max_num(String ncode,int max_num,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("max_num", max_num);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Sets max_num and, when it grows from a known value, extends line_max in proportion. It reads
	 * the current row through get_book_info first, which takes dblock again and closes its own
	 * handle; that nested call works because Java monitors are reentrant. A missing book returns
	 * before any update.
	 */
	static void set_max_num_maxline_fix(String ncode,int max_num,Context ctx){
		synchronized (dblock) {
		book_info book_i = get_book_info(ncode,ctx);
		if(book_i == null){
			return;
		}
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("max_num", max_num);


			//line_max補正処理
			if(book_i.max_num < max_num && book_i.max_num >= 0){
				if(book_i.line_max > 0 && book_i.download_num > 0){
					// Average lines per downloaded unit, taken from the stored totals. Integer
					// division truncates it, and the guard above rules out dividing by zero.
					int dln = book_i.line_max / book_i.download_num;
					if(dln > 0){
						// Adds that average once for each new unit. Example: stored max_num 10,
						// download_num 10 and line_max 5000 with a new max_num of 12 give dln 500
						// and line_max 5000 + 500 * 2 = 6000. If the stored max_num is -1 or not
						// below the new value, or the average truncates to 0, line_max is left as
						// it is.
						values.put("line_max", book_i.line_max + dln * (max_num - book_i.max_num));
					}
				}
			}
			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}

	/**
	 * Writes flag into the flag2 column, which the readers load into book_info.flag, and stamps
	 * lastaccess with the current time.
	 */
	static void set_flag(String ncode,int flag,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("flag2", flag);
			Calendar now = Calendar.getInstance();
			values.put("lastaccess", now.getTimeInMillis());

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Stamps lastread with the current time, and lastaccess with the same instant when set_access
	 * is true, so both columns then hold equal values. Passing false changes the read order
	 * without making the row newer for get_book_info_list_for_sync.
	 */
	static void set_lastread(String ncode,boolean set_access,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			long now = Calendar.getInstance().getTimeInMillis();
			values.put("lastread", now);
			if(set_access == true)  values.put("lastaccess", now);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Works like the other set_lastread but stores the given lread instead of the current time.
	 * lastaccess, when requested, still gets the current time, so the two values can differ.
	 */
	static void set_lastread(String ncode,long lread,boolean set_access,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("lastread", lread);
			Calendar now = Calendar.getInstance();
			if(set_access == true)  values.put("lastaccess", now.getTimeInMillis());

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("lastread update_error");}

		close_db(db);
		}
	}

	/**
	 * Sets lastread to 0, below any real millisecond time, so the book sorts last in any lastread
	 * desc ordering, such as the sync query's. lastaccess is refreshed so that
	 * get_book_info_list_for_sync still picks up the change.
	 */
	static void set_oldest(String ncode,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("lastread", 0);
			Calendar now = Calendar.getInstance();
			values.put("lastaccess", now.getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}

	/**
	 * Stores the fav value as given, with no range check, and refreshes lastaccess.
	 */
	static void set_fav(String ncode,int fav,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("fav", fav);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Updates top_site only; lastaccess keeps its old value.
	 */
	static void set_top_site(String ncode,int top_site,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("top_site", top_site);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}

	/**
	 * Sets line_max directly and refreshes lastaccess. It does not touch max_num, so a later
	 * set_max_num_maxline_fix computes its ratio from whatever line_max this leaves.
	 */
	static void set_line_max(String ncode,int line_max,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("line_max", line_max);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Sets kidoku_line and refreshes lastaccess.
	 */
	static void set_kidoku_line(String ncode,int kidoku_line,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("kidoku_line", kidoku_line);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}


	/**
	 * Packs line and pos into the single flag1 column for the row whose ncode equals file_name,
	 * and refreshes lastaccess. The readers reverse it: now_line comes from the low 32 bits and
	 * now_pos from the next 31 bits.
	 */
	static void set_line_now(String file_name,int line,int pos,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		// pos in the upper 31 bits, line in the lower 32 bits
		long v = 0;
		v = pos;
		v = v<<32;
		// The mask clears bit 63, which keeps the stored long non-negative. A negative pos such as
		// -1 therefore reads back as 2147483647.
		v = v & 0x7fffffff00000000L;
		// Masking line with 0xffffffffL stops sign extension, so a negative line fills only the
		// low half. Line -1 adds 4294967295, and the reader's int cast turns that back into -1.
		v = v + (line & 0xffffffffL);
		try{
			values.clear();
			values.put("flag1", v);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(file_name) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+file_name);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}

	/**
	 * Replaces liststr for the row whose ncode equals file_name. Only get_book_info reads liststr
	 * back; the list queries do not select it.
	 */
	static void set_liststr(String file_name,String list_str,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("liststr", list_str);

			long count = db.update("file", values, "ncode='" + esc_char(file_name) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+file_name);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * The row is found by an ncode equal to old_name, and only its file_name column changes; ncode
	 * stays the same.
	 */
	static void set_file_name(String old_name,String file_name,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("file_name", file_name);

			long count = db.update("file", values, "ncode='" + esc_char(old_name) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+old_name);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Stores arasuji in the info_text column. A null arasuji returns at once, before the database
	 * is opened, so this method never clears existing text.
	 */
	static void set_arasuji(String ncode,String arasuji,Context ctx){
		synchronized (dblock) {
		if(arasuji == null) return;
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("info_text", arasuji);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Sets writter_id, which check_auto_check compares first when it links a book to writer
	 * records.
	 */
	static void set_writter_id(String ncode,String wter_id,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("writter_id", wter_id);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Sets the writer name, which check_auto_check also uses as a second match. The value is
	 * stored untrimmed, and get_book_info trims it on read.
	 */
	static void set_writter(String ncode,String wter,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("writter", wter);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Copies genre, novel_type, novel_end, novel_length, all_point and novel_update from info_b
	 * into the row matching info_b.ncode in a single update; lastaccess is not changed.
	 */
	static void set_rensai(book_info info_b,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}

		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("genre", info_b.genre);
			values.put("novel_type",info_b.novel_type);
			values.put("novel_end",info_b.novel_end);
			values.put("novel_length",info_b.novel_length);
			values.put("all_point",info_b.all_point);
			values.put("novel_update",info_b.novel_update);

			long count = db.update("file", values, "ncode='" + esc_char(info_b.ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+info_b.ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Writes info_b.state and refreshes lastaccess; the overload below does the same from a plain
	 * ncode and state.
	 */
	static void set_state(book_info info_b,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("state", info_b.state);

			Calendar now = Calendar.getInstance();
			values.put("lastaccess", now.getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(info_b.ncode) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+info_b.ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}


	/**
	 * Runs the same update as set_state(book_info, Context), taking ncode and state directly.
	 */
	static void set_state(String ncode,int state,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("state", state);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Writes the caller's loadtime into lastaccess as given. A value at or below a sync start time
	 * keeps the row out of get_book_info_list_for_sync, since that query uses a strict
	 * greater-than.
	 */
	static void set_lastaccess(String ncode,long loadtime,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("lastaccess", loadtime);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("update_error");}

		close_db(db);
		}
	}
	/**
	 * Stores the current time in check_update; the overload below stores a value the caller
	 * supplies instead.
	 */
	static void set_check_update(String ncode,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("check_update", Calendar.getInstance().getTimeInMillis() );

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("check_update_error_db");}

		close_db(db);
		}
	}
	static void set_check_update(String ncode,long cu,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("check_update", cu);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("check_update_error_db");}

		close_db(db);
		}
	}
	/**
	 * Replaces the keyword text. Values go to update through ContentValues as bound parameters, so
	 * only the ncode in the where clause goes through esc_char.
	 */
	static void set_key_word(String ncode,String keyw,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("keyword", keyw);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("set_keyword error in db");}

		close_db(db);
		}
	}
	/**
	 * Sets sync_flag alone, without refreshing lastaccess.
	 */
	static void set_sync_flag(String ncode,int sync_flag,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("sync_flag", sync_flag);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);

			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("check_update_error_db");}

		close_db(db);
		}
	}
	/**
	 * Writes tag_num0 and refreshes lastaccess only when do_lastaccess is true, so a tag change
	 * can be saved without moving the row into the next sync set. set_tag_num1 does the same for
	 * tag_num1.
	 */
	static void set_tag_num0(String ncode,long tag_num,boolean do_lastaccess,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("tag_num0", tag_num);
			if(do_lastaccess){values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );}

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("check_update_error_db");}

		close_db(db);
		}
	}
	static void set_tag_num1(String ncode,long tag_num,boolean do_lastaccess,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("tag_num1", tag_num);
			if(do_lastaccess){values.put("lastaccess", Calendar.getInstance().getTimeInMillis() );}

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("check_update_error_db");}

		close_db(db);
		}
	}
	/**
	 * The given total_time replaces the stored value rather than being added to it.
	 */
	static void set_total_time(String ncode,long total_time,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("total_time", total_time);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("total_time_error_db");}

		close_db(db);
		}
	}
	/**
	 * open_count is likewise replaced, not incremented.
	 */
	static void set_open_count(String ncode,int open_count,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("open_count", open_count);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("open_count_error_db");}

		close_db(db);
		}
	}
	/**
	 * Sets tmp_int1 for one book without touching lastaccess.
	 */
	static void set_tmp_int1(String ncode,int tmp_int1,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("tmp_int1", tmp_int1);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("tmp_int1 error_db");}

		close_db(db);
		}
	}
	/**
	 * Sets tmp_str1 for one book without touching lastaccess.
	 */
	static void set_tmp_str1(String ncode,String tmp_str1,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		ContentValues values = new ContentValues();
		try{
			values.clear();
			values.put("tmp_str1", tmp_str1);

			long count = db.update("file", values, "ncode='" + esc_char(ncode) + "'", null);
			if(count < 1){
				System.out.println("db_access error not found ncode:"+ncode);
			}
		}catch(SQLiteException e){System.out.println("tmp_int1 error_db");}

		close_db(db);
		}
	}
	/**
	 * Deletes the row for ncode. Unlike the setters it prints nothing when no row matched, and
	 * deleting a missing ncode raises no error.
	 */
	static void del_key(String ncode,Context ctx){
		synchronized (dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return;
		}
		try{
		db.delete("file", "ncode='"+ esc_char(ncode) +"'", null);
		}catch(SQLiteException e){System.out.println("delete error:"+e);}

		close_db(db);
		}
	}

	/**
	 * Parses space-terminated integers, the format get_tag_str writes, into an array sized to the
	 * count found, and returns null for a null or empty string. A number is read only when a space
	 * follows it, so "3 7 12 " gives {3, 7, 12}. A non-numeric token throws NumberFormatException.
	 */
	static int[] get_tag_num(String tag_num_s){
		if(tag_num_s == null)return null;
		if(tag_num_s.length() <=0)return null;
		int[] itmp = new int[tag_max];

		// space separated numbers
		int pt=0;int cnt=0;int start=0;
		pt = tag_num_s.indexOf(" ",start);
		// pt > 0 also stops the loop when a space sits at index 0 on the first pass, so a string
		// that starts with a space yields an empty array.
		while(pt>0 ){
			itmp[cnt] = Integer.parseInt(tag_num_s.substring(start, pt));
			cnt += 1;
			start = pt+1;
			pt = tag_num_s.indexOf(" ",start);
		}

		// Copies only the filled prefix, so the result length equals the number of values parsed.
		int[] otmp = new int[cnt];
		for(int cn=0;cn<cnt;cn++) otmp[cn] = itmp[cn];

		return otmp;
	}
	/**
	 * Writes each value followed by one space, so {3, 7} becomes "3 7 ". An empty array gives an
	 * empty string, which get_tag_num turns into null rather than into an empty array.
	 */
	static String get_tag_str(int[] tag){
		String rstr = "";
		for(int cn=0;cn<tag.length;cn++) rstr += tag[cn]+" ";
		return rstr;
	}
	/**
	 * Loads the single row whose ncode matches into a new book_info. It returns null when no row
	 * matches or when any error occurs while reading.
	 */
	static book_info get_book_info(String ncode,Context ctx){

		// The lock is held across the open, the query and the close, and is reentered when
		// set_max_num_maxline_fix calls this method.
		synchronized(dblock) {
		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return null;
		}

		book_info binfo = new book_info();
		// The column order in this select fixes the indexes read below, from title at 0 to
		// tmp_str1 at 34, so a column added here must be appended and read at the next index. This
		// query selects liststr but not info_text, the opposite of the list queries.
		String sql_order = "select title,writter,server_url,book_url,download_url,file_name,download_num,"+
				"lastaccess,max_num,lastread,fav,ncode,line_max,kidoku_line,liststr,top_site,flag1,writter_id";
		sql_order += ",state,genre,novel_type,novel_end,novel_length,all_point,novel_update,check_update,flag2,sync_flag,";
		sql_order += "tag_num0,tag_num1";
		sql_order += ",keyword";
		sql_order += ",total_time";
		sql_order += ",open_count";
		sql_order += ",tmp_int1";
		sql_order += ",tmp_str1";
		// ncode is quoted by esc_char, so a quote inside it cannot end the literal early.
		sql_order += " from file where ncode='" + esc_char(ncode)+"' ;";
		Cursor result = null;

		try{
			result = db.rawQuery(sql_order,null);
			int count = result.getCount();
			if(count > 0){
				result.moveToFirst();
				binfo.type = 0;
				// title and writter are trimmed on read. A NULL in either throws inside the try,
				// and the catch then returns null for the whole book.
				binfo.title =  result.getString(0).trim();
				binfo.writter =  result.getString(1).trim();
				binfo.server_url =  result.getString(2);
				binfo.book_url =  result.getString(3);
				binfo.download_url =  result.getString(4);
				binfo.file_name =  result.getString(5);
				binfo.download_num =  result.getInt(6);
				binfo.lastaccess =  result.getLong(7);
				binfo.max_num =  result.getInt(8);
				binfo.lastread =  result.getLong(9);
				binfo.fav =  result.getInt(10);
				binfo.ncode =  result.getString(11);
				binfo.line_max =  result.getInt(12);
				binfo.kidoku_line =  result.getInt(13);
				binfo.liststr =  result.getString(14);
				binfo.top_site =  result.getInt(15);
				long fl1 =  0;
				// Unpacks flag1 the way set_line_now packs it: the low 32 bits become now_line and
				// bits 32 to 62 become now_pos.
				fl1 = result.getLong(16);
				binfo.now_line =  (int)(fl1 & 0xffffffffL);
				binfo.now_pos =  (int)((fl1>>32) & 0x7fffffffL);
				binfo.writter_id =  result.getString(17);

				binfo.state=result.getInt(18);
				binfo.genre=result.getInt(19);
				binfo.novel_type=result.getInt(20);
				binfo.novel_end=result.getInt(21);
				binfo.novel_length=result.getInt(22);
				binfo.all_point=result.getInt(23);
				binfo.novel_update=result.getLong(24);
				binfo.check_update=result.getLong(25);
				binfo.flag=result.getInt(26);
				binfo.sync_flag=result.getInt(27);

				// The two stored tag numbers go into the first two tag_num slots, mirroring
				// add_key.
				binfo.tag_num[0] = result.getLong(28);
				binfo.tag_num[1] = result.getLong(29);

				binfo.keyword=result.getString(30);

				binfo.total_time=result.getLong(31);
				binfo.open_count=result.getInt(32);
				binfo.tmp_int1=result.getInt(33);
				binfo.tmp_str1=result.getString(34);

				// Called after every column is copied, so get_check_num receives the fully loaded
				// book_info.
				binfo.tag_list = tag_access.get_check_num(binfo, 3);
			}else{
				// No row exists for this ncode; null is returned after the cursor and handle are
				// closed.
				binfo = null;
			}
			result.close();
		}catch(Exception e){
			// On any error the cursor and handle are closed here, because the early return skips
			// the normal close calls below.
			if(result != null) result.close();
			close_db(db);
			System.out.println("sql get error:"+e);
			return null;
		}
		close_db(db);
		return binfo;
	}
	}

	/**
	 * Returns a page of books as an array that is never null; it is empty when opening or reading
	 * fails or nothing matches. list_con_str is placed verbatim right after from file, and order
	 * right after order by, so callers pass a complete clause such as a where clause, or an empty
	 * string. After reading, check_auto_check marks books whose writer has a flagged writer
	 * record.
	 */
	static book_info[] get_book_info_list(String list_con_str,String order,int page,Context ctx){
		synchronized(dblock){
		// Reset here so that err_code afterwards describes only this call; after a read failure it
		// holds the exception text.
		err_code = "";

		SQLiteDatabase db = open_db(ctx);
		if(db == null){
			System.out.println("db opeb error file");
			return new book_info[0];
		}

		int bisize = 0;
		book_info book_i[];
		String sql_order = "select title,writter,server_url,book_url,download_url,file_name,download_num,"+
				"lastaccess,max_num,lastread,fav,ncode,line_max,kidoku_line,top_site,flag1,info_text,writter_id";
		sql_order += ",state,genre,novel_type,novel_end,novel_length,all_point,novel_update,check_update,flag2,sync_flag";
		sql_order += ",tag_num0,tag_num1";
		sql_order += ",keyword";
		sql_order += ",total_time";
		sql_order += ",open_count";
		sql_order += ",tmp_int1";
		sql_order += ",tmp_str1";
		sql_order += " from file ";

		String list_limit_str = "";
		// A negative page disables paging and returns every match. Otherwise page 0 gives limit
		// data_limit, and a page n above 0 adds offset n * data_limit; for example, with a
		// data_limit of 50, page 2 reads rows 100 to 149.
		if(page >= 0){
			list_limit_str += " limit " + mhenv_ymo.data_limit;
			if(page > 0){list_limit_str += " offset " + page * mhenv_ymo.data_limit;}
		}

		// Spaces come only from the literals: sql_order ends with one, so list_con_str may start
		// directly with where, and the limit part starts with its own space.
		String sql_order_all = sql_order + list_con_str + " order by " + order + list_limit_str + " ;";
		Cursor result = null;

			try{
				result = db.rawQuery(sql_order_all,null);
				bisize = result.getCount();
				if(bisize > 0){
					book_i = new book_info[bisize];
					result.moveToFirst();
					// Rows are copied in cursor order, so the array keeps the query's order by.
					for(int dof0=0;dof0<bisize;dof0++){
						book_i[dof0] = new book_info();
						book_i[dof0].type = 0;

						book_i[dof0].title =  result.getString(0).trim();

						book_i[dof0].writter =  result.getString(1).trim();

						book_i[dof0].server_url =  result.getString(2);
						book_i[dof0].book_url =  result.getString(3);
						book_i[dof0].download_url =  result.getString(4);
						book_i[dof0].file_name =  result.getString(5);


						book_i[dof0].download_num =  result.getInt(6);
						book_i[dof0].lastaccess =  result.getLong(7);
						book_i[dof0].max_num =  result.getInt(8);
						book_i[dof0].lastread =  result.getLong(9);
						book_i[dof0].fav =  result.getInt(10);
						book_i[dof0].ncode =  result.getString(11);
						book_i[dof0].line_max =  result.getInt(12);
						book_i[dof0].kidoku_line =  result.getInt(13);
						book_i[dof0].top_site =  result.getInt(14);
						long fl1 =  0;
						fl1 = result.getLong(15);
						book_i[dof0].now_line =  (int)(fl1 & 0xffffffffL);
						book_i[dof0].now_pos =  (int)((fl1>>32) & 0x7fffffffL);



						// From index 14 on, the indexes differ from get_book_info because this
						// select has no liststr column: top_site is 14, flag1 is 15 and info_text
						// is 16.
						book_i[dof0].info_text =  result.getString(16);
						book_i[dof0].writter_id =  result.getString(17);
						book_i[dof0].state=result.getInt(18);

						book_i[dof0].genre=result.getInt(19);
						book_i[dof0].novel_type=result.getInt(20);
						book_i[dof0].novel_end=result.getInt(21);
						book_i[dof0].novel_length=result.getInt(22);
						book_i[dof0].all_point=result.getInt(23);
						book_i[dof0].novel_update=result.getLong(24);
						book_i[dof0].check_update=result.getLong(25);
						book_i[dof0].flag = result.getInt(26);
						book_i[dof0].sync_flag = result.getInt(27);

						book_i[dof0].tag_num[0] = result.getLong(28);
						book_i[dof0].tag_num[1] = result.getLong(29);

						book_i[dof0].keyword=result.getString(30);

						book_i[dof0].total_time=result.getLong(31);
						book_i[dof0].open_count=result.getInt(32);
						book_i[dof0].tmp_int1=result.getInt(33);
						book_i[dof0].tmp_str1=result.getString(34);

						book_i[dof0].tag_list = tag_access.get_check_num(book_i[dof0], 3);

						// The cursor advances only when another row follows, so the loop never
						// moves it past the last row.
						if(dof0 + 1 < bisize)result.moveToNext();
					}
				}else{
					book_i = new book_info[0];
				}
				result.close();
			}catch(Exception e){
				if(result != null) result.close();
				close_db(db);
				System.out.println("sql get error:"+e);
				err_code = "sql get error:"+e;
				db_error_out("DB get list error",e);
				return new book_info[0];
			}
			close_db(db);
			// Runs after the handle is closed but still inside dblock, and queries writer records
			// through writter_db_access.
			check_auto_check(book_i,ctx);
			return book_i;
		}
	}

	/**
	 * Returns books whose lastaccess is strictly greater than sync_start_time, newest lastread
	 * first, at most 2000 of them. When more rows match, those with the oldest lastread are left
	 * out. Setters that skip lastaccess do not bring a row into this set. Reading uses the same
	 * column layout as get_book_info_list, but auto_check_flag is not computed.
	 */
	static book_info[] get_book_info_list_for_sync(long sync_start_time,Context ctx){
		synchronized(dblock){
			SQLiteDatabase db = open_db(ctx);
			if(db == null){
				System.out.println("db opeb error file");
				return new book_info[0];
			}

			int bisize = 0;
			book_info book_i[];

			//変更分だけが欲しい
			String sql_order = "select title,writter,server_url,book_url,download_url,file_name,download_num,"+
					"lastaccess,max_num,lastread,fav,ncode,line_max,kidoku_line,top_site,flag1,info_text,writter_id";
			sql_order += ",state,genre,novel_type,novel_end,novel_length,all_point,novel_update,check_update,flag2,sync_flag";
			sql_order += ",tag_num0,tag_num1";
			sql_order += ",keyword";
			sql_order += ",total_time";
			sql_order += ",open_count";
			sql_order += ",tmp_int1";
			sql_order += ",tmp_str1";
			sql_order += " from file ";
			// sync_start_time is appended as a plain number, so it must use the same millisecond
			// unit that the setters store from Calendar.getTimeInMillis.
			sql_order = sql_order + "where lastaccess > "+sync_start_time;
			String sql_order_all = "";
			sql_order_all = sql_order_all + sql_order + " order by " + "lastread desc limit 2000;";

			Cursor result = null;

			try{
				result = db.rawQuery(sql_order_all,null);
				bisize = result.getCount();
				if(bisize > 0){
					book_i = new book_info[bisize];
					result.moveToFirst();
					for(int dof0=0;dof0<bisize;dof0++){
						book_i[dof0] = new book_info();
						book_i[dof0].type = 0;

						book_i[dof0].title =  result.getString(0).trim();

						book_i[dof0].writter =  result.getString(1).trim();

						book_i[dof0].server_url =  result.getString(2);
						book_i[dof0].book_url =  result.getString(3);
						book_i[dof0].download_url =  result.getString(4);
						book_i[dof0].file_name =  result.getString(5);


						book_i[dof0].download_num =  result.getInt(6);
						book_i[dof0].lastaccess =  result.getLong(7);
						book_i[dof0].max_num =  result.getInt(8);
						book_i[dof0].lastread =  result.getLong(9);
						book_i[dof0].fav =  result.getInt(10);
						book_i[dof0].ncode =  result.getString(11);
						book_i[dof0].line_max =  result.getInt(12);
						book_i[dof0].kidoku_line =  result.getInt(13);
						book_i[dof0].top_site =  result.getInt(14);
						long fl1 =  0;
						fl1 = result.getLong(15);
						book_i[dof0].now_line =  (int)(fl1 & 0xffffffffL);
						book_i[dof0].now_pos =  (int)((fl1>>32) & 0x7fffffffL);



						book_i[dof0].info_text =  result.getString(16);
						book_i[dof0].writter_id =  result.getString(17);
						book_i[dof0].state=result.getInt(18);

						book_i[dof0].genre=result.getInt(19);
						book_i[dof0].novel_type=result.getInt(20);
						book_i[dof0].novel_end=result.getInt(21);
						book_i[dof0].novel_length=result.getInt(22);
						book_i[dof0].all_point=result.getInt(23);
						book_i[dof0].novel_update=result.getLong(24);
						book_i[dof0].check_update=result.getLong(25);
						book_i[dof0].flag = result.getInt(26);
						book_i[dof0].sync_flag = result.getInt(27);

						book_i[dof0].tag_num[0] = result.getLong(28);
						book_i[dof0].tag_num[1] = result.getLong(29);

						book_i[dof0].keyword=result.getString(30);

						book_i[dof0].total_time=result.getLong(31);
						book_i[dof0].open_count=result.getInt(32);
						book_i[dof0].tmp_int1=result.getInt(33);
						book_i[dof0].tmp_str1=result.getString(34);

						book_i[dof0].tag_list = tag_access.get_check_num(book_i[dof0], 3);

						if(dof0 + 1 < bisize)result.moveToNext();
					}
				}else{
					book_i = new book_info[0];
				}
				result.close();
			}catch(Exception e){
				if(result != null) result.close();
				close_db(db);
				System.out.println("sql get error:"+e);
				return new book_info[0];
			}
			close_db(db);
			return book_i;
		}
	}

	/**
	 * VACUUM rewrites the database file to drop free pages, then REINDEX rebuilds every index,
	 * including the one behind the UNIQUE ncode column. Both run under dblock, and a failure is
	 * printed with its stack trace.
	 */
	static void reindex(Context ctx){
		synchronized(dblock) {
			SQLiteDatabase db1 = open_db(ctx);
			if(db1 == null){
				System.out.println("db opeb error file");
				return;
			}
			try{
			db1.execSQL("vacuum;");
			db1.execSQL("reindex;");
			}catch(SQLiteException e){
				System.out.println("reindex_error_db");
				e.printStackTrace();
			}

			close_db(db1);
		}
	}

	/**
	 * Sets auto_check_flag to 1 on each book whose writer matches any writer record with flag2 =
	 * 1; books without a match keep their current flag. Nothing happens when either array is null
	 * or empty.
	 */
	static void check_auto_check(book_info[] book_i,Context ctx){
		if(book_i == null) return;
		if(book_i.length <=0) return;
		book_info[] writter_i = writter_db_access.get_writter_info_list("flag2 = 1", "lastread desc", -1, ctx);
		if(writter_i == null) return;
		if(writter_i.length <= 0) return;

		for(int cnt=0;cnt<book_i.length;cnt++){
			for(int c1=0;c1<writter_i.length;c1++){
				// The id comparison is tried first and skipped when the book's writter_id is null.
				// The name comparison runs whenever the id check fails, and the inner loop stops
				// at the first match.
				if((book_i[cnt].writter_id != null && book_i[cnt].writter_id.equals(writter_i[c1].writter_id))
					|| book_i[cnt].writter.equals(writter_i[c1].writter)
						){
					book_i[cnt].auto_check_flag = 1;
					break;
				}
			}
		}
	}

	/**
	 * Shows error_str as a long toast, using the app context held in mhenv_ymo.context.
	 */
	static void db_error_out(String error_str,Exception e){

		// Any failure to show the toast is swallowed, for example a call from a thread that cannot
		// create one, so reporting an error does not throw.
		try{
			Toast toast;
			toast = Toast.makeText(mhenv_ymo.context, error_str, Toast.LENGTH_LONG );
			toast.show();
		}catch(Exception exce){}

		if(e == null) e = new Exception();
	}
}
