/*
 * Keeps bookmarks in a private SQLite database and converts favicon bitmaps to and from strings
 * for the FaviconStr column. Every operation except clear_key holds the shared dblock monitor,
 * opens the database through open_db, works on it and closes it again, so no connection is kept
 * between calls. Writes match rows by BookMarkID: add_key updates and falls back to insert, while
 * set_BookMark_list only updates. Reads append caller-supplied clause text to a fixed select and
 * copy each row into a BookMark. Failures are printed and swallowed, and callers see null, an
 * empty array or no change.
 */
package mhe.mhenv_ymo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

public class BookMark_db_access {
	/**
	 * Static monitor that serializes the open-use-close sequence of these methods across all
	 * callers in the process.
	 */
	static Object dblock = new Object();

	/**
	 * Tries to create the table on every open; once it exists that statement throws SQLException,
	 * which create_table catches and prints, so the message is expected on later opens. Returns
	 * null when opening the file itself fails.
	 */
	static SQLiteDatabase open_db(Context context) {
			SQLiteDatabase db = null;
			try {
			db = context.openOrCreateDatabase("bookmark_db", Context.MODE_PRIVATE, null);  
			create_table(db);
			}
			catch (Exception e){
			System.out.println("create database error file");		
			return db;
			}
			return db;
	}
	
	static void close_db(SQLiteDatabase db){
		try{
			db.close();	
		}
		catch (Exception e){
			System.out.println("close db error:" + e);	
		}
	}
	
	static void create_table(SQLiteDatabase db){
		try{
			 // ID is only the internal row key; BookMarkID is the unique key that every update,
			 // insert and delete here matches on.
			 db.execSQL ("create table bookmark_db (  ID integer primary key autoincrement, " +
			 		"BookMarkID integer DEFAULT \'0\' UNIQUE, " +
			 		"BookMarkName text, " +
			 		"BookMarkURL text, " +
			 		"BookMarkType integer DEFAULT \'0\', " +
			 		"DirectoryID integer DEFAULT \'0\', " +
			 		"SortLevel integer DEFAULT \'0\', " +
			 		"BookMarkUpdate integer DEFAULT \'0\', " +
			 		"BookMarkOpen integer DEFAULT \'0\', " +
			 		"FaviconStr text);");		
			 }catch (SQLException e){
			 System.out.println("data base create table error");			
		 }		
	}

 /**
  * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. it's becomes it''s.
  */
 static  String esc_char(String str){
    	String str2;
    	str2 = str.replace("\'", "\'\'");
    	return str2;
    }

   /**
    * Also prefixes % and _ with *, e.g. 50%_off becomes 50*%*_off, so a LIKE pattern declaring *
    * as its ESCAPE character matches them literally.
    */
   static String esc_char_text(String str){
    	String str2;
    	str2 = str.replace("\'", "\'\'");	
    	str2 = str2.replace("%", "*%");
    	str2 = str2.replace("_", "*_");
    	return str2;
    }
    
    /**
     * Takes an already open database and does not lock dblock itself; VACUUM after the delete
     * rebuilds the file so freed pages are released.
     */
    static	void clear_key(SQLiteDatabase db){
    	try{
		db.delete("bookmark_db", "", null);
		db.execSQL("VACUUM;");
    	}catch (Exception e){
  			System.out.println("clear_key error db:" + e);
    	}   	
}


    	/**
    	 * Acts as an upsert keyed by BookMarkID: for a new ID 42 the update changes 0 rows and the
    	 * same columns are inserted; for an existing ID 42 it returns 1 and no insert happens.
    	 */
    	static void add_key(BookMark bookmark, Context context){
    		synchronized(dblock){
	     	 SQLiteDatabase db = open_db(context);
	     	 if (db == null) {
					System.out.println("db opeb error file");
					return;
					}

	 ContentValues values = new ContentValues();  
	
	 //update_db
	try{
		
		values.clear();
		values.put("BookMarkID", bookmark.BookMarkID);
		 values.put("BookMarkName", bookmark.BookMarkName);
		 values.put("BookMarkURL", bookmark.BookMarkURL);
		 values.put("BookMarkType", bookmark.BookMarkType);
		 values.put("DirectoryID",bookmark.DirectoryID);
		 values.put("SortLevel", bookmark.SortLevel);
		 values.put("BookMarkUpdate", bookmark.update);
		 values.put("BookMarkOpen", bookmark.open);
		 values.put("FaviconStr", bookmark.favicon_str);

    	 long long_ret = db.update("bookmark_db", values, "BookMarkID=" + bookmark.BookMarkID , null);
    		
         // Below 1 means no row has this BookMarkID, so the insert cannot collide with the unique
         // column.
         if (long_ret < 1 ){
        	 try {
     	        //最後に行を追加
        		 values.clear();
	     		 values.put("BookMarkID", bookmark.BookMarkID);
	    		 values.put("BookMarkName", bookmark.BookMarkName);
	    		 values.put("BookMarkURL", bookmark.BookMarkURL);
	    		 values.put("BookMarkType", bookmark.BookMarkType);
	    		 values.put("DirectoryID",bookmark.DirectoryID);
	    		 values.put("SortLevel", bookmark.SortLevel);
	    		 values.put("BookMarkUpdate", bookmark.update);
	    		 values.put("BookMarkOpen", bookmark.open);
	    		 values.put("FaviconStr", bookmark.favicon_str);
     	    	// insert reports failure as -1 instead of throwing, so r is checked as well as the
     	    	// catch.
     	    	long r = db.insert("bookmark_db", null, values);
     	    	if(r < 0){
     	    		System.out.println("db insert error:" + r);
     	    	}
        	 }catch(SQLiteException e) {
        		 System.out.println("db insert error");
        	 }
         } //  if nothing updated
		     }catch (SQLiteException e){
		    	 System.out.println("update_error:" + e);	
		     } //try

	close_db(db);
   }
    		     
	} // add_key
    

    /**
     * An id with no matching row deletes nothing and is not reported.
     */
    static void del_key(long id, Context context) {
    	synchronized(dblock){
	     	 SQLiteDatabase db = open_db(context);
	     	 if (db == null) {
					System.out.println("db opeb error file");
					return;
					}
	     	 try{
	     db.delete("bookmark_db", "BookMarkID=" + id, null);
	     	 }catch(SQLiteException e){
	     		 System.out.println("delete error:" + e);
	     	 }
	     	 
	     	 close_db(db);
    }
    }
    
    /**
     * search_word is appended straight after the table name, so it must include its own where
     * keyword, and search_order its own order by. Only the first result row is returned, or null
     * when there is none or the query fails.
     */
    static BookMark get_book_mark(String search_word , String search_order, Context context)
    {
    	synchronized(dblock){
		     	 SQLiteDatabase db = open_db(context);
		     	 if (db == null) {
						System.out.println("db opeb error file");
						return null;
						}

    	Cursor cur = null;
    	String sql = "select " +
    			"BookMarkID,BookMarkName,BookMarkURL,BookMarkType," +
    			"DirectoryID,SortLevel,BookMarkUpdate,BookMarkOpen,FaviconStr " +
    			"from bookmark_db " + search_word +
     			" " + search_order + " ;" ;
    	BookMark b;
    	try{    		
    		
    		cur = db.rawQuery(sql, null);
    		
    		if (cur.getCount() > 0){
    			b =	new BookMark();
    			cur.moveToFirst();    				
	    		// Column indexes follow the select list above; changing either requires changing
	    		// the other.
	    		b.BookMarkID = cur.getLong(0);
	    		b.BookMarkName = cur.getString(1);
	    		b.BookMarkURL = cur.getString(2);
	    		b.BookMarkType = cur.getInt(3);
	    		b.DirectoryID = cur.getLong(4);
	    		b.SortLevel = cur.getInt(5);
	    		b.update = cur.getLong(6);
	    		b.open = cur.getInt(7);
	    		b.favicon_str = cur.getString(8);	    		
    		}else{ // 0 count
    			b = null;
    		} //else
    		cur.close();
    	}catch (Exception e){
    		if (cur != null){
    			cur.close();
    		}    		
    		close_db(db);
    		System.out.println("sql get error:" + e);
    		return null;
    	}
		close_db(db);
    	return b;
    }
    }
    

    /**
     * Only updates: an entry whose BookMarkID has no row is logged by name and skipped. Each entry
     * has its own catch, so one failure does not stop the rest.
     */
    static void set_BookMark_list(BookMark[] b , Context context){
    	synchronized(dblock){
    	SQLiteDatabase db = open_db(context);
    	if (db == null) {
			System.out.println("db opeb error file");
			return;
			}

		 ContentValues values = new ContentValues();  
    	for (int i = 0 ; i < b.length ; i++){
    		 try {
    			 	//update
    			 values.clear();
    			 values.put("BookMarkID", b[i].BookMarkID);
	    		 values.put("BookMarkName", b[i].BookMarkName);
	    		 values.put("BookMarkURL", b[i].BookMarkURL);
	    		 values.put("BookMarkType", b[i].BookMarkType);
	    		 values.put("DirectoryID",b[i].DirectoryID);
	    		 values.put("SortLevel", b[i].SortLevel);
	    		 values.put("BookMarkUpdate", b[i].update);
	    		 values.put("BookMarkOpen", b[i].open);
	    		 values.put("FaviconStr", b[i].favicon_str);
    	    	 long long_ret = db.update("bookmark_db", values, "BookMarkID=" + b[i].BookMarkID , null);
    	    	 if (long_ret < 1 ){
    	    		 System.out.println("db_access update error id:" + b[i].BookMarkName);
    	    	 }
    		 	}catch(SQLiteException e) {
       		 System.out.println("update_error");
       	 } // update
    	} // for
    	
		close_db(db);
    }
    }
    /**
     * Same clause rules as get_book_mark, but returns every row in cursor order; never null,
     * giving an empty array on no rows, open failure or query error.
     */
    static BookMark[] get_BookMark_list(String search_word , String search_order, Context context)
    {
    	synchronized(dblock){
	     	 SQLiteDatabase db = open_db(context);
	     	 if (db == null) {
					System.out.println("db opeb error file");
					return new BookMark[0];
					}
	
    	Cursor cur = null;
    	int rows;
    	String sql = "select " +
    			"BookMarkID,BookMarkName,BookMarkURL,BookMarkType," +
    			"DirectoryID,SortLevel,BookMarkUpdate,BookMarkOpen,FaviconStr " +
    			"from bookmark_db " + search_word +
     			" " + search_order + " ;" ;
    	BookMark[] b;
    	try{
    		
    		
    		
    		cur = db.rawQuery(sql, null);
    		rows = cur.getCount();
    		if (rows > 0){
    			b =	new BookMark[rows];
    			cur.moveToFirst();
    			for(int i = 0 ; i < rows ; i++){
    				b[i] = new BookMark();
		    		b[i].BookMarkID = cur.getLong(0);
		    		b[i].BookMarkName = cur.getString(1);
		    		b[i].BookMarkURL = cur.getString(2);
		    		b[i].BookMarkType = cur.getInt(3);
		    		b[i].DirectoryID = cur.getLong(4);
		    		b[i].SortLevel = cur.getInt(5);
		    		b[i].update = cur.getLong(6);
		    		b[i].open = cur.getInt(7);
		    		b[i].favicon_str = cur.getString(8);	    		
    				// Advances only while another row remains, so with 3 rows the cursor is never
    				// moved past the last one.
    				if (i + 1 < rows){
    					cur.moveToNext();
    				}else{
    					break;
    				}
    		}
    		}else{ // 0 count
    			b = new BookMark[0];
    		} //else
    		cur.close();
    	}catch (Exception e){
    		if (cur != null){
    			cur.close();
    		}
    		close_db(db);
    		System.out.println("sql get error:" + e);
    		return new BookMark[0];
    	}
    	close_db(db);
    	return b;
	}
    } //get_bookmark_list
    
    static void reindex(Context context){
    	synchronized(dblock){
     	 SQLiteDatabase db = open_db(context);
     	 if (db == null) {
				System.out.println("db opeb error file");
				return;
				}
     	
    		try{
    			db.execSQL("vacuum;");
    			db.execSQL("reindex;");
    		}catch( SQLiteException e){
    			System.out.println("reindex_error_db");
    			e.printStackTrace();
    		}	//end catch
    		close_db(db);
    	}
    }

    
	 /**
	  * Packs a bitmap into 16-bit chars: width, height, then for each pixel in row order the high
	  * and low halves of its ARGB int. A 16x16 icon gives 256 pixels and 2 + 512 = 514 chars.
	  * Dimensions are masked to 16 bits, so 65536 or more would not round-trip. Returns an empty
	  * string for a null bitmap and null if encoding throws.
	  */
	 static String get_favicon_str(Bitmap my_bmp){
String res = "";
int[] px;
int h,w,k, size;
char[] buf;
try{
if (my_bmp == null){
return "";
}
    w=my_bmp.getWidth();
    h=my_bmp.getHeight();
    size = w*h;
    px=new int[size];
    buf = new char[size * 2 + 2];
    
    my_bmp.getPixels(px, 0, w, 0, 0, w, h);

    buf[0] = (char)(w & 65535);
    buf[1] = (char)(h & 65535); 
 
    for(int i = 0 ; i < size ; i++){
       // Chars 0 and 1 hold the size, so pixel i occupies chars 2i+2 and 2i+3.
       k=i+1;  
    buf[k*2]=(char)(px[i] >> 16 &  65535 );
    buf[k*2 + 1]=(char)(px[i] &  65535 );
    	}
    	res = new String( buf);
    	}catch( Exception e){
    		res = null;
    		System.out.println("favicon encode error");
    	}
    	return res;
}
	 
	 /**
	  * Reverses get_favicon_str, rebuilding each pixel as the high char shifted left 16 plus the
	  * low char. Returns null for null or short input, a failed size check, or any exception.
	  */
	 static Bitmap get_favicon_bmp(String favico_str){
		 Bitmap my_bmp;
		 int w, h, size;
		 int[] px;
		 char[] buf;
		 my_bmp = null;
		 
		 if (favico_str == null){
			 return null;
		 }
		 try{		 
			 
			if (favico_str.length() < 2){
				return null;
			}
		 buf = favico_str.toCharArray();
		 if (buf.length < 2){
			 return null;
		 }
		 
		 w = buf[0];
		 h = buf[1];
		 System.out.println("favicon :" + w + " " + h + " " + buf.length);
		 size = w * h;
		 // With the 514-char 16x16 example, 256 is below 514*2-2 = 1026, so decoding proceeds.
		 if (size >= buf.length * 2 - 2){
			 System.out.println("favicon error:" + w + " " + h + " " + buf.length);
			 return null; 
		 }
		 px=new int[size];
		 for(int i = 0 ; i < size ; i++){
		        int k=i+1;        
		        int in_1x, in_1;
		        in_1x = buf[k*2] << 16;	        
		        in_1x &= 0xffff0000;
		      
		        in_1 = in_1x + (buf[k*2 + 1] & 65535);
		        px[i] = in_1;
		}
		 my_bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	 }catch (Exception e){
		 System.out.println("favicon decode error");
		 
	 }
		 return my_bmp;
	 }


}
