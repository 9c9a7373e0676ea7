/*
 * Checks crash reporting end to end. A simulated uncaught exception makes the app write a report
 * file under external storage. The next launch offers that report in a dialog, and its positive
 * button uploads the report to the crash_upload stub and deletes the file. The default
 * uncaught-exception handler is shared by the whole JVM, so the test saves it first and puts it
 * back in the finally block for later tests.
 */
package mhe.mhenv_ymo;

import static mhe.mhenv_ymo.test_util.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.crash_upload;

//異常終了の報告（送信先は stubs の代役）
@RunWith(RobolectricTestRunner.class)
public class bug_report_Test {
	@Test
	public void crash_is_offered_on_next_start_and_sent() throws Exception {
		crash_upload.start();
		crash_upload.reports.clear();
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});//端末の既定の処理
		try {
			start();
			// Calling the current default handler directly stands in for a crash without throwing
			// anything. By this point start() is expected to have replaced the handler set just
			// above.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("テスト用の異常"));
			File report = new File(Environment.getExternalStorageDirectory(), "mhenv/mhenv_ymo_bug_report.txt");
			assertTrue(report.exists());

			start();
			AlertDialog d = null;
			for (Dialog x : ShadowDialog.getShownDialogs()) {
				if (x instanceof AlertDialog && "バグレポート".equals(shadowOf((AlertDialog) x).getTitle().toString())) d = (AlertDialog) x;
			}
			click(d, DialogInterface.BUTTON_POSITIVE);
			wait_for(() -> !report.exists());
			assertEquals(1, crash_upload.reports.size());
			Map<String, String> r = crash_upload.reports.get(0);
			assertEquals("YMO!", r.get("appli"));
			// Patterns M and d print no leading zero, and the trailing space ends the date. So a
			// report from the 5th of month 3 must begin with the year followed by "/3/5 ".
			assertTrue(r.get("bug").startsWith(new SimpleDateFormat("yyyy/M/d ").format(new Date())));//月は1から
			assertTrue(r.get("bug").contains("Exception:java.lang.IllegalStateException: テスト用の異常"));
			assertFalse(report.exists());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(prev);
		}
	}
}
