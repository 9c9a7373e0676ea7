/*
 * Runs queued novel downloads in a foreground service. Each intent names a server and an ncode.
 * download_text then either reuses the stored book record or fetches the novel's info page to
 * build a new one, and passes the fetched chapter list to the text downloader. Instance fields
 * hold one request's values for the whole of download_text, so runnables posted to the handler
 * first copy them into final locals. The static download_fn_list is shared across requests, and
 * most exits remove the current ncode from it while holding the map's own lock.
 */
package mhe.mhenv_ymo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

public class intentserv extends IntentService
{

/**
 * Created in the no-argument constructor, so it posts to the thread that built the service; every
 * toast and activity start goes through it.
 */
private Handler mHandler;

String serv;
String ncode;
String sd_path;
String geturl;
String title;
String writter;
String filename;
/**
 * Chapter index that novel_access.download_txt resumes from: the stored download_num for a known
 * book, 0 for a new one or when the chapter list no longer matches.
 */
int startno = 0;
int exe_mhe_flag;
String retstr;
/**
 * Any value above 0 allows the progress and result toasts; the error toasts ignore it.
 */
int mes_out = 1;
c_notification nmanager;
/**
 * -1 means the intent carried no last-access time, so nothing is restored after the download.
 */
long org_last_access = -1;

/**
 * Used both as the foreground-service id and by the notification wrapper, so the progress
 * notification is the one pinned by startForeground.
 */
final int DOWN_ID = 10;

int top_site;
int change_max_line_flag;
Context context;

/**
 * Shared by all service instances and keyed by ncode; access is synchronized on the map itself.
 */
static  HashMap<String, String> download_fn_list = new HashMap<String, String>();
static String download_ncode_before = "";


public intentserv() {
	super("MyIntentService");
	mHandler = new Handler();
}
public intentserv(String name) {
	super(name);
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		context = getApplicationContext();
	
		// Building the notification before startForeground is required, because startForeground
		// needs nmanager.notfi.
		nmanager = new c_notification(this,"ダウンロード進捗",DOWN_ID,"ダウンロードしています","開始しています", "ダウンロードを開始しています","DOWNLOAD_STOP");
		startForeground(DOWN_ID, nmanager.notfi);
		System.out.println("on create service ");
	}
	
	/**
	 * Replaces characters that are not allowed in file names with full-width forms, but keeps '/'
	 * so the directory separators of a full path survive; get_filename calls it on the whole path.
	 */
	static String change_name(String in)
	{
		String ns = "";
		int i;
	
		for(i = 0; i < in.length();i++)
		{
			switch(in.charAt(i))
			{
			case '\\':
				ns = ns.concat("￥");
				break;
			case ':':
				ns = ns.concat("：");
				break;
			case '*':
				ns = ns.concat("＊");
				break;				
			case '\"':
				ns = ns.concat("”");
				break;
			case '<':
				ns = ns.concat("＜");
				break;
			case '>':
				ns = ns.concat("＞");
				break;
			case '?':
				ns = ns.concat("？");
				break;
			case '|':
				ns = ns.concat("｜");
				break;
			default:
				ns = ns.concat(in.substring(i, i + 1));
				break;
			}
			
		}
		return(ns);
	}

	
	/**
	 * Trims the text, then swaps '/' and '.' as well as the other reserved characters for
	 * full-width forms, so a writer, title or ncode can never add a directory level or a fake
	 * extension.
	 */
	static String change_fuka_moji( String  in)
	{
	in = in.trim();
	//¥ / : * ? " < > |	
	in = in.replaceAll("\\\\", "￥");
	in = in.replaceAll("\\/", "／");
	in = in.replaceAll("\\?", "？");
	in = in.replaceAll(":", "：");
	in = in.replaceAll("\\*", "＊");
	in = in.replaceAll("\\\"", "”");
	in = in.replaceAll(">", "＞");
	in = in.replaceAll("<", "＜");
	in = in.replaceAll("\\|", "｜");
	in = in.replaceAll("\\.", "．");
	return( in );
}

/**
 * Builds sdpath + "mhenv/.yomou/" + writer + "/" + title + "_" + ncode + ext. Example: writer
 * "A/B", title "Hello:World Story", ncode "n1", sdpath "/sd/", ext ".txt" gives
 * "/sd/mhenv/.yomou/A／B/Hello：Worl_n1.txt". ext is not cleaned, so its dot is kept.
 */
static String get_filename( String writter, String title, String ncode, String sdpath, String ext )
{
	String fil_name;
	String t_title;
	String t_writter;
	String t_ncode;
	
	int l;
	t_writter = change_fuka_moji(writter); 
	t_title = change_fuka_moji(title);
	t_ncode = change_fuka_moji(ncode);
	
	l = 10; // タイトルのファイル化文字数
	if(t_title.length() > l)
		t_title = t_title.substring(0,l); 
	fil_name = sdpath + "mhenv/.yomou/" + t_writter + "/" + t_title + "_" + t_ncode + ext;

	fil_name = change_name(fil_name);
	return( fil_name );
}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
	try {
		serv = intent.getStringExtra("serv");
		ncode = intent.getStringExtra("ncode");
		sd_path = intent.getStringExtra("sd_path");
		top_site = intent.getIntExtra("top_site",-1);
		exe_mhe_flag = intent.getIntExtra("exe_mhe_flag",1);
		change_max_line_flag = intent.getIntExtra("change_max_line_flag",0);
		mes_out = intent.getIntExtra("mes_out",1);
		org_last_access = intent.getLongExtra("set_lastaccess", -1);
		// Recorded before the download starts, so other code can read the most recently requested
		// ncode.
		download_ncode_before = ncode;
		download_text();

		// Restores the last-access time given by the caller, which the download may have changed
		// in the database.
		if(org_last_access > 0){
				file_db_access.set_lastaccess(ncode, org_last_access, mhenv_ymo.context);
			}
		try {
				nmanager.cancel();
			} catch (Exception e) {
				System.out.println("notifi canncel error:" + e);
			}

		} catch (Exception e) {
			System.out.println("check_intentserv error:" + e + "\n\npath:" + sd_path);
			// Releases the ncode on failure so the same novel can be queued again.
			synchronized (download_fn_list) { download_fn_list.remove(ncode); }
			nmanager.cancel();
			String ver_str = "ver error";
			  try{
				    // The app version is only added to the bug report; if it cannot be read, the
				    // text "ver error" is reported instead.
				    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				    			context.getPackageName(), 0);
				    	ver_str = packageInfo.versionName;
			    } catch (Exception error) {
			    	
			    }
			try {
			BugReport.saveState_exe(e,ver_str + " in download_text\n");
	} catch (Exception e2) {
		System.out.println("check_intentserv error2:" + e2 + "\n\npath:" + sd_path);
		return;
	}
		}
	}
	
	

void download_text()
{
    book_info book;
    down_info down_i;
    String[] wdet;

	// A missing ncode returns before any list entry or notification is touched.
	if(ncode == null)
	{
		mHandler.post(new Runnable(){
			public void run(){
		    	Toast.makeText(mhenv_ymo.context, "ダウンロードエラー",Toast.LENGTH_LONG).show();  
		    	}
			});
		return;
	}
	
	// Special command instead of an ncode: sends a fixed VIEW URI to the viewer activity, tries
	// the alternate package if the first start throws, and downloads nothing.
	if(ncode.compareTo("mhe clear") == 0)
	{
		String mhestr = "ymo! finish mhe";
		Uri uri = Uri.parse(mhestr);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("mhe.mhenv", "mhe.mhenv.mhenv");		
		try{
			startActivity(intent);
			}catch(Exception error){
				try{
					intent.setClassName("mhe.mhenv_free", "mhe.mhenv_free.mhenv");
					startActivity(intent);
				}catch(Exception e){ }}
		
		return;
	}
	// download_stop is checked again after each slow network or database step, so a stop request
	// ends the job at the next checkpoint.
	if(mhenv_ymo.download_stop!= 0) 
	{
		synchronized (download_fn_list) {
			download_fn_list.remove(ncode);
		} 
		return;
	}
	book = file_db_access.get_book_info(ncode, mhenv_ymo.context);
	if(mhenv_ymo.download_stop!= 0) 
	{
		synchronized (download_fn_list) {
			download_fn_list.remove(ncode);
		} 
		return;
	}
	down_i = null;
	if(book != null)
		down_i = book_info.load_down_info(book);
    // Reuses the stored record only when it has a usable download URL and valid chapter counts in
    // both the book and its down_info; otherwise the info page is fetched again.
    if(book != null && book.download_url != null  && book.download_url.length() >= 2 &&
    		book.max_num >= 0 &&  down_i != null && down_i.max_num >= 0 )
    {
    	geturl = book.download_url;
    	title = book.title;
    	writter = book.writter;
    	filename = book.file_name;
    	startno = book.download_num;
    	top_site = book.top_site;
    	// If the stored file has been deleted, the path is rebuilt from the current writer, title
    	// and ncode.
    	if(sd_access.exist_file(filename) < 0) 
    		filename = get_filename( writter, title , ncode, sd_path, ".txt" );
    }
	else
	{
		/********************************************** 小説情報ダウンロード *****************************************************/
		wdet = novel_access.get_ncode_download_page(serv,ncode,top_site);
		if(mhenv_ymo.download_stop!= 0) 
		{
			synchronized (download_fn_list) {
				download_fn_list.remove(ncode);
			} 
			return;
		}
		if(wdet == null)
		{
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mhenv_ymo.context,
							"ダウンロードに失敗しました",
							Toast.LENGTH_LONG).show();
				}
			});
			synchronized (download_fn_list) {
				download_fn_list.remove(ncode);
			}
			nmanager.cancel();
			return;
		}
		// wdet holds the download URL at index 0, the title at 1, the writer at 2 and the info
		// text at 3.
		title = wdet[1].trim();
		writter = wdet[2].trim();
		geturl = wdet[0];
		filename = get_filename(writter,title,ncode,sd_path,".txt" );

		if(book == null)
			book = new book_info();
		book.title = title;
		book.top_site = top_site;
		book.writter = writter;
		book.book_url = novel_access.get_ncode_page_url(top_site, ncode, serv);
		// -1 marks a book with no chapters downloaded yet; the download itself starts from startno
		// 0.
		book.download_num = -1;
		book.download_url = geturl;
		book.file_name = filename;
		book.ncode = ncode;
		book.server_url = serv;
		book.info_text = wdet[3];
		book.lastread = Calendar.getInstance().getTimeInMillis();
		novel_access_narou.set_top_site(ncode, top_site, book);
		
		file_db_access.add_key(book, mhenv_ymo.context);
		if(mhenv_ymo.download_stop!= 0) 
		{
			synchronized (download_fn_list) {
				download_fn_list.remove(ncode);
			} 
			nmanager.cancel();
			return;
		}
		startno = 0;
	}
/**************************************** 各話ダウンロード ****************************************/	
	if(book.info_text == null || book.info_text.length() <= 0 || book.info_text.compareTo("null") == 0 )
	{
		if( novel_access.get_arasuji(book ) > 0)
			file_db_access.set_arasuji(book.ncode, book.info_text, mhenv_ymo.context);
		else System.out.println("get arasuji error:" + book.title);
	}
	if(novel_access.get_rensai(book) > 0)
		file_db_access.set_rensai(book, mhenv_ymo.context);
	
	nmanager.set_notifi("【タイトル】" + title + "\n【著者】" + writter, title + "【" + writter + "】");
	final String title = this.title, writter = this.writter;//次のダウンロードに上書きされる前の値をUIスレッドへ渡す
	if(mes_out > 0)
		mHandler.post(new Runnable() {
		public void run() {
			Toast.makeText(mhenv_ymo.context,
					"【" + writter + "】" + title,
					Toast.LENGTH_LONG).show();
		}
	});
	
	retstr = "ダウンロード完了";
	book_info back_book;
	String[] download_data;
	if(mhenv_ymo.download_stop!= 0) 
	{
		try {
				nmanager.cancel();
		} catch (Exception e) { }
		synchronized (download_fn_list) {
			download_fn_list.remove(ncode);			
			} 
		nmanager.cancel();
		return;
	}
	// A null list is retried once after a 6-second pause before the request is treated as failed.
	download_data = novel_access.get_download_list(book, geturl, top_site);
	if(download_data == null){
		System.out.println("get download list error -> retry");
		try {
            Thread.sleep( 6000 );
    		} catch (Exception e) {}
		download_data = novel_access.get_download_list(book, geturl, top_site);
		}
	if(download_data != null)
	{
		// Ten entries or fewer still shows a failure toast, but processing goes on.
		if(download_data.length <= 10)
			mHandler.post(new Runnable(){
	    	public void run(){Toast.makeText(mhenv_ymo.context, "ダウンロードが失敗しました",Toast.LENGTH_LONG).show();  
		    }});
		// The chapter count is length - 10 + 1, so a 15-entry list gives 6.
		file_db_access.set_max_num_maxline_fix(ncode, (download_data.length - 10 + 1), mhenv_ymo.context);
		
		book_info list_book = file_db_access.get_book_info(ncode, mhenv_ymo.context);
		// If the stored list string is no longer a prefix of download_data[5], the chapter list
		// has changed and the download restarts at 0. For example, "abc" to "abcd" keeps the
		// resume point, while "abc" to "xabc" resets it.
		if(list_book != null && download_data[5].indexOf(list_book.liststr) != 0)
		{
			startno = 0;
			file_db_access.set_download_num(ncode, startno, mhenv_ymo.context);
		}
		file_db_access.set_liststr(ncode, download_data[5], mhenv_ymo.context);
		writter_db_access.write_writter_latest_ncode(ncode, 1);

		if(novel_access.download_txt(top_site, filename, serv, download_data, startno, title,
				writter, ncode, exe_mhe_flag, change_max_line_flag, context, nmanager) < 0)
		{
			back_book = file_db_access.get_book_info(ncode, mhenv_ymo.context);
			if(back_book != null)
				book_info.save_info(back_book);
	    	retstr = "ダウンロードが失敗しました";
	    	// download_stop 1 means the user stopped the download: the message is changed and the
	    	// flag is cleared so the next request is not aborted.
	    	if(mhenv_ymo.download_stop == 1)
	    	{
	    		retstr = "ダウンロードを停止しました";
	    		mhenv_ymo.download_stop = 0;
	    	}
	    	System.out.println("download error");
	    	final String retstr = this.retstr;//次のダウンロードに上書きされる前の値をUIスレッドへ渡す
	 		if(mes_out > 0)
				mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, retstr, Toast.LENGTH_LONG).show();
			}});
		}
		else
		{
			openfile_ncode = ncode;
			back_book = file_db_access.get_book_info(ncode, mhenv_ymo.context);
			if(back_book != null)
				book_info.save_info(back_book);
			if(back_book == null)
				openfile = filename; 
			else openfile = back_book.file_name;
			// These values come from the book record read before the download, not from back_book.
			openfile_sync_flag = book.sync_flag;
			openfile_now_line = book.now_line;
			openfile_kidoku = book.kidoku_line;
			//次のダウンロードに上書きされる前の値をUIスレッドへ渡す
			final int mes_out = this.mes_out, exe_mhe_flag = this.exe_mhe_flag, openfile_sync_flag = this.openfile_sync_flag, openfile_now_line = this.openfile_now_line, openfile_kidoku = this.openfile_kidoku;
			final String retstr = this.retstr, ncode = this.ncode, openfile = this.openfile, openfile_ncode = this.openfile_ncode;
			mHandler.post(new Runnable() {
			public void run() {
				if(mes_out > 0)
					Toast.makeText(context, retstr, Toast.LENGTH_LONG).show();
				writter_db_access.write_writter_latest_ncode(ncode, 1);
				try {
					String open_uri = "";
					// Both branches build the same URI; the sync branch also clears the book's
					// sync flag.
					if(openfile_sync_flag != 0)
					{
						open_uri = mhenv_ymo.mhe_intent_str + openfile_now_line + ":" + openfile_kidoku + ":" + openfile ;
						file_db_access.set_sync_flag(openfile_ncode, 0, mhenv_ymo.context);
					}
					else
					{
						open_uri = mhenv_ymo.mhe_intent_str + openfile_now_line + ":" + openfile_kidoku + ":" + openfile ;
					}
					open_uri = mhenv_ymo.encode_uri(open_uri);
					System.out.print("sync:" + openfile_sync_flag + " uri:" + open_uri);
    				Uri uri = Uri.parse(open_uri);
    				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.setClassName("mhe.mhenv", "mhe.mhenv.mhenv");
	    			// The activity start is tried with the first viewer package and then with the
	    			// alternate one, and mhenv_type records which one worked (0 or 1). When mhe_2
	    			// exists, the activity is started from it with request code 2.
	    			if(exe_mhe_flag > 0)
	    			{
		    			file_db_access.set_lastread(ncode, true, mhenv_ymo.context);
		    			try{
		    				if( mhenv_ymo.mhe_2 != null)
		    				{
		    	    			try{mhenv_ymo.mhe_2.startActivityForResult(new Intent(intent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 2);}catch(Exception e2){System.out.println("intent error2:" + e2);startActivity(intent);}
		    				}
		    				else startActivity(intent);
		    				setting.save_setting_int( context,"mhenv_type", 0);
		    			}catch(Exception error){
			    				try{
			    					intent.setClassName("mhe.mhenv_free", "mhe.mhenv_free.mhenv");
			    					if( mhenv_ymo.mhe_2 != null)
				    				{
				    	    			try{mhenv_ymo.mhe_2.startActivityForResult(new Intent(intent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 2);}catch(Exception e2){System.out.println("intent error2:" + e2);startActivity(intent);}
				    				}
				    				else startActivity(intent);
			    					setting.save_setting_int( context,"mhenv_type",1);
			    				}catch(Exception e){ 
			    					System.out.println("Intent error:" + e);
							    	Toast.makeText(context, "MHE Novel Viewerをインストールしてください", Toast.LENGTH_LONG).show();
							    	setting.save_setting_int( context,"mhenv_type",1);
							    	mhenv_ymo.open_mhe_page();
			    				}
		    			}	    			
	    			}
	    			// With automatic checking on, a book in state 0 or 3 is moved to state 1 after
	    			// a successful download.
	    			if(mhenv_ymo.auto_check_f == true && ncode != null )
	    			{
	    				
	    				book_info book = file_db_access.get_book_info(ncode, mhenv_ymo.context);
	    				if(book != null && (book.state == 0 || book.state == 3) )
	    				{
	    					book.state = 1;
	    					file_db_access.set_state(book, mhenv_ymo.context);	    					
	    				}
	    			}
	    			try {
						if( mhenv_ymo.mhe_2 != null)
							mhenv_ymo.mhe_2.change_view(-1);
	    			} catch (Exception e2) {
						System.out.println("mhenv_ymo instance freed");
						e2.printStackTrace();
					}

				} catch (Exception error) {
			    	System.out.println("Intent error:" + error);
			    	Toast.makeText(context, "MHE Novel Viewerをインストールしてください", Toast.LENGTH_LONG).show();
			    	setting.save_setting_int( context,"mhenv_type",1);
			    	mhenv_ymo.open_mhe_page();
		    		}
	    	}
	    	});
		}
	}
	else
	{
		System.out.println("get_download list error");
    	mHandler.post(new Runnable(){
    	public void run(){Toast.makeText(context, "ダウンロードエラー（リスト取得）",Toast.LENGTH_LONG).show();  
	    }});
	}
	// Runs after both the success and the failure branches, so the ncode is freed and the progress
	// notification is removed.
	synchronized (download_fn_list) {
		download_fn_list.remove(ncode);
		} 
	nmanager.cancel();
}



/**
 * Set on the worker thread just before the open-file runnable is posted, then copied into final
 * locals for it.
 */
int openfile_now_line;
int openfile_kidoku;
String openfile;
String openfile_ncode;
int openfile_sync_flag;
}
