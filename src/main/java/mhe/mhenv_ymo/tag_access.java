/*
 * Keeps tag definitions in a private SQLite database named tag_db and mirrors them into static
 * arrays indexed by tag number (0 to 127). The same class is the list adapter that shows those
 * tags as checkboxes. Each database method takes the shared lock, opens the database, works on it
 * and closes it again, and reports trouble through console output and err_code rather than by
 * throwing. get_tag_list rebuilds the per-tag arrays and the adapter's position arrays from the
 * table, and seeds default tags when the table is empty. A book's tags form a bit set: tag n is
 * bit n%64 of word n/64 in its tag_num array, which get_check_num reads and set_tag and
 * set_tag_string write through file_db_access.
 */
package mhe.mhenv_ymo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Adapter rows come from the static selection arrays filled by get_tag_list. Row 0 is an add-tag
 * row, and every other row is a checkbox for one tag.
 */
public class tag_access extends BaseAdapter{
		  
		private LayoutInflater mInflater;
		  
		@Override
		public int getCount(){
			// The selection arrays stay null until get_tag_list has run, so until then the list
			// shows no rows.
			if(tag_select_name == null){
				return(0);
			}
		    return tag_select_name.length;
		}
		  
		@Override
		public Object getItem( int position ){
		    // Both the item and its id are just the position; callers map a position to a tag
		    // through tag_select_num.
		    return position;
		  }
		  
		@Override
		public long getItemId( int position ){
		  	return position;
		  }
		  
		@Override
		public View getView( final int position, View convertView,ViewGroup parent ){
			ViewHolder holder;
		  	// Viewを再利用しない場合
		  	
			if( convertView == null ){
		      	// res/layout/tag_list.xmlをもとにViewを生成
		        convertView = mInflater.inflate( R.layout.tag_list,null);
		        // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
		        holder = new ViewHolder();
		        holder.name = (TextView) convertView.findViewById( R.id.tag_name );
		        holder.sel_cb = (CheckBox) convertView.findViewById( R.id.tag_sel_checkbox );
		       	convertView.setTag( holder );
		    } else {
		    	// Viewを再利用する場合
		        holder = (ViewHolder) convertView.getTag();
		    }
		    // Colors are set on every bind because a recycled view may come from either kind of
		    // row.
		    holder.name.setTextColor(Color.BLACK);
		   	holder.sel_cb.setTextColor(Color.BLACK);
		    // Slot 0 holds tag 0 after get_tag_list, but this row is drawn as the add-tag label
		    // with the checkbox hidden and tag_num set to -1.
		    if(position!=0){
		    	holder.name.setText("");
		    	holder.sel_cb.setText( tag_select_name[position]);
		    	holder.sel_cb.setVisibility(View.VISIBLE);
		    	// The checkbox's view id becomes the tag number. The holder keeps the reference,
		    	// so rebinding never has to look the checkbox up by its resource id again.
		    	holder.sel_cb.setId(tag_select_num[position]);
		    	// The listener is replaced before setChecked runs. A recycled view still carries
		    	// the old listener, which captured the old position, so without this setChecked
		    	// would overwrite another row's slot in tag_select_checked_change.
		    	holder.sel_cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					  @Override
					  public void onCheckedChanged( CompoundButton buttonView,boolean isChecked ){
					  	buttonView.getId();
					    tag_select_checked_change[position] = isChecked; 
					    }
					});
				holder.sel_cb.setChecked(tag_select_checked_change[position]);
				holder.sel_cb.setOnLongClickListener( new View.OnLongClickListener() { 	
			        @Override
			         public boolean onLongClick( View v){
			        	 // Tags numbered 18 or lower only show a toast; higher numbers go to
			        	 // tag_navigation.tag_long_tap. Returning true consumes the long press.
			        	 if(tag_select_num[position]<=18){
			        		 Toast.makeText(mhenv_ymo.context, "このタグ（"+tag_name[tag_select_num[position]]+"）は変更できません",Toast.LENGTH_LONG).show();
			        	 }else{
			        		 tag_navigation.tag_long_tap(tag_select_num[position]);
			        	 }
			           return true;
			         }
			       });
		    	holder.tag_num = tag_select_num[position];
		   	}else{
		   		holder.name.setText("＋タグ");
		    	holder.sel_cb.setText( "");
		    	holder.sel_cb.setVisibility(View.INVISIBLE);
		   		holder.tag_num = -1;
		    }
		    return convertView;
		}
		  
		  // UIのコンポーネントを保持するView.Holderクラス
        class ViewHolder{
		        TextView name;
		        /**
		         * Tag number of the bound row, or -1 for the add-tag row.
		         */
		        int tag_num;
		        CheckBox sel_cb;
        	}
        
        public tag_access( Context context ){
			  	// コンストラクタ
			    mInflater = LayoutInflater.from( context );
			}        
        
        /**
         * Every method that opens the database holds this lock, so one open-query-close sequence
         * finishes before the next begins.
         */
        static Object dblock = new Object();
     
        /**
         * 128 tags fit exactly in two 64-bit words, which is why tag_max/64 is used as the word
         * count of a book's tag bit set.
         */
        static int tag_max = 128;
        /**
         * tag_name, tag_used, tag_access_date, tag_rank and tag_checked are indexed by the tag_num
         * column value and filled by get_tag_list.
         */
        static String tag_name[] = new String[tag_max];
        static int tag_used[] = new int[tag_max];
        static long tag_access_date[] = new long[tag_max];
        static int tag_rank[] = new int[tag_max];
        static int tag_checked[] = new int[tag_max];
        /**
         * Row count of the last query. get_tag_bi and get_tag_for_sync also overwrite it.
         */
        static int tag_count;
        static book_info now_bi;
        /**
         * An empty string means the last open or query succeeded; failures append or assign a
         * message here.
         */
        static String err_code = "";
        
     	/**
     	 * The four selection arrays are parallel and indexed by list position rather than tag
     	 * number; get_tag_list gives them one slot per table row.
     	 */
     	static int tag_select_num[];
    	static String tag_select_name[];
    	static boolean tag_select_checked[];
    	/**
    	 * Written by the checkbox listeners in getView; get_tag_list allocates it fresh, so every
    	 * slot starts false.
    	 */
    	static boolean tag_select_checked_change[];
        
        static void clear_tag_list(){
        
    		for(int i=0; i < tag_max ; i++){
    		
				tag_name[i] = new String("");
				tag_used[i] = 0;
				tag_access_date[i] = 0;
				tag_rank[i] = 0;
				tag_checked[i] = 0;
				tag_count = 0;
			}
    
        }
        static String esc_char(String txt){
        	// Doubles single quotes so the text can sit inside a quoted SQL literal.
        	return txt.replace("'","''");
        }
        /**
         * Besides quotes, prefixes the LIKE wildcards with *, so 50% becomes 50*%; a LIKE pattern
         * using * as its escape character then matches them literally.
         */
        static String esc_char_text(String txt){
        	txt = txt.replace("'","''");
        	txt = txt.replace("%","*%");
        	txt = txt.replace("_","*_");
        	return(txt);
        }          
        /********** データベース基本処理 **********/
	    static SQLiteDatabase open_db(Context context){
	   	
	    	SQLiteDatabase	tag_db = null;
    	
	   	try{
		    	tag_db = context.openOrCreateDatabase("tag_db",  Context.MODE_PRIVATE,null); 
		    	if(tag_db == null){
		        	err_code +="\nopen_db tag_db open error:ret null";
		        	return(null);          
	        	}else{
		       	// err_code is reset here, so any text present after create_table means the table
		       	// could not be prepared.
		       	err_code ="";
	    		create_table(tag_db,context);
	    		// A failed create statement (for example when the table already exists) is caught
	    		// inside create_table and leaves err_code empty. Only a null db adds text, so a
	    		// normal reopen still returns the database.
	    		if(err_code != null){
	    			if(err_code.length() > 0){
	    				if(tag_db != null){
	    					tag_db.close();
	    				}
	    				return(null);
	    			}
		    	}
	       	}
	   	}catch(Exception e){
		    	System.out.println("create tag_database error file");
		    	if(tag_db != null){
		    		tag_db.close();
		    	}
		    	// The failure reason is appended, so earlier messages in err_code are kept.
		    	err_code +="\nopen_db tag_db open error:context" + context +"\n"+ e;
		    	return(null);
		    }
		    return(tag_db);
    	}
    
	    static void close_db(SQLiteDatabase db){
    		try{
        			db.close();
    		}catch(Exception e){
        			System.out.println("close tag_db error:" + e);
    		}
	    }

	    /**
	     * Runs on every open_db. The UNIQUE tag_num column is the key that every update and delete
	     * in this class matches on.
	     */
	    static void create_table(SQLiteDatabase db,Context context){
			if(db == null){
		    		err_code += "\ncreate_table error :db is null";
		    		return;
   			}
   		try{
        		db.execSQL("create table tag ("
        		+ "  id integer primary key autoincrement"
        		+ ", tag_num integer UNIQUE"
        		+ ", tag_name text"
        		+ ", lastaccess integer DEFAULT '0'"
        		+ ", used integer DEFAULT '0'"
        		+ ", tag_rank integer DEFAULT '0'"
        		+ ", tag_checked integer DEFAULT '0'"
        		+ ");");
    	}catch(SQLException e){
   		System.out.println("data base create table error");
   		}
        
	    }

	    /**
	     * An empty where clause deletes every row, and VACUUM then shrinks the file. No lock is
	     * taken here, and the caller owns the open db.
	     */
	    static void clear_key(SQLiteDatabase db){
        
    		try{
    			db.delete("tag","",null);
    			db.execSQL("VACUUM;");
		}catch(Exception e){
    			System.out.println("clear_key error db:" + e);
    		}
	    }
		/**
		 * Seeds the default tags, all with used=1 and the current time. Tag 0 is checked; genres
		 * take 1 through genre_txt.length-1, three more genre names follow them, and fixed topics
		 * take 92 to 101. The table is then reloaded.
		 */
		static void init_tag(Context context){
			
			add_key(0,"すべてのタグ",0,1,1,-1,context);
			for(int i=1;i< book_info.genre_txt.length;i++ ){
				add_key(i,book_info.genre_txt[i],0,0,1,-1,context);
			}
			for(int i=1;i<4;i++){
				add_key(book_info.genre_txt.length+i-1,book_info.nocgenre_txt[i],0,0,1,-1,context);
			}
			add_key(101,book_info.nocgenre_txt[4],0,0,1,-1,context);
			add_key(92,"異世界",0,0,1,-1,context);
			add_key(93,"現実世界",0,0,1,-1,context);
			add_key(94,"ヒューマンドラマ",0,0,1,-1,context);
			add_key(95,"アクション",0,0,1,-1,context);
			add_key(96,"VRゲーム",0,0,1,-1,context);
			add_key(97,"宇宙",0,0,1,-1,context);
			add_key(98,"パニック",0,0,1,-1,context);
			add_key(99,"リプレイ",0,0,1,-1,context);
			add_key(100,"ノンジャンル",0,0,1,-1,context);
		    for(int i=0;i < novel_access.novel_site.length;i++){
		    	if(novel_access.site_on[i]){
		    		 // Site i becomes tag 127-i. get_check_num relies on the same 127-top_site
		    		 // numbering to skip site tags.
		    		 add_key(127-i,novel_access.novel_site[i],0,0,1,-1,context);
		    	}
		    }

			get_tag_list(context);
	    }
	    
	    /**
	     * Upsert keyed on tag_num: it updates the matching row and inserts only when no row was
	     * updated. A negative date stores the current time.
	     */
	    static void add_key(int tag_num,String tag_name,int rank,int checked,int used,long date,Context context){
			synchronized(dblock){
	    		SQLiteDatabase db = open_db(context);
		    	if(db == null){
	    			System.out.println("tag_db opeb error file");
    			return;
    		}
   		ContentValues values = new ContentValues(); 
        	try{
			values.clear();
			values.put("tag_num",tag_num); 
           	values.put("tag_name",tag_name); 
        	values.put("tag_rank",rank);
        	values.put("used",used); 
        	values.put("tag_checked",checked);
        	if(date < 0){
        		values.put("lastaccess",Calendar.getInstance().getTimeInMillis());
        	}else{
        		values.put("lastaccess",date);
        	}
        	String where = "tag_num"+"="+tag_num;
 		int ret = db.update("tag",values,where,null);
 		if(ret < 1){
			try{
	       		values = new ContentValues();
			values.clear();
			values.put("tag_num",tag_num); 
           	values.put("tag_name",tag_name); 
        	values.put("tag_rank",rank);
        	values.put("used",used); 
        	// Tag 0 is forced to checked only when it is first inserted; updates store the given
        	// value.
        	if(tag_num == 0 ){
	        	values.put("tag_checked",1);
	        }else{
	        	values.put("tag_checked",checked);
	        }
         		if(date < 0){
         			values.put("lastaccess",Calendar.getInstance().getTimeInMillis());
         		}else{
         			values.put("lastaccess",date);
         		}
             		long rrr = db.insert("tag",null,values);
			if(rrr < 0 ){
       			System.out.println("tag_db insert error:" + rrr);
       		}
		}catch(SQLiteException e){
			System.out.println("tag_db insert error");
		}
	   	}
        }catch(SQLiteException e){
            System.out.println("tag_db update_error:"  + e);
        }
       close_db(db);
       }
  }
  
	    /**
	     * The per-tag arrays are cleared first, so tags missing from the table read back as empty
	     * names and zeros.
	     */
	    static void get_tag_list(Context context){
			
			clear_tag_list();
			synchronized(dblock){
			err_code="";
    		SQLiteDatabase db = open_db(context);
    		if(db == null){
	    		System.out.println("tag_db opeb error file");
	    		return;
	   	}
	   	//　タグの並びは　優先度の強い順　　番号の順
	   	Cursor c = null; 
		try{
        		// Highest rank first, then by number. For example, tag 5 with rank 2, tag 0 with
        		// rank 1 and tag 3 with rank 0 fill slots [0]=0, [1]=5 and [2]=3.
        		c = db.rawQuery("select tag_num,tag_name,used,lastaccess,tag_rank,tag_checked from tag order by tag_rank desc,tag_num asc;",null);
        		tag_count = c.getCount();
        	 if(tag_count > 0){
        			tag_select_num = new int[tag_count];
        			tag_select_name = new String[tag_count];
        			tag_select_checked = new boolean[tag_count];
        			tag_select_checked_change = new boolean[tag_count];
        			// Slot 0 is reserved for tag 0, so the other tags fill from slot 1 in query
        			// order.
        			int sel_i = 1;
        			c.moveToFirst();		
	        		for(int i=0;i < tag_count;i++){
		          		int t_no = c.getInt(0);
		          		// Rows whose number falls outside 0 to 127 are skipped, so they never
		          		// index the fixed-size arrays.
		          		if((t_no < tag_max)&& (t_no >=0)){
		          			tag_name[t_no] = c.getString(1);
						tag_used[t_no] = c.getInt(2);
	        			tag_access_date[t_no] = c.getLong(3);
						tag_rank[t_no] = c.getInt(4);
						tag_checked[t_no] = c.getInt(5);
						if(t_no != 0){
							if(sel_i < tag_select_num.length){
								tag_select_num[sel_i] = t_no;
								tag_select_name[sel_i] = tag_name[t_no];
								sel_i++;
							}else{
								System.out.println("tag sel_i over:" + sel_i + " " + tag_select_name.length);
							}
						}else{
							tag_select_num[0] = 0;
	        			tag_select_name[0] = tag_name[0];
	        		}
	        	}
		    	// Moves only while another row remains, so the cursor never steps past the last
		    	// row.
		    	if((i+1) < tag_count){
	          		c.moveToNext();
	          	}        
			}
		}else{
        		tag_select_num = new int[0];
			tag_select_name = new String[0];
	    	tag_select_checked = new boolean[0];
	    	tag_select_checked_change = new boolean[0];
	    }     
        c.close();
    	}catch(Exception e){
     	   	if( c != null ){
     	   		c.close();
     	   	}
     	   	close_db(db);
     	   	System.out.println("sql get error tag_db1:"  + e);
     	   	err_code ="sql get error:" + e;
     	   	return;
     		}			
        		close_db(db);
        	}
        	// An empty table triggers init_tag, which inserts the defaults and calls this method
        	// again. A query exception returns earlier and skips this step.
        	if(tag_count <=0){
        		init_tag(context);
        	}		
	}
            
	    /**
	     * Returns the row packed into book_info fields: fav=tag number, kidoku_line=used,
	     * line_max=rank, state=checked. Returns null when the row is missing or the open or query
	     * fails.
	     */
	    static book_info get_tag_bi(int tag_no,Context context){
    	
    		synchronized(dblock){
    		SQLiteDatabase db;
    		book_info bi = null;
			err_code="";
    		db = open_db(context);
    		if(db == null){
    			System.out.println("tag_db opeb error file");
    			return(null);
    		}
    	
    		String sql = "select tag_num,tag_name,used,lastaccess,tag_rank,tag_checked from tag where tag_num=" + tag_no +";";
    		Cursor c = null; 
    		try{
        		c = db.rawQuery(sql, null);
        		tag_count = c.getCount();
        	 	if(tag_count > 0){
	        		c.moveToFirst();		
				bi = new book_info();
				bi.fav = c.getInt(0);
				bi.tag_name = c.getString(1);
				bi.kidoku_line = c.getInt(2);
				bi.lastaccess = c.getLong(3);
				bi.line_max = c.getInt(4);
				bi.state = c.getInt(5);
			}	
		c.close();
    	}catch(Exception e){
     	   	if( c != null ){
     	   		c.close();
     	   	}
     	   	close_db(db);
     	   	System.out.println("sql get error tag_db2:"  + e);
     	   	err_code ="sql get error:" + e;
     	   	return(null);
     		}			
        		close_db(db);
        		return(bi);
        	}
        }

	    /**
	     * Returns tags whose lastaccess is strictly after target_date, highest rank first, with
	     * the same field mapping as get_tag_bi. The result is an empty array when none match and
	     * null on error.
	     */
	    static book_info[] get_tag_for_sync(long target_date,Context context){
    	
    		synchronized(dblock){
    		SQLiteDatabase db;
			book_info bi[]=null;
			err_code="";
    		db = open_db(context);
    		if(db == null){
    			System.out.println("tag_db opeb error file");
    			return(null);
    		}
    	
    		String sql = "select tag_num,tag_name,used,lastaccess,tag_rank,tag_checked from tag"
					+ " where lastaccess > " + target_date
					+ " order by tag_rank desc;";
    		Cursor c = null; 
    		try{
        		c = db.rawQuery(sql, null);
        		tag_count = c.getCount();
        		bi =  new book_info[tag_count];
        	 	if(tag_count > 0){
	        		c.moveToFirst();		
	        		for(int i=0;i < tag_count;i++){
	        			bi[i] = new book_info();
				bi[i].fav = c.getInt(0);
				bi[i].tag_name = c.getString(1);
				bi[i].kidoku_line = c.getInt(2);
				bi[i].lastaccess = c.getLong(3);
				bi[i].line_max = c.getInt(4);
				bi[i].state = c.getInt(5);
				if((i+1) < tag_count){
	            	c.moveToNext();
	            }
	        	}
			}
			c.close();
    	}catch(Exception e){
     	   	if( c != null ){
     	   		c.close();
     	   	}
     	   	close_db(db);
     	   	System.out.println("sql get error tag_db3:"  + e);
     	   	err_code ="sql get error:" + e;
     	   	return(null);
     	}			
        	close_db(db);
        	return(bi);
        }
	  }
	     
	    /**
	     * Only the table row is removed; the static arrays keep the tag until get_tag_list runs
	     * again.
	     */
	    static void del_key(int tag_no, Context context){
       	synchronized(dblock){
    		SQLiteDatabase db = open_db(context);
		    if(db == null){
	    		System.out.println("tag db opeb error file");
    			return;
    	    	}
            	try{
				String where = "tag_num"+"="+tag_no;
				int ret = db.delete("tag",where,null);
			}catch(SQLiteException e){
     	   			System.out.println("tag delete error:" + e);
     	    		}
       		close_db(db);
       }
       }
        
    /**
     * lastaccess is left as is, so this change alone does not make the row newer for
     * get_tag_for_sync.
     */
    static void set_checked(int tag_no, int checked,Context context){
    		synchronized(dblock){
	    	SQLiteDatabase db = open_db(context);
		    if(db == null){
	    		System.out.println("tag db opeb error file");
    			return;
    		}
    		ContentValues values = new ContentValues(); 
        	try{
			values.clear();
        	values.put("tag_checked",checked);
        	String where = "tag_num"+"="+tag_no;
 			int ret = db.update("tag",values,where,null);
 			if( ret < 1 ){
			System.out.println("tag db_access error not found ncode:" + tag_no);
	    	}
        	}catch(SQLiteException e){
            	System.out.println("tag db update_error");
        	}
        close_db(db);
       }
        }
        /**
         * Renaming stamps lastaccess with the current time, which makes the row newer for
         * get_tag_for_sync.
         */
        static void set_name(int tag_no,String str, Context context){
    		synchronized(dblock){
	    	SQLiteDatabase db = open_db(context);
		    if(db == null){
	    		System.out.println("tag db opeb error file");
    			return;
    		}
    		ContentValues values = new ContentValues(); 
        	try{
			values.clear();
        	values.put("tag_name",str); 
        	values.put("lastaccess",Calendar.getInstance().getTimeInMillis());
        	String where = "tag_num"+"="+tag_no;
 			int ret = db.update("tag",values,where,null);
 			if( ret < 1 ){
			System.out.println("tag db_access error not found ncode:" + tag_no);
	    	}
        	}catch(SQLiteException e){
            	System.out.println("tag db update_error");
        	}
        close_db(db);
       }
     }
    /**
     * Picks the lowest number whose tag_used is 0, using the arrays from the last get_tag_list. If
     * tags 0 to 22 are used, the new tag gets 23. When all 128 are used it returns without adding
     * anything. Passing -10 as the date stores the current time.
     */
    static void add_tag(String new_tag,int rank,int checked, Context context){
		
    	int i;
    	// タグの番号が重複しないように
		if(tag_used[0] != 0){
			for(i=0;tag_used[i] != 0;i++){
				if(i+1 >= tag_used.length){
					return;
				}
			}
		}else{
			i=0;
		}
		add_key(i,new_tag,rank,checked,1,-10,context);
		get_tag_list(context);
	}
    /**
     * Returns the set tag numbers in ascending order. A negative get_max reloads the book and
     * returns every set tag. Zero or a positive value uses bi as given and leaves out the genre
     * tag make_tno and the site tag 127-top_site; a positive value also stops once get_max tags
     * are collected.
     */
    static int[] get_check_num(book_info bi,int get_max){
    	
    	if(bi == null){
    		return(new int[0]);
    	}
    	book_info t_bi;
    	if(get_max <0){
    		t_bi = file_db_access.get_book_info(bi.ncode,mhenv_ymo.context);
    	}else{
    		t_bi = bi;
    	}
    	if(t_bi == null){
    		System.out.println("get tag error:" + bi.ncode);
    		return(new int[0]);
    	}
    	int tag_num_list[] = new int[tag_max];
    	int make_tno=0;
    	// make_tno stays 0 unless get_max is positive, so get_max 0 leaves out tag 0 instead of a
    	// genre tag. Sites 2 and 3 shift the genre by 15, so genre 3 maps to tag 18.
    	if(get_max > 0 ){
    		if(t_bi.top_site == 16){
    			make_tno = 101;
    		}else if((t_bi.top_site >= 2) && (t_bi.top_site < 4)){
    			make_tno = t_bi.genre + 29-14;
    		}else if(t_bi.genre >= 16){
    			make_tno = novel_access_narou.get_genru_tagno(t_bi.genre);
    		}else{
    			make_tno = t_bi.genre ;
    		}	
    	}
    	int setnum = 0;
    	end_t_list_n:for(int i=0; i < t_bi.tag_num.length; i++ ){
    		for(int j=0; j < 64 ; j++){
    			if(((t_bi.tag_num[i]>>j) & 1) > 0 ){
    				// A leaving-out tag is still written here, but setnum does not advance, so the
    				// next set bit overwrites it.
    				tag_num_list[setnum] = (i*64)+j;
    				// ジャンルとサイトから自動で付くタグは数えない
					if((get_max < 0) || ((tag_num_list[setnum] != make_tno) && (tag_num_list[setnum] != (127-t_bi.top_site)))){
    					setnum++;
    				}
    				if((get_max > 0) && (get_max <= setnum)){
    					break end_t_list_n;
    				}
    			}
    		}
    	}
    	int[] return_dat = new int[setnum];
    	for(int i=0; i<setnum;i++){
    		return_dat[i] = tag_num_list[i];
    	}
    	return(return_dat);
    }
    /**
     * Tag 70 maps to word 1, bit 6. The word is read from the stored book rather than bi, changed
     * and written back through file_db_access, and then mirrored into bi.
     */
    static void set_tag(book_info bi,int tag_no,boolean checked,boolean sw){

		int t_num = tag_no/64;
    	int t_d = tag_no%64;
        book_info t_bi;
        t_bi = file_db_access.get_book_info(bi.ncode,mhenv_ymo.context);
        if(t_bi == null){
        	System.out.println("update tag error:" + bi.ncode);
        	return;
       	}
       	// Only words 0 and 1 exist, so tag numbers of 128 or more are rejected.
       	if(t_num >= tag_max/64 ){
       		System.out.println("tag limit error:" + t_num + " tagno:" + tag_no);
            return;
       	}
       	long set_dat;
       	if(checked == false){
			set_dat = t_bi.tag_num[t_num] & ~(1L<<t_d);
        }else{	
        	set_dat = t_bi.tag_num[t_num] | (1L<<t_d);	  	
        }
		if(t_num == 0){
			file_db_access.set_tag_num0(t_bi.ncode,set_dat,sw,mhenv_ymo.context);
			bi.tag_num[t_num] = set_dat;
		}else if(t_num == 1){
			file_db_access.set_tag_num1(t_bi.ncode,set_dat,sw,mhenv_ymo.context);
			bi.tag_num[t_num] = set_dat;
		}
	}
	/**
	 * Bit set of every tag whose tag_checked is 1, in the same word and bit layout as a book's
	 * tag_num.
	 */
	static long[] get_mask(){
	    int mask_max = tag_max/64;
	    long mask[]= new long[mask_max];
	    for(int i=0;i< mask_max;i++ ){
	    	mask[i] = 0;
	    }
	    for(int i=0;i< tag_name.length; i++){
	    	int t_num = i/64;
	    	int t_d = i%64;
	    	if((tag_checked[i] == 1)){
	    		mask[t_num] = mask[t_num] | (1L<<t_d);
	    	}
	    }
	    return(mask);
    }
	/**
	 * Adds every tag whose non-empty name occurs anywhere in title; tags are only ever added,
	 * never removed. For example, a title containing 宇宙 sets tag 97, which is word 1, bit 33.
	 */
	static void set_tag_string(String title, book_info bi ,boolean sw){
		
		long tmp_flag[] = new long[bi.tag_num.length];
		for(int i=0;i < tmp_flag.length;i++ ){
			tmp_flag[i] = 0;
		}
		for( int i=0;i < tag_name.length;i++ ){
			if((tag_name[i] != null) && (tag_name[i].length() > 0)){
				if(title.indexOf(tag_name[i]) >= 0){
					System.out.println("add tag:" + tag_name[i] + "@" + i + " " + tag_name[i].length());
					int t1 = i/64;
					int t2 = i%64;
					// Bits for words beyond the book's array length are dropped.
					if(t1 < tmp_flag.length){
						tmp_flag[t1] |= (1L<<(long)t2);
					}
				}
			}
		}
		
		book_info bi_t = file_db_access.get_book_info(bi.ncode,mhenv_ymo.context);
		int add_f;
		for(int i=0;i < bi.tag_num.length ;i++ ){
			if(tmp_flag[i] != 0){
				add_f = 0;
				if((bi.tag_num[i] & tmp_flag[i]) != tmp_flag[i]){
					add_f=1;
				}
				bi.tag_num[i] = (bi.tag_num[i] | tmp_flag[i]);
				// 新しく付いたタグがあるときだけDBへ書き込む
				if((add_f == 1) && (bi_t != null)){
					if(i == 0){
						file_db_access.set_tag_num0(bi.ncode, bi.tag_num[i],sw,mhenv_ymo.context);
					}
					if(i==1){
						file_db_access.set_tag_num1(bi.ncode, bi.tag_num[i],sw,mhenv_ymo.context);
					}
				}
			}
		}
	}	
	boolean ischeck(book_info bi){
			return true;
		}
	void un_check(book_info bi,int pos){
		}
}
