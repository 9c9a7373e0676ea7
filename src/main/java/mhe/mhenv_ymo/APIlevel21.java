/*
 * Lists the app's external media directories as path strings ending in "/" (API level 21 and up).
 * Null entries are skipped. An empty array comes back when the platform returns none or building
 * the list fails.
 */
package mhe.mhenv_ymo;

import android.annotation.TargetApi;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class APIlevel21 {
	@TargetApi(21)
	String[] get_media_dir(Context con) {
		File[] tmp_dirs;
		String dir_list[] = new String[] {};

		tmp_dirs = con.getExternalMediaDirs();
		if (tmp_dirs != null) {
			try {
				final List<String> mounts = new ArrayList<String>();

				for (int i = 0; i < tmp_dirs.length; i++) {
					if (tmp_dirs[i] == null)
						continue;
					mounts.add(tmp_dirs[i].getPath() + "/");
				}
				dir_list = new String[mounts.size()];
				dir_list = mounts.toArray(dir_list);
			} catch (Exception e) {
				System.out.println("get sd card list error:" + e);
			}
		}
		return dir_list;
	}
}
