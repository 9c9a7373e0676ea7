/*
 * Keeps a per-writer table in a private SQLite database named sub_writter_db, with one row per
 * writer name holding an id, read and access timestamps, a fav score, work counts and two flags.
 * Most methods open the database through open_db, which also tries to create the table, run one
 * query or update, and close it again, so callers never hold a connection. Rows are found by
 * building SQL text with the writer name quoted by esc_char. write_writter_latest_ncode ties book
 * records from file_db_access to this table: it makes sure a writer id exists, registers the
 * writer if absent, stamps the read time, and hands off to recalc_writter, which turns that
 * writer's books into the fav and count columns.
 */
package mhe.mhenv_ymo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Calendar;

////////////////////////////////////////////////////////////////////////////////
//小説家クラス access
////////////////////////////////////////////////////////////////////////////////

public class sub_writter_db_access {

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Hara
     * becomes O''Hara; no other character is touched.
     */
    static String esc_char(String s_input) {
        s_input = s_input.replace("'", "''");
        return s_input;
    }

    /**
     * Quotes are doubled as in esc_char, then % and _ get a * prefix, which only neutralises them
     * in a LIKE clause that declares * as its ESCAPE character; e.g. 50%_off becomes 50*%*_off.
     */
    static String esc_char_text(String s_input) {
        s_input = s_input.replace("'", "''");
        s_input = s_input.replace("%", "*%");
        s_input = s_input.replace("_", "*_");
        return s_input;
    }

    //データベースをオープン
    static SQLiteDatabase open_db(Context context) {
        // Stays null on any failure, and every caller checks for null before using the connection.
        SQLiteDatabase State_db = null;
        try {
            // Creates the file in the app's private storage on first use; create_table then runs
            // on every open, not only the first.
            State_db = context.openOrCreateDatabase("sub_writter_db", Context.MODE_PRIVATE, null);
            create_table(State_db);
        } catch (Exception e) {
            State_db = null;
            System.out.println("create database error file");
        }
        return State_db;
    }

    static void close_db(SQLiteDatabase State_db) {
        try {
            // Any exception is logged instead of thrown, so a null argument only prints a message.
            State_db.close();
        } catch (Exception e) {
            System.out.println("close db error:" + e);
        }
    }

    // テーブル作成
    static void create_table(SQLiteDatabase State_db) {
        // Once the table exists this statement fails with SQLException, which is caught here, so
        // the message is printed on every open after the first.
        try {

            // テーブルの作成
            State_db.execSQL("create table sub_writter_db (  id integer primary key autoincrement, writter_id text, writter text UNIQUE, lastaccess integer DEFAULT '0', lastread integer DEFAULT '0', fav integer DEFAULT '0', max_num integer DEFAULT '-1', download_num integer DEFAULT '-1', flag1 integer DEFAULT '-1', flag2 integer DEFAULT '-1', ncode text);");
        } catch (SQLException e) {
            System.out.println("data base create table error");
        }
    }

    //全削除
    static void clear_key(SQLiteDatabase State_db) {
        try {
            // With an empty where clause the Android delete call removes every row; VACUUM then
            // shrinks the file. The caller owns and closes State_db.
            State_db.delete("sub_writter_db", "", null);
            State_db.execSQL("VACUUM;");
        } catch (Exception e) {
            System.out.println("clear_key error db:" + e);
        }
    }

    //データの追加
    static void add_key(book_info now_b_info, Context context) {
        // Tries an UPDATE keyed on the writer name first and falls back to INSERT only when no row
        // matched, so calling it again for a known writer refreshes that row instead of hitting
        // the UNIQUE constraint.
        long ret;
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            values.put("writter_id", now_b_info.writter_id);
            values.put("writter", now_b_info.writter);
            values.put("ncode", now_b_info.ncode);
            // The book's now_line is stored in flag1; flag2 is left alone, so a fresh row keeps
            // its default of -1.
            values.put("flag1", now_b_info.now_line);
            values.put("fav", now_b_info.fav);
            values.put("max_num", now_b_info.max_num);
            values.put("download_num", now_b_info.download_num);
            Calendar date = Calendar.getInstance();
            long now = date.getTimeInMillis();
            values.put("lastaccess", now);
            values.put("lastread", now);
            // update returns the number of rows changed; below 1 means this writer has no row yet.
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(now_b_info.writter) + "'", null) < 1) {
                try {
                    // The values are rebuilt with the same fields and a fresh timestamp before
                    // inserting.
                    values.clear();
                    values.put("writter_id", now_b_info.writter_id);
                    values.put("writter", now_b_info.writter);
                    values.put("ncode", now_b_info.ncode);
                    values.put("flag1", now_b_info.now_line);
                    values.put("fav", now_b_info.fav);
                    values.put("max_num", now_b_info.max_num);
                    values.put("download_num", now_b_info.download_num);
                    Calendar date2 = Calendar.getInstance();
                    long now2 = date2.getTimeInMillis();
                    values.put("lastaccess", now2);
                    values.put("lastread", now2);
                    ret = State_db.insert("sub_writter_db", null, values);
                    // Android's insert reports failure as -1 rather than throwing, hence this
                    // check.
                    if (ret < 0L)
                        System.out.println("db insert error:" + ret);
                } catch (SQLiteException e) {
                    System.out.println("db insert error");
                }
            }
        } catch (SQLiteException e) {
            System.out.println("update_error:" + e);
        }
        // Reached on every path after the open succeeded, so the connection is closed even when
        // the update or insert failed.
        close_db(State_db);
    }

    static void set_lastread(String writter, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            Calendar date = Calendar.getInstance();
            long now = date.getTimeInMillis();
            values.put("lastread", now);
            // A writer with no row is only logged; no row is created here.
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                System.out.println("db_access error not found writter:" + writter);
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    static void set_time(String writter, long time, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            // Writes the caller's time unchanged, unlike set_lastread, which always writes the
            // current time.
            values.put("lastread", time);
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                System.out.println("db_access error not found writter:" + writter);
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    static void set_fav(String writter, int fav, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            values.put("fav", fav);
            // fav is overwritten, not added to; recalc_writter supplies the average computed from
            // the writer's books.
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                System.out.println("db_access error not found writter:" + writter);
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    static void set_max_kidoku(String writter, int max_num, int download_num, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            values.put("max_num", max_num);
            values.put("download_num", download_num);
            // Both counts are written in one statement, so they always change together.
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                System.out.println("db_access error not found writter:" + writter);
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    // 引数の時刻は使わず現在時刻を書き込む
    static void set_lastaccess(String writter, long fav, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            Calendar date = Calendar.getInstance();
            long now = date.getTimeInMillis();
            // lastaccess is set to the current clock time, not to the value passed in.
            values.put("lastaccess", now);
            if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                System.out.println("db_access error not found writter:" + writter);
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    //auto check flag セット
    static void set_auto_check_flag(String writter, int flag, Context context) {
        SQLiteDatabase State_db;
        // The lookup opens and closes its own connection, so it runs before this method opens the
        // database.
        book_info writter_info = get_writter_info(writter, context);
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            values.put("flag2", flag);
            Calendar date = Calendar.getInstance();
            long now = date.getTimeInMillis();
            values.put("lastaccess", now);
            // With no usable writter_id the row is matched by name; otherwise every row sharing
            // the id is updated, which can cover several name rows for one id.
            if (writter_info == null || writter_info.writter == null || writter_info.writter_id == null || writter_info.writter_id.length() <= 0) {
                if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                    System.out.println("db_access error not found writter:" + writter);
                }
            } else {
                if (State_db.update("sub_writter_db", values, "writter_id='" + esc_char(writter_info.writter_id) + "'", null) < 1) {
                    System.out.println("db_access error not found writter:" + writter);
                }
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    //auto check flag セット　time not update
    static void set_auto_check_flag_only(String writter, int flag, Context context) {
        SQLiteDatabase State_db;
        book_info writter_info = get_writter_info(writter, context);
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.clear();
            values.put("flag2", flag);
            // Same choice of key as set_auto_check_flag, but lastaccess is left unchanged.
            if (writter_info == null || writter_info.writter == null || writter_info.writter_id == null || writter_info.writter_id.length() <= 0) {
                if (State_db.update("sub_writter_db", values, "writter='" + esc_char(writter) + "'", null) < 1) {
                    System.out.println("db_access error not found writter:" + writter);
                }
            } else {
                if (State_db.update("sub_writter_db", values, "writter_id='" + esc_char(writter_info.writter_id) + "'", null) < 1) {
                    System.out.println("db_access error not found writter:" + writter);
                }
            }
        } catch (SQLiteException e) {
            System.out.println("update_error");
        }
        close_db(State_db);
    }

    //データの削除
    static void del_key(String writter, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        try {
            // Deletes only rows whose name matches exactly; rows sharing the same writter_id under
            // other names stay.
            State_db.delete("sub_writter_db", "writter='" + esc_char(writter) + "'", null);
        } catch (SQLiteException e) {
            System.out.println("delete error:" + e);
        }
        close_db(State_db);
    }

    // データの読み込み
    static book_info get_writter_info(String writter, Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return null;
        }
        Cursor cur = null;
        book_info temp_b_info = new book_info();

        // The column order here fixes the cursor indexes 0 to 8 read below; flag1 is not selected.
        String where = "select writter_id,writter,lastaccess,lastread,fav,ncode,max_num,download_num,flag2 from sub_writter_db where writter='" + esc_char(writter) + "' ;";
        try {
            cur = State_db.rawQuery(where, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // type 1 marks the record as coming from this writer table; flag2 is returned in
                // state.
                temp_b_info.type = 1;
                temp_b_info.writter_id = cur.getString(0);
                temp_b_info.writter = cur.getString(1);
                temp_b_info.lastaccess = cur.getLong(2);
                temp_b_info.lastread = cur.getLong(3);
                temp_b_info.fav = cur.getInt(4);
                temp_b_info.ncode = cur.getString(5);
                temp_b_info.max_num = cur.getInt(6);
                temp_b_info.download_num = cur.getInt(7);
                temp_b_info.state = cur.getInt(8);
            } else {
                temp_b_info = null;
            }
            cur.close();
        } catch (Exception e) {
            if (cur != null) {
                cur.close();
            }
            // The connection is closed here before the early return, since the closing call at the
            // end is skipped.
            close_db(State_db);
            System.out.println("sql get error:" + e);
            return null;
        }

        close_db(State_db);
        return temp_b_info;
    }

    // データの読み込み
    //静的配列で返す
    //該当なしはnullではなく要素数０で返す
    static book_info[] get_writter_info_list(String where, String order, int limit, Context context) {
        Cursor cur = null;
        SQLiteDatabase State_db;
        book_info[] temp_b_info = null;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return null;
        }
        String where_head = "";
        String where_tail = " ";
        if (where != null) {
            if (where.length() > 0) {
                where_head = "where " + where;
            }
        }

        // limit acts as a page number: below 0 there is no limit, 0 gives the first
        // mhenv_ymo.data_limit rows, and n above 0 skips n pages. If data_limit were 50, limit 2
        // yields " limit 50 offset 100", i.e. rows 101 to 150.
        String limit_where = " limit " + mhenv_ymo.data_limit;


        String where_statement = "select writter_id,writter,lastaccess,lastread,fav,ncode,max_num,download_num,flag2 from sub_writter_db " + where_head + " order by " + order + (limit < 0 ? "" : limit_where) + (limit > 0 ? " offset " + (limit * mhenv_ymo.data_limit) : "") + where_tail + ";";
        try {
            cur = State_db.rawQuery(where_statement, null);
            int count = cur.getCount();

            if (count > 0) {
                temp_b_info = new book_info[count];
                cur.moveToFirst();
                int i = 0;
                // The loop stops after reading row count, before calling moveToNext, so it never
                // steps past the last row.
                do {
                    temp_b_info[i] = new book_info();
                    temp_b_info[i].type = 1;
                    temp_b_info[i].writter_id = cur.getString(0);
                    temp_b_info[i].writter = cur.getString(1);
                    temp_b_info[i].lastaccess = cur.getLong(2);
                    temp_b_info[i].lastread = cur.getLong(3);
                    temp_b_info[i].fav = cur.getInt(4);
                    temp_b_info[i].ncode = cur.getString(5);
                    temp_b_info[i].max_num = cur.getInt(6);
                    temp_b_info[i].download_num = cur.getInt(7);
                    temp_b_info[i].state = cur.getInt(8);
                    i++;
                    if (i >= count) {
                        break;
                    }
                    cur.moveToNext();
                } while (true);
            } else {
                temp_b_info = new book_info[0];
            }
            cur.close();
        } catch (Exception e) {
            if (cur != null) {
                cur.close();
            }
            close_db(State_db);
            System.out.println("sql get error:" + e);
            // Errors return null while no match returns a zero-length array, so null always means
            // failure here.
            return null;
        }
        close_db(State_db);
        return temp_b_info;
    }

    /**
     * Uses the shared mhenv_ymo.context instead of taking a Context argument.
     */
    static void write_writter_latest_ncode(String ncode, int new_flag) {
        book_info ncode_info = null;
        String writter_id = null;
        String writter = null;
        boolean reg_flag = false;

        ncode_info = file_db_access.get_book_info(ncode, mhenv_ymo.context);
        if (ncode_info == null) {
            System.out.println("write writter id get book_info err");
            return;
        }
        // A book with no writer id gets get_arasuji called on it; if writter_id then holds a
        // value, the id is also saved back to the book record through
        // file_db_access.set_writter_id.
        if (ncode_info.writter_id == null || ncode_info.writter_id.length() <= 0) {
            int result = 0;
            result = novel_access.get_arasuji(ncode_info);
            if (result < 0) {
                System.out.println("get arasuji error:" + ncode_info.title);
            }
            System.out.println("get id:" + ncode_info.writter_id + " serv:" + ncode_info.server_url + " ncode:" + ncode_info.ncode);
            if (ncode_info.writter_id != null)
                file_db_access.set_writter_id(ncode_info.ncode, ncode_info.writter_id, mhenv_ymo.context);
        }
        if (ncode_info.writter_id == null || ncode_info.writter_id.length() <= 0) {
            System.out.println("writter_id get error");
            // Fallback id built from the name, e.g. "no_id:" + writer name; it is only set on
            // ncode_info, so it reaches add_key but is not written to the book record.
            ncode_info.writter_id = "no_id:" + ncode_info.writter;
        }
        book_info temp_info = get_writter_info(ncode_info.writter, mhenv_ymo.context);
        // No row under this name yet: register the writer from the book, keeping the book's id and
        // name for the recalculation.
        if (temp_info == null) {
            writter_id = ncode_info.writter_id;
            writter = ncode_info.writter;
            add_key(ncode_info, mhenv_ymo.context);
            reg_flag = true;
        } else {
            writter_id = temp_info.writter_id;
            writter = temp_info.writter;
        }
        // new_flag above 0 stamps lastread with the current time.
        if (new_flag > 0) {
            set_lastread(writter, mhenv_ymo.context);
        }
        // A writer registered just now with new_flag 0 takes the book's own lastread instead of
        // the current time stamped by add_key; with a negative new_flag the current time from
        // add_key stays.
        if (reg_flag == true && new_flag == 0) {
            set_time(writter, ncode_info.lastread, mhenv_ymo.context);
        }
        recalc_writter(writter, writter_id);
    }


    /**
     * Aggregates every book linked to this writer by id or by name into the writer row: fav
     * becomes the average fav of rated books, max_num the count of distinct books, download_num
     * the count of books downloaded up to their last chapter or one short.
     */
    static void recalc_writter(String s_writter, String writter_id) {
        book_info[] now_b_info_sub = null;
        book_info[] now_b_info_sub_id = null;
        book_info[] now_b_info = null;

        int writter_byte = 0;

        if (s_writter == null) {
            return;
        }
        if (s_writter.length() <= 0) {
            return;
        }
        if (writter_id != null && writter_id.length() > 0) {
            // Limit -1 asks for every matching book with no paging.
            now_b_info_sub_id = file_db_access.get_book_info_list("where writter_id='" + file_db_access.esc_char(writter_id) + "'", "fav desc", -1, mhenv_ymo.context);
        }
        if (s_writter != null && s_writter.length() > 0) {
            now_b_info_sub = file_db_access.get_book_info_list("where writter='" + file_db_access.esc_char(s_writter) + "'", "fav desc", -1, mhenv_ymo.context);
        }
        if (now_b_info_sub_id != null)
            writter_byte = now_b_info_sub_id.length;
        if (now_b_info_sub != null)
            writter_byte = writter_byte + now_b_info_sub.length;
        if (writter_byte <= 0) {
            System.out.println("recalc star writter not found:" + s_writter);
        }
        // Books found by id come first, then those found by name; one book can appear in both
        // lists.
        now_b_info = new book_info[writter_byte];
        // k ends as the total length and is counted back down below once per duplicate, leaving
        // the number of distinct books.
        int k = 0;
        if (now_b_info_sub_id != null) {
            k = 0;
            for (int i = 0; i < now_b_info_sub_id.length; i++) {
                now_b_info[k] = now_b_info_sub_id[i];
                k++;
            }
        }
        if (now_b_info_sub != null) {
            for (int i = 0; i < now_b_info_sub.length; i++) {
                now_b_info[k] = now_b_info_sub[i];
                k++;
            }
        }
        int max_num = 0;
        int temp = 0;
        int download_num = 0;
        int byte_fav = 0;
        boolean flag = false;
        for (int i = 0; i < writter_byte; i++) {
            flag = false;

            //重複した作品の排除
            for (int j = 0; j < i; j++) {
                // Each entry is compared by ncode against all earlier ones, so only the first
                // occurrence of a book is counted.
                if (now_b_info[j].ncode.equals(now_b_info[i].ncode) == true) {
                    flag = true;
                    break;
                }
            }
            if (flag == true) {
                k--; //重複した作品は作品数に数えない
                continue;
            }
            // byte_fav sums the fav of all distinct books, but max_num counts only those with fav
            // above 0, so unrated books do not pull the average down. E.g. favs 3, 0, 2 give 5
            // over 2, stored as 2.
            byte_fav = byte_fav + now_b_info[i].fav;
            if (now_b_info[i].fav > 0) {
                max_num++;
            }
            // A book counts as downloaded when download_num is at least max_num - 1, e.g. 9 of 10
            // counts, 8 of 10 does not.
            if (now_b_info[i].download_num >= (now_b_info[i].max_num - 1)) {
                download_num++;
            }
        }
        if (max_num > 0) {
            // Integer division rounds down; a positive sum that would round to 0 is stored as 1 so
            // a rated writer never shows 0.
            temp = byte_fav / max_num;
            if (temp <= 0 && byte_fav > 0) {
                temp = 1;
            }
        }
        // Written even when no books were found, in which case fav becomes 0.
        set_fav(s_writter, temp, mhenv_ymo.context);
        // max_num is reused here: it held the rated-book count for the average and now takes the
        // distinct-book count k.
        max_num = k;
        set_max_kidoku(s_writter, max_num, download_num, mhenv_ymo.context);
    }

    //db 再インデックス
    static void reindex(Context context) {
        SQLiteDatabase State_db;
        State_db = open_db(context);
        if (State_db == null) {
            System.out.println("db opeb error file");
            return;
        }
        try {
            // VACUUM rebuilds the file to reclaim free pages, then REINDEX rebuilds every index,
            // including the one behind the UNIQUE writter column.
            State_db.execSQL("vacuum;");
            State_db.execSQL("reindex;");
        } catch (SQLiteException e) {
            System.out.println("reindex_error_db");
            e.printStackTrace();
        }
        close_db(State_db);
    }

}
