/*
 * Lets the user move the app's work data to another storage root, working as a two-step preference
 * dialog. Confirming the warning dialog builds a list of writable candidate roots with
 * get_dir_list and shows them as radio buttons, with the current sd_path preselected. Choosing a
 * different root stores src_path and dst_path and starts change_task. That task shows a progress
 * dialog and copies the mhenv/.yomou tree from the old root to the new one on a background thread.
 * It then switches sd_path, saves it as a setting and reloads book info from the new root, leaving
 * the old copy in place.
 */
package mhe.mhenv_ymo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class move_dir_dialog extends DialogPreference {

    /**
     * Context from the constructor, used later to build change_task and its progress dialog.
     */
    Context	cont;

    /**
     * Set by the change button's listener just before change_task starts, and read by
     * doInBackground.
     */
    String src_path="";
    String dst_path="";

    /**
     * Rebuilt on each confirmation; a radio button's id is its index here, so the checked id maps
     * straight back to a path.
     */
    static String	media_dir_list[];

    public move_dir_dialog(final Context context, AttributeSet attrs) {
        super(context, attrs);
        cont=context;
    }


    /**
     * Collects candidate storage roots, removes duplicates, drops roots where a probe file can't
     * be created, and returns an exact-length array.
     */
    String[]    get_dir_list(){
        // Fixed capacity of 100, so ct must stay below that across all sources.
        String mem_list[]=new String[100];
        int ct=0;
        // The app's own path always goes first, so a duplicate found later is the one removed.
        mem_list[ct] = mhenv_ymo.mhenv_path;
        ct++;

        String al_dirs[]=new String[0];
        if ( mhenv_ymo.api_level >= 21 ) {
            System.out.println("API Level over 21");
            APIlevel21 mdir = new APIlevel21();
            al_dirs = mdir.get_media_dir(getContext());
        }
        if ( al_dirs != null ){
            for ( int ii = 0 ; ii < al_dirs.length ; ii++ ) {
                mem_list[ct] = al_dirs[ii];
                ct++;
            }
        }
        String mem_dirs[]=new String[0];
        if ( mhenv_ymo.api_level >= 9 ) {
            System.out.println("API Level over 9");
            APIlevel9 dirlist = new APIlevel9();
            mem_dirs = dirlist.getRemovableStoragePaths(getContext());
        }

        if ( mem_dirs != null ){
            for ( int ii = 0 ; ii < mem_dirs.length ; ii++ ){
                // Only removable paths whose lowercased text contains "sd" are kept, e.g.
                // "/storage/sdcard1/" stays while "/storage/ABCD-1234/" is skipped.
                if ( mem_dirs[ii].toLowerCase().indexOf("sd") >=0 ) {
                    mem_list[ct]=mem_dirs[ii];
                    ct++;
                }
            }
        }

// duplicate remove
        for ( int j = 0 ; j < ct ; j++ ) {
            for ( int i = j+1 ; i < ct ; i++ ) {
                // On a match, later entries shift left and i is stepped back so the new occupant
                // is also compared; e.g. [A,B,A,A] becomes [A,B,A] and then [A,B].
                if ( mem_list[j].equals(mem_list[i]) ) {
                    for ( int k = i + 1 ; k < ct ; k++ ){
                        mem_list[k-1] = mem_list[k];
                    }
                    i--;
                    ct--;
                }
            }
        }

        // drop directories where a test file can't be created
        for( int i = 0; i < ct; i++){
            // The name is appended with no separator, so each root is expected to end in "/"; the
            // radio label and change_dir rely on the same form.
            File dir=new File(mem_list[i]+"write_test.$$$");
            // If the probe file already exists, the root is kept without any write test.
            if ( dir.exists()== false ){
                boolean w_ok=false;
                try {
                    dir.createNewFile();
                    // createNewFile can return false or throw, so the root only counts as writable
                    // if the file then exists.
                    if ( dir.exists() ){
                        try {
                            dir.delete();
                        } catch (Exception e) {

                        }
                        w_ok = true;
                    }
                } catch (Exception e) {

                }
                if ( w_ok ==false ) {
                    System.out.println("can't write dir " + mem_list[i]);
                    // Same shift-left removal as the duplicate pass, with i stepped back so the
                    // shifted entry is tested next.
                    for ( int j = i+1 ; j < ct; j++ ){
                        mem_list[j-1]=mem_list[j];
                    }
                    ct--;
                    i--;
                }else{
                	System.out.println("can write dir "+mem_list[i]);
                }
            }
        }

        // Copies the first ct entries into an array of exact length for the radio list.
        String[] st_list=new String[ct];
        for (int ii=0; ii < ct ;ii++){
            st_list[ii]=mem_list[ii];
        }
        return st_list;

    }

    @Override
    protected View onCreateDialogView() {

        // The warning text is long, so it sits in a ScrollView.
        ScrollView svw = new ScrollView(getContext());
        TextView sv_tx=new TextView(getContext());
        sv_tx.setText("作品データの保存先を変更します。" + "\n"+"\n"+
                      "※注意"+"\n"+
                    "○切り替え先が書き込み禁止、空き容量不足だった場合など、不用意に切り替えを行うと現在のデータが失われることが考えられます。データのバックアップを残すなどの対応のできる方のみ自己責任で切り替えを行ってください。"+ "\n"+
                    "○切り替え後も元の保存場所のデータは削除しません。元の保存場所のデータが不要な場合は、ファイルマネージャーなどで手動で削除してください。");
        svw.addView(sv_tx);
        return svw;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        // The target list is shown only when the warning dialog was confirmed.
        if (positiveResult) {

            media_dir_list = get_dir_list();

            ScrollView sview = new ScrollView(getContext());

            final RadioGroup rgrp = new RadioGroup(getContext());
            RadioButton radio[]=new RadioButton[media_dir_list.length];
            int si=0;
            for ( int i = 0 ; i < media_dir_list.length ; i++ ){
                radio[i] = new RadioButton(getContext());
                radio[i].setText(media_dir_list[i]+"mhenv/.yomou/");
                radio[i].setId(i);
                rgrp.addView(radio[i]);
                // Preselects the current root; if no entry matches, index 0 (the app path) is
                // checked.
                if ( mhenv_ymo.sd_path.equals(media_dir_list[i])){
                    si=i;
                }

            }
            rgrp.check(si);
            sview.addView(rgrp);

            new AlertDialog.Builder(getContext())
                .setTitle("作品データ保存先変更")
                .setView(sview)
                .setPositiveButton("変更", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //OK ボタンクリック処理
                        int new_select = rgrp.getCheckedRadioButtonId();

                        // The radio id is the index into media_dir_list, as set when the buttons
                        // were built.
                        String path =  media_dir_list[new_select];
                        // Picking the current root only shows a toast, so nothing is copied or
                        // changed.
                        if ( mhenv_ymo.sd_path.equals(path)){
                            System.out.println("same path no change");
                            Toast.makeText(mhenv_ymo.context,"同じ保存先です",Toast.LENGTH_LONG).show();
                            return;
                        }
                        src_path = mhenv_ymo.sd_path;
                        dst_path = media_dir_list[new_select];

                        // The task's constructor shows the progress dialog at once on this UI
                        // thread, before the background copy starts.
                        new change_task(cont).execute("");
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Cancel ボタンクリック処理
                    }
                })
                .show();
        }
        super.onDialogClosed(positiveResult);
    }


    /**
     * Runs the copy off the UI thread, keeps the screen saver off meanwhile, and turns it back on
     * in onPostExecute or onCancel.
     */
    public class change_task extends AsyncTask<String,Integer,String>{
        ProgressDialog        dialog;
        Context                context;
        /**
         * Checked before each file or subdirectory is copied; once true, the copy stops at the
         * next check.
         */
        boolean                stop_f=false;
        String                diag_mes = "";

        change_task(Context context) {
            this.context = context;

            mhenv_ymo.mhe_2.screen_saver_off();
            diag_mes="データをコピーしています";

            dialog=new ProgressDialog(this.context);
            dialog.setTitle("データ保存先変更中");
            dialog.setMessage(diag_mes);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    stop_f = true;
                    Toast.makeText(change_task.this.context, "変更を中止しました", Toast.LENGTH_LONG).show();
                    mhenv_ymo.mhe_2.screen_saver_on();
                }
            });
            // Placeholder maximum; change_dir replaces it with the number of top-level entries
            // plus one.
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.show();

        }

        @Override
        protected  void onPreExecute(){
        }

        @Override
        protected String doInBackground(String... params){
            // Destination comes first, matching change_dir's (new, current) parameter order.
            change_dir(dst_path,src_path);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer...value){
            // value[0] is the index of the top-level entry being copied.
            dialog.setProgress(value[0]);

        }

        @Override
        protected void onPostExecute(String param)
        {
            try{
                dialog.dismiss();
            }catch (Exception e){
                System.out.println("dialog dismiss error move_dir");
            }
            // Marks the task finished so any recursion still checking the flag stops.
            stop_f=true;
            mhenv_ymo.mhe_2.screen_saver_on();
        }


        /**
         * Copies one file in 10 KB chunks, creating missing parent directories; returns 1 on
         * success and -1 on a null path or any exception.
         */
        int    copy(String des, String org) {
            System.out.println("file copy " + org + " to " + des);
            if (org == null) return -1;
            if (des == null) return -1;
            BufferedInputStream in=null;
            BufferedOutputStream out=null;

            byte buffer[] = new byte[10240];
            int read;
            try {
                File orgfile = new File(org);
                File desfile = new File(des);

                in = new BufferedInputStream(new FileInputStream(orgfile));
                File pfile=desfile.getParentFile();
                if ( pfile != null ){
                    if ( pfile.exists()==false ) {
                        // A mkdirs failure is only logged; the FileOutputStream below then throws
                        // and the method returns -1.
                        if (pfile.mkdirs()==false){
                            System.out.println("mk dirs error:" +des);
                        }
                    }
                }
                out = new BufferedOutputStream(new FileOutputStream(desfile));

                // Loops until read returns -1 at end of file.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                return (1);
            } catch (Exception e) {
                // Streams are closed on failure too, ignoring errors from close.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                } catch (Exception e2){
                }
                e.printStackTrace();
                System.out.println("sd copy error:" + e);
                return -1;
            }
        }

        /**
         * Recursively copies a directory's contents, mirroring subdirectories under des.
         */
        void    copy_file(String des,String org){
            String	sub_dir[];
            System.out.println("copy file "+org + " to "+des);
            File filelist = new File(org);
            sub_dir = filelist.list();
            // list() gives null when org is not a readable directory, so nothing is copied.
            if ( sub_dir == null ) return;
            for (int i=0; i < sub_dir.length; i++){
                if ( stop_f == true ) return;
                File filecheck = new File(org+"/"+sub_dir[i]);
                if ( filecheck.isDirectory() == true ) {
                    copy_file(des+"/"+sub_dir[i],org+"/"+sub_dir[i]);
                }else{
                    copy(des+"/"+sub_dir[i],org+"/"+sub_dir[i]);
                }
            }
        }

        /**
         * Copies each top-level entry under mhenv/.yomou from now_sdpath to sdpath, then switches
         * the app to sdpath.
         */
        void change_dir(String sdpath,String now_sdpath){
            // Saves current book info first, so the files being copied hold the latest state.
            book_info.save_all_info(mhenv_ymo.context);
            stop_f=false;

            System.out.println("copy file "+now_sdpath + " to "+sdpath);
            String	des2,org2;
            des2=sdpath + "mhenv/.yomou";
            org2=now_sdpath + "mhenv/.yomou";

            String[] sub_dir = null;
            File filelist;
            filelist= new File(org2);
            sub_dir = filelist.list();
            // A missing source directory is treated as empty: the loop is skipped and the switch
            // below still happens.
            if ( sub_dir == null ){
                sub_dir=new String[0];
            }
            // With 3 entries the maximum is 4 and progress reports 0, 1 and 2 during the loop.
            dialog.setMax(sub_dir.length+1);
            dialog.setProgress(0);
            for(int i=0; i<sub_dir.length; i++){
                // Returning here leaves sd_path and the saved setting unchanged.
                if ( stop_f == true ) return;
                publishProgress(i);
                File file = new File(org2+"/"+sub_dir[i]);
                if ( file.isDirectory() == true ) {
                    copy_file(des2 + "/" + sub_dir[i], org2 + "/" + sub_dir[i]);
                }else{
                    copy(des2 + "/" + sub_dir[i], org2 + "/" + sub_dir[i]);
                }
            }

            // The new root is both persisted as "sd_path_str" and used at once to reload book
            // info.
            mhenv_ymo.sd_path = sdpath;
            setting.save_setting_string(mhenv_ymo.context,"sd_path_str", mhenv_ymo.sd_path);
            book_info.load_all_info(mhenv_ymo.sd_path+"mhenv/.yomou/",mhenv_ymo.context);
        }

    }



}
