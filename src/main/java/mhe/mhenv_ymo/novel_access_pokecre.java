/*
 * Builds this site's page URLs as the site root plus the work number, which is the ncode after the
 * prefix in novel_access.novel_ncode for site_pokecre; the author URL uses writter_id instead. The
 * list methods return null and the count methods -1, and the page and download methods only log a
 * message and return null or -1.
 */
package mhe.mhenv_ymo;

import android.content.Context;

// ポケクリ(https://pkcr.jp/)のページ構成は不明なため、novel_access_ilandと同様にURL生成のみ行い、取得・ダウンロードはエラーを返す
public class novel_access_pokecre {

	// ncodeから接頭辞(n_pkcr)を除いた作品番号を取得する
	static String get_ncode(String ncode_str){
		try{
			// Input shorter than the prefix, or null, throws; the error is caught and logged, and
			// null is returned.
			return ncode_str.substring(novel_access.novel_ncode[novel_access.site_pokecre].length());
		}catch(Exception e){
			System.out.println("ncode change error:"+ncode_str);
			return null;
		}
	}
	static String get_ncode_page_url(int server,String ncode,String serv){
		return "https://pkcr.jp/"+get_ncode(ncode)+".html";
	}
	static String get_review_url(book_info bi){
		// The review and kansou URLs are the same work page.
		return "https://pkcr.jp/"+get_ncode(bi.ncode)+".html";
	}
	static String get_kansou_url(book_info bi){
		return "https://pkcr.jp/"+get_ncode(bi.ncode)+".html";
	}
	static String get_writter_url(book_info bi){
		return "https://pkcr.jp/"+bi.writter_id;
	}
	static String[] get_writter_search_list(String w_name,book_info bi_org,int allcount){
		return null;
	}
	static String[] get_download_list(book_info bi,String allpage){
		return null;
	}
	static int get_arasuji(book_info bi){
		return -1;
	}
	static int get_rensai(book_info bi){
		return -1;
	}
	static String[] get_ncode_download_page(String site_name,String ncode){
		System.out.println("get ncode downoad page error:"+site_name+" "+ncode);
		return null;
	}
	static int download_txt(String file_name,String site_name,String url_page[],
			int url_start,String title,String writter,String ncode,
			int status,int notification,Context context,
			c_notification cn){
		System.out.println("download error:"+ncode);
		return -1;
	}
}
