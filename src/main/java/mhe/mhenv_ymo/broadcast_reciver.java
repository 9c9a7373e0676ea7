/*
 * Stores the application context in the shared mhenv_ymo.context, then reloads settings through
 * setting.load_setting with argument 1 for any broadcast that carries an action.
 */
package mhe.mhenv_ymo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//ブロードキャストを受信して設定を読み込む
public class broadcast_reciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        mhenv_ymo.context=context.getApplicationContext();
        String action=intent.getAction();
        System.out.println("YMO! recived broadcast:"+action);

        if (action==null) return;

        //setting読み込み
        setting.load_setting(context, 1);

    }
}
