/*
 * Provides a settings dialog that, once confirmed, deletes every file and folder under the
 * .download folder of the storage path. The deletion runs in an AsyncTask while a cancelable
 * spinner dialog shows the name of the item being removed. The dialog and the task share
 * stop_delete and del_name: cancelling sets stop_delete, and the recursive delete checks it at
 * each item.
 */
package mhe.mhenv_ymo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class delete_cache_dialog extends DialogPreference
{
	/**
	 * Nonzero stops the recursion; it is reset to 0 when the dialog is confirmed and set to 1 by
	 * cancel and after the task finishes.
	 */
	int stop_delete = 0;
	String	del_name = "";
	int		del_count = 0;
	Context	context;

	public delete_cache_dialog(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// コンテキストを登録しておく（トースト表示用）
		context = ctx;
	}
	
	@Override
	protected View onCreateDialogView() {
	   ScrollView sc = new ScrollView(getContext());
	   TextView tv = new TextView(getContext());
	   tv.setText("http"+"キャッ"+"シュを削除します。"+"\n"+"\n"+
			   "下記フォルダ以下のファイルを全て削除します。"+"\n"+
			   "一度削除すると元には戻せませんのでご注意ください。"+"\n"+
		   mhenv_ymo.sd_path + "mhenv/"+".download");
	   sc.addView(tv);
	   return sc;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		if(positiveResult)
		{
			stop_delete = 0;
			// The task's constructor shows the progress dialog and registers itself in publish, so
			// it must be built before execute runs doInBackground.
			delete_dir_task dt = new delete_dir_task(context);
			dt.execute("");
		}

	    super.onDialogClosed(positiveResult);
	}

	// --------------------------------------------------------
	// 指定ディレクトリ以下を再帰的に削除する
	//
	void delete_dir(String dir)
	{
		delete_dir_sub(new File(dir));		
	}

	void delete_dir_sub(File file)
	{
		if( stop_delete != 0 )
			return;

		if( file.exists() == false )
			return;
		
		del_name = file.getName();
		del_count++;
		// Progress is sent on every third item: del_count goes 1, 2, 3, then publishes and resets
		// to 0.
		if( del_count > 2 )
		{
			del_count = 0;
			publish.prog_kousin(0);
		}
		
		if(file.isFile( )) 
		{
			file.delete();
		}

		if(file.isDirectory()) 
		{
			// 再帰的に処理するために、子要素を削除しておく
			File[] children = file.listFiles();
			// listFiles can return null, for example for an unreadable folder, so that case is
			// skipped and only the folder itself is deleted.
			if( children != null )
				for (int i = 0; i < children.length; i++)
					delete_dir_sub(children[i]);

			// これを消す
			file.delete();
	    }
	}

	void delete_cacsh_file(String path)
	{
		delete_dir(path + "mhenv/" + ".download");
	}
	
	/**
	 * Set by the task's constructor so delete_dir_sub, running on the background thread, can reach
	 * publishProgress.
	 */
	delete_dir_task publish = null;
	public class delete_dir_task extends AsyncTask<String, Integer, String> 
	{
		boolean stop_f = false;
		ProgressDialog dialog;
		Context context;
		String diag_mes = "";
		
	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    delete_dir_task(Context ctx)
	    {
	    	context = ctx;
	    	
	        publish = this;
	        mhenv_ymo.mhe_2.screen_saver_off();

			// プログレスダイアログ
			diag_mes = "HTTP"+"通信のキャッシュを削除しています";
			dialog = new ProgressDialog(context);
			dialog.setTitle("HTTP"+"通信キャッシュ削除中");
			dialog.setMessage(diag_mes);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						stop_f = true;
						stop_delete = 1;
						Toast.makeText(context, "削除を中断しました", Toast.LENGTH_LONG).show();
						mhenv_ymo.mhe_2.screen_saver_on();
					}
				});
			dialog.show();
	    }

	    @Override
	    protected String doInBackground(String... arg0) {
	    	delete_cacsh_file(mhenv_ymo.sd_path);

			return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... upd) {
			dialog.setMessage("削除しています\n" + del_name);
	    }

	    @Override
	    protected void onPostExecute(String status) {
			dialog.dismiss();
			stop_f = true;
			mhenv_ymo.mhe_2.screen_saver_on();
			// The success toast is shown only when no cancel set stop_delete during the run.
			if( stop_delete == 0 )
			{
				Toast.makeText(context, "HTTP"+"通信キャッシュを削除しました", Toast.LENGTH_LONG).show();
			}
			
			stop_delete = 1;
	    }
	    
		void prog_kousin(int prog)
		{
			this.publishProgress(prog);
		}

	}


}
