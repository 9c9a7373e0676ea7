/*
 * Wraps AlarmManager.setAndAllowWhileIdle, an API level 23 call that lets the alarm fire while the
 * device is idle.
 */
package mhe.mhenv_ymo;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;

public class APIlevel23 {
	
	@TargetApi(23)
	void set_alarm(AlarmManager alarm,int RTC_WAKEUP,long alarm_time,PendingIntent pi){
	    alarm.setAndAllowWhileIdle(RTC_WAKEUP, alarm_time, pi);	
	}
}
