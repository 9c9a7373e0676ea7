/*
 * Sends a request string as a UTF-8 POST body and returns the response text. The target URL is
 * chosen from the user named on the request's second line. get_user extracts that line, and
 * post_data picks the URL, writes the body, reads every response line and returns null on failure.
 */
package mhe.mhenv_ymo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 *Google App Engineとのアクセスクラス
 */
public class gae_access {

	static String gae_url = "http://app-server.example/api";
	static String gae_url_yomou = "http://cache-server.example/api";//yomouキャッシュ
	
	/*-----------------------------------------
	 * リクエストからユーザー名を取得するメソッド
	 * ----------------------------------------*/
	static String get_user(String req){
		// The user is the text between the first and second newline. For example,
		// "cmd\nyomou\nrest" gives "yomou". Null input, or input with fewer than two newlines,
		// gives "".
		if(req == null)return "";
		int pos = req.indexOf("\n");
		if(pos < 0)return "";
		int pos2 = req.indexOf("\n", pos + 1);
		if(pos2 < 0)return "";
		return req.substring(pos + 1,pos2);
	}
	
	
/*-----------------------------------------
 * ここからGAEとの同調のためのメソッド
 * ----------------------------------------*/
	public static String post_data(String req) {

		//アクセスアドレス
		String gae_url_ = gae_url;
		String user = get_user(req);

		// The match is exact and case-sensitive; any other user, including "", goes to gae_url.
		if(user.equals("yomou")){
			//ユーザがyomouの場合はキャッシュ環境を利用
			gae_url_ = gae_url_yomou;
			System.out.println("set gae address for user yomou:" + gae_url_);
		}
		
		try {
			URL url = new URL(gae_url_);
			URLConnection conn = url.openConnection();
			// With output enabled, the connection sends a POST, and the body must be written
			// before the response is read.
			conn.setDoOutput(true);

			// HTTPヘッダ
			conn.setRequestProperty("User-Agent", "MHENV_YMO URLConnection");
			conn.setRequestProperty("Accept-Language", "ja");

			// POSTデータ(コンテンツイメージ)送信
			OutputStream os = conn.getOutputStream();
			PrintStream ps = new PrintStream(os, false, "UTF-8");
			ps.print(req);
			// Closing the stream finishes the body before getInputStream asks for the response.
			ps.close();

			// コンテンツ取得
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			String result = "";

			try {
				while ((line = br.readLine()) != null) {
					// Every line gets a trailing "\n", so a non-empty result ends with a newline
					// and an empty response gives "".
					result += line + "\n";
				}
			} finally {
				br.close();
			}

			// 送信結果を文字列で返す
			return result;

		} catch (MalformedURLException e) {
			// 無効なURL形式
			System.out.println("Invalid URL format: " + gae_url_);
			// Both failure paths return null, which callers can tell apart from an empty response
			// "".
			return null;
		} catch (IOException e) {
			// データの送受信に失敗
			System.out.println("Can't connect to " + gae_url_);
			e.printStackTrace();
			return null;
		}

	}

}
