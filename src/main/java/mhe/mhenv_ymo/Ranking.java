/*
 * Summarises reading history and keeps a saved date per ranking number. get_date_ranking loads
 * history for a time range, keeps event 1 records starting inside it whose ncode lacks "_rev", and
 * lists each ncode once while summing reading time into readtime. check_alredy_saved and
 * set_saved_date share each date, stored as a setting and as decimal text in a file that serves as
 * fallback. set_ranking starts a background thread guarded by the shared exe_thread flag.
 */
package mhe.mhenv_ymo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Ranking {
	/**
	 * Sum of time2 - time1 over the records accepted by the last get_date_ranking call; reset at
	 * the start of each call.
	 */
	long readtime = 0;
	static volatile boolean exe_thread = false;

	String get_date_ranking(long stime, long etime) {
		readtime = 0;
		ymo_log log = new ymo_log();
		log.load_hist_date(mhenv_ymo.sd_path, stime, etime);
		String rst = "ncode ";
		HashMap<String, Long> hash = new HashMap<String, Long>();
		for (int i = 0; i < log.hist.size(); i++) {
			ymo_log.hist_item hist = log.hist.get(i);
			if (hist.event != 1) continue;
			if (hist.time1 < stime) continue;
			if (hist.time1 > etime) continue;
			if (hist.ncode.indexOf("_rev")>=0) continue;
			readtime += hist.time2 - hist.time1;
			// A repeated ncode overwrites its earlier duration, but only the keys are used, so
			// each ncode appears once; readtime still counts every accepted record.
			hash.put(hist.ncode, hist.time2 - hist.time1);
		}
		// HashMap order is unspecified, so the ncode order in the result can vary between runs.
		Iterator<String> it = hash.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			rst += key + " ";
		}
		return rst;
	}

	boolean check_alredy_saved(int ranking, long date) {
		long saved_date = setting.load_setting_long(mhenv_ymo.mhe_2, "RankingDate" + ranking, -1);
		// A negative value, including the -1 default for a missing setting, falls back to the
		// file; if that is absent or unparsable, saved_date stays -1 and any non-negative date
		// returns false.
		if (saved_date < 0) {
			String filename = mhenv_ymo.sd_path + "mhenv/.yomou/YMO!log/YMO!logc" + ranking + ".dat";
			BufferedInputStream fr = null;
			try {
				File file = new File(filename);
				if (file.exists()) {
					byte[] buffer = new byte[(int) file.length()];
					fr = new BufferedInputStream(new FileInputStream(file));
					fr.read(buffer);
					saved_date = Long.parseLong(new String(buffer));
					fr.close();
				}
			} catch (Exception e) {
				System.out.println("sd write error ranking log:" + e);
				try {
					// fr may still be null here; the empty catch absorbs that as well as a failed
					// close.
					fr.close();
				} catch (Exception e2) {
				}
			}
		}
		if (date <= saved_date) return true;
		return false;
	}

	/**
	 * Writes the date to both stores, so check_alredy_saved can read it from either.
	 */
	void set_saved_date(int ranking, long date) {
		setting.save_setting_long(mhenv_ymo.mhe_2, "RankingDate" + ranking, date);

		String filename = mhenv_ymo.sd_path + "mhenv/.yomou/YMO!log/YMO!logc" + ranking + ".dat";
		byte[] buffer = (date + "").getBytes();

		BufferedOutputStream fw = null;
		try {
			File file = new File(filename);
			File fileDir = file.getParentFile();
			if (fileDir != null && !fileDir.exists()) {
				if (!fileDir.mkdirs()) {
					System.out.println("directory cant create:" + filename);
				}
			}
			fw = new BufferedOutputStream(new FileOutputStream(file));

			fw.write(buffer);
			fw.close();
		} catch (Exception e) {
			System.out.println("sd write error ranking log:" + e);
			try {
				fw.close();
			} catch (Exception e2) {
			}
		}
	}

	void set_ranking() {
		if (exe_thread) return;
		// Set before the thread starts so a call made meanwhile returns at once; run clears it
		// when done.
		exe_thread = true;
		ranking_th th = new ranking_th();
		th.start();
	}
	class ranking_th extends Thread {
		public void run() {
			try {
			exe_thread = true;


			exe_thread = false;
		} catch (Exception e) {
			System.out.println("ranking th error:");
			e.printStackTrace();
		}
		}
		}
}
