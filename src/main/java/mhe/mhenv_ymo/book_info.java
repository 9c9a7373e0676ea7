/*
 * Holds one novel's metadata and stores it as NUL-separated text files next to the downloaded
 * book, so the library can be rebuilt from storage. save_all_info writes one .index_ file per
 * book, plus a writer list and a tag list. load_all_info walks a folder tree and parses each
 * .index_ file into a book_info through get_str. It merges each record into file_db_access, then
 * restores writer flags, tags and the sync date, in that order. A separate .info_ file tracks
 * download progress and the book file's size, and load_info lets it override the download counts
 * in the index. Fields are read back by position, so save_info and load_info must keep the same
 * order.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A plain record filled from the databases or by load_info. The static helpers do all the file
 * work, and the class keeps no static state of its own apart from the fixed label tables.
 */
public class book_info {
int type = 0;
String ncode = "";
String server_url = "";
String book_url = "";
String title = "";
String writter = "";
String download_url = "";
String file_name = "";
/**
 * Both stay -1 until set. load_down_info also resets download_num to -1 when the book file's size
 * no longer matches its .info_ record.
 */
int download_num = -1;
int max_num = -1;
long lastaccess = 0;
long lastread = 0;
int kidoku_line = 0;
int line_max = 0;
int fav = 0;
String liststr = "";
int top_site = -1;
int now_line = -1;
int now_pos = -1;
/**
 * May be null. save_info then writes the text "null", which load_info turns back into an empty
 * string rather than null.
 */
String info_text = null;
String writter_id = "";
/**
 * Two 64-bit tag bitsets. load_info ORs a site bit into [1] and, for some genres, a genre bit into
 * [0], so these bits add to whatever was saved.
 */
long[] tag_num = new long[2];
/**
 * now_pos, tag_list, auto_check_flag, tag_name, tmp_info and tmp_str are not written by save_info,
 * so after load_info they keep their defaults.
 */
int[] tag_list = null;
int flag = -1;
int sync_flag = 0;
// 1:自動チェック
int auto_check_flag = 0;
String tag_name = "";
/**
 * load_info sets -10 when an index record is too short to hold the last four fields. sub_load_info
 * reads -10 as "take these counters from the database record".
 */
long total_time = 0;
int open_count = 0;
int tmp_int1 = 0;
String tmp_str1 = "";
final static int delete_b=1;

int state = 0;
/**
 * get_genre_name reads genre 1..15 from this table and genre 16..36 from new_genre_txt at genre
 * minus 16, so the two tables form one numbering. Index 0 here is a blank placeholder.
 */
static final String[]genre_txt={"","文学","恋愛","歴史","推理","ファンタジー","SF","ホラー",
								"コメディー","冒険","学園","戦記","童話","詩","エッセイ","その他"};
static final String[]new_genre_txt={"異世界","現実世界","ハイファンタジー","ローファンタジー","純文学",
										"ヒューマンドラマ","歴史","推理","ホラー","アクション","コメディー",
										"VRゲーム","宇宙","空想科学","パニック","童話","詩","エッセイ","リプレイ","その他","ノンジャンル"} ;
static final String[]nocgenre_txt={"","男性向け","女性向け","ＢＬ","大人向け"};
static final String[]state_txt={"未設定","読書中","読了","後で読む","もう読まない","読書中(自動更新)"};
int genre = -1;
int novel_type = -1;
int novel_end=-1;
int novel_length=-1;
int all_point=0;
long novel_update=0;
String keyword="";
long check_update=0;
int tmp_info=0;
String tmp_str="";
book_info(){
	}
/**
 * Chooses the table by site first. top_site 2, 3 or 16 uses nocgenre_txt with genre as the index.
 * Any other site maps genre 1..15 to genre_txt and 16..36 to new_genre_txt. For example, genre 18
 * on site 0 gives new_genre_txt[2]. Out-of-range genres, including the default -1, give an empty
 * string.
 */
static String get_genre_name(book_info bi){
	if(bi.top_site>=2 && bi.top_site<4 || bi.top_site==16){
		if(bi.genre<0 || bi.genre>=nocgenre_txt.length){
			return "";
			}
		return nocgenre_txt[bi.genre];
		}
	if(bi.genre>=1 && bi.genre<genre_txt.length){
		return genre_txt[bi.genre];
		}
	if(bi.genre>=genre_txt.length && bi.genre<genre_txt.length+new_genre_txt.length){
		return new_genre_txt[bi.genre-genre_txt.length];
		}
	return "";
	}
/**
 * Returns null when listing throws. File.listFiles also returns null for a path that is not a
 * readable directory, so callers must check for null either way.
 */
static File[]get_file_list(File in_file){
	File[] file_list=null;
	try{
		file_list=in_file.listFiles();
		}
	catch(Exception e){
		System.out.println("get sd list error");
		return null;
		}
	return file_list;
	}
/**
 * Creates any missing parent folders, then writes the bytes; with append false the file is
 * replaced. Returns 1 on success and -1 on a null name or any I/O error. A failed mkdirs is only
 * logged and then shows up as the open failing.
 */
static int write_data(String save_name,byte[] temp_char,boolean append){
	if(save_name==null){
		return -1;
		}
	try{
		File savefile = new File(save_name);
		File file_dir=savefile.getParentFile();
		if(file_dir!=null && !file_dir.exists()){
			if(!file_dir.mkdirs()){
				System.out.println("mk dirs error:"+save_name);
				}
			}
		OutputStream fos = new FileOutputStream(savefile,append);
			try{
				fos.write(temp_char);
				}
			finally{
				fos.close();
				}
			}
		catch(Exception e){
			System.out.println("sd write error:"+e);
			return -1;
			}
		return 1;
	}
/**
 * Replaces the file's content without deleting the file first. If the old file is longer,
 * FileOutputStream truncates and rewrites it. Otherwise RandomAccessFile writes from offset 0,
 * which covers every old byte because the new data is at least as long. It also creates a missing
 * file, since length() is 0 for one. Returns 1 or -1, as write_data does.
 */
static int write_data_override(String save_name,byte[] temp_char){
	if(save_name==null){
		return -1;
		}
	try{
		File savefile = new File(save_name);
		File file_dir=savefile.getParentFile();
		if(file_dir!=null && !file_dir.exists()){
			if(!file_dir.mkdirs()){
				System.out.println("mk dirs error:"+save_name);
				}
			}
		if(savefile.length()>temp_char.length){
			OutputStream fos = new FileOutputStream(savefile);
			try{
				fos.write(temp_char);
				}
			finally{
				fos.close();
				}
			System.out.println("write file new:"+save_name);
			}
		else{
			RandomAccessFile fp = new RandomAccessFile(savefile,"rw");
			try{
				fp.seek(0);
				fp.write(temp_char);
				}
			finally{
				fp.close();
				}
			}
			}
		catch(Exception e){
			System.out.println("sd write error:"+e);
			return -1;
			}
		return 1;
	}
/**
 * Reads the whole file into an array sized from File.length(). A missing file gives length 0, the
 * open then throws, and null is returned. readFully throws if fewer bytes arrive than promised,
 * which also gives null.
 */
static byte[] load_data(String save_name){
	if(save_name==null){
		return null;
		}
	byte[] temp_char = null;
	try{
		File loadfile = new File(save_name);
		int save_size=(int) loadfile.length();
		temp_char = new byte[save_size];
		InputStream fos=new FileInputStream(loadfile);
		new DataInputStream(fos).readFully(temp_char);
        try {fos.close();} catch (Exception close_e) { System.out.println("file close error");}

			}
		catch(Exception e){
			System.out.println("sd open error:"+e);
			return null;
			}
		return temp_char;
	}
/**
 * Returns the number of bytes written. It returns -1 when file_name or download_url is empty, or
 * when get_index_name gives null for a path outside mhenv/.yomou/, since write_data_override
 * rejects a null name.
 */
static int save_info(book_info in_bi){
	if(in_bi.file_name==null || in_bi.file_name.length()<=0){
		return -1;
		}
	if(in_bi.download_url==null || in_bi.download_url.length()<=0){
		return -1;
		}
	String save_name=get_index_name(in_bi);
	String sav_str="";
	// This order is the position index load_info reads: 0 is the prefixed ncode and 31 and 32 are
	// tag_num. Positions 33 to 36 are the trailing counters. A NUL inside any field text would
	// shift every later position. The NUL before DATAEND closes tmp_str1, because get_str only
	// returns a field that has a NUL after it.
	sav_str=sav_str+"ncode:"+in_bi.ncode+"\0"+in_bi.type+"\0"+in_bi.server_url+"\0"+in_bi.book_url+"\0"
					+in_bi.title+"\0"+in_bi.writter+"\0"+in_bi.download_url+"\0"+in_bi.file_name+"\0"
					+in_bi.download_num+"\0"+in_bi.max_num+"\0"+in_bi.lastaccess+"\0"+in_bi.lastread+"\0"+
					in_bi.kidoku_line+"\0"+in_bi.line_max+"\0"+in_bi.fav+"\0"+in_bi.liststr+"\0"+
					in_bi.top_site+"\0"+in_bi.now_line+"\0"+in_bi.info_text+"\0"+in_bi.writter_id
					+"\0"+in_bi.flag+""
					+"\0"+in_bi.sync_flag
					+"\0"+in_bi.state
					+"\0"+in_bi.genre
					+"\0"+in_bi.novel_type+"\0"+in_bi.novel_end
					+"\0"+in_bi.novel_length+"\0"+in_bi.all_point
					+"\0"+in_bi.novel_update+"\0"+in_bi.keyword+"\0"+in_bi.check_update
					+"\0"+in_bi.tag_num[0]+"\0"+in_bi.tag_num[1]
					+"\0"+in_bi.total_time+"\0"+in_bi.open_count
					+"\0"+in_bi.tmp_int1+"\0"+in_bi.tmp_str1
					+"\0DATAEND";
	byte[] temp_char = UtfToByte.getUtf8(sav_str);
	if(write_data_override(save_name,temp_char)<0) return -1;
	return temp_char.length;
	}
/**
 * Counts NUL separators. load_info uses the count to tell whether the record reaches the last four
 * fields.
 */
static int get_item_num(String in_string){
	int i;
	int re_num=0;
	
	for(i=0;i<in_string.length();i++){
		if(in_string.charAt(i)=='\0'){
			re_num++;
			}
		}
	return re_num;
	}
/**
 * Skips item_num separators, then cuts up to the next NUL; a field with no NUL after it, or a
 * missing field, gives "". Field 0 starts at offset 0, and later fields start one past their
 * separator. Example: in "ncode:a\0" followed by "1\0x\0", field 1 puts st_pos on the NUL at 7 and
 * en_pos on 9. st_pos then moves to 8, giving "1". Two NULs in a row give an empty field.
 */
static String get_str(String str_data,int item_num){
	int i;
	int st_pos,en_pos;
	st_pos=0;
	for(i=0;i<item_num;i++){
		st_pos=str_data.indexOf("\0", st_pos+1);
		if(st_pos<0){
			return "";
			}
		}
	en_pos=str_data.indexOf("\0", st_pos+1);
	
	if(en_pos<0){
		return "";
		}
	if(st_pos>0){
		st_pos++;
		}
	return str_data.substring(st_pos,en_pos);
	}
/**
 * Missing or non-numeric fields parse as 0, so absent data and a stored zero look the same.
 */
static long get_long(String str_data,int item_num){
	String tmp_str=get_str(str_data,item_num);
	try{
		return Long.parseLong(tmp_str);
		}
	catch(Exception e){
		return 0;
		}
	}
static int get_int(String str_data,int item_num){
	String tmp_str=get_str(str_data,item_num);
	try{
		return Integer.parseInt(tmp_str);
		}
	catch(Exception e){
		return 0;
		}
	}
/**
 * Reads load_dir+load_name, so load_dir must end with a separator. Returns null when the file
 * can't be read or its first field lacks the ncode: prefix. Every other field falls back to 0 or
 * "" when absent, so shorter records still load.
 */
static book_info load_info(String load_dir,String load_name){
	String load_path=load_dir+load_name;
	byte[] temp_char = load_data(load_path);
	if(temp_char==null){
		return null;
		}
	String read_char=new String(temp_char);
	book_info re_bi=new book_info();
	int item_num=get_item_num(read_char);
	re_bi.ncode=get_str(read_char,0);
	if(re_bi.ncode.indexOf("ncode:")!=0){
		return null;
		}
	re_bi.ncode=re_bi.ncode.substring(6);
	re_bi.type=get_int(read_char,1);
	re_bi.server_url=get_str(read_char,2);
	re_bi.book_url=get_str(read_char,3);
	re_bi.title=get_str(read_char,4);
	re_bi.writter=get_str(read_char,5);
	re_bi.download_url=get_str(read_char,6);
	re_bi.file_name=get_str(read_char,7);
	re_bi.download_num=get_int(read_char,8);
	re_bi.max_num=get_int(read_char,9);
	re_bi.lastaccess=get_long(read_char,10);
	re_bi.lastread=get_long(read_char,11);
	re_bi.kidoku_line=get_int(read_char,12);
	re_bi.line_max=get_int(read_char,13);
	re_bi.fav=get_int(read_char,14);
	re_bi.liststr=get_str(read_char,15);
	re_bi.top_site=get_int(read_char,16);
	re_bi.now_line=get_int(read_char,17);
	re_bi.info_text=get_str(read_char,18);
	if(re_bi.info_text!=null && re_bi.info_text.equals("null")){
		re_bi.info_text="";
		}
	re_bi.writter_id=get_str(read_char,19);
	re_bi.flag=get_int(read_char,20);
	re_bi.sync_flag=get_int(read_char,21);
	re_bi.state=get_int(read_char,22);
	re_bi.genre=get_int(read_char,23);
	re_bi.novel_type=get_int(read_char,24);
	re_bi.novel_end=get_int(read_char,25);
	re_bi.novel_length=get_int(read_char,26);
	re_bi.all_point=get_int(read_char,27);
	re_bi.novel_update=get_long(read_char,28);
	re_bi.keyword=get_str(read_char,29);
	re_bi.check_update=get_long(read_char,30);
	// tag_num is only read when field 32 exists. Otherwise both bitsets start at 0 before the
	// genre and site bits below are added.
	if(get_str(read_char,32).length()>0){
		re_bi.tag_num[0]=get_long(read_char,31);
		re_bi.tag_num[1]=get_long(read_char,32);
			}
	// At least 36 separators means the record reaches field 36. With exactly 36 the last field has
	// no closing NUL, so tmp_str1 reads as "".
	if(item_num>=36){
		re_bi.total_time=get_long(read_char,33);
		re_bi.open_count=get_int(read_char,34);
		re_bi.tmp_int1=get_int(read_char,35);
		re_bi.tmp_str1=get_str(read_char,36);
		}
	else{
		re_bi.total_time=-10;
		}
	// On sites below 2, genre 1..15 sets that bit of tag_num[0]; genre 4 sets bit 4. On sites 2
	// and up, genre 0..3 sets bit genre+15; genre 1 gives bit 16. Any other combination adds
	// nothing.
	if(re_bi.top_site<2 || re_bi.genre<0 || re_bi.genre>3){
		if(re_bi.top_site>=2){
			}
		else{
			if(re_bi.genre>0 && re_bi.genre<=15){
				re_bi.tag_num[0]=re_bi.tag_num[0]|(1L<<re_bi.genre);
				}
			}
		}
	else{
		re_bi.tag_num[0]=re_bi.tag_num[0]|(1L<<(re_bi.genre+15));
		}
	// The bit is (127 - top_site) mod 64. top_site 0 gives bit 63, top_site 1 gives bit 62, and
	// the default -1 gives 128 % 64, which is bit 0.
	re_bi.tag_num[1]=re_bi.tag_num[1]|(1L<<(((128-re_bi.top_site-1)%64)));
	// Keeps only the base name of the stored book path and joins it to load_dir, so the record
	// points into the folder it was found in. A stored path with no slash becomes load_dir alone.
	try{
		if(re_bi.file_name!=null){
			int match_pos=re_bi.file_name.lastIndexOf("/");
			if(match_pos>=0){
				re_bi.file_name=load_dir+re_bi.file_name.substring(match_pos+1);
				}
			else{
				re_bi.file_name=load_dir+"";
				}
			}
		}
	catch(Exception e){
		System.out.println("file name error:"+re_bi.file_name);
		}
	// A readable .info_ record overrides the download counts taken from the index.
	down_info di=load_down_info(re_bi);
	if(di!=null){
		System.out.println("downnum:"+re_bi.download_num+" load:"+di.download_num);
		re_bi.max_num=di.max_num;
		re_bi.download_num=di.download_num;
		}
	return re_bi;
	}
/**
 * Writes the names of writers matching flag2 = 1, most recently read first, one per line. A null
 * list writes an empty file, which replaces any earlier names.
 */
static void save_writter_info(Context context){
	String sav_str="";
	book_info[] bi_array=writter_db_access.get_writter_info_list("flag2 = 1","lastread desc",-1,context);
	int i;
	if(bi_array==null){
		bi_array=new book_info[0];
		}
	for(i=0;i<bi_array.length;i++){
		sav_str=sav_str+bi_array[i].writter+"\n";
		}
	byte[] temp_char = sav_str.getBytes();
	write_data_override(mhenv_ymo.sd_path+"mhenv/.yomou/.writter_flag",temp_char);
	}
/**
 * Logs each book whose index write fails and goes on, then writes the writer list and the tag
 * list.
 */
static void save_all_info(Context context){
	book_info[] bi_array=file_db_access.get_book_info_list_for_sync(-1000000,context);
	int i;
	if(bi_array==null){
		return;
		}
	for(i=0;i<bi_array.length;i++){
		int re_b=save_info(bi_array[i]);
		if(re_b<=0){
			System.out.println("error ncode:"+re_b+" "+bi_array[i].ncode+" "+bi_array[i].title+" "+bi_array[i].file_name);
			}
		}
	save_writter_info(context);
	save_tag_name();
	}
/**
 * Recursively scans for files whose names start with .index_ and merges each one into
 * file_db_access. A record is skipped if its ncode, file_name, book_url or download_url is null or
 * at most two characters long.
 */
static void sub_load_info(File in_file,Context context){
	File[] file_list=get_file_list(in_file);
	if(file_list==null){
		return ;
		}
	int i;
	for(i=0;i<file_list.length;i++){
		if(file_list[i].isDirectory()){
			sub_load_info(file_list[i],context);
			continue;
			}
		String file_name=file_list[i].getName();
		String file_path=file_list[i].getParent()+"/";
		if(file_name.indexOf(".index_")!=0){
			continue;
			}
		book_info bi=book_info.load_info(file_path,file_name);
		
		if(bi==null){
			continue;
			}
		if(bi.ncode==null || bi.ncode.length()<=2){
			continue;
			}
		if(bi.file_name==null || bi.file_name.length()<=2){
			continue;
			}
		if(bi.book_url==null || bi.book_url.length()<=2){
			continue;
			}
		if(bi.download_url==null || bi.download_url.length()<=2){
			continue;
			}
		book_info old_bi=file_db_access.get_book_info(bi.ncode,context);
		System.out.println("bifn:"+bi.file_name);
		// A database record is replaced only if it is incomplete, its tag bitsets differ, or its
		// check_update is older than the file's. Otherwise it stays, and only its file path and
		// writer data are refreshed. An ncode with no database record is always added.
		if(old_bi!=null){
			System.out.println("oldbifn:"+old_bi.file_name);
			
			boolean adding=false;
			if(old_bi.ncode==null || old_bi.ncode.length()<=2){
				adding=true;
				}
			if(old_bi.file_name==null || old_bi.file_name.length()<=2){
				adding=true;
				}
			if(old_bi.book_url==null || old_bi.book_url.length()<=2){
				adding=true;
				}
			if(old_bi.download_url==null || old_bi.download_url.length()<=2){
				adding=true;
				}
			if(old_bi.tag_num[0]!=bi.tag_num[0]){
				adding=true;
				}
			if(old_bi.tag_num[1]!=bi.tag_num[1]){
				adding=true;
				}
				
			if(!adding && old_bi.check_update>=bi.check_update){
				// old_bi.file_name is non-null here, because a null value sets adding.
				if(!old_bi.file_name.equals(bi.file_name)){
					file_db_access.set_file_name(old_bi.ncode,bi.file_name,context);
					}
				if(writter_db_access.get_writter_info(old_bi.writter,context)==null){
					writter_db_access.write_writter_latest_ncode(old_bi.ncode,0);
					}
				writter_db_access.recalc_writter(old_bi.writter,old_bi.writter_id);
				continue;
				}
			// -10 means the index lacked these counters, so the database values are carried over
			// rather than reset.
			if(bi.total_time==-10){
				bi.total_time=old_bi.total_time;
				bi.open_count=old_bi.open_count;
				bi.tmp_int1=old_bi.tmp_int1;
				bi.tmp_str1=old_bi.tmp_str1;
				}
			}
		// Reached for new ncodes and for records the file replaces. add_key gets the whole record
		// with sync_flag 100, and lastaccess is set separately afterwards.
		bi.sync_flag=100;
		file_db_access.add_key(bi,context);
		file_db_access.set_lastaccess(bi.ncode,bi.lastaccess,context);
		if(writter_db_access.get_writter_info(bi.writter,context)==null){
			writter_db_access.write_writter_latest_ncode(bi.ncode,0);
			}
		writter_db_access.recalc_writter(bi.writter,bi.writter_id);
		}
	}
/**
 * Sets auto check flag 1 on each listed writer already present in the writer database; unknown
 * names are ignored. A last line with no trailing newline is not read. A newline at position 0
 * stops the loop at once, because end_pos<=0 also breaks.
 */
static void load_writter_info(Context context){
	String log_name=mhenv_ymo.sd_path+"mhenv/.yomou/.writter_flag";
	byte[] temp_char = load_data(log_name);
	if(temp_char==null){
		return; 
		}
	String read_char;
	try{
		read_char=new String(temp_char);
		}
	catch(Exception e){
		System.out.println("load writter error");
		return;
		}
	int end_pos=0,st_pos;
	while(true){
		st_pos=end_pos;
		end_pos=read_char.indexOf("\n",st_pos);
		if(end_pos<=0){
			break;
			}
		String writter=read_char.substring(st_pos,end_pos);
		end_pos++;
		if(writter_db_access.get_writter_info(writter,context)!=null){
			writter_db_access.set_auto_check_flag_only(writter,1,context);
			}
		if(end_pos>=read_char.length()){
			break;
			}
		}
	}
/**
 * Saves the larger of the two values from get_sync_date(true) and get_sync_date(false).
 */
public static void load_sync_date(Context context){
	long android_sync=mhenv_ymo.get_sync_date(context,true);
	long homepage_sync=mhenv_ymo.get_sync_date(context,false);
	if(android_sync<homepage_sync){
		android_sync=homepage_sync;
		}
	mhenv_ymo.save_sync_date(android_sync);
	System.out.print("sync date:"+android_sync);
	}
/**
 * Books are loaded first because load_writter_info only flags writers that get_writter_info
 * already finds. The book pass writes and recalculates writer data before that. Tags and the sync
 * date follow.
 */
static void load_all_info(String load_dir,Context context){
	File in_file=new File(load_dir);
	System.out.println("load all info start");
	sub_load_info(in_file,context);
	System.out.println("load all writter info start");
	load_writter_info(context);
	System.out.println("load all tag name start");
	load_tag_name(context);
	load_sync_date(context);
	}
/**
 * Each of ncode, download_num, max_num, the book file's modification time and its size ends with a
 * NUL, so get_str can read the last field. For a missing book file, size and time are both 0.
 */
static void save_down_info(book_info bi){
	if(bi==null){
		return;
		}
	if(bi.file_name==null || bi.file_name.length()<=0){
		return;
		}
	if(bi.download_url==null || bi.download_url.length()<=0){
		return;
		}
		String save_name=get_info_name(bi);
		File read_file=new File(bi.file_name);
		long file_size=read_file.length();
        long file_date=read_file.lastModified();
	String sav_str="";
	sav_str=sav_str+"ncode:"+bi.ncode+"\0"+bi.download_num+"\0"+bi.max_num+"\0"+
				file_date+"\0"+file_size+"\0";
	byte[] temp_char = UtfToByte.getUtf8(sav_str);
	write_data_override(save_name,temp_char);
	}
/**
 * Maps the book path onto the current sd_path, keeping the part from the last mhenv/.yomou/ up to
 * the last slash. Example: ".../mhenv/.yomou/abc/t.txt" with ncode abc gives
 * sd_path+"mhenv/.yomou/abc/.info_abc". Returns null when the path lacks mhenv/.yomou/.
 */
static String get_info_name(book_info bi){
	int match_pos=bi.file_name.lastIndexOf("mhenv/.yomou/");
	if(match_pos<0){
		return null;
		}
	int slash_pos=bi.file_name.lastIndexOf("/");
	if(slash_pos<0){
		return null;
		}
	if(slash_pos<match_pos){
		return null;
		}
	return mhenv_ymo.sd_path+bi.file_name.substring(match_pos,slash_pos+1)+".info_"+bi.ncode;
	}
/**
 * Same mapping as get_info_name, with the .index_ prefix instead.
 */
static String get_index_name(book_info bi){
	int match_pos=bi.file_name.lastIndexOf("mhenv/.yomou/");
	if(match_pos<0){
		return null;
		}
	int slash_pos=bi.file_name.lastIndexOf("/");
	if(slash_pos<0){
		return null;
		}
	if(slash_pos<match_pos){
		return null;
		}
	return mhenv_ymo.sd_path+bi.file_name.substring(match_pos,slash_pos+1)+".index_"+bi.ncode;
	}
static String get_tag_save_name(){
	return mhenv_ymo.sd_path+"mhenv/.yomou/.tag_name_list";
	}
/**
 * The .list_ file sits in the book file's own folder, not under sd_path.
 */
static String get_list_filename(book_info bi){
	if(bi==null){
		return null;
		}
	int match_pos=bi.file_name.lastIndexOf("/");
	if(match_pos<0){
		return null;
		}
	return bi.file_name.substring(0,bi.file_name.lastIndexOf("/")+1)+".list_"+bi.ncode;
	}
/**
 * Returns null when file_name or download_url is empty, or when file_name encodes to 255 or more
 * Shift_JIS bytes. It also returns null when get_info_name gives null, or the record is unreadable
 * or lacks the ncode: prefix.
 */
static down_info load_down_info(book_info bi){
	if(bi.file_name==null || bi.file_name.length()<=0){
		return null;
		}
	if(bi.download_url==null || bi.download_url.length()<=0){
		return null;
		}
	String save_name=get_info_name(bi);
	try{
		byte[] temp_char = bi.file_name.getBytes("Shift_JIS");
		if(temp_char.length>=255){
			System.out.println("file name length:"+bi.file_name.length()+" "+temp_char.length);
			System.out.println("file name length too long error:"+bi.file_name);
			return null;
			}
		}
	catch(Exception e){
		System.out.println("file name encode error:");
		e.printStackTrace();
		return null;
		}
	File read_file=new File(bi.file_name);
	long file_size=read_file.length();
    long file_date=read_file.lastModified();
	byte[] temp_char = load_data(save_name);
	if(temp_char==null){
		return null;
		}
	String read_char=new String(temp_char);
	down_info re_bi=new down_info();
	re_bi.ncode=get_str(read_char,0);
	if(re_bi.ncode.indexOf("ncode:")!=0){
		return null;
		}
	re_bi.ncode=re_bi.ncode.substring(6);
	re_bi.download_num=get_int(read_char,1);
	re_bi.max_num=get_int(read_char,2);
	re_bi.date=get_long(read_char,3);
	re_bi.size=get_long(read_char,4);
	// size mismatch means the download has to be redone
	if(re_bi.size!=file_size){
		re_bi.download_num=-1;
		}
	return re_bi;
	}
/**
 * Any null result from load_down_info leads to a fresh save_down_info. Records that do load, even
 * with a size mismatch, are left as they are.
 */
static void make_all_down_info(Context context){
	book_info[] bi_array=file_db_access.get_book_info_list_for_sync(-100000,context);
	int i;
	if(bi_array==null){
		return;
		}
	for(i=0;i<bi_array.length;i++){
			if(load_down_info(bi_array[i])==null){
				save_down_info(bi_array[i]);
				}
		}
	}
/**
 * Writes six NUL-terminated fields per selected tag: number, rank, access date, checked, used and
 * name. Each is looked up through tag_select_num[i] in the parallel tag_access arrays, so
 * tag_select_num must be at least as long as tag_select_name.
 */
static void save_tag_name(){
	String sav_str="";
	int i;
	for(i=0;i<tag_access.tag_select_name.length;i++){
		sav_str=sav_str+tag_access.tag_select_num[i]+"\0"
				+tag_access.tag_rank[tag_access.tag_select_num[i]]+"\0"
				+tag_access.tag_access_date[tag_access.tag_select_num[i]]+"\0"
				+tag_access.tag_checked[tag_access.tag_select_num[i]]+"\0"
				+tag_access.tag_used[tag_access.tag_select_num[i]]+"\0"
				+tag_access.tag_name[tag_access.tag_select_num[i]]+"\0";
		}
	byte[] temp_char = sav_str.getBytes();
	write_data_override(get_tag_save_name(),temp_char);
	}
/**
 * Reads groups of six fields in save_tag_name's order and adds each complete group through
 * tag_access.add_key. The first missing NUL or unparsable number stops parsing, keeping the groups
 * already added. It then reloads the tag list and sets change_tag_f on mhenv_ymo.mhe_2.
 */
static void load_tag_name(Context context){
	byte[] temp_char = load_data(get_tag_save_name());
	if(temp_char==null){
		return;
		}
	String sav_str=new String(temp_char);
	String num_tmp;
	int num,rank,checked,tused;
	long lastaccess;
	int st_pos=0,en_pos;
	while(true){
		en_pos=sav_str.indexOf("\0",st_pos);
		if(en_pos<0){
			break;
			}
		num_tmp=sav_str.substring(st_pos,en_pos);
		try{
			num=Integer.parseInt(num_tmp);
			}
		catch(Exception e){
			System.out.println("tag load error num:"+num_tmp);
			break;
			}
		st_pos=en_pos+1;
		en_pos=sav_str.indexOf("\0",st_pos);
		if(en_pos<0){
			break;
			}
		num_tmp=sav_str.substring(st_pos,en_pos);
		try{
			rank=Integer.parseInt(num_tmp);
			}
		catch(Exception e){
			System.out.println("tag load error rank:"+num_tmp);
			break;
			}
		st_pos=en_pos+1;
		en_pos=sav_str.indexOf("\0",st_pos);
		if(en_pos<0){
			break;
			}
		num_tmp=sav_str.substring(st_pos,en_pos);
		try{
			lastaccess=Long.parseLong(num_tmp);
			}
		catch(Exception e){
			System.out.println("tag load error lastaccess:"+num_tmp);
			break;
			}
		st_pos=en_pos+1;

			en_pos=sav_str.indexOf("\0",st_pos);
			if(en_pos<0){
				break;
				}
			num_tmp=sav_str.substring(st_pos,en_pos);
			try{
				checked=Integer.parseInt(num_tmp);
				}
			catch(Exception e){
				System.out.println("tag load error rank:"+num_tmp);
				break;
				}
			st_pos=en_pos+1;

			en_pos=sav_str.indexOf("\0",st_pos);
			if(en_pos<0){
				break;
				}
			num_tmp=sav_str.substring(st_pos,en_pos);
			try{
				tused=Integer.parseInt(num_tmp);
				}
			catch(Exception e){
				System.out.println("tag load error rank:"+num_tmp);
				break;
				}
			st_pos=en_pos+1;

			en_pos=sav_str.indexOf("\0",st_pos);
			if(en_pos<0){
				break;
				}
			String tag_tmp=sav_str.substring(st_pos,en_pos);
			st_pos=en_pos+1;

			tag_access.add_key(num,tag_tmp,rank,checked,tused,lastaccess,context);
		}
	tag_access.get_tag_list(context);
	mhenv_ymo.mhe_2.change_tag_f=true;
	}
}
