/*
 * Moves the files under sd_path + "mhenv/.yomou/" from one device to another over a single TCP
 * connection on port 9012. The sender connects with send_data and walks that tree. The receiver
 * waits with recive_data for one connection within 15 seconds. Every field on the wire is a 4-byte
 * little-endian length followed by that many bytes. Each file goes as the strings FILENAME, its
 * path relative to sd_path, and FILE, then the file length and contents, and DATAEND ends the
 * stream; tcp_access_run is 1 while either side runs, and tcp_access_stop, checked between steps,
 * cuts a transfer short.
 */
package mhe.mhenv_ymo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;

public class tcp_access{
  /**
   * Both sides use this port: the receiver listens on it and the sender connects to it.
   */
  static int port = 9012;
  static int tcp_access_run;
  /**
   * When set, the receive methods return null or -1 and the send methods return at their next
   * check, so the peer gets a partial stream.
   */
  static boolean tcp_access_stop;

  // mhenv text ファイルの root のパスであるかを確認してパス文字列を返す
  static String get_mhe_path_name(String path){
    // Returns null for any path outside sd_path; for example, sd_path + "mhenv/.yomou/a.txt"
    // yields "mhenv/.yomou/a.txt", which the receiver prepends to its own sd_path.
    if(! path.startsWith(mhenv_ymo.sd_path)) return null;

    return path.substring(mhenv_ymo.sd_path.length());
  }

  /**
   * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
   * is none or the lookup throws.
   */
  static String get_ip(){
    try {
      Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      String ipAddr = null;
      // The ipAddr == null test ends the outer loop once the inner break has found an address.
      while (ipAddr == null && en.hasMoreElements()) {
        NetworkInterface nif = en.nextElement();
        Enumeration<InetAddress> inet = nif.getInetAddresses();
        while (inet.hasMoreElements()) {
          InetAddress ia = inet.nextElement();
          if(ia instanceof Inet4Address){
            if(!ia.isLoopbackAddress()) {
              ipAddr = ia.getHostAddress();
              break;
            }
          }
        }
      }
      return ipAddr;
    }
    catch (Exception e) {
      System.out.println("getLocalIpAddress: "+ e.toString());
      return null;
    }
  }
  /**
   * Reads one length-prefixed field. It returns null only when tcp_access_stop is set, and it
   * throws if the stream ends inside the 4-byte header.
   */
  static byte[] recive_data_byte_array(InputStream in) throws Exception{
    int r, r0, r1, r2, r3, total, total_size;
    if(tcp_access_stop) return null;

    /* 4 byte little endian length */
    r0 = in.read();
    if(r0 < 0) throw new Exception();
    total_size = r0 & 0xff;
    r1 = in.read();
    if(r1 < 0) throw new Exception();
    // Each mask keeps a byte in its own position; for example, bytes 44 1 0 0 give 44 + 256 = 300.
    total_size += (r1 << 8) & 0xff00;
    r2 = in.read();
    if(r2 < 0) throw new Exception();
    total_size += (r2 << 16) & 0xff0000;
    r3 = in.read();
    if(r3 < 0) throw new Exception();
    total_size += (r3 << 24) & 0xff000000;

    System.out.println("get data len:" + total_size);
    System.out.println("" + r0 + " " + r1 + " " + r2 + " " + r3);
    /* 長さは相手の申告なので、届いた分だけ領域を広げる */
    byte[] data = new byte[Math.min(total_size, 500000)];

    total = 0;
    while(true){
      // The buffer grows only when it is full and still short of the declared size, doubling but
      // capped at that size: for 1,200,000 bytes it goes 500,000, then 1,000,000, then 1,200,000.
      if(total == data.length && total < total_size) data = Arrays.copyOf(data, (int)Math.min(total_size, 2L * total));
      // Once data is full the requested length is 0, so read returns 0 and the loop ends; the loop
      // also ends when the peer closes the stream.
      r = in.read(data, total, data.length - total);
      if(r <= 0){
        break;
      }
      if(tcp_access_stop) return null;
      total += r;
    }
    return data;
  }

  static String recive_data_string(InputStream in) throws Exception{
    byte[] utf = recive_data_byte_array(in);
    if(utf == null) return null;

    // The bytes are decoded with the platform default charset.
    return new String(utf);
  }

  /**
   * Writes one file body to fn, read as a 4-byte little-endian size followed by that many bytes.
   * Any existing file is replaced and missing parent directories are created.
   */
  static void recive_data_file(InputStream in, String fn) throws Exception{
    final String fn_v;
    int r, total, file_size;
    OutputStream out = null;
    OutputStream bo = null;
    byte[] recive_b;
    if(tcp_access_stop) return;

    try{
      r = in.read();
      if(r < 0) throw new Exception();
      file_size = r & 0xff;
      r = in.read();
      if(r < 0) throw new Exception();
      file_size += (r << 8) & 0xff00;
      r = in.read();
      if(r < 0) throw new Exception();
      file_size += (r << 16) & 0xff0000;
      r = in.read();
      if(r < 0) throw new Exception();
      file_size += (r << 24) & 0xff000000;

      System.out.println("recive file len:" + file_size);

      if(sd_access.exist_file(fn) > 0){
	sd_access.del_file(fn);
      }

      File path = new File(fn);

      path = path.getParentFile();
      
      if((path != null) && (! path.exists())) { 
	path.mkdirs();
      }

      fn_v = fn;
      try{
	// The update is posted to the UI handler so the receive dialog changes on the handler's
	// thread; a failure there is ignored and the transfer goes on.
	mhenv_ymo.mhandler.post(new Runnable(){
	    public void run() {
	      try{
		mhenv_ymo.mhe_2.recive_ad.setMessage(fn_v);
		mhenv_ymo.mhe_2.recive_ad.setTitle("データ受信中です");
	      }
	      catch(Exception ee){}
	    }});
      }
      catch(Exception e){}

      try{
	out = new FileOutputStream(fn);
      }
      catch (FileNotFoundException e) {
	byte[] bt = fn.getBytes();

	System.out.println("file name too long:" + bt.length + " " +
			   fn.length() + " " + fn);
	/* retry with the name cut to 119 characters */
	if(bt.length >= 119){
	  String fn2 = fn.substring(0, 119);
	  System.out.println(" cut:" + fn2.length() + " " + fn2);
	  out = new FileOutputStream(fn2);
	}

	// If the name is shorter than 119 bytes, no retry is made and the original exception is
	// rethrown.
	if(out == null){
	  System.out.println("file name error in tcp trans");
	  throw e;
	}
      }
      bo = new BufferedOutputStream(out);

      total = 0;
      recive_b = new byte[500000];
      while(true){
	if(tcp_access_stop){
	  break;
	}
	if(total >= file_size){
	  if(total != file_size){
	    System.out.println("recive ng:" + total);
	    break;
	  }
	  System.out.println("recive ok:" + total);
	  break;
	}
	// Each read asks for at most the bytes still owed, so it never consumes the next command; for
	// example, 1,200,000 bytes take reads of at most 500,000, 500,000 and 200,000.
	r = in.read(recive_b, 0, (total + 500000) > file_size ?
		    (file_size - total) : 500000);

	bo.write(recive_b, 0, r);
	total += r;
      }
    }
    finally{
      // Closing bo flushes its buffered bytes before out is closed.
      try{
	bo.close();
	out.close();
      }
      catch(Exception e){}
    }
  }

  /**
   * Handles FILENAME/name/FILE groups until DATAEND and then returns 1. Any other command, a null
   * string or a set stop flag returns -1 and leaves later files unread.
   */
  static int recive_all_file(InputStream in) throws Exception{
    while(true){
      String command, filename;
      if(tcp_access_stop) return -1;

      command = recive_data_string(in);
      if(command == null){
	System.out.println("command recive error");
	return -1;
      }
      System.out.println("recive command:" + command);

      if(command.equals("FILENAME")){
	filename = recive_data_string(in);
	if(filename == null){
	  System.out.println("recive file name error");
	  return -1;
	}
	System.out.println("recive filename:" + filename);
	if(tcp_access_stop) return -1;

	command = recive_data_string(in);
	if(command == null){
	  System.out.println("command recive error");
	  return -1;
	}
	if(tcp_access_stop) return -1;

	filename = mhenv_ymo.sd_path + filename;
	// sd_path の外を指すファイル名は受け付けない
	if(! new File(filename).getCanonicalPath().startsWith(new File(mhenv_ymo.sd_path).getCanonicalPath() + File.separator)){
	  System.out.println("recive file name error:" + filename);
	  return -1;
	}
	if(command.equals("FILE")){
	  recive_data_file(in, filename);
	}
	else{
	  System.out.println("recive file command error" + command);
	  return -1;
	}
	// The loop goes on to the next command; only DATAEND reaches the break.
	continue;
      }else if(command.equals("DATAEND")){
	System.out.println("recive ok");
      }
      else{
	System.out.println("recive cmd error FILENAME:" + command);
	return -1;
      }
      break;
    }
    return 1;
  }

  /**
   * Waits up to 15 seconds for one client, receives everything it sends and returns
   * recive_all_file's result, or -1 on a timeout or any exception.
   */
  static int recive_data() {
    ServerSocket sersock = null;
    Socket sock = null;
    InputStream in;
    int ret;

    tcp_access_run = 1;
    ret = -1;
    try {
      sersock = new ServerSocket(port);
      System.out.println("クライアントからの接続を待ち");
      sersock.setSoTimeout(15000);
      sock = sersock.accept();
      System.out.println("クライアント接続。");
      in = sock.getInputStream();
      ret = recive_all_file(in);
      sock.close();
      sersock.close();
    }catch(Exception e){
      e.printStackTrace();
      try{ if(sock != null) sock.close();
	sersock.close();
      }catch(Exception m){}
    }

    // The flag is reset on both the success and the failure path, and then the receive dialog is
    // dismissed, with any error ignored.
    tcp_access_run = 0;
    try{
      mhenv_ymo.mhe_2.recive_ad.dismiss();
    }
    catch(Exception e){}

    return ret;
  }

  /**
   * Writes utf.length as 4 little-endian bytes before the bytes themselves, the format that
   * recive_data_byte_array reads.
   */
  static void send_data_byte_array(OutputStream out, byte[] utf) throws Exception{
    int send_size;
    send_size = utf.length;

    out.write((byte)(send_size & 0xff));
    out.write((byte)((send_size >> 8) & 0xff));
    out.write((byte)((send_size >> 16) & 0xff));
    out.write((byte)((send_size >> 24) & 0xff));
    out.write(utf);
  }

  static void send_data_string(OutputStream out, String str) throws Exception{
    byte[] utf;

    utf = UtfToByte.getUtf8(str);
    send_data_byte_array(out, utf);
  }
  /**
   * If sd_access.get_size gives a negative size, nothing is sent.
   */
  static void send_data_file(OutputStream out, String filename) throws Exception{
    int send_size, total, r;
    byte[] send_b;
    send_size = sd_access.get_size(filename);
    if(send_size < 0) return;
    /* send file size */
    out.write((byte)(send_size & 0xff));
    out.write((byte)((send_size >> 8) & 0xff));
    out.write((byte)((send_size >> 16) & 0xff));
    out.write((byte)((send_size >> 24) & 0xff));

    FileInputStream in = new FileInputStream(filename);
    BufferedInputStream bi = new BufferedInputStream(in);

    total = 0;
    send_b = new byte[500000];
    while(true){
      // Stopping here puts fewer bytes on the wire than the size already announced.
      if(tcp_access_stop) break;
      r = bi.read(send_b, 0, 500000);
      if(r < 0){
	if(total != send_size) System.out.println("send data read error");
	break;
      }
      out.write(send_b, 0, r);
      total += r;
    }
    bi.close();
    in.close();
  }

  /**
   * Sends nothing for files outside sd_path, for names that UtfToByte.getUtf8 returns null for,
   * and for files with a negative size. The name sent is the one relative to sd_path, not the full
   * path.
   */
  static void send_file(OutputStream out, String filename, final String ip) throws Exception{
    System.out.println("send:" + filename);
    final String fn;

    fn = get_mhe_path_name(filename);
    if(fn == null) return;
    if(UtfToByte.getUtf8(fn) == null) return;

    if(sd_access.get_size(filename) < 0) return;

    try{
      mhenv_ymo.mhandler.post(new Runnable(){
	  public void run() {
	    mhenv_ymo.mhe_2.send_text_view.setText("送信先:" + ip + "\n" +
						   fn);
	  }});
    }
    catch(Exception e){}

    send_data_string(out, "FILENAME");
    if(tcp_access_stop) return;
    send_data_string(out, fn);
    if(tcp_access_stop) return;
    send_data_string(out, "FILE");
    if(tcp_access_stop) return;
    send_data_file(out, filename);
  }

  /**
   * Entries ending in "/" are walked recursively with dirname + entry as the new prefix, so
   * dirname must end in "/".
   */
  static void send_all_file(OutputStream out, String dirname, String ip) throws Exception{
    String[] files = sd_access.get_sd_file_list(dirname);
    for(int i = 0; i < files.length; i++){
      if(tcp_access_stop) return;
      if(files[i].endsWith("/"))
	send_all_file(out, dirname + files[i], ip);
      else
	send_file(out, dirname + files[i], ip);
    }
  }

  /**
   * Connects to ip, sends the whole sd_path + "mhenv/.yomou/" tree and then DATAEND. Exceptions
   * are printed and swallowed; either way tcp_access_run returns to 0 and the send dialog is
   * dismissed.
   */
  static void send_data(String ip) {
    Socket sock = null;
    OutputStream out = null;

    tcp_access_run = 1;
    try {
      sock = new Socket(ip, port);
      out = sock.getOutputStream();
      send_all_file(out, mhenv_ymo.sd_path + "mhenv/.yomou/", ip);
      send_data_string(out, "DATAEND");
      out.close();
      sock.close();
    } catch(Exception e){
      try{ out.close(); sock.close(); }
      catch(Exception m){}
      System.out.println("Exception: "+ e);
    }
    tcp_access_run = 0;
    try{
       mhenv_ymo.mhe_2.send_ad.dismiss();
    }
    catch(Exception e){}
  }
}
