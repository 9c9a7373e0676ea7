/*
 * Builds and posts a status-bar notification as soon as it is constructed, then lets the caller
 * update its title and text or remove it under the same ID. On Android 8.0 and later, it first
 * registers a low-importance channel named by Channel. Tapping the notification opens the
 * mhenv_ymo activity. When a stop action string is given, a button sends that action to the same
 * activity; otherwise default lights are enabled. The builder is kept so that later updates reuse
 * all its other settings.
 */
package mhe.mhenv_ymo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class c_notification {
    PendingIntent pendingIntent;
    Notification notfi;
    NotificationManager manager=null;
    Notification.Builder builder;

    int ID;
    String Channel;
    String Title;
    String Text;
    String Ticker;

    c_notification(Context context,String Channel,int ID,String Title,String Text,String ticker,String stop_action) {

        if(manager==null) manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //Oreo用
        if (isOreoOrLater()) {
            NotificationChannel mChannel = null;

            // 通知チャンネルの作成
            mChannel = new NotificationChannel(Channel, Channel, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
        }

        this.Channel=Channel;
        this.ID=ID;
        this.Ticker=ticker;
        this.Title=Title;
        this.Text=Text;

        Intent intent = new Intent(context, mhenv_ymo.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if(isOreoOrLater())builder=new Notification.Builder(context,Channel);
        else                builder = new Notification.Builder(context);

        if(stop_action!=null) {
            Intent stop_intent = new Intent(context, mhenv_ymo.class);
            stop_intent.setAction(stop_action);
            // The request code is the action's hash, so stop actions with different strings get
            // separate PendingIntents.
            PendingIntent stop_pi = PendingIntent.getActivity(context, stop_action.hashCode(), stop_intent, 0);

            // API 20 and later use Notification.Action, API 16 to 19 use the older addAction
            // overload, and below 16 no stop button is added.
            if (Build.VERSION.SDK_INT >= 20) {
                Notification.Action stop_action2 = new Notification.Action(R.drawable.action_stop, "停止", stop_pi);
                builder.addAction(stop_action2);
            } else if (Build.VERSION.SDK_INT >= 16) {
                builder.addAction(R.drawable.action_stop, "停止", stop_pi);
            }
        }else{
            builder.setDefaults(Notification.DEFAULT_LIGHTS);//ライトを点灯する
        }

        notfi = builder.setAutoCancel(true).setContentTitle(Title).setContentText(Text).setTicker(ticker).setSmallIcon(R.drawable.icon).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).build();
        manager.notify(ID, notfi);
    }


    /**
     * Rebuilds from the saved builder and reposts under the same ID, which replaces the shown
     * notification. The second argument becomes the content text, and failures are only logged.
     */
    void set_notifi(String Title, String Ticker) {
        this.Title=Title;
        this.Text=Ticker;
        try {
            Notification notification = builder.setContentText(Ticker).setContentTitle(Title).build();
            manager.notify(ID, notification);
        } catch (Exception e) {
            System.out.println("noti error:"+e);
            e.printStackTrace();
        }
    }

    void cancel() {
        manager.cancel(ID);
    }


    //Oreo or Later
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
