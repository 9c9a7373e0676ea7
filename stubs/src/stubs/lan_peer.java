package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in, not the real thing: the other phone of the LAN transfer (tcp_access) can't be had here.
// It speaks tcp_access's protocol: each message is a 4-byte little-endian length and the bytes; per file
// "FILENAME", the path under sd_path, "FILE", a 4-byte little-endian size and the bytes; at the end "DATAEND".
public class lan_peer {
	// the receiving phone: takes one sender on ss and returns the files it got (path -> bytes)
	public static Map<String, byte[]> recive(ServerSocket ss) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try (Socket s = ss.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				String cmd = new String(read(in), StandardCharsets.UTF_8);
				if (cmd.equals("DATAEND")) return files;
				String name = new String(read(in), StandardCharsets.UTF_8);
				read(in);//"FILE"
				files.put(name, read(in));
			}
		}
	}

	// the sending phone: connects to host:port (retrying until the receiver listens) and sends the files
	// root/names[i] as names[i]; between runs after each file, so a test can act midway
	public static void send(String host, int port, File root, String[] names, Runnable between) throws Exception {
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket(host, port);
			} catch (IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		try (OutputStream out = s.getOutputStream()) {
			for (String n : names) {
				write(out, "FILENAME".getBytes(StandardCharsets.UTF_8));
				write(out, n.getBytes(StandardCharsets.UTF_8));
				write(out, "FILE".getBytes(StandardCharsets.UTF_8));
				write(out, Files.readAllBytes(new File(root, n).toPath()));
				out.flush();
				if (between != null) between.run();
			}
			write(out, "DATAEND".getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			//受信側が中止して切断した
		}
		s.close();
	}

	static byte[] read(DataInputStream in) throws IOException {
		int n = Integer.reverseBytes(in.readInt());
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static void write(OutputStream out, byte[] b) throws IOException {
		int n = b.length;
		out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
		out.write(b);
	}
}
