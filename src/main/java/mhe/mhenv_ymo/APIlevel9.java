/*
 * Lists the mount paths of removable storage volumes, each ending in "/" and stored once. On API
 * 24+ volumes come from getStorageVolumes; earlier, getVolumeList is called by reflection. If no
 * path is found, including after an exception, the colon-separated SECONDARY_STORAGE environment
 * variable is used instead.
 */
package mhe.mhenv_ymo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

public class APIlevel9 {
	// 取り外し可能なストレージ(SDカード)のパス一覧 ("/"終わり)
	@TargetApi(30)
	String[] getRemovableStoragePaths(Context con) {
		ArrayList<String> mounts = new ArrayList<String>();
		try {
			StorageManager sm = (StorageManager) con.getSystemService(Context.STORAGE_SERVICE);
			Object[] vols;
			if (Build.VERSION.SDK_INT >= 24) {
				vols = sm.getStorageVolumes().toArray();
			} else {
				// API23以前は非公開のgetVolumeList()
				vols = (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
			}
			for (int i = 0; vols != null && i < vols.length; i++) {
				Object v = vols[i];
				// isRemovable is called by reflection so one loop handles both the StorageVolume
				// list and the objects from getVolumeList; null entries are skipped.
				if (v == null || !((Boolean) v.getClass().getMethod("isRemovable").invoke(v))) continue;
				String path = null;
				if (Build.VERSION.SDK_INT >= 30) {
					File dir = ((StorageVolume) v).getDirectory();
					// getDirectory can return null for a volume that is not mounted, leaving path
					// null so add_path ignores it.
					if (dir != null) path = dir.getPath();
				} else {
					path = (String) v.getClass().getMethod("getPath").invoke(v);
				}
				add_path(mounts, path);
			}
		} catch (Exception e) {
			// A failure part way through stops the loop, but paths already added are kept.
			System.out.println("get removable storage error:" + e);
		}
		if (mounts.isEmpty()) {
			String env = System.getenv("SECONDARY_STORAGE");
			if (env != null) {
				String[] list = env.split(":");
				for (int i = 0; i < list.length; i++) add_path(mounts, list[i]);
			}
		}
		return mounts.toArray(new String[mounts.size()]);
	}

	private static void add_path(ArrayList<String> mounts, String path) {
		// Null or blank paths are ignored; "/mnt/sd" and "/mnt/sd/" both become "/mnt/sd/", so it
		// is stored only once.
		if (path == null || path.trim().length() == 0) return;
		path = path.trim();
		if (!path.endsWith("/")) path += "/";
		if (!mounts.contains(path)) mounts.add(path);
	}
}
