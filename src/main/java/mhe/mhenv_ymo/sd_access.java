/*
 * Static helpers for working with files by path: whole-file read and write, copy, delete, rename,
 * existence and size checks, directory listing and reading a byte range. Most helpers catch their
 * own exceptions and print a message. They report failure through the return value (false, null or
 * -1) instead of throwing, so callers must check what they get back.
 */
package mhe.mhenv_ymo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class sd_access {

	/**
	 * Returns false for a null name or for any failure to open or write. An existing file is
	 * overwritten.
	 */
	static boolean write_data(String filen, byte[] dt) {
		boolean ret_f = true;
		if (filen == null) {
			return false;
		}
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(filen));
			out.write(dt);
			out.close();
		} catch (Exception ex) {
			System.out.println("sd write error:");
			ex.printStackTrace();
			try {
				out.close();
			} catch (Exception e) {
				ex.printStackTrace();
			}
			ret_f = false;
		}
		return (ret_f);
	}

	/**
	 * Sizes the buffer from the file length and reads exactly that many bytes. A missing or
	 * unreadable file gives null, and an empty file gives a zero-length array.
	 */
	static byte[] read_data(String filen) {
		byte[] dat = null;
		if (filen == null) {
			return (null);
		}
		try {
			File in_f = new File(filen);
			dat = new byte[(int) in_f.length()];
			InputStream in = new FileInputStream(in_f);
			new DataInputStream(in).readFully(dat);
			try {
				in.close();
			} catch (Exception ex) {
				System.out.println("file close error");
			}
		} catch (Exception ex) {
			dat = null;
			System.out.println("sd open error:" + ex);
		}
		return (dat);
	}

	static void log_file(String in_str) {
	}

	/**
	 * Returns 1 on success, or -1 if opening, copying or closing fails. Missing parent folders of
	 * the target are created first; if that fails, only a message is printed here.
	 */
	static int file_copy(String from_str, String to_str) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int ret = 1;
		try {
			File from_f = new File(from_str);
			File to_f = new File(to_str);
			File dir_f = to_f.getParentFile();
			if (dir_f != null) {
				if (!dir_f.exists()) {
					if (!dir_f.mkdirs()) {
						System.out.println("mk dirs error:" + to_str);
					}
				}
			}
			fis = new FileInputStream(from_f);
			fos = new FileOutputStream(to_f);
			byte[] buf = new byte[1024];
			int read_size = 0;
			// Copies in 1024-byte blocks and writes only the bytes actually read, so the last
			// partial block is not padded.
			while ((read_size = fis.read(buf)) != -1) {
				fos.write(buf, 0, read_size);
			}
		} catch (Exception ex) {
			System.out.println("file copy error1:" + from_str + " to " + to_str
					+ ":" + ex);
			ret = -1;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				System.out.println("file copy error2:" + from_str + " to "
						+ to_str + ":" + ex);
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * The boolean from File.delete is not used, so 1 means only that no exception occurred, not
	 * that a file was removed.
	 */
	static int del_file(String file_str) {
		int ret = 1;
		try {
			File del_f = new File(file_str);
			del_f.delete();
		} catch (Exception ex) {
			System.out.println("file delete  error:" + ex);
			ret = -1;
		}
		return ret;
	}

	/**
	 * As with del_file, the result of renameTo is not used, so 1 only means nothing threw.
	 */
	static int change_file_name(String old_name, String new_name) {
		int ret = 1;
		try {
			File old_f = new File(old_name);
			File new_f = new File(new_name);
			old_f.renameTo(new_f);
		} catch (Exception ex) {
			System.out.println("file rename  error:" + ex);
			ret = -1;
		}
		return ret;
	}

	static int exist_file(String file_str) {
		int ret = 1;
		try {
			File chk_f = new File(file_str);
			if (chk_f.exists() == false) {
				ret = -1;
			}
		} catch (Exception ex) {
			System.out.println("file exist check error:" + ex);
			ret = -1;
		}
		return ret;
	}

	/**
	 * Returns the length in bytes, or -1 when the file is missing or the check throws.
	 */
	static int get_size(String file_str) {
		  int ret=-1;
		  try{
		   File in_file = new File(file_str); 
		   if(in_file.exists()){
		    ret=(int)in_file.length();
		   }
		  }catch(Exception ex){
		   System.out.println("file exist check error:"+ex);
		  }
		  return ret;
		 }

	/**
	 * Returns entry names, with a trailing slash on directories, or null when the path cannot be
	 * listed as a directory.
	 */
	static String[] get_sd_file_list(String path) {
		String ret[];
		File file_ay[];
		try {
			File in_dir = new File(path);
			file_ay = in_dir.listFiles();
		} catch (Exception ex) {
			System.out.println("get sd list error");
			return null;
		}
		if (file_ay == null) {
			return null;
		}
		ret = new String[file_ay.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = file_ay[i].getName();
			if (file_ay[i].isDirectory()) {
				ret[i] = ret[i] + "/";
			}
		}
		return (ret);
	}

	/**
	 * Reads at most size bytes starting at offset. A single read may fill only part of the array
	 * and leave the rest zero. Null is returned at end of file or on error.
	 */
	static byte[] read_file(String file_str, long offset, int size) {
		RandomAccessFile f = null;
		byte data[] = null;
		try {
			f = new RandomAccessFile(file_str, "r");
			f.seek(offset);
			data = new byte[size];
			if (f.read(data) < 0) {
				System.out.println("file read error(r -1):" + file_str);
				return (null);
			}
			f.close();
		} catch (Exception ex) {
			System.out.println("file read error(r):" + file_str + " " + offset
					+ " " + size);
			try {
				f.close();
			} catch (Exception e) {
			}
			return (null);
		}
		return data;
	}

}
