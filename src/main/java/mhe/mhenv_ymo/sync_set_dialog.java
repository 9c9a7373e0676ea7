/*
 * Provides a settings dialog where the user enters a sync account and two sync flags, checks the
 * account against a server and stores the result. When the dialog opens, onCreateDialogView calls
 * show_input, which records the current user id in old_usr and fills the form from the static
 * fields of mhenv_ymo. The register button calls add_user, and closing with OK calls set_user.
 * Both methods require an id and a password of 4 to 20 characters, send a newline-separated
 * command through gae_access.post_data on a new thread, and read only the first character of the
 * reply. Results reach the user through show_toast.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class sync_set_dialog extends DialogPreference {
	
	/**
	 * Holds the user id captured when the form was built; set_user compares the accepted id with
	 * it to decide whether lastaccess_date is reset.
	 */
	String old_usr="";
	EditText et_id;
	EditText et_pw;
	CheckBox cb_sync;
    CheckBox cb_sync_flag;
    /**
     * The two flags are stored before any validation, so they are kept even when the id or
     * password is later rejected. This toast is shown directly because onDialogClosed calls this
     * method on the dialog's thread.
     */
    void set_user(final String id,final String pw,boolean sync_auto,boolean sync_flag){
    	
    	mhenv_ymo.sync_auto =sync_auto;
    	mhenv_ymo.sync_flag =sync_flag;
    	setting.save_setting_boolean(mhenv_ymo.context,"sync_auto",mhenv_ymo.sync_auto);
    	setting.save_setting_boolean(mhenv_ymo.context,"sync_flag",mhenv_ymo.sync_flag);

    	if(id.length()<4||id.length()>20){
    		Toast.makeText(mhenv_ymo.context,"ユーザー名は4～20文字で入力してください", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(pw.length()<4||pw.length()>20){
    		Toast.makeText(mhenv_ymo.context,"パスワードは4～20文字で入力してください", Toast.LENGTH_LONG).show();
    		return;
    	}    	

    	// ユーザーチェック
    	new Thread(new Runnable(){
			@Override
			public void run() {
				// The request is the command, the id and the password, each ended by a newline; a
				// null or empty reply counts as a failure.
				String ret=gae_access.post_data("CHECK_USER\n"+id+"\n"+pw+"\n");
				
				System.out.println("check id:"+id+" "+ret);
				if(ret==null||ret.length()<=0){
			    	show_toast("ユーザー認証に失敗しました",Toast.LENGTH_LONG);    
					return;
				}
				// A reply is accepted only if it starts with '0'; for example "0" passes, while
				// "1" or "4" shows the failure toast.
				if(ret.charAt(0)!='0'){
					show_toast("ユーザー認証に失敗しました",Toast.LENGTH_LONG);    
					return;
				}
				
		    	show_toast("「"+id+"」で同期設定しました",Toast.LENGTH_LONG);    

				// The credentials are written to the statics and to settings only after the server
				// accepts them, and this happens on the worker thread.
				mhenv_ymo.user_id=id;
				mhenv_ymo.pass_wd=pw;
		    	setting.save_setting_string(mhenv_ymo.context,"user_id",mhenv_ymo.user_id);
		    	setting.save_setting_string(mhenv_ymo.context,"pass_wd",mhenv_ymo.pass_wd);

				if(!mhenv_ymo.user_id.equals(old_usr)){
					// ユーザーが変わった場合、同期日付を最初からにする
					setting.save_setting_long(mhenv_ymo.context,"lastaccess_date",-1000000000000000000L);
				}				
			}
    	}).start();

    }
    public sync_set_dialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        
    }
	/**
	 * Posts the toast to mhenv_ymo.mhandler so the worker threads in add_user and set_user can
	 * show messages; any exception from posting or showing is printed, not rethrown.
	 */
	void show_toast(final String mes,final int t){
    	try {
    		
			mhenv_ymo.mhandler.post(new Runnable(){
				public void run() {
					try {
						Toast.makeText(mhenv_ymo.context,mes, t).show();
					}catch (Exception e1) {
			    		System.out.println("show toast error x:"+e1);
			    		e1.printStackTrace();
			    	}
				}
			});
    	}catch (Exception e) {
    		System.out.println("show toast error:"+e);
    		e.printStackTrace();
    	}

	}
    /**
     * Registers an account only: it uses the same 4 to 20 character rule, but saves no credentials
     * and changes no flags, so the user must still press OK to store them.
     */
    void add_user(final String id,final String pw){

    	if(id.length()<4||id.length()>20){
    		show_toast("ユーザー名は4～20文字で入力してください",Toast.LENGTH_LONG);
    		return;
    	}
    	if(pw.length()<4||pw.length()>20){
    		show_toast("パスワードは4～20文字で入力してください",Toast.LENGTH_LONG);
    		return;
    	}    	

    	
    	new Thread(new Runnable(){
			@Override
			public void run() {
				String ret=gae_access.post_data("ADDUSER\n"+id+"\n"+pw+"\n");
				
				System.out.println("add id:"+id+" "+ret);
				if(ret==null||ret.length()<=0){
			    	show_toast("ユーザー登録に失敗しました",Toast.LENGTH_LONG);    
					return;
				}
				if(ret.charAt(0)!='0'){
					// A reply starting with '4' shows the username-already-taken message; any
					// other non-'0' reply shows the general registration failure.
					if(ret.charAt(0)=='4')
						show_toast("ユーザー名がすでに使われています",Toast.LENGTH_LONG);
					else
						show_toast("ユーザー登録に失敗しました",Toast.LENGTH_LONG);    
					return;
				}
				
		    	show_toast("ユーザー:"+id+" を登録しました",Toast.LENGTH_LONG);    
			}
    	}).start();
    }
    /**
     * Creates et_id, et_pw, cb_sync and cb_sync_flag, which onDialogClosed reads later, so this
     * method must run before the dialog closes.
     */
    View show_input(){
        
    	old_usr=mhenv_ymo.user_id;

        
        Button b=new Button(getContext());
        b.setText("新規ユーザー登録");

        b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the fields at click time, so edits made since the form opened are what get
				// registered.
				add_user(et_id.getText().toString(),et_pw.getText().toString());
			}
        });
        
        LinearLayout bl=new LinearLayout(getContext());
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.setLayoutParams(p);
        
        bl.setOrientation(LinearLayout.HORIZONTAL);
        bl.setGravity(Gravity.RIGHT);
        bl.addView(b);
        
        
        		
        
        
        et_id=new EditText(getContext());
        et_id.setHint("ユーザーID");
        et_id.setInputType(InputType.TYPE_CLASS_TEXT);
        et_id.setText(mhenv_ymo.user_id);

        et_pw=new EditText(getContext());
        et_pw.setHint("パスワード");
        // Adding the password variation masks the typed characters.
        et_pw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_pw.setText(mhenv_ymo.pass_wd);
        
        TextView tv_id=new TextView(getContext());
        tv_id.setText("ユーザーID");

        TextView tv_pw=new TextView(getContext());
        tv_pw.setText("パスワード");
        
        cb_sync_flag=new CheckBox(getContext());
        cb_sync_flag.setChecked(mhenv_ymo.sync_flag);        
        cb_sync_flag.setText("同期機能を使用する\n（読書履歴の保存のためサーバーへデータが送信されます)");
        
        
        cb_sync=new CheckBox(getContext());
        cb_sync.setChecked(mhenv_ymo.sync_auto);        
        cb_sync.setText("自動で同期する");
        
        LinearLayout li=new LinearLayout(getContext());
        li.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        li.setOrientation(LinearLayout.VERTICAL);
        
        TextView infotext=new TextView(getContext());
        infotext.setText("端末間での履歴同期をするための設定を行います");
        li.addView(infotext);
        
        TextView warntext=new TextView(getContext());
        warntext.setText("※β機能です。動作の保証は全く出来ません。また、今後突然利用できなくなる可能性もあります。これらをご了承の上ご使用ください。\n");
        warntext.setTextColor(0xffff0000);
        li.addView(warntext);
        
        li.addView(bl);
        li.addView(tv_id);
        li.addView(et_id);
        li.addView(tv_pw);
        li.addView(et_pw);
        li.addView(cb_sync_flag);
        li.addView(cb_sync);
        ScrollView scroll=new ScrollView(getContext());
        scroll.addView(li);
        
        return scroll;
    	

    }
    
    @Override
    protected View onCreateDialogView() {
    	return show_input();
    }

    @Override 
    protected void onDialogClosed(boolean positiveResult) {
        // ダイアログが閉じられたときの処理。OKならtrueが渡される
        if (positiveResult) {
        	// Runs only when OK is pressed; cancelling changes neither the flags nor the
        	// credentials.
        	set_user(et_id.getText().toString(),et_pw.getText().toString(),cb_sync.isChecked(),cb_sync_flag.isChecked());
        }
        super.onDialogClosed(positiveResult);
    }

}
