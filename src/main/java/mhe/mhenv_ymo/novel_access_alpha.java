/*
 * Scrapes one book-hosting website for novels and comics: it builds page addresses, reads title,
 * author, status and update-date metadata into book_info, lists the episodes, and downloads each
 * episode's text or images into a single Aozora-style text file. Comic ids are told apart from
 * novel ids by a "cm" after the shared site prefix, and most public methods branch on that early.
 * get_download_list returns an array with header slots below index 10 and one entry per episode
 * from index 10 on. download_txt walks those entries to fetch pages and write output. get_url_page
 * and download_txt keep cookies in static maps, so calls share that state.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every member is static and package-private, so the class acts only as a namespace of scraping
 * helpers with shared cookie state.
 */
public class novel_access_alpha {
	/**
	 * Cookie map for get_url_page; it is cleared at the start of each call and may then receive a
	 * single "confirm" entry.
	 */
	static HashMap<String,String> cok=new HashMap<String, String>();
	/**
	 * Cookie set used for episode downloads; it stays null until the first download and is then
	 * replaced when it has gone unused for more than 40 seconds.
	 */
	static HashMap<String,String> cookie_alpha=null;
	/**
	 * Time in milliseconds of the last episode request made with cookie_alpha; it drives the
	 * 40-second reuse window.
	 */
	static long cookie_alpha_time=0;


	/**
	 * Strips the shared site prefix from a stored id by length alone, without checking that the
	 * prefix really matches. A null or too-short id makes substring throw, which is logged and
	 * turns into a null result.
	 */
	static String get_ncode(String ncode){
		try {
			return ncode.substring(novel_access.novel_ncode[18].length());
		} catch (Exception e) {
		}
		System.out.println("ncode change error:"+ncode);
		return null;
	}
	/**
	 * Returns the bare id with any leading "cm" removed, so novel and comic ids of the same number
	 * compare equal.
	 */
	static String get_no_ncode(String ncode){
		String a=get_ncode(ncode);
		if(a.startsWith("cm")) {
			return get_ncode(ncode).substring(2);
		}
		return a;
	}
	/**
	 * True only when the url starts with the novel base, or the manga base for comic ids, and the
	 * next path segment ends in '/' and is either "official" or numeric. Example: base + "12345/"
	 * passes, while base + "12345" has no '/' after the segment and fails.
	 */
	static boolean check_new_url(String url,String ncode) {
		String base="https://www.alphapolis.co.jp/novel/";
		if(get_ncode(ncode).startsWith("cm")) base="https://www.alphapolis.co.jp/manga/";
		if(!url.startsWith(base)) return false;
		String temp=url.substring(base.length());
		int temp_idx=temp.indexOf("/");
		if(temp_idx<0) return false;
		temp=temp.substring(0, temp_idx);
		if(temp.equals("official")) return true;
		if(novel_access.is_number(temp)) return true;
		return false;
	}

	/**
	 * Picks the page url for an id, with separate fallbacks for comics and novels when the stored
	 * server url does not fit the new layout. For novels on the old layout it looks up the stored
	 * writer id to build the url, and uses the cover page if that lookup fails.
	 */
	static String get_ncode_page_url(int ncode_index,String html_ncode,String url) {
		String ncode=get_ncode(html_ncode);
		boolean checki=check_new_url(url, html_ncode);
		System.out.println("url change:"+checki+" "+url+" "+html_ncode);
		// Comic ids drop their "cm" before going into a url.
		if(ncode.startsWith("cm")) {
			if(!checki) {
				System.out.println("alphapolis old site:"+html_ncode);
				return "https://www.alphapolis.co.jp/manga/viewOpening/"+ncode.substring(2)+"/";
			}
			return url+ncode.substring(2)+"/";
		}
		// An old-layout novel url needs the numeric writer segment, so the book record is read
		// from the database.
		if(!checki) {
			System.out.println("alphapolis old site:"+html_ncode);
			try {
				book_info bi=file_db_access.get_book_info(html_ncode, mhenv_ymo.mhe_2);
				if(bi!=null) {
					return"https://www.alphapolis.co.jp/novel/"+get_no_ncode(bi.writter_id)+"/"+ncode;
				}else{
					System.out.println("ncode not foune:"+html_ncode);
				}
			} catch (Exception e) {
				System.out.println("get ncode error:"+e+" "+e.fillInStackTrace());
			}
			// Reached when the record is missing or the lookup threw.
			return "https://www.alphapolis.co.jp/content/cover/"+ncode+"/";
		}
		System.out.println("alphapolis new site:"+html_ncode);
			// New layout: the stored url already ends at the directory, so only the id and a slash
			// are added.
			return url+ncode+"/";
	}
	static String get_review_url(book_info book_info) {
		String ncode=get_ncode(book_info.ncode);
		if(ncode.startsWith("cm")) {
			return "https://www.alphapolis.co.jp/manga/viewOpening/"+ncode.substring(2)+"/";
		}
		return "https://www.alphapolis.co.jp/content/comment/"+ncode+"/";
	}
	static String get_kansou_url(book_info book_info) {
		String ncode=get_ncode(book_info.ncode);
		if(ncode.startsWith("cm")) {
			return "https://www.alphapolis.co.jp/manga/viewOpening/"+ncode.substring(2)+"/";
		}
		return "https://www.alphapolis.co.jp/content/comment/"+ncode+"/";
	}
	/**
	 * Returns "" when the writer id cannot be stripped, so callers always get a string; comic
	 * writers use the profile path and novel writers the detail path.
	 */
	static String get_writter_url(book_info book_info) {
		String ncode=get_ncode(book_info.writter_id);
		if(ncode==null) return "";
		if(ncode.startsWith("cm")) {
			return "https://www.alphapolis.co.jp/author/prof/"+ncode.substring(2)+"/";
		}
		return "https://www.alphapolis.co.jp/author/detail/"+ncode+"/";

	}
	/**
	 * Fetches a page and, if the site returns an age or content confirmation page instead, reads
	 * the confirm value out of the button's onClick call, sends it back as a cookie and fetches
	 * again. Returns null when even the error-response fetch gives nothing.
	 */
	static byte[] get_url_page(String url){
		cok.clear();
		// First try follows redirects; a null result leads on to the confirmation path below.
		byte[] data=http_access.get_url_page_sub_redirect(url,http_access.ua_pc,true);
		boolean confirm=false;
		try {
			String temp=new String(data,"utf-8");
			// If data is null, new String throws here and the catch leaves confirm false, so the
			// null check below still sends the flow into the retry.
			if(temp.indexOf("<p class=\"eternity-confirm-text\">")>0) {
				System.out.println("confirm2 !!!!!");
				confirm=true;
			}
		} catch (Exception e2) {
		}
		if(data==null || confirm){
			try {
				System.out.println("confirm !!!!!");
				// The retry uses the error-response variant so that the body of a non-success
				// reply can still be read for the confirm button.
				data=http_access.get_url_page_error_respons(url,http_access.ua_pc,false);
				if(data==null){
					System.out.println("page not found:"+url);
					return null;
				}

				String temp=new String(data,"utf-8");
				// Novels and comics use different confirm functions; the comic one is tried only
				// when the novel one is absent.
				String f="onClick=\"eternityConfirm(";
				int pos=temp.indexOf(f);
				if(pos<0) {
					f="onClick=\"mangaConfirm(";
					pos=temp.indexOf(f);
				}
				if(pos>=0){
					System.out.println("confirm page");
					int pos2=temp.indexOf(")",pos);
					if(pos2>0){
						// The confirm value is the raw text between the opening parenthesis and
						// the first ')', kept with any quotes it contains.
						String confirm_value=temp.substring(pos+f.length(),pos2);
						cok.put("confirm", confirm_value);
						System.out.println("set cookie:"+confirm_value);
						// If no confirm button is found, the confirmation-page bytes are returned
						// as they are.
						data=http_access.get_url_page_cookie_type2(url,"GET",null,cok,http_access.ua_pc,false);
					}
				}
			} catch (Exception e) {
				System.out.println("get url error:");
				e.printStackTrace();
				return null;
			} 
		}
		return data;
	}
	/**
	 * Fills book_info for a comic from its detail page: title, serial status, abstract, author id
	 * and name, and an update date. Each section has fallbacks for several page layouts. It
	 * returns 1 on success and -1 when a required piece is missing; the ncode parameter is not
	 * read.
	 */
	static int get_sakuhin_info_comic(book_info book_info,String ncode) {//コミック
		String url=get_ncode_page_url(18,book_info.ncode,book_info.server_url);
		byte[] data=get_url_page(url);
		String html;
		try {
			html=new String(data,"utf-8");
		} catch (Exception e1) {
			System.out.println("get ncode page errorxx:"+e1);
			return -1;
		}

		// Later title, abstract and author searches start from this block, so the first of the
		// three markers found decides where they begin.
		int div_pos=html.indexOf("<div class=\"manga-detail-description section\">");
		if (div_pos < 0) {
			div_pos=html.indexOf("<div class=\"cover mangas section\">");
			if (div_pos < 0) {
				div_pos=html.indexOf("<div class=\"content-info gray-menu section\">");
				if (div_pos < 0) {
					System.out.println("not found title1" + html);
					return -1;
				}
			}
		}

		int pos=html.indexOf("<h1>", div_pos);
		if(pos<0){
			pos=html.indexOf("<h2 class=\"title\">", div_pos);
			// An index of exactly 0 is treated the same as not found.
			if (pos > 0) {
				pos += 18;
				int pos2 = html.indexOf("</h2>", pos);
				if (pos2 < 0) {
					System.out.println("not found title2dx");
					return -1;
				}
				book_info.title = novel_access.convert_html(html.substring(pos, pos2));
			} else {
				// pos is not positive here, so this search starts from the top of the page rather
				// than from div_pos.
				pos = html.indexOf("<a href=\"/manga/", pos);
				if (pos < 0) {
					System.out.println("not found title2b");
					return -1;
				}
				pos = html.indexOf("\">", pos);
				if (pos < 0) {
					System.out.println("not found title2c");
					return -1;
				}
				pos += 2;
				int pos2 = html.indexOf("</a>", pos);
				if (pos2 < 0) {
					System.out.println("not found title2d");
					return -1;
				}
				book_info.title = novel_access.convert_html(html.substring(pos, pos2));
			}
		} else {
			// Skips the 4 characters of "<h1>".
			pos += 4;
			int pos2 = html.indexOf("</h1>", pos);
			if (pos2 < 0) {
				System.out.println("not found title2");
				return -1;
			}
			book_info.title = novel_access.convert_html(html.substring(pos, pos2));
		}

		//<span class="content-status complete">連載情報：連載中</span><span class="content-status complete">連載情報：完結</span>
		String f="<span class=\"tag complete\">";
		// The status span is searched across the whole page, not just after div_pos.
		pos=html.indexOf(f);
		if(pos<0) {
			f="<span class=\"content-status complete\">";
			pos=html.indexOf(f);
			if(pos<0) {
				System.out.println("not found jyoutai:");
				return -1;
			}
		}
		pos+=f.length();
		int pos2=html.indexOf("</span>",pos);
		if(pos2<0){
			System.out.println("not found jyoutai2");
			return -1;
		}
		String jyoutai=html.substring(pos,pos2);
		System.out.println("連載情報:"+jyoutai);
		if(jyoutai.indexOf("完結")>=0){
			book_info.novel_end=0;
		}else{
			book_info.novel_end=1;
		}
		if(jyoutai.indexOf("連載中")>=0){
			book_info.novel_end=1;
		}else{
			book_info.novel_end=0;
		}
		// A status text that contains the short-story word gives type 2, and every other status
		// gives type 1.
		if(jyoutai.indexOf("短編")>=0){
			book_info.novel_type=2;
		}else{
			book_info.novel_type=1;
		}

		//あらすじ
		pos=html.indexOf("<div class=\"abstract\">", div_pos);
		// 22 is the length of the abstract div tag, so the text starts right after it; without the
		// div, the social-card description meta tag is used.
		if (pos > 0) {
			pos += 22;
			pos2 = html.indexOf("</div>", pos);
			if (pos2 < 0) {
				System.out.println("not found arasuji2");
				return -1;
			}
			book_info.info_text = novel_access.convert_html(html.substring(pos, pos2));
			System.out.println("あらすじ：" + book_info.info_text);
		} else {
			f="<meta property=\"twitter:description\" content=\"";
			pos=html.indexOf(f);
			if(pos<0){
				System.out.println("not found arasuji3");
				return -1;
			}
			pos+=f.length();
			pos2=html.indexOf("\"/>",pos);
			if (pos2 < 0) {
				System.out.println("not found arasuji4");
				return -1;
			}

			book_info.info_text = novel_access.convert_html(html.substring(pos, pos2));
			System.out.println("あらすじ：" + book_info.info_text);
		}

		//the author id may be followed by a query string
		pos=html.indexOf("<a href=\"/author/detail/", div_pos);
		// 24 is the length of the author-link prefix, so pos lands on the first character of the
		// author id.
		if(pos<0){
			System.out.println("not found writter5:");
			return -1;
		}
		pos+=24;
		int pos3=html.indexOf("\">",pos);
		// The id ends at '?' only when a '?' appears before the tag's closing quote. Example:
		// "/author/detail/123?x=1\">" gives "123", while "/author/detail/123\">" also gives "123",
		// because then pos4 falls back to pos3.
		int pos4=html.indexOf("?",pos);
		if(pos4>pos3 || pos4<0) {
			pos4=pos3;
		}
		// Comic author ids get "cm" after the site prefix, so get_writter_url sends them to the
		// profile path.
		book_info.writter_id = novel_access.novel_ncode[18] + "cm" + html.substring(pos, pos4);

		// Searching from pos3 finds the same "\">" again, so the name starts just after the author
		// link's opening tag.
		pos3=html.indexOf("\">",pos3);
		if(pos3<0){
			System.out.println("not found writter b");
			return -1;
		}
		pos=pos3+2;
		pos2=html.indexOf("</a>",pos);
		if(pos2<0){
			System.out.println("not found writter3");
			return -1;
		}
		book_info.writter=novel_access.convert_html(html.substring(pos,pos2));


		System.out.println("作者:"+book_info.writter+" 作者id:"+book_info.writter_id+ " タイトル:"+book_info.title);
		// Zero means no date found yet; each fallback below runs only while it is still zero.
		book_info.novel_update=0;
		// <strong>2019/09/07</strong>
		f="更新</strong>";
		// The date is the text between the last "<strong>" before this marker and the marker
		// itself.
		pos=html.indexOf(f);
		if(pos>=0){
			String f2="<strong>";
			int pos_strong=html.lastIndexOf(f2,pos);
			if(pos_strong>=0){
				pos2 = pos_strong+f2.length();
				try {
					jyoutai = html.substring(pos2,pos);
					jyoutai = jyoutai.trim();
					System.out.println("date:"+jyoutai);
					// Fixed positions expect "yyyy/mm/dd". Example "2019/09/07" gives yy=2019,
					// mm=8 (Calendar months start at 0) and dd=7, with the time cleared to
					// midnight local time.
					int yy = Integer.parseInt(jyoutai.substring(0,4));
					int mm = Integer.parseInt(jyoutai.substring(5,7))-1;
					int dd = Integer.parseInt(jyoutai.substring(8,10));
					Calendar cal_willstop=Calendar.getInstance();
					cal_willstop.set(Calendar.MILLISECOND, 0);
					cal_willstop.set(yy,mm,dd,0,0,0);
					book_info.novel_update=cal_willstop.getTimeInMillis();
				} catch (Exception e) {
					System.out.println("get update error 10:"+jyoutai+" "+e);
					return -1;
				}
			}
		}
		if(book_info.novel_update==0) {
			//<th>更新日時</th><td>2018/07/27 18:04</td>
			f="<th>更新日時</th>";
			pos=html.indexOf(f);
			if(pos>=0){
				String f2="<td>";
				pos=html.indexOf(f2,pos);
				if(pos>=0){
					pos2 = html.indexOf("</td>",pos+f2.length());
					if(pos2>0){
						try {
							jyoutai = html.substring(pos+f2.length(),pos2);
							jyoutai = jyoutai.trim();
							System.out.println("date:"+jyoutai);
							int yy = Integer.parseInt(jyoutai.substring(0,4));
							int mm = Integer.parseInt(jyoutai.substring(5,7))-1;
							int dd = Integer.parseInt(jyoutai.substring(8,10));
							int hh= Integer.parseInt(jyoutai.substring(11,13));
							int MM= Integer.parseInt(jyoutai.substring(14,16));

							Calendar cal_willstop=Calendar.getInstance();
							cal_willstop.set(Calendar.MILLISECOND, 0);
							cal_willstop.set(yy,mm,dd,hh,MM,0);
							book_info.novel_update=cal_willstop.getTimeInMillis();
						} catch (Exception e) {
							System.out.println("get update error 10:"+jyoutai+" "+e);
							e.printStackTrace();
							return -1;
						}
					}
				}
			}
		}
		if(book_info.novel_update==0) {
			//<th>更新日時</th><td>2018/07/27 18:04</td>
			f = "<th>更新日時</th>";
			pos = html.indexOf(f);
			if (pos >= 0) {
				String f2 = "<td>";
				pos = html.indexOf(f2, pos);
				if (pos >= 0) {
					pos2 = html.indexOf("</td>", pos + f2.length());
					if (pos2 > 0) {
						try {
							jyoutai = html.substring(pos + f2.length(), pos2);
							jyoutai = jyoutai.trim();
							System.out.println("date:" + jyoutai);
							int yy = Integer.parseInt(jyoutai.substring(0, 4));
							int mm = Integer.parseInt(jyoutai.substring(5, 7)) - 1;
							int dd = Integer.parseInt(jyoutai.substring(8, 10));
							int hh = Integer.parseInt(jyoutai.substring(11, 13));
							int MM = Integer.parseInt(jyoutai.substring(14, 16));

							Calendar cal_willstop = Calendar.getInstance();
							cal_willstop.set(Calendar.MILLISECOND, 0);
							cal_willstop.set(yy, mm, dd, hh, MM, 0);
							book_info.novel_update = cal_willstop.getTimeInMillis();
						} catch (Exception e) {
							System.out.println("get update error 10:" + jyoutai + " " + e);
							e.printStackTrace();
							return -1;
						}
					}
				}
			}
		}

		//<div class="up-time">更新日時：2010-01-08</div>
		if(book_info.novel_update==0) {
			// Dash-separated dates also parse, because only the digit positions are read:
			// "2010-01-08" gives 2010, month 0, day 8.
			f = "<div class=\"up-time\">";
			pos = html.indexOf(f);
			if (pos >= 0) {
				pos += f.length();
				pos2 = html.indexOf("</div>", pos);
				if (pos2 > 0) {
					try {
						jyoutai = html.substring(pos, pos2);
						jyoutai = jyoutai.trim();
						System.out.println("date:" + jyoutai);
						int yy = Integer.parseInt(jyoutai.substring(0, 4));
						int mm = Integer.parseInt(jyoutai.substring(5, 7)) - 1;
						int dd = Integer.parseInt(jyoutai.substring(8, 10));

						Calendar cal_willstop = Calendar.getInstance();
						cal_willstop.set(Calendar.MILLISECOND, 0);
						cal_willstop.set(yy, mm, dd, 0, 0, 0);
						book_info.novel_update = cal_willstop.getTimeInMillis();
					} catch (Exception e) {
						System.out.println("get update error 170:" + jyoutai+" "+e);
						e.printStackTrace();
						return -1;
					}
				}
			}
		}
		// A missing date is only logged; novel_update stays 0 and the method still reports
		// success.
		if(book_info.novel_update==0){
			System.out.println("更新日時　取得エラー");
		}

		// Comic pages give no length or point count, so both are reset to zero.
		book_info.novel_length=0;
		book_info.all_point=0;

		return 1;
	}
	/**
	 * Fills book_info for a novel from its detail page and returns 1 on success or -1 on the first
	 * missing required piece. Comic ids are sent on to get_sakuhin_info_comic. Writer, abstract
	 * and the info section are each searched after the previous find, so the page's element order
	 * matters.
	 */
	static int get_sakuhin_info(book_info book_info){
		//ＵＲＬ読み込み
		System.out.println("get sakuhin info:"+book_info.ncode);
		String ncode=get_ncode(book_info.ncode);
		if(ncode.startsWith("cm")) {
			return get_sakuhin_info_comic(book_info, ncode.substring(2));
		}
		// The 18 is passed through as ncode_index; get_ncode_page_url does not read it.
		String url = get_ncode_page_url(18,book_info.ncode,book_info.server_url);
		byte[] data=get_url_page(url);
		String html;
		try{
			html=new String(data,"utf-8");
		}catch(Exception e){
			System.out.println("get ncode page error:"+e);
			return -1;
		}
		// 18 below is the length of this title tag.
		int pos=html.indexOf("<h2 class=\"title\">");
		if(pos<0){
			System.out.println("not found title:");
			return -1;
		}
		pos+=18;
		int pos2=html.indexOf("</h2>",pos);
		if(pos2<0){
			System.out.println("not found title2");
			return -1;
		}
		// The title may be split over lines and indented in the markup, so newlines and tabs are
		// removed before entity conversion.
		book_info.title=novel_access.convert_html(html.substring(pos,pos2).replace("\n", "").replace("\t", "").trim());
		String f="<a href=\"/author/detail/";
		pos=html.indexOf(f,pos2);
		if(pos<0){
			System.out.println("not found writter");
			return -1;
		}
		pos+=f.length();
		pos2=html.indexOf("\">",pos);
		if(pos2<0){
			System.out.println("not found writter2");
			return -1;
		}
		// Novel writer ids get the site prefix with no "cm".
		book_info.writter_id=novel_access.novel_ncode[18]+html.substring(pos,pos2);
		pos=pos2+2;
		pos2=html.indexOf("</a>",pos);
		if(pos2<0){
			System.out.println("not found writter3");
			return -1;
		}
		book_info.writter=novel_access.convert_html(html.substring(pos,pos2));
		f="<div class=\"abstract\">";
		pos=html.indexOf(f,pos2);
		if(pos<0){
			System.out.println("not found arasuji");
			return -1;
		}
		pos+=f.length();
		pos2=html.indexOf("</div>",pos);
		if(pos2<0){
			System.out.println("not found arasuji2");
			return -1;
		}
		book_info.info_text=novel_access.convert_html(html.substring(pos,pos2));
		//<div class="content-info gray-menu section">から開始
		f="<div class=\"content-info gray-menu section\">";
		// Status, date, length, points and tags are all searched from the info section onward.
		int info_pos=html.indexOf(f);
		if(info_pos<0){
			System.out.println("not found info");
			return -1;
		}

		//<span class="content-status complete">連載情報：連載中</span>
		f="<span class=\"tag complete\">";
		// Two class names have been seen for the status span; the second is tried only when the
		// first is absent.
		pos=html.indexOf(f,info_pos);
		if(pos<0) {
			f="<span class=\"content-status complete\">";
			pos=html.indexOf(f,info_pos);
			if(pos<0){
				System.out.println("not found jyoutai:");
				return -1;
			}
		}
		pos+=f.length();
		pos2=html.indexOf("</span>",pos);
		if(pos2<0){
			System.out.println("not found jyoutai2");
			return -1;
		}
		String jyoutai=html.substring(pos,pos2);
		//<span class="content-status complete">連載情報：連載中</span><span class="content-status complete">連載情報：完結</span>
		if(jyoutai.indexOf("完結")>=0){
			book_info.novel_end=0;
		}else{
			book_info.novel_end=1;
		}
		if(jyoutai.indexOf("連載中")>=0){
			book_info.novel_end=1;
		}else{
			book_info.novel_end=0;
		}
		if(jyoutai.indexOf("短編")>=0){
			book_info.novel_type=2;
		}else{
			book_info.novel_type=1;
		}

		//<th>更新日時</th><td>2016/10/15 12:48</td>
		f="<th>更新日時</th>";
		// The update date is required here, unlike on comic pages.
		pos=html.indexOf(f,info_pos);
		if(pos<0){
			System.out.println("not found kousinbi");
			return -1;
		}

		pos=html.indexOf("<td>",pos+f.length());
		if(pos<0){
			System.out.println("not found kousinbi11");
			return -1;
		}
		f="<td>";
		pos+=f.length();
		pos2=html.indexOf("</td>",pos);
		if(pos2<0){
			System.out.println("not found kousinbi2");
			return -1;
		}
		try {
			jyoutai = html.substring(pos, pos2);
			// Keeps the first 11 characters and whatever follows the first space, dropping any
			// text in between. Example "2016/10/15(x) 12:48" becomes "2016/10/15(12:48", so
			// indexes 11 to 16 hold "12:48". A plain "2016/10/15 12:48" comes out unchanged.
			int pos_yobibi=jyoutai.indexOf(" ");
			jyoutai=jyoutai.substring(0,11)+jyoutai.substring(pos_yobibi+1);
			System.out.println("date:"+jyoutai);
			int yy = Integer.parseInt(jyoutai.substring(0,4));
			int mm = Integer.parseInt(jyoutai.substring(5,7))-1;
			int dd = Integer.parseInt(jyoutai.substring(8,10));
			int hh = Integer.parseInt(jyoutai.substring(11,13));
			int MM= Integer.parseInt(jyoutai.substring(14,16));

			Calendar cal_willstop=Calendar.getInstance();
			cal_willstop.set(Calendar.MILLISECOND, 0);
			cal_willstop.set(yy,mm,dd,hh,MM,0);
			book_info.novel_update=cal_willstop.getTimeInMillis();
		} catch (Exception e) {
			System.out.println("get update error 10:"+jyoutai+" "+e);
			return -1;
		}
		//<th>文字数</th><td>18,898<span class="unit">文字</span></td>
		f="<th>文字数</th>";
		// A position of 0 or less means no length row, and then the length stays 0.
		pos=html.indexOf(f,info_pos);
		if(pos>0){
			pos+=f.length();

			f="<td>";
			pos=html.indexOf(f,pos);
			if(pos<0){
				System.out.println("not found mojisu2");
				return -1;
			}
			pos+=f.length();
			pos2=html.indexOf("</td>",pos);
			if(pos2<0){
				System.out.println("not found kousinbi2");
				return -1;
			}
			// Thousands separators are removed before parsing: "18,898<span..." still fails to
			// parse, which leaves length 0, while a plain "18,898" gives 18898.
			jyoutai=html.substring(pos,pos2).replace(",", "");
			int jj;
			try {
				jj = Integer.parseInt(jyoutai);
				book_info.novel_length=jj;
			} catch (Exception e) {
				book_info.novel_length=0;
			}

		}else{//文字数
			book_info.novel_length=0;
		}

		// The point row is required; a missing row fails the whole method.
		f="<th>累計ポイント</th>";
		pos=html.indexOf(f,info_pos);
		if(pos<0){
			System.out.println("not found point");
			return -1;
		}
		pos+=f.length();
		f="<td>";
		pos=html.indexOf(f,pos);
		if(pos<0){
			System.out.println("not found point2");
			return -1;
		}
		pos+=f.length();
		// The value runs up to the first "pt" after the cell start, so the unit span's opening
		// markup stays in the text and makes parsing fail in that layout.
		pos2=html.indexOf("pt",pos);
		if(pos2<0){
			System.out.println("not found point3");
			return -1;
		}
		// Strips commas, tabs, newlines and both ASCII and full-width spaces so that "1,234 "
		// parses as 1234.
		jyoutai=html.substring(pos,pos2).replace(",", "").replace("\n","").replace("\t","").replace(" ","").replace("　","");
		int jj;
		try {
			jj = Integer.parseInt(jyoutai);
			book_info.all_point=jj;
		} catch (Exception e) {
			//<td>-<span class="unit">pt</span></td>
			book_info.all_point=0;
		}

		// Falls back to the tag container anywhere on the page; when neither marker exists, tags
		// are skipped and the method still succeeds.
		f="class=\"tag novels\">";
		pos=html.indexOf(f,info_pos);
		if(pos<0){
			f="<div class=\"content-tags\">";
			pos=html.indexOf(f);
			if(pos<0){
				System.out.println("not found tag:");
			}
		}
		if(pos>0) {
			pos += f.length();
			pos2 = html.indexOf("</a>", pos);
			if (pos2 < 0) {
				System.out.println("not found tag2");
				return -1;
			}
			jyoutai = html.substring(pos, pos2);
			// Only the text up to the first closing anchor is passed, so only the first tag's
			// markup reaches set_tag_string.
			tag_access.set_tag_string(html.substring(pos, pos2), book_info, false);
		}

		return 1;
	}
	/**
	 * Abstract loading reuses the full metadata fetch.
	 */
	static int get_arasuji(book_info book_info){

		return get_sakuhin_info(book_info);
	}
	/**
	 * On success the book is also given genre 15 and tag 15; a failure leaves both untouched.
	 */
	static int get_rensai(book_info book_info){
		int val=get_sakuhin_info(book_info);
		if(val>0){
			book_info.genre=15;
			tag_access.set_tag(book_info, 15, true, false);
		}
		return val;
	}

	/**
	 * Loads metadata into a throwaway book_info and returns {server_url, title, writer, abstract,
	 * writer id}, or null when parsing fails.
	 */
	static String[] get_ncode_download_page(String server_url,String ncode){
		System.out.println("get ncode download page serv:"+server_url+" "+ncode);
		book_info temp=new book_info();
		temp.ncode=ncode;
		temp.server_url=server_url;
		if(get_sakuhin_info(temp)<0){
			System.out.println("get ncode downoad page error:"+ncode);
			return null;
		}
		return new String[]{server_url,temp.title,temp.writter,temp.info_text,temp.writter_id};
	}
	/**
	 * Pulls an episode number out of a title. Scanning stops at the end character, ASCII and
	 * full-width digits are kept, and '-' or '.' becomes a decimal point. Markers for first,
	 * middle and last parts add small fractions. Example "第3-2回" gives "3.2", so 3.2; "12上" gives
	 * 12.02. Returns -1 when nothing parses.
	 */
	static float get_num(String ss) {
		String sx="";
		try {
			for(int i=0;i<ss.length();i++) {
				char c=ss.charAt(i);
				// Everything after the end character, including any part markers, is ignored by
				// the digit scan, though the marker checks below still read the whole string.
				if(is_end_char(c)) {
					break;
				}
				if(c>='0' && c<='9') {
					sx+=ss.substring(i,i+1);
				}
				// Maps a full-width digit to ASCII by its offset from full-width zero.
				if(c>='０' && c<='９') {
					char[] x= {(char)(c-'０'+'0')};
					sx+=new String(x);
				}
				if(c=='-')	sx+=".";
				if(c=='.')	sx+=".";
			}
			float f=Float.parseFloat(sx);
			// The fractions keep the integer part, so parts of one episode still group under one
			// number in get_download_list_comic.
			if(ss.indexOf("上")>=0) {
				f+=0.02f;
			}
			if(ss.indexOf("前")>=0) {
				f+=0.03f;
			}
			if(ss.indexOf("中")>=0) {
				f+=0.05f;
			}
			if(ss.indexOf("下")>=0) {
				f+=0.07f;
			}
			if(ss.indexOf("後")>=0) {
				f+=0.08f;
			}
			return f;
		} catch (Exception e) {
		}
		return -1;
	}
	/**
	 * Builds the episode array for a comic. Slot 0 holds "dummy_url", slot 2 the cover image url,
	 * slot 3 the link directory and slot 5 a summary string; episode numbers start at slot 10.
	 * Entries that share an integer number are joined with tabs in one slot, and download_txt
	 * later splits them into sub-pages.
	 */
	static String[] get_download_list_comic(book_info book_info,String url_old,String ncode){
		System.out.println("get downoad list :"+book_info.ncode);
		String url=get_ncode_page_url(18,book_info.ncode,book_info.server_url);
		byte[] data=get_url_page(url);
		String html;
		try {
			html=new String(data,"utf-8");
		} catch (Exception e1) {
			System.out.println("get ncode page error:"+e1);
			return null;
		}
		// Fixed capacity: a page with more than 10000 episode links would overflow these arrays.
		String[] list=new String[10000];
		float[] fno=new float[10000];


		String hyoushi="";
		String f;
		int p,p2;
		String s1;
		// The cover comes from the first img inside the banner div; when that div is absent, the
		// cover stays "".
		f="<div class=\"manga-bigbanner\">";
		p=html.indexOf(f);
		if(p>0){
			s1="<img src=\"";
			p= html.indexOf(s1,p);
			if(p>0){
				p2=html.indexOf("\"",p+s1.length());
				if(p2>0){
					hyoushi=(html.substring(p+s1.length(),p2));
				}
			}
		}

		// The episode block starts at the first of three markers found and ends at the first of
		// five later markers, which keeps links outside the list out of the scan.
		f="<div class=\"toc\">";
		int st=html.indexOf(f);
		if(st<0){
			f="<div class=\"episodes\">";
			st=html.indexOf(f);
			if(st<0){
				f="<div class=\"episode-list\">";
				st=html.indexOf(f);
				if(st<0) {
					System.out.println("download list error start 10:" + url);
					return null;
				}
			}
		}
		int en=html.indexOf("<div class=\"order-scroll-buttons bottom\">",st);//after episode end
		if(en<0) en=html.indexOf("<div class=\"mangaka author\">",st);
		if(en<0) en=html.indexOf("<div class=\"freespace\">",st);
		if(en<0) en=html.indexOf("<div class=\"ads ad-double-rect\">",st);
		if(en<0) en=html.indexOf("<div id=\"login-over-lay\" class=\"login-over-lay\">",st);
		if(en<0) {
			System.out.println("download list error start 1x:" + url);
			return null;
		}
		html=html.substring(st,en);
		st=0;
		int order=0;
		int max_num=0;
		String website_dir="/manga/";
		String title;
		while(true){
			// The second pattern also matches links that are not written as plain "<a href=", such
			// as ones with attributes before href.
			p=html.indexOf("<a href=\"/manga/",st);
			if(p<0){
				p=html.indexOf("href=\"/manga/",st);
				if(p<0){
					break;
				}
			}
			// link_start is the first character after the opening quote of href, and st its
			// closing quote.
			int link_start=html.indexOf("\"",p)+1;
			st=html.indexOf("\"",link_start);
			if(st<0){
				System.out.println("download list error loop1:"+url);
				return null;
			}
			// Splits the href into directory and last segment. Example "/manga/123/456" gives
			// website_dir "/manga/123/" and name "456"; the last directory seen is what ends up in
			// slot 3.
			int name_pos=html.lastIndexOf("/",st)+1;
			website_dir=html.substring(link_start,name_pos);
			String name=html.substring(name_pos,st);
			// st already points past this link, so skipping it still moves the scan forward.
			if(name.indexOf("?comments=true")>=0){
				System.out.println("comment line skip");
				continue;
			}
			st=html.indexOf("</a>",link_start);
			if(st<0){
				System.out.println("download list error loop3:"+url);
				return null;
			}
			// A "RentalContent" marker between this link and its closing anchor makes the episode
			// entry empty; download_txt treats an empty comic entry as a missing page.
			int pos_rental=html.lastIndexOf("RentalContent",st);
			boolean rental=false;
			if(pos_rental>link_start && pos_rental>0){
				rental=true;
				name="";
			}
			// The episode's container is the nearest preceding data-order or plain episode div,
			// and its text up to the closing anchor is parsed for a title.
			String s3="<div data-order=\"";
			int u=html.lastIndexOf(s3,link_start);
			if(u<0){
				s3="<div class=\"episode \">";
				u=html.lastIndexOf(s3,link_start);
				if(u<0){
					System.out.println("download list error loop2:"+order+" "+url+" "+html);
					return null;
				}
			}

			String vol=html.substring(u+s3.length(),st);
			//get number from vol
			float fnum;
			String s4="<span class=\"title\"><span class=\"bookmark-dummy\"></span>";
			int p4=vol.indexOf(s4);
			int pend;
			if(p4>0) {
				p4+=s4.length();
				pend=vol.indexOf("</span>",p4);
				if(pend>0){
					title=vol.substring(p4,pend);
				}else{
					title="";
				}
				// Layouts with the bookmark span carry no number, so position order gives 1, 2, 3
				// and so on.
				fnum=order+1;
			}else{
				s4="<div class=\"title\">";
				p4=vol.indexOf(s4);
				if(p4<=0){
					System.out.println("get num error in download list x:"+html);
					return null;
				}
				p4+=s4.length();
				pend=vol.indexOf("</div>",p4);
				if(pend>0){
					title=vol.substring(p4,pend);
				}else{
					title="";
				}
				// The title div layout takes its number from the title text and falls back to
				// position order when get_num fails.
				fnum=get_num(title);
				if(fnum<0) {
					fnum=order+1;
					System.out.println("no title in get_download list cm:"+html);
				}
			}
			// When a notes span appears before the closing anchor, its converted text replaces the
			// title.
			String s5="<span class=\"notes\">";
			int pos_note=html.lastIndexOf(s5,st);
			if(pos_note>0){
				pos_note+=s5.length();
				int pos2=html.indexOf("</span>",pos_note);
				if(pos2<0){
					System.out.println("note error in download list2");
					return null;
				}
				htmlConvert hc=new htmlConvert ();
				s1=hc.format_aozora(html.substring(pos_note,pos2), "");
				if(s1==null) s1="a null";
				title=s1.trim();

			}

			if(rental){
				list[order]="";
			}else{
				list[order]=name+"@"+title;
			}
			// fno keeps the fractional number, while max_num follows only its integer part.
			fno[order]=fnum;
			int fi=(int)fnum;
			if(max_num<fi) max_num=fi;

			System.out.println("name:"+name+"  "+title+" "+fnum);

			order++;
		}
		System.out.println("num max:"+max_num);
		// Ten header slots come first, then one slot per integer number from 1 to max_num; numbers
		// with no entry get "".
		String[] ss=new String[max_num+10];
		//entries with the same number are joined with tabs
		for(int i=0;i<max_num;i++){
			// Goes through entries from last to first, so the last part is the first listed in a
			// slot. Example: fno 1, 3.0 and 3.2 for entries A, B and C give slot 10 = A, slot 11 =
			// "" and slot 12 = "C\tB".
			ss[10+i]="";
			for(int j=order-1;j>=0;j--){
				if((int)fno[j]==i+1){
					if(ss[10+i].length()==0){
						ss[10+i]=list[j];
					}else
						if(! ss[10+i].endsWith("\t")){
							ss[10+i]=ss[10+i]+"\t"+list[j];
						}else{
							ss[10+i]=ss[10+i]+list[j];
						}
				}
			}
			System.out.println("list:"+i+" "+ss[10+i]);
		}

		String temp="";
		// The summary holds the zero-based index for single entries and the whole tab-joined text
		// for grouped ones, each followed by a space.
		for(int i=10;i<ss.length;i++){
			if(ss[i].indexOf("\t")<0) temp+=(i-10)+" ";
			else temp+=ss[i]+" ";
			System.out.println("no:"+i+" "+ss[i]);
		}
		// Slots 1, 4 and 6 to 9 stay null.
		ss[0]="dummy_url";
		ss[2]=hyoushi;
		ss[3]=website_dir;
		ss[5]=temp;
		System.out.println("downoad count:"+order+" "+ss[5]+" hyoushi:"+hyoushi);
		System.out.println("list:"+temp);
		return ss;
	}

	/**
	 * Builds the episode array for a novel: slot 0 holds "dummy_url", slot 2 the cover, and slot 5
	 * " index date" pairs. From slot 10 on, each entry is "link@title", with "\0" and the chapter
	 * heading added when a new chapter starts. Comic ids go to get_download_list_comic.
	 */
	static String[] get_download_list(book_info book_info,String url_old){
		System.out.println("get downoad list :"+book_info.ncode);
		String ncode=get_ncode(book_info.ncode);
		if(ncode.startsWith("cm")) {
			return get_download_list_comic(book_info, url_old, ncode.substring(2));
		}
		String url=get_ncode_page_url(18,book_info.ncode,book_info.server_url);
		byte[] data=get_url_page(url);
		String html;
		try {
			html=new String(data,"utf-8");
		} catch (Exception e1) {
			System.out.println("get ncode page error:"+e1);
			return null;
		}
		String[] list=new String[10000];


		String hyoushi="";
		String f,s1,s2;
		int p,p2;
		// The cover is read only from the cover div inside the info section.
		f="<div class=\"content-info gray-menu section\">";
		p=html.indexOf(f);
		if(p>0){
			f="<div class=\"cover\">";
			s2="</div>";
			p=html.indexOf(f, p);
			p2=0;
			if(p>0){p2=html.indexOf(s2,p);}
			if(p2>0){
				s1=html.substring(p, p2);
				s2="<img src=\"";
				p=s1.indexOf(s2);
				if(p>0){
					p+=s2.length();
					p2=s1.indexOf("\"",p);
					if(p2>0) hyoushi=s1.substring(p,p2);
				}
			}
		}

		// The last episodes div and the last freespace div bound the list; without freespace the
		// list runs to the end of the page.
		f="<div class=\"episodes\">";
		int st=html.lastIndexOf(f);
		if(st<0){
			System.out.println("download list error start 10 novel:"+url);
			return null;
		}
		int en=html.lastIndexOf("<div class=\"freespace\">");
		if(en>0){
			html=html.substring(st,en);
		}else{
			html=html.substring(st);
		}
		st=0;
		int prev_end=0;
		int order=0;
		String title,date;
		String temp="";
		while(true){
			// Episode links contain the bare id followed by "/episode/", so links of other works
			// are not matched.
			f=get_ncode(book_info.ncode)+"/episode/";
			p=html.indexOf(f,st);
			if(p<0){
				break;
			}
			//直前の"をさがす
			p2=html.lastIndexOf("\"",p);
			// The link is the full attribute value between the quotes around the match, so it
			// starts with "/" and download_txt prefixes it with the host.
			if(p2<0){
				System.out.println("episode error2");
				return null;
			}
			//次の"までさがす
			p=html.indexOf("\"",p+f.length());
			if(p<0){
				System.out.println("episode error1");
				return null;
			}
			// The date and title are searched after this link, so each must appear before the next
			// episode's link.
			s1=html.substring(p2+1,p);
			s2="<span class=\"open-date\">";
			//<span class="open-date">2016/09/24</span>
			int pd=html.indexOf(s2,p);
			if(pd<0){
				System.out.println("episode error2");
				return null;
			}
			pd+=s2.length();
			int pd2=html.indexOf("</span>",pd);
			if(pd2<0){
				System.out.println("episode error3");
				return null;
			}
			date=html.substring(pd,pd2).replace("\n", "").replace("\t", "").trim();
			// The leading tab is part of the expected markup; without it, the title is not found
			// and the list fails.
			s2="\t<span class=\"title\"><span class=\"bookmark-dummy\"></span>";
			int pt=html.indexOf(s2,p);
			if(pt<0){
				System.out.println("episode error4");
				return null;
			}
			pt+=s2.length();
			st=html.indexOf("</span>",pt);
			if(st<0){
				System.out.println("episode error5");
				return null;
			}
			title=html_decode.decode_special_char(html.substring(pt,st));

			//次の小見出しまでの間にあるかチェックする
			int st2=html.lastIndexOf("<h3>",pt);
			// A heading counts only if it lies after the previous episode's title, so each heading
			// goes on the first episode after it.
			if(st2>0 && st2>prev_end){
				st2+=4;
				int et=html.indexOf("</h3>",st2);
				if(et<0){
					System.out.println("shou get error 1");
					break;
				}
				String shou=html.substring(st2,et);
				shou=html_decode.decode_special_char(shou);
				// The "\0" separates title and chapter heading; download_txt splits on it to make
				// a large heading.
				list[order]=s1+"@"+title+'\0'+shou;
			}else{
				list[order]=s1+"@"+title;
			}
			// Index and date are added to the summary in episode order.
			temp+=" "+order+" "+date;//日付を後付けしてみる

			order++;
			prev_end=st;
		}
		// For novels the array length is exactly order + 10, one slot per episode.
		String[] ss=new String[order+10];
		for(int i=0;i<order;i++){
			ss[10+i]=list[i];
		}
		ss[0]="dummy_url";
		ss[2]=hyoushi;

		ss[5]=temp;
		return ss;
	}


	/**
	 * Downloads episodes from names[10 + start] on into the text file at path. Pages are converted
	 * to Aozora markup and images are saved next to the file. Progress is stored after each
	 * episode, so a later call can resume from it. Returns 1 when the loop finishes or is stopped,
	 * and -1 on any fetch, parse or write failure.
	 */
	static int download_txt(String path,String url,String[] names,int start,String shou,String dousou,String ncode,int check_temp,int count,Context context,c_notification cn){
		book_info book_info=file_db_access.get_book_info(ncode, mhenv_ymo.context);
		if(book_info==null){
			System.out.println("not found bi:"+ncode);
			return -1;
		}
		// Old counters are kept so that line_max can be adjusted after the run.
		int old_download_num=book_info.download_num;
		int old_max_num=book_info.max_num;

		// last is true when, before this run, exactly one episode remained.
		boolean last=false;
		if(old_max_num>0){
			if(old_download_num+1==old_max_num) last=true;
		}

		// On resume, the saved down_info count overrides start, so the loop picks up after the
		// last episode saved.
		if(start>0 && book_info!=null){
			down_info down_info=book_info.load_down_info(book_info);

			//最新話を確認
			if(down_info!=null){
				book_info.download_num=down_info.download_num;
				start=down_info.download_num;
				file_db_access.set_download_num(ncode, down_info.download_num, mhenv_ymo.context);
			}

		}
		if(start<0) start=0;
		int max_num=book_info.max_num;
		int max_line=book_info.line_max;
		// nn is the episode count before this run, used in the line_max update at the end.
		int nn=book_info.download_num;

		// Pictures are saved in the directory that holds the text file; with no '/' in path it is
		// "".
		int ii=path.lastIndexOf("/");
		if(ii<=0) ii=0;
		String dir=path.substring(0,ii);
		int sbi=0;
		String rename_old="";
		// i is the array slot, so episode number num = i - 9; i is moved back by one to repeat a
		// slot for its sub-pages.
		for(int i=10+start;i<names.length;i++){
			if(mhenv_ymo.download_stop!=0){
				break;
			}
			// The loop checks the global stop flag before each slot, including repeats for
			// sub-pages.
			int num=i-10+1;
			cn.set_notifi(shou+"【"+dousou+"】", "ダウンロードしています("+num+"/"+(names.length-10)+")");
			boolean data_add=true;
			// Only the first part of the first episode overwrites the file; everything after it is
			// appended.
			if(i==10 && sbi<1){
				data_add=false;
			}
			String temp_data;
			boolean comic=false;
			String ncode2=get_ncode(ncode);
			if(ncode2.startsWith("cm")) comic=true;

			int sub_max=0;
			// Counts parts in a tab-joined slot: "a\tb" has one tab and no trailing tab, so
			// sub_max = 2, while "a\t" gives 1.
			if(names[i].indexOf("\t")>=0){
				for(int sb1=0;sb1<names[i].length();sb1++){
					if(names[i].charAt(sb1)=='\t')sub_max++;
				}
				if(!names[i].endsWith("\t")) sub_max++;//最後のタブの後ろも1件
				//取り出す
				String temp_data2=names[i];
				// Picks part number sbi. With "a\tb" and sbi = 1, the loop passes "a", then takes
				// the text after the last tab, "b".
				temp_data="";
				int spos=0;
				int sb2=0;
				while(true){
					int sb1=temp_data2.indexOf("\t",spos);
					if(sb1<0){
						if(sb2==sbi) temp_data=temp_data2.substring(spos);//最後のタブの後ろ
						if(temp_data.length()==0){
							System.out.println("sub page error:"+sbi+" "+names[i]);
							return -1;
						}//すべてチェックしたけど何もなかったら見つかっていないのでエラー
						break;
					}
					if(sb2==sbi){
						temp_data=temp_data2.substring(spos,sb1);
					}
					sb2++;
					spos=sb1+1;
				}
			}else{
				temp_data=names[i];
			}

			String from_url;
			String big_shou;
			String sub_title;
			String page_id;
			String temp;
			boolean page_missing;
			// Entries are "link@title" with an optional "\0" and chapter heading.
			if(temp_data.length()>0){
				String link;
				try {
					int pos=temp_data.indexOf("@");
					int p1=temp_data.indexOf("\0");
					link=temp_data.substring(0,temp_data.indexOf("@"));
					if(p1<0) {
						sub_title=temp_data.substring(pos+1);
						big_shou="";
					}else{
						sub_title=temp_data.substring(pos+1,p1);
						big_shou=temp_data.substring(p1+1);
					}
				} catch (Exception e) {
					System.out.println("page error:"+temp_data);
					return -1;
				}
				if(comic){
					// Comic links are only a last segment, so slot 3's directory is put back in
					// front; the segment also becomes page_id for naming images of split episodes.
					from_url="https://www.alphapolis.co.jp"+names[3]+link;
					int pf=from_url.lastIndexOf("/");
					if(pf>0){
						page_id=from_url.substring(pf+1);
					}else{
						page_id="";
					}
				}else{
					from_url="https://www.alphapolis.co.jp"+link;
					page_id="";
				}

				// The first request with a new cookie map primes it with the site's cookies, and
				// the real page is fetched after that.
				if(cookie_alpha==null || System.currentTimeMillis()-cookie_alpha_time>40*1000){
					cookie_alpha = new HashMap<String, String>();
					http_access.get_url_page_cookie_type2(from_url,"GET",null,cookie_alpha,http_access.ua_pc,false);
				}
				// Every episode refreshes the time, so a steady run keeps one cookie set while the
				// gaps between episodes stay under 40 seconds.
				cookie_alpha_time=System.currentTimeMillis();
				byte[] data=http_access.get_url_page_cookie_type2(from_url,"GET",null,cookie_alpha,http_access.ua_pc,false);
				if(data==null) {
					System.out.println("get error:"+from_url);
					System.out.println("retry error");
					return -1;
				}
				try {
					temp=new String(data,"utf-8");
				} catch (Exception e1) {
					System.out.println("decode error:"+e1);
					return -1;
				}
				System.out.println("url:"+from_url+"\ntxt:"+temp);
				page_missing=false;
			}else{
				// An empty entry is accepted only for comics, where it means a rental or missing
				// page.
				if(comic==false) {
					System.out.println("page error2:"+temp_data);
					return -1;
				}
				big_shou="";
				page_id="";
				temp="";
				sub_title="";
				page_missing=true;
				from_url=null;
			}
			// Very short responses get a warning added so that the failure shows in the output
			// file.
			if(temp.length()<10){
				temp+=" ★"+temp.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
			}

			String out;
			//<div class="text "
			String chkstr="<div class=\"text \"";
			// A text div at index 0 or not found means the page has no prose body, and the picture
			// branches are used instead.
			int pos=temp.indexOf(chkstr);
			if(pos>0) {
				// The body ends at the last closing div before the last bookmark link; without
				// that link it ends at the first closing div after the text div.
				chkstr="しおりを挟む</a>";
				int pos2=temp.lastIndexOf(chkstr);
				if(pos2<0){
					pos2=temp.indexOf("</div>",pos);
				}else{
					pos2=temp.lastIndexOf("</div>",pos2);
				}
				if(pos2<0){
					System.out.println("format change error 1");
					return -1;
				}
				String body=temp.substring(pos,pos2);
				htmlConvert hc=new htmlConvert ();
				String check=hc.format_aozora(body, "");
				if(check==null) check="a null";
				// Fewer than 10 visible characters after conversion leads to one more fetch with
				// the same cookies.
				int str_size=count_string(check);
				System.out.println("chkstr size:"+str_size);
				if(str_size<10){
					System.out.println("alpha police str size min retry!!!!:"+str_size+" :"+check);

					byte[] data=http_access.get_url_page_cookie_type2(from_url,"GET",null,cookie_alpha,http_access.ua_pc,false);
					if(data==null) {
						System.out.println("get error:"+from_url);
						System.out.println("retry error");
						return -1;
					}
					try {
						body=new String(data,"utf-8");
					} catch (Exception e1) {
						System.out.println("decode error:"+e1);
						return -1;
					}
					if(body.length()<10){
						body+=" ★"+body.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
					}
					// The retry looks for a looser marker, without the trailing space and quote,
					// so a changed class list still matches.
					chkstr="<div class=\"text";
					int pos3=body.indexOf(chkstr);
					if(pos3>0) {
						chkstr="しおりを挟む</a>";
						int pos4=body.lastIndexOf(chkstr);
						if(pos4<0){
							pos4=body.indexOf("</div>",pos3);
						}else{
							pos4=body.lastIndexOf("</div>",pos4);
						}
						if(pos4<0){
							System.out.println("format change error 1");
							return -1;
						}
						body=body.substring(pos3,pos4);
						check=hc.format_aozora(body, "");
						if(check==null) check="a null";
						str_size=count_string(check);
						System.out.println("chkstr size:"+str_size);
						if(str_size<10){
							System.out.println("alpha police str size min error:"+str_size);
							return -1;
						}
					}else{
						System.out.println("format change error 2");
						return -1;
					}
				}

				// Emphasis tags get the class that the converter maps to emphasis dots, and inline
				// images are downloaded and replaced first.
				String replaced=img_change(body.replace("<em>", "<em class=\"emphasisDots\">"),ncode,path);
				if(replaced==null) {
					System.out.println("sasie download error");
					return -1;
				}

				// The form feed ends each episode's block in the output.
				out=hc.format_aozora(htmlConvert.change_aozora(replaced), "")+"\f";
			}else if(comic==false){
				//picture pages of a novel
				out="";
				// Picture-only novel pages: each image URL under either host path is saved as
				// ncode_episode_pN.png in page order.
				int cc=0;
				int pn=1;
				while(true){
					int p1=temp.indexOf("https://www.alphapolis.co.jp/cpage/",cc);
					if(p1<0){
						p1=temp.indexOf("https://image.alphapolis.co.jp/comic/public/",cc);
						if(p1<0) break;
					}
					cc=temp.indexOf("\"",p1);
					if(cc<0) break;
					String img_url=temp.substring(p1,cc);
					// Example: id X, slot 12, third image gives "X_3_p3.png".
					String outifn=ncode+"_"+(i-9)+"_p"+pn+".png";
					// Each image is downloaded to a fixed temporary file and renamed, replacing
					// any older file of the same name.
					if(http_access.get_url_page_to_sd_location(img_url,dir+"/"+".download_pic.jpg")<0){
						System.out.println("sasie download error1:"+img_url);
						return -1;
					}
					String fn=dir+"/"+outifn;
					File file=new File(dir+"/"+".download_pic.jpg");
					if(file.exists() && file.length()>1) {
						File file2=new File(fn);
						file2.delete();
						file.renameTo(file2);
					}
					out+="［＃挿絵（"+outifn+"）入る］\n";
					pn++;
				}
			}else if(!page_missing){
				StringBuilder sb=new StringBuilder();
				int cc=0;
				int pn=1;
				do{
					// Absolute image URLs are tried first; when none is left, relative entries are
					// joined to the _base value.
					String token="_pages.push(\"https://s3-ap-northeast-1.amazonaws.com/image.alphapolis.co.jp/comic/public/";
					int p1=temp.indexOf(token,cc);
					String temp2;
					if(p1<0) {
						token="_pages.push(\"";
						cc=temp.indexOf(token,cc);
						if(cc<0) break;
						cc+=token.length();
						int pos2=temp.indexOf("\"",cc);
						if(pos2<0) break;
						String temp3=temp.substring(cc,pos2);
						// Relative entries naming first or last pages, or of length 1 or less, are
						// dropped.
						if(temp3.indexOf("first")>=0 || temp3.indexOf("last")>=0 || temp3.length()<=1){
							temp2="";
						}else{
							token="var _base = \"";
							int pos_base=temp.indexOf(token);
							if(pos_base<0) {
								break;
							}
							pos_base+=token.length();
							int pos_base_end=temp.indexOf("\"",pos_base);
							if(pos_base_end<0) break;
							temp2=temp.substring(pos_base,pos_base_end)+temp3;
						}
					}else {
						// 13 is the length of "_pages.push(\"", so cc lands on the start of the
						// URL.
						cc=p1+13;
						int pos2=temp.indexOf("\"",cc);
						if(pos2<0) break;
						temp2=temp.substring(cc,pos2);
					}
					// Like, last-page and next-episode images, and values shorter than 7
					// characters, are not saved.
					if(temp2.indexOf("like")>=0 || temp2.indexOf("last")>=0 || temp2.indexOf("to_next")>=0 || temp2.length()<7){
						temp2="";
					}
					if(temp2.length()>0){
						String img_url=temp2.replace(" ","%20");
						int han=i-9;
						String outifn=ncode+"_"+han+"_p"+pn+".png";
						System.out.println("sb:"+sbi+"/"+sub_max+" "+page_id);
						// Split episodes add page_id so that parts of the same episode do not
						// overwrite each other's pages.
						if(sub_max>0 && page_id.length()>0) outifn=ncode+"_"+han+"_p"+page_id+"_"+pn+".png";

						if(http_access.get_url_page_to_sd_location(img_url,dir+"/"+".download_pic.jpg")<0){
							System.out.println("sasie download error2:"+img_url);
							return -1;
						}

						String fn=dir+"/"+outifn;
						File file=new File(dir+"/"+".download_pic.jpg");
						if(file.exists() && file.length()>1) {

							File file2=new File(fn);
							file2.delete();
							file.renameTo(file2);
						}

						sb.append("［＃挿絵（"+outifn+"）入る］\n");
						System.out.print("pic add:"+cc+":"+outifn);
						pn++;
					}

					// Moves past the call just read so the next search finds the next call.
					cc+=5;
				}while(cc<temp.length());
				sb.append("\f");
				out=sb.toString();
			}else{
				//page is no longer public: reuse the pictures already saved
				int han=i-9;
				// Missing comic page: the pictures already saved for this episode are listed again
				// instead.
				sub_title="第"+han+"回は公開終了となっています。";
				StringBuilder sb=new StringBuilder();
				String[] dir_name=new File(dir).list();
				if(dir_name==null){
					System.out.println("file list error in down alpha:"+dir);
					dir_name=new String[0];
				}
				// Only PNGs starting with "ncode_episode_p" belong to this episode.
				String match=ncode+"_"+han+"_p";
				for(int j=0;j<dir_name.length;j++){
					if(dir_name[j].startsWith(match)){
						if(dir_name[j].endsWith(".png")){
							// Zero-pads page numbers to six digits so that p2 and p10 compare as
							// p000002 and p000010. Names whose tail does not parse, such as
							// "_p55_2", are logged and left unchanged.
							int num_pos=dir_name[j].lastIndexOf("_p");
							if(num_pos>=0){
								int num_pos2=dir_name[j].lastIndexOf(".png");
								if(num_pos2>=0){
									try{
										int pnum=Integer.parseInt(dir_name[j].substring(num_pos+"_p".length(),num_pos2));
										dir_name[j]=dir_name[j].substring(0, num_pos+"_p".length())+String.format("%1$06d",pnum)+dir_name[j].substring(num_pos2);
									}catch(Exception e){
										System.out.println("format error in download alpha1:"+dir_name[j]);
									}
								}
							}
						}
					}
				}
				// Sorts all directory names by the key that novel_access.zero_kakutyo makes from
				// each name.
				sort_fn[] s=new sort_fn[dir_name.length];
				for(int j=0;j<dir_name.length;j++){
					s[j]=new sort_fn();
					s[j].fn=dir_name[j];
					s[j].key=novel_access.zero_kakutyo(dir_name[j]);
				}
				Arrays.sort(s,new Comparator<sort_fn>(){
					@Override
					public int compare(sort_fn lhs, sort_fn rhs) {
						return lhs.key.compareTo(rhs.key);
					}

				});
				for(int j=0;j<dir_name.length;j++){
					dir_name[j]=s[j].fn;
				}
				// Undoes the padding so that the markup uses the real file names.
				for(int j=0;j<dir_name.length;j++){
					if(dir_name[j].startsWith(match)){
						if(dir_name[j].endsWith(".png")){
							int num_pos=dir_name[j].lastIndexOf("_p");
							if(num_pos>=0){
								int num_pos2=dir_name[j].lastIndexOf(".png");
								if(num_pos2>=0){
									try{
										int pnum=Integer.parseInt(dir_name[j].substring(num_pos+"_p".length(),num_pos2));
										dir_name[j]=dir_name[j].substring(0, num_pos+"_p".length())+pnum+dir_name[j].substring(num_pos2);
									}catch(Exception e){
										System.out.println("format error in download alpha2:"+dir_name[j]);
									}
								}
							}
						}
					}
				}
				for(int j=0;j<dir_name.length;j++){
					if(dir_name[j].startsWith(match)){
						if(dir_name[j].endsWith(".png")){
							sb.append("［＃挿絵（"+dir_name[j]+"）入る］\n");
						}
					}
				}
				sb.append("\f");
				out=sb.toString();
			}

			// A title gives a mid-level heading; comic headings are also centred on the page.
			if(sub_title.length()>0){
				if(comic==false){
					out="\n［＃センター］［＃中見出し］"+sub_title+"［＃中見出し終わり］\n\n"+out;
				}else{
					out="\n［＃ページの左右中央］［＃センター］［＃中見出し］"+sub_title+"［＃中見出し終わり］\n\n"+out;
				}
			}else if(comic){
				// Untitled comic episodes get a numbered heading; later parts read "N-part".
				// Example: slot 12, second part gives "3-2".
				if(sbi==0){
					out="\n［＃ページの左右中央］［＃センター］［＃中見出し］第"+(i-9)+"回［＃中見出し終わり］\n\n"+out;
				}else{
					out="\n［＃ページの左右中央］［＃センター］［＃中見出し］"+(i-9)+"-"+(sbi+1)+"［＃中見出し終わり］\n\n"+out;
				}
			}
			// The chapter heading goes before the episode heading.
			if(big_shou.length()>0){
				out="\n［＃大見出し］"+big_shou+"［＃大見出し終わり］\n\n"+out;
			}
			// The very first block starts with the book title and author, and with the cover when
			// slot 2 holds a url.
			if(i==10 && sbi==0){
				out=book_info.title+"\n\n［＃地から３字上げ］"+book_info.writter+"\n\n"+out;
				if(names[2]!=null && names[2].length()>1){
					String cover=names[2];
					// The cover name is the last path segment, without the url's final character.
					// Example ".../abc/def/" gives "ncode_def.png".
					int lp=cover.lastIndexOf("/",cover.length()-2);
					if(lp<=0) lp=0;
					String outifn=ncode+"_"+cover.substring(lp+1,cover.length()-1)+".png";
					if(http_access.get_url_page_to_sd_location(cover,dir+"/"+".download_pic.jpg")<0){
						System.out.println("sasie download error3:"+cover);
						return -1;
					}
					String fn=dir+"/"+outifn;
					File file=new File(dir+"/"+".download_pic.jpg");
					if(file.exists() && file.length()>1) {
						File file2=new File(fn);
						file2.delete();
						file.renameTo(file2);
					}
					out="［＃挿絵（"+outifn+"）入る］\n"+out;
				}
			}

			byte[] outs;
			try {
				outs=out.getBytes("utf-8");
			} catch (Exception e) {
				System.out.println("encode error:"+e);
				return -1;
			}
			// Before overwriting, an existing file can be renamed to name_revYYYYMMDDhhmmss.txt
			// when the rev_up_save setting is on.
			if(data_add==false && mhenv_ymo.rev_up_save && sd_access.exist_file(path)==1) {
				int p3=path.lastIndexOf(".txt");
				if(p3>0){
					String fn0=path.substring(0,p3);
					Calendar cal=Calendar.getInstance();
					String temp_rev=novel_access.getnum(cal.get(Calendar.YEAR),4)+novel_access.getnum(cal.get(Calendar.MONTH)+1,2)+novel_access.getnum(cal.get(Calendar.DAY_OF_MONTH),2)+novel_access.getnum(cal.get(Calendar.HOUR_OF_DAY),2)+novel_access.getnum(cal.get(Calendar.MINUTE),2)+novel_access.getnum(cal.get(Calendar.SECOND),2);
					rename_old=fn0+"_rev"+temp_rev+".txt";
					sd_access.change_file_name(path,rename_old);
				}
			}

			// On a write failure, -1 is stored as the download count in both down_info and the
			// database.
			if(novel_access.write_data(path, outs, data_add)<0) {
				System.out.println("sd writte error:"+path);
				if(book_info!=null){
					book_info.download_num=-1;
					book_info.save_down_info(book_info);
				}
				file_db_access.set_download_num(ncode, -1, mhenv_ymo.context);
				return  -1;
			}
			// Repeats the same slot until all its parts are written; progress is saved only after
			// the last part.
			if(sub_max>1){
				sbi++;
				if(sbi<sub_max){
					i--;
					continue;
				}
			}

			if(book_info!=null){
				book_info.download_num=num;
				book_info.save_down_info(book_info);
			}
			// Progress is stored as the 1-based episode number, which is also the start value on
			// resume.
			file_db_access.set_download_num(ncode,num,mhenv_ymo.context);
			sbi=0;
		}

		// line_max is grown only for single downloads or when check_temp is negative.
		if(count==1 || check_temp<0) {
			book_info=file_db_access.get_book_info(ncode, mhenv_ymo.context);
			if(book_info!=null){
				if(max_num>0 && nn<book_info.download_num){
					try {
						// Grows line_max by its share of the newly downloaded episodes, using
						// integer division. Example: max_line 1000, max_num 20, nn 10 and 12
						// downloaded gives 1000 + 2*1000/20 + 1 = 1101.
						if(nn>0 && book_info.line_max>0 && (old_max_num<book_info.max_num || last==false)){
							file_db_access.set_line_max(ncode, max_line+(book_info.download_num-nn)*max_line/max_num+1, mhenv_ymo.context);
							System.out.println("auto download line_max change:" + max_line + "→" + (max_line+(book_info.download_num-nn)*max_line/max_num+1));
						}
					} catch (Exception e) {
						System.out.println("download change line error:" + max_line + " " + max_num + " " + nn);
					}

				}else{
					System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"+max_line+" →"+book_info.line_max);
				}
			}
		}

		// Passes the backup name, or "" when no backup was made.
		novel_access.check_rev_save(path,rename_old);

		return 1;
	}

	static int count_string(String s){
		if(s==null) return 0;
		int c=0;
		for(int i=0;i<s.length();i++){
			char c0=s.charAt(i);
			if(c0=='\t' || c0=='\n' || c0=='\r') continue;
			if(c0==' ' || c0=='　') continue;
			c++;
		}
		return c;
	}

	/**
	 * Marks where get_num stops scanning a title.
	 */
	static boolean is_end_char(char c){
		if(c=='回') return true;
		return false;
	}
	/**
	 * Replaces each img tag with picture markup after downloading its source next to the text
	 * file. The file name is ncode_ plus the source's last segment up to its first dot, plus
	 * ".jpg". Returns null when a download fails, and returns the text unchanged when path has no
	 * '/'.
	 */
	static String img_change(String temp,String ncode,String path){
		//いったんｔｅｘｔのフォルダを取り出す
		int pp=path.lastIndexOf("/");
		// Returns early because there is no directory to save images into.
		if(pp<0) return temp;
		String dir=path.substring(0,pp);
		// Each pass searches from the start; replacing the tag removes it, so the next pass finds
		// the next one.
		while(true){
			String s1="<img src=\"";
			pp=temp.indexOf(s1);
			if(pp<0) {break;}
			int src_start=pp+s1.length();
			int pp2=temp.indexOf("\"",src_start);
			if(pp2<0) break;
			int pp3=temp.indexOf(">",pp2);
			if(pp3<0) break;
			String src=temp.substring(src_start,pp2);
			int pp4=src.lastIndexOf("/");
			if(pp4<0) break;
			// Example src ".../img/12345.jpg" with id X gives "X_12345.jpg"; a segment with no dot
			// stops processing, leaving the rest of the tags in place.
			int pp5=src.indexOf(".",pp4+1);
			if(pp5<0) break;
			String outfn=ncode+"_"+src.substring(pp4+1,pp5)+".jpg";
			//ダウンロードしてフォルダに入れる
			if(http_access.get_url_page_to_sd_location(src,dir+"/"+".download_pic.jpg")<0) {
				System.out.println("sasie download error:"+src);
				return null;
			}
			// The temporary file is renamed only when it has more than one byte, so a failed or
			// empty download keeps any older image of that name.
			String fn=dir+"/"+outfn;
			File file=new File(dir+"/"+".download_pic.jpg");
			if(file.exists() && file.length()>1) {
				File file2=new File(fn);
				file2.delete();
				file.renameTo(file2);
			}

			System.out.println("img download:"+src+" to "+dir+"/"+outfn);
			// Replaces everything from "<img src=" through the first '>' after the src value.
			temp=temp.substring(0,pp)+"［＃挿絵（"+outfn+"）入る］"+temp.substring(pp3+1);

		}
		return temp;
	}


	/**
	 * Searches the site for a writer name and adds the ids of works whose author link text matches
	 * the name exactly. Ids get the site prefix, with "cm" when comic is 1. Returns -1 on encode,
	 * fetch or decode failure, and 1 otherwise, even when nothing matched.
	 */
	static int get_novel_comic_list(String url,int comic,String writter_name,ArrayList<String> ncode_list){
		try {
			url+=URLEncoder.encode(writter_name,"utf-8");
		} catch (Exception e2) {
			System.out.println("get writter list error in alpha"+writter_name+" "+url);
			return -1;
		}

		byte[] data=get_url_page(url);
		if(data==null){
			System.out.println("page load error:"+url);
			return -1;
		}

		String temp;
		try {
			temp = new String(data,"utf-8");
		} catch (Exception e1) {
			System.out.println("decode error:"+url+":"+e1);
			return -1;
		}
		// Results start at the search-count block; with no block, nothing is scanned.
		int pos=temp.indexOf("<div class=\"search-count section\">");
		while(pos>=0){
			String s2="<a href=\"/author/detail/";
			int p3=temp.indexOf(s2,pos);
			if(p3<0) break;
			int p2=temp.indexOf("\">",p3);
			if(p2<0) break;
			int name_start=p2+2;
			p2=temp.indexOf("</a>",name_start);
			if(p2<0) break;
			String name=temp.substring(name_start, p2);
			// Only exact matches count, so a name with extra spaces or different entities is
			// skipped.
			if(writter_name.equals(name)){
				System.out.println("ok name"+writter_name);

				//<div class="title"><a href="/novel/253409306/5826257">
				String s5="class=\"title\"";
				// The work link is in the nearest title element before the author link. If that
				// element comes before the current scan point, the whole scan ends with 1.
				int p1 =temp.lastIndexOf(s5,p3);
				if(p1<0 || p1<pos) return 1;
				String s4="<a href=\"/";
				int pos2=temp.indexOf(s4,p1);
				// The work link must come before the author link, so a link from a different
				// result is not picked up.
				if(pos2>0 && pos2<p3){
					pos2 += s4.length();
					int pos3=temp.indexOf("\"",pos2);
					if(pos3>=0){
						// The id is the last path segment of the work link;
						// "/novel/253409306/5826257" gives "5826257".
						int pos4=temp.lastIndexOf("/",pos3);
						if(pos4>=0){
							String pf="";
							if(comic==1) pf="cm";
							String id=novel_access.novel_ncode[18]+pf+temp.substring(pos4+1, pos3);
							ncode_list.add(id);
							System.out.println("alphapolis writter found :"+id+" "+writter_name);
						}
					}
				}
			}
			// Moves on past this author link so the next result is scanned.
			pos=p3+1;
		}
		return 1;
	}


	/**
	 * Searches the novel category only, with comic set to 0, and returns the ids found in page
	 * order. On error it logs and returns whatever was collected, which may be an empty array.
	 */
	static String[] get_writter_search_list(String writter_name,book_info book_info,int comic){
		ArrayList<String> ncodes=new ArrayList<String>();
		if(get_novel_comic_list("https://www.alphapolis.co.jp/search?category=novel&query=",0,writter_name,ncodes)<0){
			System.out.println("alpha police get novel list error:"+writter_name);
		}
		String[] ss=new String[ncodes.size()];
		for(int i=0;i<ss.length;i++){
			ss[i]=ncodes.get(i);
		}
		return ss;
	}

	/**
	 * Pairs a directory file name with the sort key used to order saved pictures in download_txt.
	 */
	static class sort_fn{
		String fn;
		String key;
	}

}
