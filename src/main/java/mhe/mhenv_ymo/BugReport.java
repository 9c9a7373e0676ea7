/*
 * Writes a crash report file on external storage when an uncaught exception reaches this handler,
 * and offers to upload it on a later run. uncaughtException resets the now_mode setting, writes
 * the report through saveState and then forwards the exception to the handler that was default
 * when this object was built. showBugReportDialogIfExist shows a dialog when the file exists;
 * sending posts it on a new thread and cancelling discards it, and both paths delete the file.
 * saveState_exe writes the same report statically with a caller-given version string.
 */
package mhe.mhenv_ymo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;

public class BugReport implements Thread.UncaughtExceptionHandler
{
	/**
	 * One fixed path shared by writing, the dialog, upload and deletion, so only the latest report
	 * is kept.
	 */
	private	File BUG_REPORT_FILE		= null;
	/**
	 * uncaughtException forwards to this, so the usual crash handling still runs after the report
	 * is written.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	private Context		sContext;
	private PackageInfo	sPackInfo;
	String sdcard = null;
	String path = null;
	/**
	 * Reset to 0 once the report has been posted or discarded.
	 */
	int bug_post_f = 0;
	BugReport(Context context)
	{
		sContext = context;
		//SDカードへの保存
		sdcard = Environment.getExternalStorageDirectory().getPath();
		path = sdcard + File.separator + "mhenv" + File.separator + "mhenv_ymo_bug_report.txt";
		BUG_REPORT_FILE = new File(path);
		try {
			// If this fails sPackInfo stays null; the version line in saveState then throws, its
			// outer catch runs, and the file holds only the error marker.
			sPackInfo	= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch(PackageManager.	NameNotFoundException e) {
			e.printStackTrace();
		}

		mDefaultUEH	= Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Writes a header (time, device, model, SDK, app version, download state, type setting,
	 * exception text), one Class#method:line per frame, then a Caused by line and frames for each
	 * nested cause. A 3-frame exception with one 2-frame cause gives the header, 3 lines, the
	 * cause line and 2 lines.
	 */
	private void saveState(Throwable e) throws FileNotFoundException
	{
		PrintWriter					err_pw		= null;
		final StackTraceElement[]	stack_trace	= e.getStackTrace();
		StringBuilder				report		= new StringBuilder();
		final File					BUG_REPORT_FILE_TEMP	 = BUG_REPORT_FILE; 
		File	dir = BUG_REPORT_FILE_TEMP.getParentFile();
		
		if(dir != null)
		{
			// If the folder cannot be created only a message is printed; the FileOutputStream
			// below then throws FileNotFoundException to the caller.
			if(! dir.exists() && ! dir.mkdirs())
			{
				System.out.println("uncatch exception make dir error");
			}
		}
		// FileOutputStream truncates the file, replacing any unsent report.
		err_pw	= new PrintWriter(new FileOutputStream(BUG_REPORT_FILE_TEMP));

		try {
			final int		stack_num	= stack_trace.length;
			final Calendar	date		= Calendar.getInstance();

			report.setLength(0);
			report.append(date.get(Calendar.YEAR) + "/" + (date.get(Calendar.MONTH) + 1) + "/" +
					date.get(Calendar.DATE) + " " + date.get(Calendar.HOUR_OF_DAY) + ":" +
					date.get(Calendar.MINUTE) + "\n");
			report.append("DEVICE:" + Build.DEVICE + "\n");
			report.append("MODEL:" + Build.MODEL + "\n");
			report.append("SDK ver:" + Build.VERSION.SDK + " " + Build.VERSION.RELEASE + "\n" );
			report.append("YMO! ver:" + sPackInfo.versionName + "\n");
			
			// Each optional field has its own catch, so a failure drops just that line.
			try {
				report.append("ncode:" + intentserv.download_ncode_before + "\n");
			} catch(Exception e2) {
			}
			
			try {
				report.append("TYPE:" + setting.load_setting_int(mhenv_ymo.mhe_2, "mhenv_type", 0) + "\n");
			} catch(Exception e2) {
			}			
			report.append("Exception:" + e.toString() + "\n");
			err_pw.println(report.toString());
			for(int i	= 0; i < stack_num; i ++) {
				final StackTraceElement element	= stack_trace[i];

				report.setLength(0);
				report.append(element.getClassName()).append("#");
				report.append(element.getMethodName()).append(":");
				report.append(element.getLineNumber());
				err_pw.println(report.toString());
			}
			// Each cause has its own catch, so a failure partway keeps the causes already written.
			for(Throwable thr = e.getCause(); thr != null; thr	= thr.getCause()) {
				if(thr != null) {
					try {
						final StackTraceElement[]	cause_stack_trace	= thr.getStackTrace();
						final int					cause_stack_num		= cause_stack_trace.length;

						report.setLength(0);
						report.append("Caused by:" + thr.toString() + "\n");
						err_pw.println(report.toString());
						for(int i	= 0; i < cause_stack_num; i ++) {
							final StackTraceElement element	= cause_stack_trace[i];

							report.setLength(0);
							report.append(element.getClassName()).append("#");
							report.append(element.getMethodName()).append(":");
							report.append(element.getLineNumber());
							err_pw.println(report.toString());
						}
					} catch(Exception e2) {
						System.out.println("cause exception:" + e2);
					}
				}
			}
		} catch(Exception e2) {
			System.out.println("save state error:" + e2);
			err_pw.println("save state error");
		}
		err_pw.close();
	}

	/**
	 * Settings and report are written before delegating, since the chained handler may end the
	 * process; each step catches its own failure so the delegation is still reached.
	 */
	public void uncaughtException(Thread thread, Throwable e)
	{
		// 例外発生時の処理
		System.out.println("catch exception:" + e);
		e.printStackTrace();

		try {
			setting.save_setting_int(mhenv_ymo.context, "now_mode", 0);
		} catch(Exception e2) {
		}
		try {
			saveState(e);
		} catch(FileNotFoundException e2) {
			System.out.println("file error in exception");
			e2.printStackTrace();
		} catch(Exception e2) {
			System.out.println("file save exception in uncatch");
			e2.printStackTrace();
		}

		mDefaultUEH.uncaughtException(thread, e);
	}
	
	/**
	 * Reads the whole file into a byte array sized by its length; returns 1 if the text contains
	 * OutOfMemory, otherwise -1, including for a null or unreadable file.
	 */
	int check_outofmemory(File myFile) {
		String str_temp;
		InputStream file_open_is = null;
		int byte_size;
		int index_num;
		byte[] bt;

		if(myFile == null) {
			return -1;
		}
		// テキストファイル読出し
		try {
			byte_size = (int) myFile.length();
			bt = new byte[byte_size];
			file_open_is = new FileInputStream(myFile);
			file_open_is.read(bt);
			try {
				file_open_is.close();
			} catch(Exception e) {
				System.out.println("file close error");
			}
		} catch(Exception e) {
			System.out.println("sd open error:" + e);
			return -1;
		}
		try {
			str_temp = new String(bt);
		} catch(Exception e) {
			return -1;
		}

		index_num = str_temp.indexOf("OutOfMemory");
		if(index_num >= 0) {
			return 1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns 1 when the dialog was shown and -1 otherwise; the user's choice arrives later
	 * through the button callbacks.
	 */
	public int showBugReportDialogIfExist()
	{
		final	boolean	exist	= BUG_REPORT_FILE != null;
		
		if(exist & BUG_REPORT_FILE.exists())
		{
			new AlertDialog.Builder(sContext)
				.setIcon(R.drawable.icon)
				.setTitle("バグレポート")
				.setMessage("バグ発生状況を開発者に送信しますか？")
				.setPositiveButton("送信", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// The dialog closes at once while upload and deletion continue on a new
						// thread.
						postBugReportInBackground();
						dialog.dismiss();
					}
				})
				.setNegativeButton("中止", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						finish(dialog);
					}
				})
				.show();
			
			return 1;
		}
		else
		{
			return -1;
		}
	}



	private void postBugReportInBackground()
	{
		final Thread thread	= new Thread(new Runnable() {
			public void run()
			{
				
				postBugReport();

				// Deleted whether or not the post succeeded, since postBugReport returns no
				// result.
				final File	temp	= BUG_REPORT_FILE;

				if(temp != null && temp.exists())
				{
					temp.delete();
				}
				bug_post_f = 0;
				return;
			}
		});

		thread.start();
	}

	private void postBugReport()
	{
		final HashMap<String, String>	post_data 	= new HashMap<String, String>();
		final String					report_text	= getFileBody(BUG_REPORT_FILE);

		post_data.put("dev", android.os.Build.DEVICE);
		post_data.put("mod", android.os.Build.MODEL);
		post_data.put("sdk", android.os.Build.VERSION.SDK);
		post_data.put("ver", sPackInfo.versionName);
		post_data.put("bug", report_text);
		post_data.put("action", "mhenvbugreport");
		post_data.put("appli", "YMO!");
		http_access.get_url_page_post("http://crash-upload.example/report/", post_data, null, false);
	}

	/**
	 * Ends each line with \r\n; on a read error returns what was read so far.
	 */
	private String getFileBody(File file)
	{
		final StringBuilder	text	= new StringBuilder();
		BufferedReader		buf		= null;

		try {
			buf = new BufferedReader(new FileReader(file));
			while(true) {
				final String	line = buf.readLine();
				if(line == null) {
					break;
				}
				text.append(line).append("\r\n");
			}
			buf.close();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return text.toString();
	}

	/**
	 * Removes the report file before closing the dialog.
	 */
	private void finish(DialogInterface dialog)
	{
		final	File	temp	= BUG_REPORT_FILE;

		if(temp.exists())
		{
			temp.delete();
		}

		dialog.dismiss();
		bug_post_f = 0;
	}
	/**
	 * Returns 0 if the package cannot be found.
	 */
	public static int getVersionCode(Context context)
	{
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}	
	/**
	 * Same output path, folder creation, truncation and layout as saveState, but needs no instance
	 * and takes the version string as an argument instead of reading package info.
	 */
	public static void saveState_exe(Throwable e, String ver) throws FileNotFoundException
	{
		PrintWriter					err_pw		= null;
		final StackTraceElement[]	stack_trace	= e.getStackTrace();
		StringBuilder				report		= new StringBuilder();
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "mhenv" + File.separator + "mhenv_ymo_bug_report.txt";
		final File					BUG_REPORT_FILE_TEMP = new File(path); 
		File	dir = BUG_REPORT_FILE_TEMP.getParentFile();
		
		if(dir != null)
		{
			if(! dir.exists() && ! dir.mkdirs())
			{
				System.out.println("uncatch exception make dir error");
			}
		}
		err_pw	= new PrintWriter(new FileOutputStream(BUG_REPORT_FILE_TEMP));

		try {
			final int		stack_num	= stack_trace.length;
			final Calendar	date		= Calendar.getInstance();

			report.setLength(0);
			report.append(date.get(Calendar.YEAR) + "/" + (date.get(Calendar.MONTH) + 1) + "/" +
					date.get(Calendar.DATE) + " " + date.get(Calendar.HOUR_OF_DAY) + ":" +
					date.get(Calendar.MINUTE) + "\n");
			report.append("DEVICE:" + Build.DEVICE + "\n");
			report.append("MODEL:" + Build.MODEL + "\n");
			report.append("SDK ver:" + Build.VERSION.SDK + " " + Build.VERSION.RELEASE + "\n" );
			report.append("YMO! ver:" + ver);
			
			try {
				report.append("ncode:" + intentserv.download_ncode_before + "\n");
			} catch(Exception e2) {
			}
			
			try {
				report.append("TYPE:" + setting.load_setting_int(mhenv_ymo.mhe_2, "mhenv_type", 0) + "\n");
			} catch(Exception e2) {
			}			
			report.append("Exception:" + e.toString() + "\n");
			err_pw.println(report.toString());
			for(int i	= 0; i < stack_num; i ++) {
				final StackTraceElement element	= stack_trace[i];

				report.setLength(0);
				report.append(element.getClassName()).append("#");
				report.append(element.getMethodName()).append(":");
				report.append(element.getLineNumber());
				err_pw.println(report.toString());
			}
			for(Throwable thr = e.getCause(); thr != null; thr	= thr.getCause()) {
				if(thr != null) {
					try {
						final StackTraceElement[]	cause_stack_trace	= thr.getStackTrace();
						final int					cause_stack_num		= cause_stack_trace.length;

						report.setLength(0);
						report.append("Caused by:" + thr.toString() + "\n");
						err_pw.println(report.toString());
						for(int i	= 0; i < cause_stack_num; i ++) {
							final StackTraceElement element	= cause_stack_trace[i];

							report.setLength(0);
							report.append(element.getClassName()).append("#");
							report.append(element.getMethodName()).append(":");
							report.append(element.getLineNumber());
							err_pw.println(report.toString());
						}
					} catch(Exception e2) {
						System.out.println("cause exception:" + e2);
					}
				}
			}
		} catch(Exception e2) {
			System.out.println("save state error:" + e2);
			err_pw.println("save state error");
		}
		err_pw.close();
	}
}
