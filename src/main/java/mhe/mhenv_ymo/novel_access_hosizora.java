/*
 * Scrapes one novel site's work pages and author API to fill book metadata, list episodes, and
 * save a work's text as a local file. get_ncode strips a fixed prefix from stored codes; every URL
 * builder and fetcher uses it, and get_sakuhin_info is the single page parser that the list, title
 * and serial lookups all call. The download list always yields a ten-slot header followed by
 * episode numbers, and download_txt saves the whole work page once, rewriting it into aozora-style
 * markup. Download progress, line counts and error states go to file_db_access and to down_info
 * through book_info.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class novel_access_hosizora {

	/**
	 * Drops as many leading characters as novel_ncode[6] holds, without checking that they match
	 * it. A null or shorter code throws inside the try, so the method returns null.
	 */
	static String get_ncode(String server){
		String[] st = novel_access.novel_ncode;
		try {
			return server.substring(st[6].length());
		}catch (Exception e){
			System.out.println("ncode error:"+server);
			return null;
		}
	}

	/**
	 * The server and writter_id arguments are ignored; the page URL depends only on the stripped
	 * code.
	 */
	static String get_ncode_page_url(int server,String ncode,String writter_id){
		return "http://slib.net/"+get_ncode(ncode);
	}

	static String get_review_url(book_info bi){
		return "http://slib.net/"+get_ncode(bi.ncode);
	}

	static String get_kansou_url(book_info bi){
		return "http://slib.net/"+get_ncode(bi.ncode);
	}

	static String get_writter_url(book_info bi){
		return "http://slib.net/a/"+get_ncode(bi.writter_id)+"/";
	}

	/**
	 * Fetches the work page and fills title, writer id, writer name, description, length, type and
	 * update time, in that order. Each lookup starts where the one before it ended. Returns 1 on
	 * success or -1 on the first failure, so a failed call can leave some fields already set.
	 */
	static int get_sakuhin_info(book_info novel_info){
		System.out.println("get sakuhin info:"+novel_info.ncode);
		String cde = novel_info.ncode;
		String url = "http://slib.net/"+get_ncode(cde);
		String head = null;
		byte[] buf = http_access.get_url_page_sub(url,head,true);
		if(buf == null){
			System.out.println("http get page err:"+url);
			return -1; 
		}
		String s = "";
		try {
			s = new String(buf,"UTF-8");
		} catch (Exception e) {
			System.out.println("get ncode page error hoshizora:"+e);
			return -1;
		}
		// The offset of 35 added below is the exact length of this marker, so the title starts
		// right after the opening quote.
		int pos1 = s.indexOf("<meta property=\"og:title\" content=\"");
		if(pos1 < 0){
			System.out.println("not found title");
			return -1;
		}
		int pos = pos1+35;
		int pos2 = s.indexOf("\"",pos);
		if(pos2 < 0){
			System.out.println("not found title2");
			return -1;
		}
		String val = s.substring(pos,pos2);
		val = novel_access.convert_html(val);
		novel_info.title = val;
		System.out.println("title:"+novel_info.title);
		String sub="<div class=\"container_workinfo\">";
		// The last workinfo block is used, and the older class name is tried if the first is
		// missing. The writer link is then searched only after that block.
		pos1 = s.lastIndexOf(sub);
		if(pos1 < 0){
			sub="<div class=\"content_workinfo\">";
			pos1 = s.lastIndexOf(sub);
			if(pos1 < 0){
				System.out.println("not found writter1");
				return -1;
			}
		}
		int start = pos1+sub.length();
		sub = "<a href=\"/a/";
		pos1 = s.indexOf(sub , start);
		if(pos1 < 0){
			System.out.println("not found writter2");
			return -1;
		}
		pos = pos1+sub.length();
		pos2 = s.indexOf("/",pos);
		if(pos2 < 0){
			System.out.println("not found title2");
			return -1;
		}
		val = s.substring(pos,pos2);
		// The writer id is stored with the same prefix that get_ncode strips, so get_writter_url
		// can round-trip it.
		val = novel_access.novel_ncode[6]+val;
		novel_info.writter_id = val;
		System.out.println("writter_id:"+novel_info.writter_id);
		// The writer's display name is looked up only after the end of the writer link found
		// above.
		sub = "<p><strong>";
		pos1 = s.indexOf(sub,pos2);
		if(pos1 < 0){
			System.out.println("not found writter");
			return -1;
		}
		pos = pos1+sub.length();
		pos2 = s.indexOf("</strong>",pos);
		if(pos2 < 0){
			System.out.println("not found title2");
			return -1;
		}
		val = s.substring(pos,pos2);
		val = novel_access.convert_html(val);
		novel_info.writter = val;
		System.out.println("writter:"+novel_info.writter);
		sub = "<meta name=\"description\" content=\"";
		pos = s.indexOf(sub);
		if(pos < 0){
			System.out.println("not found arasuji");
			return -1;
		}
		pos1 = pos+sub.length();
		pos = s.indexOf("\"",pos1);
		if(pos < 0){
			System.out.println("not found arasuji2");
			return -1;
		}
		val = s.substring(pos1,pos);
		val = novel_access.convert_html(val);
		novel_info.info_text = val;
		System.out.println("info:"+novel_info.info_text);
		sub = "<div class=\"workinfo-outline\" id=\"outline\">";
		pos1 = s.indexOf(sub);
		if(pos1 < 0){
			System.out.println("not found kousin1");
			return -1;
		}
		pos1 += sub.length();
		sub = "<li title=\"";
		pos = s.indexOf(sub , pos1);
		if(pos < 0){
			System.out.println("not found kousin2-1");
			return -1;
		}
		pos1 = pos+sub.length();
		// The character count sits between the li title quote and this suffix, for example
		// "12,345文字\">" gives "12,345", and after the commas are removed, 12345.
		sub = "文字\">";
		pos = s.indexOf(sub , pos1);
		if(pos < 0){
			System.out.println("not found kousin3-1");
			return -1;
		}
		String ms_str = s.substring(pos1,pos);
		ms_str = ms_str.replaceAll(",", "");
		try{
			novel_info.novel_length = Integer.parseInt(ms_str);
		}catch (Exception e){
			System.out.println("get mojisu error:"+ms_str);
			return -1;
		}
		pos += sub.length();
		pos2 = s.indexOf("\"",pos);
		if(pos2 < 0){
			System.out.println("not found kousin4-1");
			return -1;
		}
		ms_str = s.substring(pos,pos2);
		// The text after the count, up to the next quote, is checked for either short-form label:
		// a match gives type 2, anything else gives 1.
		if(ms_str.indexOf("掌編") >= 0 || ms_str.indexOf("短編") >= 0){
			novel_info.novel_type = 2;
		}else{
			novel_info.novel_type = 1;
		}
		sub = "<time datetime=\"";
		pos1 = s.indexOf(sub , pos);
		if(pos1 < 0){
			System.out.println("not found kousin2");
			return -1;
		}
		pos = pos1+sub.length();
		pos2 = s.indexOf("\"",pos);
		if(pos2 < 0){
			System.out.println("not found kousin3");
			return -1;
		}
		try{
			String sup = s.substring(pos,pos2);
			System.out.println("date:"+sup);
/*
 * 2013-04-18 22:37:36 +0900
 * 012345678901234567890
 * 
 */
			int y = Integer.parseInt(sup.substring(0,4));
			int m = Integer.parseInt(sup.substring(5,7))-1;
			int d = Integer.parseInt(sup.substring(8,10));
			int h = Integer.parseInt(sup.substring(11,13));
			int mi = Integer.parseInt(sup.substring(14,16));
			int s2 = Integer.parseInt(sup.substring(17,19));
			// Fixed offsets split a value such as "2013-04-18 22:37:36 +0900". Month 04 becomes 3
			// because Calendar months start at zero, and the remainder "+0900" gives zone
			// "GMT+0900". Milliseconds are cleared because getInstance starts from the current
			// time.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"+sup.substring(19).trim()));
			cal.set(Calendar.MILLISECOND,0);
			cal.set(y, m, d, h, mi, s2);
			novel_info.novel_update = cal.getTimeInMillis();
		}catch (Exception e){
			System.out.println("get update error 10:"+e);
			return -1;
		}
		// These fields always take the same fixed values on success; none of them is read from the
		// page.
		novel_info.genre = 15;
		novel_info.novel_end = 1;
		novel_info.all_point = 0;
		return 1;
	}
	static int get_arasuji(book_info bi){
		return get_sakuhin_info(bi);
	}
	/**
	 * Adds the same fixed genre tag only when parsing succeeded, and returns the parser's result
	 * unchanged.
	 */
	static int get_rensai(book_info bi){
		int err = get_sakuhin_info(bi);
		if(err > 0){
			bi.genre = 15;
			tag_access.set_tag(bi,15,true,false);
		}
		return err;
	}

	/**
	 * Returns null when parsing fails; sakusya is only logged.
	 */
	static String[] get_ncode_download_page(String sakusya,String k_kind){//小説のタイトルを取得
		//@return dummy_url,タイトル,作者,あらすじ,writter_id
		System.out.println("get ncode downoad page serv:"+sakusya+" "+k_kind);
		book_info bi = new book_info();
		bi.ncode = k_kind;
		int err = get_sakuhin_info(bi);
		if(err < 0){
			System.out.println("get ncode downoad page error:"+k_kind);
			return null;
		}
		return new String[]{"dummy_url",bi.title,bi.writter,bi.info_text,bi.writter_id}; 
	}

	/**
	 * Parses the page first to check that the work is reachable, then fetches the same URL again,
	 * feeds it to tag_access, and counts chapters.
	 */
	static String[] get_download_list(book_info bi,String sakusya){
		System.out.println("get downoad list :"+bi.ncode);
		String url ="http://slib.net/"+get_ncode(bi.ncode);
		book_info new_bi = new book_info();
		new_bi.ncode = bi.ncode;
		int err = get_sakuhin_info(new_bi);
		if(err < 0){
			System.out.println("get ncode get download list:"+bi.ncode);
			return null;
		}
		//@return 0:dummy_url 5:各話の更新日付 10番目から各話の番号
		String kousin_hiduke = bi.novel_update+"";
		byte buf[] = null;
		buf = http_access.get_url_page_sub(url,null,true);
		if(buf == null){
			System.out.println("get download list error :"+url);
			return null;
		}
		String s = "";
		try {
			s = new String(buf,"UTF-8");
		} catch (Exception e) {
			System.out.println("get ncode page error:"+e);
			return null;
		}
		tag_access.set_tag_string(s, bi,false);
		// Fixed-size scratch buffer; the result array below is sized from the real count.
		String k_uri[] = new String[10000];
		int cou  = 1;
		// Without a chapter list the work is treated as one short story: cou stays 1, slot 10 is
		// "0", and slot 5 keeps the plain update time.
		int pos1 = s.indexOf("<ol class=\"chapter\">");
		if(pos1 >= 0){
			int pos2 = s.indexOf("</ol>",pos1);
			if(pos2 < 0){
				System.out.println("chapter not found 1");
				return null;
			}
			kousin_hiduke = "";
			cou = 0;
			// Each "</li>" up to the closing "</ol>" counts as one chapter. With three items,
			// slots 10 to 12 hold "0","1","2" and slot 5 holds "0:t\n1:t\n2:t\n", where t is
			// bi.novel_update.
			for(;(pos1 = s.indexOf("</li>",pos1)) >= 0 && pos1 <= pos2;pos1 ++){//全ch数
				k_uri[cou] = cou+"";
				kousin_hiduke += cou+":"+bi.novel_update+"\n";
				cou ++;
			}
		}else{
			k_uri[0] = "0";
			System.out.println("short story");
		}
		// The first ten slots are the header; only slots 0 and 5 are filled, and the rest stay
		// null.
		String result[] = new String[cou+10];
		for(int i= 0;i< cou;i++){
			result[10+i] = k_uri[i];
		}
		result[0] ="dummy_url";
		result[5] = kousin_hiduke;//更新日付
		System.out.println("downoad count:"+cou+" "+result[5]);
		return result;
	}


	/**
	 * Works from left to right on each image tag that points under img/users/. It downloads the
	 * image next to dst_file and swaps the tag for an aozora illustration marker that names the
	 * saved file. Because each handled tag is removed, the loop ends once none are left. A failed
	 * download returns the text as it is at that point.
	 */
	static String change_img(String str,String code,String dst_file){
		int pos0 = dst_file.lastIndexOf("/");
		if(pos0 < 0 ){
			return str;
		}
		String dir = dst_file.substring(0,pos0);
		while(true){
			int pos1, pos2, pos3;
			// The search for "img/users/" below starts at this tag, so pos1 lands just inside its
			// src attribute.
			String ss = "<img src=\"img/users/";
			pos0 = str.indexOf(ss);
			if(pos0 < 0 ){
				return str;
			}
			pos1 = str.indexOf("img/users/", pos0);
			if(pos1 < 0 ){
				return str;
			}
			pos2 = str.indexOf("\"", pos1);
			if(pos2 < 0 ){
				return str;
			}
			pos3 = str.indexOf(">", pos2);
			if(pos3 < 0 ){
				break;
			}

			String sub_url = "http://slib.net/"+str.substring(pos1,pos2);
			String fnam = sub_url;
			int ss_pos = fnam.lastIndexOf("/");
			if( ss_pos < 0 ){
				ss_pos = 0;
			}
			// Example: "img/users/1/abc.png" with code X becomes prefix+"X_abc.jpg". Every ".jpg"
			// and ".png" in the name is removed and ".jpg" is appended, so both formats end up
			// with the same extension.
			String fn = novel_access.novel_ncode[6] + code+"_"+fnam.substring(ss_pos+1);
			// jpeg,png対応
			fn = fn.replace(".jpg", "");
			fn = fn.replace(".png", "");
			fn += ".jpg";
			{
				// The image is fetched into a temporary file first. The target is replaced only
				// when the download holds more than one byte, so an empty fetch does not overwrite
				// an earlier image.
				String tmp_dst =dir+"/.download_pic.jpg";
				int sel = http_access.get_url_page_to_sd_location(sub_url,tmp_dst);
				if(sel < 0){
					System.out.println("sasie download error:"+sub_url);
					return str;
				}
				String src = dir+"/"+fn;
				File f1 = new File(tmp_dst);
				if(f1.exists() && f1.length() > 1){
					File f2 = new File(src);
					f2.delete();
					f1.renameTo(f2);
				}
			}
			// The whole tag, from "<img" through its ">", is replaced.
			str = str.substring(0,pos0) + "［＃挿絵（"+fn+"）入る］" + str.substring(pos3+1);
		}
		System.out.println("d");
		return str;
	}

	/**
	 * Fetches the single work page and writes its converted text to t. It then records download
	 * progress, and may raise the stored line count. Returns -1 on a missing book, a network,
	 * decode or encode error, or a write error.
	 */
	static int download_txt(String t,String ko,String[] uris,int overwrite,String title,String page,String ncode,int moter,int moter2,Context context,c_notification notifi){
		//@param t 保存先フルパスファイル名
		//@return 1ならOK -1ならエラー
		final int header_size = 10;
		byte[] buf= null;
		int max_num,max_line_max;
		int err = 1;
		boolean is_last_book = false;

		book_info bi = file_db_access.get_book_info(ncode ,mhenv_ymo.context);
		if(bi == null){
			System.out.println("not found bi:"+ncode);
			return -1;
		}
		// is_last_book is decided from the database values before any down_info override.
		int start_dn_num = bi.download_num;
		max_num = bi.max_num ;
		if(max_num > 0 && start_dn_num +1 == max_num){
			is_last_book = true;
		}
		// When overwriting, the progress saved in down_info wins over the database and is written
		// back to it.
		if(overwrite > 0 && bi != null){
			down_info dfi = book_info.load_down_info(bi);
			if(dfi != null){
				bi.download_num = dfi.download_num;
				start_dn_num = dfi.download_num;
				file_db_access.set_download_num(ncode,dfi.download_num,mhenv_ymo.context);
			}
		}
		max_num = bi.max_num ;
		max_line_max = bi.line_max ;
		start_dn_num = bi.download_num ;
		// The loop runs once, for k equal to header_size, so no_same_book is false. The page is
		// fetched whole, whatever uris holds.
		for(int k= header_size ;k< header_size+1 ;k++){
			if(mhenv_ymo.download_stop != 0){
				break;
			}
			int next_num = k-header_size+1;
			notifi.set_notifi(title+"【"+page+"】","ダウンロードしています("+next_num+"/"+(uris.length-header_size)+")");
			boolean no_same_book = k != header_size;
			String url = "http://slib.net/"+get_ncode(ncode);
			buf = http_access.get_url_page_sub(url,null,true);
			String str;
			if(buf == null){
				System.out.println("get error:"+url);
				System.out.println("retry error");
				return -1;
			}else{
				try {
					str = new String(buf,"utf-8");
				} catch (Exception e) {
					System.out.println("decode error:"+e);
					return -1;
				}
				if(str.length() < 10){
					str += " ★"+str.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
				}
				// Cuts the page to the main content, then pulls out the header, footer, foreword
				// and index. Each cut also drops the one character before the removed block,
				// because of pos1-1.
				int pos1 = str.indexOf("<div class=\"container\">"), pos2;
				if(pos1 < 0){
					pos1 = str.indexOf("<article class=\"contents-work-article\">");
					if(pos1 < 0){
						System.out.println("format html error1:"+uris[k]);
						return -1;
					}
				}
				pos2 = str.lastIndexOf("<div id=\"data\">");
				if(pos2 < 0){
					pos2 = str.lastIndexOf("</article>");
					if(pos2 < 0){
						System.out.println("format html error2:"+uris[k]);
						return -1;
					}
				}
				str = str.substring(pos1, pos2);
				pos1 = str.indexOf("<header>");
				if(pos1 <= 0){
					System.out.println("format html error10:"+uris[k]);
					return -1;
				}
				pos2 = str.indexOf("</header>",pos1);
				if(pos2 < 0){
					System.out.println("format html error11:"+uris[k]);
					return -1;
				}
				String head= str.substring(pos1, pos2+9);
				str = str.substring(0, pos1-1) + str.substring(pos2+9);
				String tail = "";
				pos1 = str.lastIndexOf("<footer>");
				if(pos1 > 0){
					pos2 = str.indexOf("</footer>",pos1);
					if(pos2 > 0){
						tail = str.substring(pos1, pos2+9);
						str = str.substring(0, pos1-1) + str.substring(pos2+9);
					}
				}
				String maekaki = "";
				// The foreword is removed from the body here and added back above it in a boxed,
				// indented, smaller frame.
				pos1 = str.indexOf("<section class=\"contents-work-article-comment function-autoanchor\" id=\"foreword\" title=\"まえがき\">");
				if(pos1 > 0){
					pos2 = str.indexOf("</section>",pos1);
					if(pos2 > 0){
						maekaki = str.substring(pos1, pos2+10);
						str = str.substring(0, pos1-1) + str.substring(pos2+10);
					}
				}
				String atogaki = "";
				// The afterword is searched only in the footer taken out above; with no footer,
				// tail is empty and no afterword is added.
				pos1 = tail.indexOf("<section class=\"contents-work-article-comment function-autoanchor\" id=\"afterword\" title=\"あとがき\">");
				if(pos1 > 0){
					pos2 = tail.indexOf("</section>",pos1);
					if(pos2 > 0){
						atogaki = tail.substring(pos1, pos2+10);
					}
				}
				pos1 = str.indexOf("<div class=\"contents-work-article-index\">");
				if(pos1 > 0){
					pos2 = str.indexOf("</div>",pos1);
					if(pos2 > 0){
						str = str.substring(0, pos1-1) + str.substring(pos2+6);
					}
				}

				// Images are handled before the header and forewords are added back, so only body
				// images are replaced.
				str = change_img(str,ncode,t);
				if(maekaki.length() > 0){
					str = head + "［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］<br>"+maekaki+"［＃ここで罫囲み終わり］<br>［＃ここで小さな文字終わり］［＃ここで字下げ終わり］<br>"+str;
				}else{
					str = head + str;
				}
				if(atogaki.length() > 0){
					str = str + "［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］<br>"+atogaki+"［＃ここで罫囲み終わり］<br>［＃ここで小さな文字終わり］［＃ここで字下げ終わり］<br>";
				}
				// Adds a break after each paragraph before the aozora conversion.
				str = str.replace("</p>", "</p><br>");
				str = htmlConvert.change_aozora(str);
				htmlConvert conv = new htmlConvert();
				str = conv.format_aozora(str,"");
				if(str == null){
					System.out.println("format html error:"+uris[k]);
					str = "★★★format error"+str;
				}
			}
			String string0 = str+"";
			byte out_bytes[] = null;
			try {
				out_bytes = string0.getBytes("utf-8");
			} catch (Exception e) {
				System.out.println("encode error:"+e);
				return -1;
			}
			// On a write failure the download count is set to -1 in both down_info and the
			// database.
			err = novel_access.write_data(t, out_bytes, no_same_book);
			if(err < 0){
				System.out.println("sd writte error:"+t);
				if(bi != null){
					bi.download_num = -1;
					book_info.save_down_info(bi);
				}
				file_db_access.set_download_num(ncode,-1,mhenv_ymo.context);
				return -1;
			}
			if(bi != null){
				// Success records the count as the number of episode entries, which is uris.length
				// minus the ten header slots.
				bi.download_num = uris.length-header_size;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode,uris.length-header_size,mhenv_ymo.context);
		}
		//最後だけ更新!!
		if(moter2 == 1 || moter < 0){//保存の段階で 終了章に！
			bi = file_db_access.get_book_info(ncode ,mhenv_ymo.context);
			if(bi != null){
				if(max_num > 0 && start_dn_num < bi.download_num ){
					try{
						if(start_dn_num > 0 && bi.line_max > 0 && ( max_num < bi.max_num || !is_last_book)){
							// The line count grows in proportion to the new episodes, with integer
							// division. For example, 100 lines, start 4, now 5, and max_num 10
							// give 100 + 100*1/10 + 1 = 111.
							int lin = max_line_max + (max_line_max * (bi.download_num-start_dn_num))/max_num + 1;
							file_db_access.set_line_max(ncode,lin,mhenv_ymo.context);
							System.out.println("auto download line_max change:"+max_line_max+"→"+lin);
						}
					}catch (Exception e){
						System.out.println("download change line error:"+max_line_max+" "+max_num+" "+start_dn_num );
					}
				} else {
					System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+max_line_max+" →"+bi.line_max);
				}
			}
		}
		return 1;
	}

	/**
	 * Reads the author API response and collects the text of each <id> element, in order, with the
	 * code prefix added.
	 */
	static String[] get_writter_search_list(String sakusya,book_info bi,int server){
		//@return 作者の作品のncode一覧
		ArrayList<String> ar_in = new ArrayList<String>();
		// APIバージョン
		String url1 = "http://slib.net/api/author?id="+get_ncode(bi.writter_id);
		byte [] buf1 = http_access.get_url_page(url1);
		String str,str2;
		if(buf1 == null){
			System.out.println("get writter list page load error:"+url1);
			return null;
		}else{
			try {
				str = new String(buf1,"utf-8");
			} catch (Exception e) {
				System.out.println("decode error:"+e);
				return null;
			}
		}
		int pos1 = 0, pos2,pos3 = 0;
		// Scanning stops at the first missing tag or the first value that is not an integer,
		// keeping the ids found before it. With no ids, an empty array is returned.
		while(true){
			pos1  = str.indexOf("<id>", pos1);
			if(pos1 < 0) break;
			pos2  = str.indexOf("</id>", pos1);
			if(pos2 < 0) break;
			pos3 = pos1+4;
			str2 = str.substring(pos3,pos2);
			try{
				pos3 = Integer.parseInt(str2);
			}catch (Exception er){
				System.out.println("format err:"+str2);
				break;
			}
			ar_in.add(novel_access.novel_ncode[6]+str2);
			pos1  = pos2;
		}
		//リターン前に配列をコピー
		String[] ar = new String[ar_in.size()];
		for(int i = 0; i< ar.length;i++){
			ar[i] =(String) ar_in.get(i);
		}
		return ar;
	}


}
