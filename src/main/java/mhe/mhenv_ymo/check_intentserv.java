/*
 * Runs the automatic update check for saved novels as a foreground IntentService. Each request
 * loads settings, logs a start line, waits until a test page can be fetched, runs an optional
 * sync, then collects new works from flagged writers and merges them with the stored works in
 * state 5 before checking each one. Updated works may be downloaded at once, and summary
 * notifications list what changed. The static stop_check flag is polled between steps and inside
 * every loop, so setting it ends the run early, and the static nmanager notification carries the
 * progress text. In finally, the progress notification is cancelled and the wake lock released
 * however the run ends.
 */
package mhe.mhenv_ymo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

// ******************************************************************
//                              check_intentserv
// 
// 自動で小説を更新チェックするサービス
//
// ******************************************************************

public class check_intentserv extends IntentService {

	// ハンドラー
	private Handler	mHandler		= null;
	/**
	 * Shared by the static methods below: once true, each remaining step is skipped and the check
	 * loops return at their next item.
	 */
	static boolean	stop_check;

	/**
	 * Gates all file logging: while false, apend_file returns before touching the file system.
	 */
	static boolean	log_save_f		= false;
	/**
	 * Base storage path taken from settings in onHandleIntent; the log path and new-work
	 * registration are built from it, so it must be set before any of them run.
	 */
	static String	sd_path;

	/**
	 * Id used both for the foreground notification and for the progress notification that the
	 * check loops update.
	 */
	final int AutoCheck_ID	= 20;
	static final int CHECK_SERV_ID2 = 3;		// 新着
	static final int CHECK_SERV_ID	= 2;		// 更新

	/**
	 * Static so the static check methods can change the progress text; it is created in onCreate,
	 * which runs before onHandleIntent.
	 */
	static c_notification	nmanager;

	public check_intentserv() {
		super("MyIntentService");
		mHandler = new Handler();
	}

	public check_intentserv(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		stop_check = false;

		nmanager = new c_notification(this, "自動更新確認", AutoCheck_ID, "自動更新チェック", "更新確認中", "自動更新確認を開始しています", "STOP_AUTO_CHECK");
		Notification notfi = nmanager.notfi;

		// Starts the service in the foreground with the progress notification, so the long network
		// check keeps running in the background.
		startForeground(AutoCheck_ID, notfi);
		System.out.println("on create service ");
	}

	// --------------------------------------------------------
	// サービス呼び出し時に実行
	@Override
	protected void onHandleIntent(Intent intent) {

		// Cleared again per request, so a stop set during an earlier request does not cancel this
		// one.
		stop_check = false;
		mhenv_ymo.context = this;

		// 保存されている設定を読み込む
		setting.load_setting(this, 0);

		// Used only in the bug report text; it stays "ver error" if the package lookup throws.
		String	version_str = "ver error";
		try {
			PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_str = p.versionName;
		} catch (Exception e) {
			// 例外時は何もしない
		}

		try {
			System.out.println("Auto Check YMO!");

			mhenv_ymo.mhenv_path = Environment.getExternalStorageDirectory().getPath() + "/";
			// Assigns both static paths the stored "sd_path_str" setting, falling back to the
			// external storage root with a trailing slash.
			sd_path  =
			mhenv_ymo.sd_path = setting.load_setting_string(mhenv_ymo.context, "sd_path_str", mhenv_ymo.mhenv_path);

			// チェック開始ログ
			{
				Calendar cal = Calendar.getInstance();
				String  datestr = (cal.get(Calendar.MONTH)+1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +
							cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\n";
				// Logged before any wait, so the log shows a run began even if it stops later.
				apend_file( sd_path + "mhenv/check.txt", "check start:" + datestr );
			}

			// 待ってから
			if(stop_check == false)
				wait_wifi_wakeup();

			// 同期実行
			if(stop_check == false)
				sync_exe(this);

			// 更新確認実行
			if(stop_check == false)
				check_exe(check_writter_exe(this), this);

			// 現在時間を記録しておく
			if(stop_check == false)
			{
				// The time is saved only when the run was not stopped, so a cancelled run leaves
				// the previous check time in place.
				setting.save_setting_long(this, "before_check_time", Calendar.getInstance().getTimeInMillis());

				// チェック終了ログ
				Calendar cal = Calendar.getInstance();
				String  datestr = (cal.get(Calendar.MONTH)+1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +
							cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\n";
				apend_file( sd_path + "mhenv/check.txt", "check end:" + datestr +"\n" );
			
				// A second sync after the check sends the results, using the same single-run guard
				// as the first.
				sync_exe(this);
			}
		}
		catch(Exception e){
			System.out.println("check_intentserv error:" + e + "\n\npath:" + sd_path);
			apend_file( sd_path + "mhenv/check.txt", "onHandleIntent error:"+ e + "\n" );

			try {
				// Errors are reported along with the app version read above; a failure while
				// saving the report is caught and only logged.
				BugReport.saveState_exe(e,  version_str +" in check intent serv\n");
			}
			catch(Exception e1) {
				apend_file( sd_path + "mhenv/check.txt", "onHandleIntent error exception save:"+ e1 + "\n" );
			}
		}
		finally {
			try {
				// Cancelling is wrapped in its own try so that a failure here cannot skip the wake
				// lock release below.
				nmanager.cancel();
			}catch( Exception e ){}
			alarm_reciver.releaseWakeLock();
		}

	}

	// --------------------------------------------------------
	// 同期実行
	static void sync_exe(Context context)
	{
		// Runs only when auto sync is on and sync_th_flag is 0; the flag is set to 1 for the call
		// and set back to 0 afterwards, so overlapping callers skip the sync instead of running it
		// twice.
		if( mhenv_ymo.sync_auto && mhenv_ymo.sync_th_flag == 0 )
		{
			mhenv_ymo.sync_th_flag = 1;

			// 同期実行
			if( mhenv_ymo.do_sync(context) > 0 )
				apend_file( sd_path + "mhenv/check.txt", "do_sync success\n");
			else
				apend_file( sd_path + "mhenv/check.txt", "do_sync error\n");

			mhenv_ymo.sync_th_flag = 0;
		}
	}

	// --------------------------------------------------------
	// Wifiの起動待ち
	static void wait_wifi_wakeup()
	{
		// Waits 30 seconds first, then polls one page every 10 seconds. The loop gives up once
		// count passes 10, which is up to 11 retries, about 140 seconds in all. A stop returns at
		// once and logs nothing.
		try {Thread.sleep(30000);}catch( Exception e ){}

		// ページが取得できるまで10秒間隔で再試行する
		int count = 0;
		while( http_access.get_url_page_nocacsh("http://novel-check.example/android/pic.html") == null )
		{
			try {Thread.sleep(10000);}catch( Exception e ){}

			if( stop_check )
				return;

			if( ++count > 10 )
				break;
		}

		// count is 0 when the first fetch works and 11 only after giving up; for example, success
		// on the third retry logs "HTTP ACCESS OK(3)".
		if( count > 10 )
		{
			System.out.println("http access error");
			apend_file( sd_path + "mhenv/check.txt", "HTTP ACCESS FAIL\n");
		}
		else
		{
			System.out.println("http access ok");
			apend_file( sd_path + "mhenv/check.txt", "HTTP ACCESS OK("+count+")\n");
		}
	}

	// --------------------------------------------------------
	// ファイルに記録する
	static void apend_file(String filename, String msg)
	{
		if(log_save_f == false)
			return;

		try {
			File file = new File(filename);
			File dir = file.getParentFile();
			// Parent folders are created before the append stream is opened, so the first write to
			// a new path works.
			if (dir != null)
			dir.mkdirs();

			// ファイルに追記するFileOutputStreamを生成する
			try (FileOutputStream out = new FileOutputStream(file, true);
					OutputStreamWriter writer = new OutputStreamWriter(out)) {

			Calendar inst1 = Calendar.getInstance();
			SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd日 HH:mm:ss");
			// The timestamp is written after the message with no newline after it, so when the
			// message ends in a newline the timestamp starts the next line.
			writer.write(msg+" @"+date.format(inst1.getTime()));
			writer.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	// --------------------------------------------------------------
	// 取得したリストを元に更新チェックを行う
	//
	void check_exe(ArrayList<book_info> writer_list, Context context)
	{
		// データベースから状態5の作品を読み込み
		book_info list[] = file_db_access.get_book_info_list(
				"where state = 5 ",
				"lastread desc",
				-1, context);
		// A failed query is turned into an empty array, so writer results alone can still be
		// checked.
		if(list == null)
			list = new book_info[0];

		// 作家から新着作品リストが取得できていたら
		if(list != null && writer_list != null && writer_list.size() > 0)
		{
			// 新しくbook_info配列を作成
			book_info	new_list[] = new book_info[ list.length + writer_list.size() ];

			int p=0;
			// Stored works come first and writer results follow; for example, 3 stored rows and 2
			// writer works give a 5-element array with the writer works at indices 3 and 4.
			for(int i=0; i < list.length; i++) new_list[p++] = list[i];
			for(int i=0; i < writer_list.size(); i++) new_list[p++] = writer_list.get(i);

			list = new_list;
		}

		if(list == null || list.length <= 0)
		{
			apend_file( sd_path + "mhenv/check.txt",
					"book count:null\n" + file_db_access.err_code);
		}
		else
		{
			apend_file( sd_path + "mhenv/check.txt", "book count:" + list.length + "\n");
			check_kousin(list, context);
		}
	}

	static void check_kousin(book_info list[], Context context)
	{
		// リストがなにも入ってない？
		if(list == null)
		{
			// 何もない！！！
			System.out.println("check list is null");
			return;
		}
		else
		{
			// リストが空の場合
			if(list.length <= 0)
				System.out.println("check list is nothing");
		}

		// Keeps each entry's incoming tmp_info, because the loop resets it to 0 before checking;
		// the summary below needs it to spot works just registered as new.
		int tmp_st[] = new int[list.length];

		// 更新チェックメイン処理
		for(int p = 0; p < list.length; p++)
		{
			// 停止中？
			if(stop_check == true)
				return;
				
			tmp_st[p] = list[p].tmp_info;

			// Saved before the check changes it, then written back at the end of the item and
			// passed to the download call.
			long lastaccess_back = list[p].lastaccess;

			// 作品名からタイトル表示を生成
			String msg = "「" + list[p].title + "」を確認中";
			list[p].tmp_info = 0;
			nmanager.set_notifi("自動更新チェック", msg);

			// 作品の場合
			if(list[p].type == 0)
			{
				// Positive results count as updated. -1 gets one retry after 5 seconds, and -2,
				// -100 and any other value of 0 or below are logged under their own labels.
				list[p].tmp_info = mhenv_ymo.check_kousin_sub(list[p]);
				if(list[p].tmp_info > 0)
				{
					apend_file( sd_path + "mhenv/check.txt", "更新:" + list[p].title + "\n");
					file_db_access.set_lastread(list[p].ncode, false, context);	
				}
				else
				{
					// 落ちた時のみリトライ
					if( list[p].tmp_info == -1 )
					{
						try {Thread.sleep(5000);}catch( Exception e ){}

						list[p].tmp_info = mhenv_ymo.check_kousin_sub(list[p]);
						if(list[p].tmp_info > 0)
						{
							apend_file( sd_path + "mhenv/check.txt", "更新:" + list[p].title + "\n");
							file_db_access.set_lastread(list[p].ncode, false, context);	
						}
						else if( list[p].tmp_info == -1)
						{
							apend_file( sd_path + "mhenv/check.txt", "通信エラー:" + list[p].title + "\n");
						}
					}

					if( list[p].tmp_info == -2 ) 
						apend_file( sd_path + "mhenv/check.txt", "更新なし:" + list[p].title + "\n");
					else if(list[p].tmp_info == -100)
						apend_file( sd_path + "mhenv/check.txt", "削除？:" + list[p].title + "\n");
					else if( list[p].tmp_info <= 0 && list[p].tmp_info != -1 )
						apend_file( sd_path + "mhenv/check.txt",
								"その他(" + list[p].tmp_info + "):" + list[p].title + "\n");
				}

				// 自動ダウンロード設定だったら
				if(mhenv_ymo.auto_download_f && list[p].tmp_info > 0)
				{

					book_info binfo = file_db_access.get_book_info(list[p].ncode, context);
					if(binfo != null)
					{
						// 状態が4でなかったら
						if(binfo.state != 4)
						{
							down_info dli = book_info.load_down_info(binfo);
							boolean down_fg = false;

							// ダウンロード履歴あり？
							if(dli != null)
							{
								// Combines the stored download record with the row. If the record
								// is behind its own maximum, for example 4 of 10 (4+1 < 10), the
								// row takes both values. Otherwise whichever side is still behind
								// is used, and any mismatch also forces a download.
								if(	dli.download_num+1 < dli.max_num )
								{
									binfo.download_num = dli.download_num;
									binfo.max_num = dli.max_num;
									down_fg = true;
								}
								else if(dli.download_num+1 < binfo.max_num )
								{
									binfo.download_num = dli.download_num;
									down_fg = true;
								}
								else if(binfo.download_num+1 < dli.max_num )
								{
									binfo.max_num = dli.max_num;
									down_fg = true;
								}
								else if(binfo.download_num != dli.download_num || binfo.max_num != dli.max_num )
								{
									down_fg = true;
								}
							}
							else
							{
								// Without a record, the download starts from 0 with an unknown
								// maximum (-1).
								binfo.download_num = 0;
								binfo.max_num = -1;
								down_fg = true;
							} 

							System.out.println("auto download " + binfo.title + " num:" + (binfo.download_num+1) + " max:" + binfo.max_num);

							// A download is tried when parts remain, the maximum is unknown (0 or
							// below) or the merge above found a difference. It is then started
							// only if delete_check returns a positive value.
							if(binfo.download_num+1 < binfo.max_num ||
									binfo.max_num <= 0 ||
									down_fg == true)
							{
								int err = mhenv_ymo.delete_check(binfo);
								apend_file( sd_path + "mhenv/check.txt", "ダウンロード("+err+"):" + binfo.title + "\n");
								if(err > 0)
								{
									http_access.download_txt_ncode(
											binfo.server_url,
											binfo.ncode, binfo.top_site, -1, 1, -1, lastaccess_back);
								}
							}
						}
					}

				}
			}
			else if(list[p].type == 1)
			{
				// 作家リストの場合
				book_info blis[] = file_db_access.get_book_info_list(
							"where writter='"+file_db_access.esc_char(list[p].writter)+"' ",
							"lastread desc",
							-1, context);

				if( blis != null)
				{
					// 自動更新チェック
					for(int q = 0; q < blis.length; q++)
					{
						long lastaccess = blis[q].lastaccess;
						mhenv_ymo.check_kousin_sub(blis[q]);
						file_db_access.set_lastaccess(blis[q].ncode,  lastaccess, context);
					}
				}
			}

			// Writes back the lastaccess saved before the check, for both works and writer
			// entries.
			file_db_access.set_lastaccess(list[p].ncode, lastaccess_back, context);

		}

		// 更新したものを集計
		int cnt = 0;
		String up_list = "";
		for(int p = 0; p < list.length; p++)
		{
			// Works whose incoming tmp_info was 100 were just registered as new by
			// check_writter_kousin and appear in the new-works notification, so they are left out
			// here.
			if(list[p].tmp_info == 1 && tmp_st[p]!=100 )
			{
				// Titles are added only for the first three hits; the fourth adds " その他..." once,
				// and later hits only raise the count. For example, 5 hits list 3 titles and the
				// suffix.
				if(cnt <= 2)
					up_list = up_list + "【" + list[p].writter + "】" + list[p].title + " ";
				else if(cnt==3)
					up_list = up_list + " その他...";
	
				cnt++;
			}
		}

		if(cnt > 0)
		{
			// ノティフィケーションの内容を作成
			new c_notification(
					context,				// コンテキスト
					"更新",					// 作品更新用通知マネージャ
					CHECK_SERV_ID, 			// 作品更新用ID
					"更新作品があります",	// 状態表示ラベルの文字列
					up_list,				// 詳細文字列
					"YMO! 更新作品があります", // 通知バナーの文字列
					null);					// 通知バナークリック時の登録Action

		}
	}

	// --------------------------------------------------------------
	// 作家リストを取得する
	//
	static ArrayList<book_info> check_writter_exe(Context context)
	{
		// Only writers with flag2 = 1 are checked; no writers gives null, which check_exe treats
		// as nothing to add.
		book_info list[] = writter_db_access.get_writter_info_list(
				"flag2 = 1", "writter_id desc", -1, context);

		// 作家リストが取得できていたら
		if(list != null && list.length > 0)
		{
			apend_file( sd_path + "mhenv/check.txt", "writter check count:" + list.length + "\n");
			return check_writter_kousin(list, context);
		}
		else
			apend_file( sd_path + "mhenv/check.txt", "book count:null\n" + file_db_access.err_code);

		return null;
	}

	// --------------------------------------------------------------
	// 作家リストの新着作品をチェックする
	//
	static ArrayList<book_info> check_writter_kousin(book_info list[], Context context)
	{
		// リストがなにも入ってない？
		if(list == null)
		{
			// 何もない！！！
			System.out.println("check list is null");
			return null;
		}
		else
		{
			// リストが空の場合
			if(list.length <= 0)
				System.out.println("check list is nothing");
		}

		ArrayList<book_info> check_sit_list = new ArrayList<book_info>();
		ArrayList<book_info> get_binfo_list = new ArrayList<book_info>();

		// 作家分ループ
		for(int p = 0; p < list.length; p++)
		{
			// 停止中？
			if(stop_check == true)
				return null;

			apend_file( sd_path + "mhenv/check.txt", "writter check " + p + ":" + list[p].writter + "\n");

			// 作家名からタイトル表示を生成
			String msg = "「" + list[p].writter + "」の作品を確認中";
			nmanager.set_notifi("自動更新チェック", msg);

			// サイト分ループ
			for(int s = 0; s < novel_access.novel_site.length; s++)
			{
				// 停止中？
				if(stop_check == true)
					return null;
					
				// サイトのトップURL
				String site_url = novel_access.novel_ncode_top[s];

				// 小説Ncodeリスト取得
				String ncode_info[] = novel_access.get_writter_search_list(list[p], s);

				// 確認リストに追加
				if(ncode_info != null)
				{
					for(int q = 0 ; q < ncode_info.length; q++)
					{
						// Each candidate keeps its site index and top URL so set_ncode_db can
						// register it from the right site.
						book_info tmp_binfo = new book_info();
						tmp_binfo.ncode = ncode_info[q];
						tmp_binfo.server_url = site_url;
						tmp_binfo.top_site = s;
						check_sit_list.add(tmp_binfo);
					}
				}
			}
		}

		int cnt = 0;
		String up_list = "";
		for(int i = 0; i < check_sit_list.size(); i++)
		{
			// 既に同じのが登録されてないかチェック
			book_info next_binfo = check_sit_list.get(i);
			book_info bk_info = file_db_access.get_book_info(next_binfo.ncode, context);
			
			// An ncode not yet in the database is registered, read back, marked unread, given
			// lastaccess 100 and tmp_info 100. If the same ncode comes up again later, the lookup
			// finds that row and it is not registered twice.
			if(bk_info == null)
			{
				// データベースにない場合新規で自動登録
				novel_access.set_ncode_db(next_binfo.server_url,
						next_binfo.ncode, sd_path, next_binfo.top_site, -1);

				// もう一度データベースを読み出し
				bk_info = file_db_access.get_book_info(next_binfo.ncode, context);
				
				if(bk_info != null)
				{
					apend_file( sd_path + "mhenv/check.txt", "新着:" + bk_info.title + "\n");
					if(cnt <= 2)
						up_list = up_list + "【" + bk_info.writter + "】" + bk_info.title + " ";
					else if(cnt==3)
						up_list = up_list + " その他...";
					cnt++;
				
					// 既読チェックを未読に変更
					file_db_access.set_lastread(bk_info.ncode, false, context);

					// lastaccessを設定しておく
					file_db_access.set_lastaccess(bk_info.ncode, 100L, context);
					bk_info.tmp_info = 100;
				}
				else
					apend_file( sd_path + "mhenv/check.txt", "新着error:" + next_binfo.ncode + "\n");
			}
			else
			{
				// Works already in the database get tmp_info 50, so the update summary never
				// treats them as newly registered.
				bk_info.tmp_info = 50;
			}

			// 状態4,5の作品はダウンロード対象外とする
			if(bk_info != null &&
					bk_info.state != 4 &&
					bk_info.state != 5)
				get_binfo_list.add(bk_info);
		}

		if(cnt > 0)
		{
			// ノティフィケーションの内容を作成
			new c_notification(
					context,				// コンテキスト
					"新着",				// 新着作品用通知マネージャ
					CHECK_SERV_ID2, 			// 新着作品用ID
					"新着作品があります",	// 状態表示ラベルの文字列
					up_list,				// 詳細文字列
					"YMO! 新着作品があります", // 通知バナーの文字列
					null);

		}

		return get_binfo_list;
	}

}
