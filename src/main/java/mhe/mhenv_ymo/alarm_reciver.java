/*
 * Handles the "YMO_ALARM" broadcast by holding a partial wake lock and starting check_intentserv,
 * as a foreground service on Oreo or later and as a plain service before that. The lock lives in a
 * static field, so the public releaseWakeLock can drop it from elsewhere; a failed start is logged
 * to a file and the lock is released at once.
 */
package mhe.mhenv_ymo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class alarm_reciver extends BroadcastReceiver {

	private static PowerManager.WakeLock wl = null;

	public static void releaseWakeLock() {
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		wl = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored before the action check, so every broadcast received updates the shared context.
		mhenv_ymo.context = context.getApplicationContext();

		String action = intent.getAction();
		if (action == null || action.compareTo("YMO_ALARM") != 0) {
			return;
		}

		System.out.print("alarm intent:" + intent.getAction());
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Dropping any lock left by an earlier alarm first keeps at most one lock held through
		// this field.
		releaseWakeLock();
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmReceiver");
		wl.acquire(30 * 60 * 1000L); // check_intentserv releases it, at the latest after 30 minutes

		Intent intent_ref = new Intent(context, check_intentserv.class);
		// check start intentservice

		try {
			if (c_notification.isOreoOrLater()) {
				context.startForegroundService(intent_ref);
				System.out.println("startForeGround broad cast");
			} else {
				context.startService(intent_ref);
				System.out.println("startService broad cast");
			}
		} catch (Exception e) {
			check_intentserv.apend_file(mhenv_ymo.sd_path + "mhenv/check.txt", "broad cast intent error:" + e);
			releaseWakeLock();
		}
	}
}
