/*
 * Keeps one row per writer in a local SQLite table, with read times, a favourite score, book
 * totals and check flags, and offers helpers to upsert, update single columns, look up, list,
 * delete and recompute those rows. Each database helper takes the shared static lock, opens the
 * database (trying to create the table on every open), runs its statement and closes it again, so
 * no connection lives between calls. Rows are matched by the UNIQUE writer text, except that the
 * flag setters prefer writter_id when a stored row has one. Two higher-level routines build on
 * these: one creates or touches a writer row from a book record looked up by ncode, the other
 * totals that writer's books from the book database and writes the results back.
 */
package mhe.mhenv_ymo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Calendar;

//db access用的関数定義

public class writter_db_access {
	
	/**
	 * Monitor held by every helper here that opens the database, so open, statement and close
	 * never interleave between threads; helpers that call other helpers do so before taking it or
	 * without it.
	 */
	static Object dblock = new Object();

	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. ab'c becomes
	 * ab''c.
	 */
	static String esc_char(String key) {
		key = key.replace("'","''");
		return key;
	}
	static String esc_char_text(String key) {
		//LIKE用に ' % _ をエスケープする (ESCAPE '*')
		key = key.replace("'","''");
		// Example: 50%_x becomes 50*%*_x, which only works if the query adds ESCAPE '*'.
		key = key.replace("%","*%");
		key = key.replace("_","*_");
		return key;
	}
	
	/**
	 * Returns null if opening or table creation throws; every caller checks for null and returns
	 * early without touching the table.
	 */
	static SQLiteDatabase open_db(Context context){
		SQLiteDatabase db = null;
		try{
			SQLiteDatabase db1 = context.openOrCreateDatabase("writter_db2", Context.MODE_PRIVATE, null);
			create_table(db1);
			db = db1;
		}catch (Exception e) { 
			System.out.println("create database error file");
		}
		return db;
	}
	
	static void close_db(SQLiteDatabase db){
		try{
			db.close();
		}catch(Exception e){
			System.out.println("close db error:"+e);
		}
	}
	
	/**
	 * With no IF NOT EXISTS, this throws SQLException on every open after the first; the catch
	 * swallows it so open_db still succeeds. Counters and flags default to -1, timestamps to 0.
	 */
	static void create_table(SQLiteDatabase db) {
		try{
			db.execSQL("create table writter_db2 (  id integer primary key autoincrement, writter_id text, writter text UNIQUE, lastaccess integer DEFAULT '0', lastread integer DEFAULT '0', fav integer DEFAULT '0', max_num integer DEFAULT '-1', download_num integer DEFAULT '-1', flag1 integer DEFAULT '-1', flag2 integer DEFAULT '-1', ncode text);");
		}catch(SQLException e){
			System.out.println("data base create table error");
		}
	}

	/**
	 * An empty where clause deletes every row, then VACUUM shrinks the file; the caller owns db,
	 * and no lock is taken here.
	 */
	static void clear_key(SQLiteDatabase  db) {
		try{
			db.delete("writter_db2", "", null);
			db.execSQL("VACUUM;");
		}catch(Exception e){
			System.out.println("clear_key error db:"+e);
		}
		
		
	}
	
	/**
	 * Upsert keyed on the writer name: update first, and insert only when no row matched. now_line
	 * is stored in flag1, and both lastaccess and lastread are set to the current time.
	 */
	static void add_key(book_info link,Context context) {
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;

		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("writter_id", link.writter_id);
				cv.put("writter", link.writter);
				cv.put("ncode", link.ncode);
				cv.put("flag1", link.now_line);
				cv.put("fav", link.fav);
				cv.put("max_num", link.max_num);
				cv.put("download_num", link.download_num);
				
				Calendar cal = Calendar.getInstance(); //今の時間
				cv.put("lastaccess", cal.getTimeInMillis());
				cv.put("lastread", cal.getTimeInMillis());
				// update returns the number of affected rows, not a row id; below 1 means no row
				// has this writer name yet.
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(link.writter) + "'", null);
				if(rowid < 1) {
					//該当行が無いので新規挿入
					try{
						// The values are rebuilt and the clock re-read, so the inserted row gets a
						// fresh current time.
						cv.clear();
						cv.put("writter_id", link.writter_id);
						cv.put("writter", link.writter);
						cv.put("ncode", link.ncode);
						cv.put("flag1", link.now_line);
						cv.put("fav", link.fav);
						cv.put("max_num", link.max_num);
						cv.put("download_num", link.download_num);
						
						cal = Calendar.getInstance(); //今の時間
						cv.put("lastaccess", cal.getTimeInMillis());
						cv.put("lastread", cal.getTimeInMillis());
						rowid = db.insert("writter_db2", null, cv);
						// insert returns -1 on failure, which is only logged.
						if(rowid < 0) {
							System.out.println("db insert error:"+rowid);
						}
					}catch(SQLiteException e){
						System.out.println("db insert error");
					}
				}
			}catch(SQLiteException e){
				System.out.println("update_error:"+e);
			}
			close_db(db);
		}
	}
	/**
	 * Sets lastread to the current time on the row with this writer name; a missing row is only
	 * logged.
	 */
	static void set_lastread(String writter,Context context) {
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				Calendar cal = Calendar.getInstance(); //今の時間
				cv.put("lastread", cal.getTimeInMillis());
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	/**
	 * Same as set_lastread but stores the caller's time instead of now.
	 */
	static void set_time(String writter,long time,Context context) {	//指定時間に
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("lastread", time);
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	/**
	 * Overwrites fav on the row matched by writer name; recalc_writter uses it to store the
	 * computed average.
	 */
	static void set_fav(String writter,int fav,Context context) {
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("fav", fav);
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	/**
	 * recalc_writter passes the number of distinct books as max_num and the number of read-through
	 * books as download_num.
	 */
	static void set_max_kidoku(String writter,int max_num,int download_num,Context context) {
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("max_num", max_num);
				cv.put("download_num", download_num);
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	static void set_lastaccess(String writter,long time,Context context) {	//今の時間を設定 (timeは未使用)
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				// The stored value comes from the clock, so the time argument has no effect on the
				// row.
				Calendar cal = Calendar.getInstance(); //今の時間
				cv.put("lastaccess", cal.getTimeInMillis());
				rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	

	/**
	 * The writer row is read before taking dblock, so lookup and update run as two separate locked
	 * steps. When that row has a non-empty writter_id, every row sharing that id is updated, which
	 * can be several names; otherwise only the row with this name.
	 */
	static void set_auto_check_flag(String writter,int flag,Context context) {	//flag:1:on 0:off -1:初期値 / flag2:1以上:更新した本の数
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
		book_info w_info = get_writter_info(writter,context);	//作者_id取得用
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("flag2", flag);
				Calendar cal = Calendar.getInstance(); //今の時間
				cv.put("lastaccess", cal.getTimeInMillis());

				if(w_info == null || w_info.writter_id == null || w_info.writter_id.length() <= 0) {
					//作者idが無いので、作者名で
					rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				}else {
					//作者idでupdate
					rowid = db.update("writter_db2", cv, "writter_id='" + esc_char(w_info.writter_id) + "'", null);
				}
				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}
	/**
	 * Same matching as set_auto_check_flag but writes only flag2, leaving lastaccess as it was.
	 */
	static void set_auto_check_flag_only(String writter,int flag,Context context) {	//lastaccessは更新しない
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();
		long rowid = 0;
		book_info w_info = get_writter_info(writter,context);	//作者_id取得用
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try{		
				cv.clear();
				cv.put("flag2", flag);

				if(w_info == null || w_info.writter_id == null || w_info.writter_id.length() <= 0) {
					//作者idが無いので、作者名で
					rowid = db.update("writter_db2", cv, "writter='" + esc_char(writter) + "'", null);
				}else {
					//作者idでupdate
					rowid = db.update("writter_db2", cv, "writter_id='" + esc_char(w_info.writter_id) + "'", null);
				}

				if(rowid < 1) {
					//エラーの挿入行数が無し
					System.out.println("db_access error not found writter:"+writter);
				}
			}catch(SQLiteException e){
				System.out.println("update_error");
			}
			close_db(db);
		}
	}

	
	/**
	 * Removes the row with this writer name; no match is not reported.
	 */
	static void del_key(String writter,Context context) {
		SQLiteDatabase db;

		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			
			
			try{
				db.delete("writter_db2", "writter='" + esc_char(writter) + "'", null);
			}catch(SQLiteException e){
				System.out.println("delete error:"+e);
			}
			
			close_db(db);
		}
	}
	/**
	 * Returns null when the database cannot open, no row matches or any exception occurs;
	 * otherwise a book_info with type 1 and flag2 copied into state. flag1 is not read. Only the
	 * first row is used, and the UNIQUE writer column allows at most one.
	 */
	static book_info  get_writter_info(String writter,Context context) {
		SQLiteDatabase db;
		Cursor csr = null;
		book_info w_info = null;

	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return w_info;
			}
			w_info = new book_info();
			String sql_rq = "select writter_id,writter,lastaccess,lastread,fav,ncode,max_num,download_num,flag2 from writter_db2 where writter='" + esc_char(writter) + "' ;";
			try{
				csr = db.rawQuery(sql_rq, null);
			    int num_rows = csr.getCount();
			    if(num_rows > 0){
			    	csr.moveToFirst();
					w_info.type = 1;
					w_info.writter_id = csr.getString(0);
					w_info.writter = csr.getString(1);
					w_info.lastaccess = csr.getLong(2);
				    w_info.lastread = csr.getLong(3);
				    w_info.fav = csr.getInt(4);
				    w_info.ncode = csr.getString(5);
				    w_info.max_num = csr.getInt(6);
				    w_info.download_num = csr.getInt(7);
				    w_info.state = csr.getInt(8);
			    }else{
			    	w_info = null;
			    }
				csr.close();
			}catch(Exception e){
				// On failure the cursor and database are closed here, because the normal close
				// path below is skipped by the early return.
				if(csr != null) csr.close();
				close_db(db);
				System.out.println("sql get error:"+e);
				return null;
			}
			close_db(db);
			return w_info;
		}
	}
	static book_info  get_writter_info_id(String writter_id,Context context) {
		SQLiteDatabase db;
		Cursor csr = null;
		book_info w_info = null;
		
	
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return w_info;
			}
			w_info = new book_info();
			// A null id passes through the conditional and string concatenation turns it into the
			// text null inside the quotes, so the query matches only a writter_id equal to that
			// word.
			String sql_rq = "select writter_id,writter,lastaccess,lastread,fav,ncode,max_num,download_num,flag2 from writter_db2 where writter_id='" + (writter_id == null ? null : esc_char(writter_id)) + "' ;";
			try{
				csr = db.rawQuery(sql_rq, null);
				int num_rows = csr.getCount();
				if(num_rows > 0){
					csr.moveToFirst();
					w_info.type = 1;
					w_info.writter_id = csr.getString(0);
					w_info.writter = csr.getString(1);
					w_info.lastaccess = csr.getLong(2);
					w_info.lastread = csr.getLong(3);
					w_info.fav = csr.getInt(4);
					w_info.ncode = csr.getString(5);
					w_info.max_num = csr.getInt(6);
					w_info.download_num = csr.getInt(7);
					w_info.state = csr.getInt(8);
				}else{
					w_info = null;
				}
				csr.close();
			}catch(Exception e){
				if(csr != null) csr.close();
				close_db(db);
				System.out.println("sql get error:"+e);
				return null;
			}
			close_db(db);
			return w_info;
		}
	}
	
	
	/**
	 * wherestr is raw SQL without the word where, and order is spliced raw after order by. Never
	 * returns null: an empty array comes back on open failure, no rows or any exception.
	 */
	static book_info[] get_writter_info_list(String wherestr,String order,int offset,Context context) {
		//typeで種類判断
		SQLiteDatabase db;
		Cursor csr = null;

		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return new book_info[0];
			}
			if(wherestr == null || wherestr.length() <= 0)wherestr = "";
			else wherestr = "where " + wherestr;
			//offsetが負なら全件取得
			String limitstr = "";
			// A negative offset returns all rows; otherwise one page of mhenv_ymo.data_limit rows.
			// With data_limit 20, offset 0 gives limit 20 and offset 2 gives limit 20 offset 40.
			if(offset >= 0) limitstr += " limit " + mhenv_ymo.data_limit;
			if(offset > 0) limitstr += " offset " + offset * mhenv_ymo.data_limit; 
			
			String sql_rq = "select writter_id,writter,lastaccess,lastread,fav,ncode,max_num,download_num,flag2 from writter_db2 " + wherestr + " order by " + order + limitstr + " ;";
			try{
				csr = db.rawQuery(sql_rq, null);
				int num_rows = csr.getCount();
				if(num_rows > 0){
					book_info w_info[] = new book_info[num_rows];
					csr.moveToFirst();
					int i;
					for(i=0;i<num_rows;i++){
						w_info[i] = new book_info();
						w_info[i].type = 1;
						w_info[i].writter_id = csr.getString(0);
						w_info[i].writter = csr.getString(1);
						w_info[i].lastaccess = csr.getLong(2);
						w_info[i].lastread = csr.getLong(3);
						w_info[i].fav = csr.getInt(4);
						w_info[i].ncode = csr.getString(5);
						w_info[i].max_num = csr.getInt(6);
						w_info[i].download_num = csr.getInt(7);
						w_info[i].state = csr.getInt(8);
						// Advances only while another row remains, so the cursor never moves past
						// the last row.
						if(i + 1 < num_rows)csr.moveToNext();
					}
					csr.close();
					close_db(db);
					return w_info;
				}else{
					csr.close();
					close_db(db);
					return new book_info[0];
				}
			}catch(Exception e){
				if(csr != null) csr.close();
				close_db(db);
				System.out.println("sql get error:"+e);
			}
			return new book_info[0];
		}
	}
	
	/**
	 * Looks the book up by ncode; if it has no writter_id, novel_access.get_arasuji is called on
	 * it and any id it leaves in info is copied to the book database. A writer row is inserted if
	 * none exists for the name; then lastread is set to now when now_line is above 0.
	 */
	static void write_writter_latest_ncode(String ncode,int now_line) {
		//ncodeから作者を書き込む
		book_info info = file_db_access.get_book_info(ncode,mhenv_ymo.context);
		if(info == null) {
			System.out.println("write writter id get book_info err");
			return;
		}
		if(info.writter_id == null || info.writter_id.length() <= 0) {
			int ret = novel_access.get_arasuji(info);
			if(ret < 0) System.out.println("get arasuji error:"+info.title);
			System.out.println("get id:"+info.writter_id+" serv:"+info.server_url+" ncode:"+info.ncode);
			
			if(info.writter_id != null) {
				//info.writter_idがあれば、bookdbにも書き込む
				file_db_access.set_writter_id(info.ncode,info.writter_id, mhenv_ymo.context);
			}
		}
		if(info.writter_id == null || info.writter_id.length() <= 0) {
			System.out.println("writter_id get error");
			// Fallback id built from the name, e.g. writer abc gets no_id:abc, so the row still
			// has a non-empty id.
			info.writter_id = "no_id:"+info.writter;
		}

		String writter_id,writter;
		book_info info2 = get_writter_info(info.writter,mhenv_ymo.context);
		boolean flag_new_top = false;
		if(info2 == null){
			writter_id = info.writter_id;
			writter = info.writter;
			
			flag_new_top = true;
			add_key(info,mhenv_ymo.context);
			
		}else{
			writter_id = info2.writter_id;		//入っている値を求める
			writter = info2.writter;
		}
	
		if(now_line > 0) set_lastread(writter,mhenv_ymo.context);
		// A new row with now_line 0 would otherwise keep the current time add_key wrote; this
		// replaces it with the book's own lastread.
		if(flag_new_top == true && now_line == 0) set_time(writter,  info.lastread,mhenv_ymo.context);

	}
	
	
	/**
	 * Deletes by writer name and then by the id primary key in two separate try blocks, so a
	 * failure in the first does not skip the second.
	 */
	static void del_writter(String writter,String id) {
		SQLiteDatabase db;

		synchronized (dblock){
			db = open_db(mhenv_ymo.context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			
			
			try{
				db.delete("writter_db2", "writter='" + esc_char(writter) + "'", null);
			}catch(SQLiteException e){
				System.out.println("delete error:"+e);
			}
			try{
				db.delete("writter_db2", "id='" + (id == null ? null : esc_char(id)) + "'", null);
			}catch(SQLiteException e){
				System.out.println("delete error:"+e);
			}
			
			close_db(db);
		}
	}
	
	/**
	 * Fetches the writer's books from the book database by writter_id and by name, merges both
	 * lists and counts each ncode once. It then writes an average favourite score and the total
	 * and read-through book counts to the writer's row by name.
	 */
	static void recalc_writter(String writter,String writter_id) {
		//作者登録されている本を集計して、数値を書き出す
		if(writter == null) return;
		if(writter.length() <= 0 ) return;
		
		book_info[] info_list_id = null;
		book_info[] info_list_na = null;
		

		if(writter_id != null){
			if(writter_id.length() > 0) {
				info_list_id = file_db_access.get_book_info_list("where writter_id='" + file_db_access.esc_char(writter_id)  + "'", "fav desc",-1,mhenv_ymo.context);
			}
		}
		if(writter  != null){
			if(writter .length() > 0) {
				info_list_na= file_db_access.get_book_info_list("where writter='" + file_db_access.esc_char(writter) + "'", "fav desc",-1,mhenv_ymo.context);
			}
		}
		
		int id_len = 0;
		if(info_list_id != null) id_len = info_list_id.length;
		int na_len = 0;
		if(info_list_na != null) na_len = info_list_na.length;
		
		int writter_len = 0;
		writter_len += id_len;
		writter_len += na_len;
		// No books is only logged; the zero counts are still written below.
		if(writter_len <= 0){
			System.out.println("recalc star writter not found:"+writter);
		}
		
		book_info[] info_list_all = new book_info[writter_len];
		int i,pos;
		pos = 0;
		if(info_list_id != null){
			for(i=0;i<info_list_id.length;i++){
				info_list_all[pos] = info_list_id[i];
				pos++;
			}
		}
		if(info_list_na != null){
			for(i=0;i<info_list_na.length;i++){
				info_list_all[pos] = info_list_na[i];
				pos++;
			}
		}

		
		//集計
		int k;
		int fav_count = 0;
		int fav_sum = 0;
		int max_count = 0;
		int max_sum = 0;
		for(i=0;i<info_list_all.length;i++) {
			boolean flag_dup = false;
			for(k=0;k<i;k++){
				// A book matched both by id and by name appears twice in the merged list; this
				// inner scan skips the later copy.
				if(info_list_all[k].ncode.equals(info_list_all[i].ncode)){
					//すでに登録した
					flag_dup = true;
					break;
				}
			}
			if(flag_dup != true) {	//本の集計
				max_sum++;
				fav_sum += info_list_all[i].fav;
				if(info_list_all[i].fav > 0) fav_count ++;
				// A book counts as read through when download_num reaches max_num - 1, e.g.
				// max_num 10 with download_num 9.
				if(info_list_all[i].download_num >= info_list_all[i].max_num - 1) {
					max_count++;
				}
			}
		}
		int fav_c = 0;
		if(fav_count > 0) {
			// Integer average over books with a positive fav. Favs 3, 0, 2 give sum 5 over count
			// 2, so fav_c 2. Favs 1, 1, -1 give sum 1 over count 2, so fav_c 0, which the next
			// check raises to 1.
			fav_c = fav_sum / fav_count;
			if(fav_c <= 0 && fav_sum > 0) {
				//足したものが、あるのであるとする
				fav_c = 1;
			}
		}
		set_fav(writter,fav_c, mhenv_ymo.context);
		set_max_kidoku(writter,max_sum,max_count, mhenv_ymo.context);
	}
	/**
	 * Runs VACUUM then REINDEX while holding dblock, so no other helper here has the database open
	 * during either step.
	 */
	static void reindex(Context context){
		SQLiteDatabase db;
		
		synchronized (dblock){
			db = open_db(context);		
			if(db == null){
				System.out.println("db opeb error file");
				return;
			}
			try {
				db.execSQL("vacuum;");
				db.execSQL("reindex;");
	
			}catch(SQLiteException e){
				System.out.println("reindex_error_db");
			    e.printStackTrace();
			}
			close_db(db);
		}
	}
}
