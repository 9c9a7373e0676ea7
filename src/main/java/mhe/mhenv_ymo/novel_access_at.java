/*
 * Fetches and scrapes the HTML pages of one novel site: it turns a prefixed id into page URLs,
 * fills a book_info from the novel's info page, and downloads each episode page into one text
 * file. get_sakuhin_info is the hub. The synopsis, genre, download-page and download-list helpers
 * all call it and rely on its return of 1 for success or -1 when any marker is missing. Ids are
 * kept with the prefix held in novel_access.novel_ncode[13], and get_ncode strips it again before
 * each URL is built. download_txt walks the list made by get_download_list, whose episode entries
 * start at slot 10, and saves progress per page through book_info and file_db_access so a later
 * call can resume.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_at
{
	// ncodeから先頭の接頭辞を除いたatのidを取得する
	static String get_ncode(String ncode)
	{
        // Drops as many leading characters as the prefix has, without checking that they match it;
        // for a null or too-short ncode, substring throws and the method returns null.
        try
        {
        	//現在の番号をセット
        	String n = ncode.substring(novel_access.novel_ncode[13].length());
        	return n;
        }
        catch(Exception e)
        {
        	System.out.println("ncode change error:" + ncode);
        	return null;
        }
	}
	
	//小説のnコードページURLを取得する
	static String get_ncode_page_url(int sys_id,String server_name,String ncode)
	{
		//http://atnovels.net/?m=novel&id=20
		String url = "http://atnovels.net/?m=novel&id=" + get_ncode(ncode);
		return url;
	}

	//小説のnコードからレビューページのURLを取得する
	static String get_review_url(book_info bi)
	{
		//http://atnovels.net/?m=novel&id=20
		String url = "http://atnovels.net/?m=novel&id=" + get_ncode(bi.ncode);
		return url;
	}
	
	
	//小説のnコードから感想ページURLを取得する
	static String get_kansou_url(book_info bi)
	{
		//http://atnovels.net/?m=novel&id=20
		String url = "http://atnovels.net/?m=novel&id=" + get_ncode(bi.ncode);
		return url;
	}
	
	//作家IDから作家ページのURLを取得する
	static String get_writter_url(book_info bi)
	{
		//http://atnovels.net/?m=writer&id=20
		String url = "http://atnovels.net/?m=writer&id=" + get_ncode(bi.writter_id);
		// writter_id carries the same prefix as novel codes, added in get_sakuhin_info, so
		// get_ncode strips it here too.
		return url;
	}



	//小説のnコードから作品情報ページを取得し、各種情報をbook_infoにセットする
	//戻り値 1:正常/-1:エラー
	static int get_sakuhin_info(book_info bi)
	{
System.out.println("get sakuhin info:" + bi.ncode);
		// The page bytes are decoded as UTF-8; if the fetch yields null, the String constructor
		// throws and the catch below returns -1.
		byte[] in = http_access.get_url_page_sub("http://atnovels.net/?m=novel&id=" + get_ncode(bi.ncode),http_access.ua_pc,true);

		//エラー処理
		String html_org;
		try
		{
			html_org = new String(in,"UTF-8");	
		}
		catch(Exception e)
		{
	    	System.out.println("get ncode page error:" + e);
	    	return -1;		
		}


		//タイトルセット
		final String title_start = "<h2 class=\"novelname\"><span>";  
		final String title_end = "</span>";
		// Each block below is searched from the end of the previous match, so the title, writer
		// link, synopsis and read block must appear in that order; the first missing marker
		// returns -1 and leaves any fields already set in bi.
		int start_tn = html_org.indexOf(title_start);
		if(start_tn < 0)
		{
			System.out.println("not found title");
			return -1;
		}
		int start_pos = start_tn + title_start.length();
		int end_pos = html_org.indexOf(title_end,start_pos);
		if(end_pos < 0)
		{
			System.out.println("not found title2");
			return -1;
		}
		bi.title = novel_access.convert_html(html_org.substring(start_pos,end_pos));

		//作家名とIDのセット
		final String writter_start = "<a href=\"?m=writer&id=";
		int start_writter = html_org.indexOf(writter_start,end_pos);
		if(start_writter < 0)
		{
			System.out.println("not found writter");
			return -1;
		}
		start_pos = start_writter + writter_start.length();
		end_pos = html_org.indexOf("\"",start_pos);
		if(end_pos < 0)
		{
			System.out.println("not found writter2");
			return -1;
		}
		// Stored with the prefix prepended, which is the form get_writter_url and
		// get_writter_search_list strip again.
		bi.writter_id = novel_access.novel_ncode[13] + html_org.substring(start_pos, end_pos);
		// The writer name is the text between the quote-bracket that closes the link tag and its
		// </a>; the +2 below skips those two characters.
		start_pos = html_org.indexOf("\">",end_pos);
		if(start_pos < 0)
		{
			System.out.println("not found writter2-4");
			return -1;
		}
		start_pos = start_pos + 2;
		end_pos = html_org.indexOf("</a>", start_pos);
		if(end_pos < 0)
		{
			System.out.println("not found writter2");
			return -1;
		}
		bi.writter = novel_access.convert_html(html_org.substring(start_pos,end_pos));


		//あらすじ取得
		final String arasuji_start = "<div class=\"exposition\">";
		final String arasuji_end   = "</div>";
		start_pos = html_org.indexOf(arasuji_start,end_pos);
		if(start_pos < 0)
		{
			System.out.println("not found arasuji");
			return -1;
		}
		start_pos = start_pos + arasuji_start.length();
		end_pos = html_org.indexOf(arasuji_end, start_pos);
		if(end_pos < 0)
		{
			System.out.println("not found arasuji2");
			return -1;
		}
		htmlConvert h = new htmlConvert();
		String tmp_sakuhin = html_org.substring(start_pos,end_pos);
		String tmp_tag_string="";
		//htmlはここで変換する.
		bi.info_text = h.format_aozora(tmp_sakuhin, "");
		if(bi.info_text == null)
		{
			bi.info_text = "a null";
		}


        //状態の取得, 基本は連載
	    final String jyoutai_start = "<div class=\"novel_readblock\">";  //状態があるとすればこの中
		final String jyoutai_end   = "</div>";
		start_pos = html_org.indexOf(jyoutai_start,end_pos);
		if(start_pos < 0)
		{
			System.out.println("not found jyoutai");
			return -1;
		}
		start_pos = start_pos + jyoutai_start.length();
		end_pos = html_org.indexOf(jyoutai_end, start_pos);
		if(end_pos < 0)
		{
			System.out.println("not found jyoutai2");
			return -1;
		}
		tmp_sakuhin = html_org.substring(start_pos,end_pos);
		//リンクの数を話数として数える
		int status_tmp = 0;
		int cnt_tmp = 0;
		while(true)
		{
			// Counts every "href=" inside the read block as one episode; stepping 3 past the match
			// moves beyond its start, so the same link is not counted twice. Example: a block with
			// three links gives cnt_tmp 3.
			status_tmp = tmp_sakuhin.indexOf("href=",status_tmp);
			if(status_tmp < 0)
			{
				break;
			}
			status_tmp = status_tmp + 3;
			cnt_tmp++;
		}
		//常に連載・未完結として登録する
		
				bi.tmp_info = cnt_tmp;
				bi.novel_type = 1;
				bi.novel_end = 0;

				//-------------------
				//最終更新日はここで取得
				//-------------------
				start_pos = html_org.indexOf("<div class='novel_newsblock'>");
				if(start_pos < 0)
				{
					System.out.println("not found kousinbi");
					return -1;
				}
				start_pos = start_pos + "<div class='novel_newsblock'>".length();
				end_pos = html_org.indexOf("\u3000", start_pos);  //全角スペースまでが日付
				if(end_pos < 0)
				{
					System.out.println("not found kousinbi2");
					return -1;
				}
				try
				{
					tmp_sakuhin = html_org.substring(start_pos,end_pos);
					// After half-width spaces are removed, the first ten characters must hold four
					// year digits, then two month digits at 5-6 and two day digits at 8-9; the
					// separator characters are ignored. Month digits 03 become 2 because Calendar
					// months start at 0. Any other layout throws and returns -1.
					tmp_sakuhin = tmp_sakuhin.replaceAll(" ", "");  //半角スペースを除去

					//先頭10文字から年月日を取り出す
					System.out.println("date:" + tmp_sakuhin);
					int year  = Integer.parseInt(tmp_sakuhin.substring(0,4));
					int month = Integer.parseInt(tmp_sakuhin.substring(5,7));
					month = month -1;
					int day   = Integer.parseInt(tmp_sakuhin.substring(8,10));
					//ミリ秒をクリア
					Calendar c = Calendar.getInstance();
					// Time fields and milliseconds are zeroed, so the stored update time is
					// midnight of that day and two fetches of the same date give the same value.
					c.set(Calendar.MILLISECOND, 0);
					c.set(year,month,day,0,0,0);
					bi.novel_update = c.getTimeInMillis();
				}
				catch(Exception e)
				{
System.out.println("get update error 10:" + tmp_sakuhin + " " + e);
					return -1;
				}


			//文字数とポイントは取得しない
			bi.novel_length = 0;
			bi.all_point = 0;
			
			
			// タグ取得,取得のみ
			final String tag_start = "<div class=\"novel_tagblock\">";
			final String tag_end = "</div>";
			// The tag block is also searched from the page start; a missing block fails the whole
			// fetch even though the tags are only collected.
			start_tn = html_org.indexOf(tag_start);
			if(start_tn < 0)
			{
				System.out.println("not found jyoutai");
				return -1;
			}
			start_pos = start_tn + tag_start.length();
			end_pos = html_org.indexOf(tag_end, start_pos);
			if(end_pos < 0)
			{
				System.out.println("not found jyoutai2");
				return -1;
			}
			String tmp_sakuhin2 = html_org.substring(start_pos, end_pos);
			int x = 0;
			int m = 0;
			while(true)
			{
				// Each tag is the text between a "'>" and the next "</a>"; texts of one character
				// or fewer are skipped, and every kept tag is appended after a space, so a
				// non-empty tmp_tag_string starts with a space.
				m = tmp_sakuhin2.indexOf("'>",x);
				if(m < 0)
				{
					break;
				}
				x = m + 2;
				m = tmp_sakuhin2.indexOf("</a>",x);
				if(m < 0)
				{
					break;
				}
				if((m - x) > 1)
				{
					tmp_tag_string = tmp_tag_string + " " + tmp_sakuhin2.substring(x,m);
				}
			}
			if(tmp_tag_string.length() > 0)
			{
				bi.info_text = "タグ：" + tmp_tag_string + "\n\n" + bi.info_text;  //空になるなら加えない
			}
			// The tag string is passed to tag_access even when it is empty.
			tag_access.set_tag_string(tmp_tag_string, bi, false);  

			
		return 1;
	}


	//作品情報ページからあらすじを取得する
	static int get_arasuji(book_info bi)
	{
		return get_sakuhin_info(bi);	
	}


	//作品情報を取得し、ジャンルとタグをセットする
	static int get_rensai(book_info bi)
	{
		// Genre and tag 15 are applied only when the fetch succeeded; the fetch's return code is
		// passed through unchanged.
		int rtn = get_sakuhin_info(bi);
		if(rtn > 0)
		{
			bi.genre = 15;
	    	tag_access.set_tag(bi,15,true,false);
		}
		return rtn;
	}

	//作品情報を取得し、ダウンロード用の情報(URL・タイトル・作家・あらすじ・作家ID)を返す
	//取得出来ない時はnullを返す
	static String[] get_ncode_download_page(String sys_name,String ncode)
	{
System.out.println("get ncode downoad page serv:" + sys_name + " " + ncode);
		book_info bi = new book_info();
		bi.ncode = ncode;
		int rtn = get_sakuhin_info(bi);
		if(rtn < 0)
		{
System.out.println("get ncode downoad page error:" + ncode);
			return null;
		}
		// Slot 0 is a placeholder URL; slots 1 to 4 hold the title, the writer, the synopsis with
		// its tag prefix, and the prefixed writer id.
		String rtn_string[] = new String[]{"dummy_url", bi.title, bi.writter, bi.info_text, bi.writter_id};
		return rtn_string;
	}

	//ダウンロードする話の一覧を返す
	//[0]はダミーURL、[5]は話番号の一覧、[10]以降が各話
	//エラー時はnullを返す
	static String[] get_download_list(book_info bi, String sys_name)
	{
System.out.println("get downoad list :" + bi.ncode);
		get_ncode(bi.ncode);

		int rtn = get_sakuhin_info(bi);
		if(rtn < 0)
		{
			System.out.println("download list error 10");
			return null;
		}
		// Slots 1 to 4 and 6 to 9 stay null. For tmp_info 3 the array has 13 entries: [10] to [12]
		// hold "0", "1" and "2", and [5] holds " 0 1 2".
		String[] rtn_list = new String[bi.tmp_info + 10];
		String num_list = "";
		for(int i=0; i<bi.tmp_info; i++)
		{
			rtn_list[i + 10] = "" + i;
			num_list = num_list + " " + i;  //list
		}
		rtn_list[0] = "dummy_url";
		rtn_list[5] = num_list;  //list
System.out.println("downoad count:" + bi.tmp_info + " " + rtn_list[5]);
		return rtn_list;
	}

	//本文ページを1話ずつダウンロードしてファイルに書き込む
	static int download_txt(String path,String ncode_url,String[] download_list,int dl_index, String server, String title,String ncode,
			int tailer_flg, int tmp_kansei, Context context,c_notification n)
	{
		//本文ページ
		//http://atnovels.net/?m=page&id=0&num=5
    	
    	 book_info bi = file_db_access.get_book_info(ncode, mhenv_ymo.context);
    	 if(bi == null)
    	 {
 		 	System.out.println("not found bi:" + ncode);
 		 	return -1;
    	 }
		
    	int cur =  bi.download_num; 
    	int max_num_prev = bi.max_num;

		//ダウンロード前に最終話の1話手前まで取得済みだったか
	   	boolean kousin_nonstop = false;
	   	// kousin_nonstop is true when exactly one episode was missing before this run, e.g.
	   	// download_num 9 with max_num 10; it later blocks the line_max growth unless max_num has
	   	// grown.
	   	if(max_num_prev > 0 && cur + 1  == max_num_prev){
	   		kousin_nonstop =true;
	   	}
		
		//保存済みのダウンロード状況があれば続きから取得する
    	if(dl_index > 0 && bi != null)
    	{
    		// A saved down_info overrides the caller's dl_index, so an interrupted run continues
    		// after the last page written; the database count is updated to match.
    		down_info di = book_info.load_down_info(bi);
    		if(di != null)
    		{
    			bi.download_num = di.download_num;
    			dl_index = di.download_num;
    			file_db_access.set_download_num(ncode, di.download_num, mhenv_ymo.context);
    		}
		}
    	// A negative dl_index starts at the first episode.
    	int start_index = dl_index < 0 ? 0 : dl_index;
    	int max_num_before = bi.max_num;
    	int line_max = bi.line_max;
    	int download_num_before = bi.download_num;
    	String rev_path = "";

		// The index is offset by 10 because episodes start at slot 10, and page_num is the 1-based
		// episode number used in the URL, e.g. index 12 is page 3. The loop ends at the list end
		// or once mhenv_ymo.download_stop is non-zero, and the code after the loop still runs.
		for(int index=start_index + 10; index < download_list.length && mhenv_ymo.download_stop == 0; index++)
		{
			String notifi_title = server + "\u3010" + title + "\u3011";
			int page_num = index - 10 + 1;
			n.set_notifi(notifi_title,
					"\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059(" + page_num + "/" + (download_list.length - 10)
					+ ")");
			//1話目は新規書き込み、以降は追記
			boolean append_flg;
			// Only a run starting at slot 10 creates the file; a resumed run appends to the
			// existing one.
			if(index == 10)
			{
				append_flg = false;
			}
			else
			{
				append_flg = true;
			}
			String url = "http://atnovels.net/?m=page&id=" + get_ncode(ncode) + "&num=" + page_num;
			byte[] in = http_access.get_url_page_sub(url, http_access.ua_pc, true);
			// A failed fetch ends the whole download with -1, and the download_num saved for
			// earlier pages lets the next run resume.
			if(in == null)
			{
				System.out.println("get error:" + url);
				System.out.println("retry error");
				return -1;
			}
			String html;
			try
			{
				html = new String(in,"utf-8");
			}
			catch(Exception e)
			{
				System.out.println("decode error:" + e);
				return -1;
			}
			// A very short page is still converted, with a notice appended to its text.
			if(html.length() < 10)
			{
				html = html + " \u2605" + html.length()
						+ "\u6587\u5b57\u3057\u304b\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002";
			}

			//本文の範囲を切り出す
			int body_start = html.indexOf("<p id=\"page\" class=\"clearfloat\">");
			int body_end;
			int found;
			if(body_start < 0)
			{
				html = html + " \u2605\u2605\u2605\u2605\u30d5\u30a9\u30fc\u30de\u30c3\u30c8\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\n\n";
				body_end = 0;
				found = 0;
			}
			else
			{
				body_end = html.lastIndexOf("<div class=\"page_numberblock\">");
				if(body_end >= 0 && body_end >= body_start)
				{
					found = 1;
				}
				else
				{
					html = html + " \u2605\u2605\u2605\u2605\u30d5\u30a9\u30fc\u30de\u30c3\u30c8\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\n\n";
					found = 0;
				}
			}
			if(found == 1)
			{
				html = html.substring(body_start, body_end);
			}
			String aozora = htmlConvert.change_aozora(html);
			String body = new htmlConvert().format_aozora(aozora, "");
			if(body == null)
			{
				System.out.println("format html error:" + download_list[index]);
				body = "\u2605\u2605\u2605format error" + body;
			}
			//1話目はタイトルと作家名、以降は見出しを付ける
			String txt = (index == 10
					? bi.title + "\n\n\uff3b\uff03\u5730\u304b\u3089\uff13\u5b57\u4e0a\u3052\uff3d"
					+ bi.writter + "\n\n" + body
					: "\n\uff3b\uff03\u30bb\u30f3\u30bf\u30fc\uff3d\uff3b\uff03\u4e2d\u898b\u51fa\u3057\uff3d \uff3b\uff03\u4e2d\u898b\u51fa\u3057\u7d42\u308f\u308a\uff3d\n\n"
					+ body) + "\n\f\n\n";
			byte[] data;
			try
			{
				data = txt.getBytes("utf-8");
			}
			catch(Exception e)
			{
				System.out.println("encode error:" + e);
				return -1;
			}

			//1話目の書き込み前に既存ファイルを_rev付きの名前に退避する
			if(!append_flg && mhenv_ymo.rev_up_save && sd_access.exist_file(path) == 1)
			{
				int ext_pos = path.lastIndexOf(".txt");
				if(ext_pos > 0)
				{
					String base = path.substring(0, ext_pos);
					Calendar c = Calendar.getInstance();
					String stamp = novel_access.getnum(c.get(Calendar.YEAR), 4) + novel_access.getnum(c.get(Calendar.MONTH) + 1, 2)
							+ novel_access.getnum(c.get(Calendar.DATE), 2) + novel_access.getnum(c.get(Calendar.HOUR_OF_DAY), 2)
							+ novel_access.getnum(c.get(Calendar.MINUTE), 2) + novel_access.getnum(c.get(Calendar.SECOND), 2);
					rev_path = base + "_rev" + stamp + ".txt";
					sd_access.change_file_name(path, rev_path);
				}
			}
			// On a write error, download_num is stored as -1 in both the saved down_info and the
			// database before returning.
			if(novel_access.write_data(path, data, append_flg) < 0)
			{
				System.out.println("sd writte error:" + path);
				if(bi != null)
				{
					bi.download_num = -1;
					book_info.save_down_info(bi);
				}
				file_db_access.set_download_num(ncode, -1, mhenv_ymo.context);
				return -1;
			}
			if(bi != null)
			{
				// Progress is saved after each page written, so a stop or failure on a later page
				// keeps the count of episodes already in the file.
				bi.download_num = page_num;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode, page_num, mhenv_ymo.context);
		}

		//増えた話数に合わせて行数を増やす
		if(tmp_kansei == 1 || tailer_flg < 0)
		{
			// Re-read from the database so download_num reflects the pages saved in the loop;
			// max_num_before > 0 keeps the division from being by zero.
			book_info bi2 = file_db_access.get_book_info(ncode, mhenv_ymo.context);
			if(bi2 != null)
			{
				if(max_num_before > 0 && download_num_before < bi2.download_num)
				{
					try
					{
						// Skipped when nothing was downloaded before, when line_max is unset, or
						// when kousin_nonstop holds and max_num did not grow.
						if(download_num_before > 0 && bi2.line_max > 0 && (max_num_prev < bi2.max_num || kousin_nonstop == false))
						{
							file_db_access.set_line_max(ncode,
									line_max + (bi2.download_num - download_num_before) * line_max / max_num_before + 1,
									mhenv_ymo.context);
							System.out.println("auto download line_max change:" + line_max + "\u2192"
									+ (line_max + (bi2.download_num - download_num_before) * line_max / max_num_before + 1));
						}
					}
					catch(Exception e)
					{
						System.out.println("download change line error:" + line_max + " " + max_num_before + " "
								+ download_num_before);
					}
				}
				else
				{
					System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
							+ line_max + " \u2192" + bi2.line_max);
				}
			}
		}
		novel_access.check_rev_save(path, rev_path);
		return 1;
	}


	//作家ページから作品のncode一覧を取得する
	static String[] get_writter_search_list(String ncode, book_info bi, int target)
	{
		//idがなければ処理しようがない
		if(bi.writter_id.startsWith(novel_access.novel_ncode[13]) == false){
			System.out.println("id error:" + bi.writter_id);
			return null;
		}

		String wid = get_ncode(bi.writter_id);
		if(wid.length() < 2){
			System.out.println("id error2:" + bi.writter_id);
			return null;
		}

		String txt_utf8 = null;
		
		
		//作品のncodeリストを取得
		ArrayList<String> url_family = new ArrayList<String>();
		{
			byte[] page_all = null;
			{
				String a_utf8;
				try
				{
					a_utf8 = "http://atnovels.net/index.php?m=writer&id=" + wid;
				}
				catch(Exception e)
				{
					System.out.println("writter name encode error:" + e);
					return null;
				}
				page_all = http_access.get_url_page_sub(a_utf8,http_access.ua_pc,true);
				if(page_all == null){
					System.out.println("page load error:" + a_utf8);
					return null;	
				}
				try
				{
					txt_utf8 = new String(page_all,"utf-8");								
				}
				catch(Exception e)
				{
					System.out.println("decode error:" + e);
					return null;
				}
			}
			// Scans every novel link on the writer page; each id ends at the next '&', an id
			// longer than 20 characters ends the scan, and duplicates are kept in page order. Each
			// id gets the prefix back so it matches the ncode form used elsewhere.
			int start = 0;
			int end = 0;		
			while(true)
			{
				final String link_start = "href=\"?m=novel&id=";
				start = txt_utf8.indexOf(link_start,end);
				if(start < 0){System.out.println("break1-1");break;}
				start = start + link_start.length();
				end = txt_utf8.indexOf("&",start);
				if(end < 0){System.out.println("break2-1");break;}
				
				//idとして長すぎる場合は終了
				if((end - start) > 20){
					break;
				}
				
				String url_id = novel_access.novel_ncode[13] + txt_utf8.substring(start,end);
				url_family.add(url_id);
			}
		}
		String[] url_arry = new String[url_family.size()];
		for(int i=0; i<url_arry.length; i++)
		{
			url_arry[i] = url_family.get(i);
		}
		
		return url_arry;                                       
	}
}
