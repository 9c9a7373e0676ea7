/*
 * Fetches novel metadata, episode lists and episode text from the web novel site and its
 * adult-only sister hosts, and writes each book out as one annotated text file. Metadata comes
 * first from the site's YAML API (get_rensai_api); when that fails it is scraped from the HTML
 * info page (get_rensai_html). Genre strings become a top_site code, a genre number and tags.
 * get_download_list builds the string array that download_txt_type1 consumes: slot 5 holds the
 * update dates and episodes start at slot 10. Page fetches for adult hosts send an over18 cookie
 * kept in the shared map hm, and download_txt_type1 saves its progress after every episode so that
 * a stopped run can resume.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class novel_access_narou {
	/**
	 * Cookie map shared by all callers. Adult-host fetches put over18=yes into it under a lock on
	 * the map, then pass it as both cookie arguments of the HTTP call.
	 */
	static HashMap<String,String> hm=new HashMap<String,String>();

	/**
	 * Returns the page decoded as UTF-8, or null. A failed download gives null bytes, and new
	 * String(null, ...) throws a NullPointerException, which the catch turns into the null return.
	 */
	static String get_url_text(String url){
		byte[] data = http_access.get_url_page(url);
		String text=null;
		try {
			text=new String(data,"UTF-8");
		} catch (Exception e) {
			System.out.println("get info page error:" + e);
			return null;
		}
		return text;
	}
	
	/**
	 * Reads one "name: value" line of the YAML API reply. The value runs from the end of clm_name
	 * up to the next newline. For example, with text "allcount: 1\ngenre: 201\n" and clm_name
	 * "genre: ", the value is "201" and the result is 201. Returns -1 when the name is missing, no
	 * newline follows it, or the value is not an integer, so callers cannot tell a real -1 from an
	 * error.
	 */
	static int get_int_clm(String text,String clm_name){
		int ix1=text.indexOf(clm_name);
		if(ix1<0)return -1;
		
		int ix2=text.indexOf("\n",ix1);
		if(ix2<0)return -1;
		try{
			int val=Integer.parseInt(text.substring(ix1+clm_name.length(),ix2).trim());
			return val;
		}catch(Exception e){
			return -1;
		}
	}
	
	/**
	 * Derives top_site from the genre or posting-site text shown on the info page. The checks run
	 * in order and each match overwrites the last, so later keywords win: text containing both
	 * "男性" and "大人" ends at 16. Text matching no keyword leaves top_site as it was. The database
	 * is written only when the value actually changed, and a database failure is only logged.
	 */
	static void set_top_site_sub(book_info bi,String genreTxt){
		int old_site=bi.top_site;

		if(genreTxt.indexOf("男性")>=0){
			bi.top_site=2;
		}
		if(genreTxt.indexOf("ノクターン")>=0){
			bi.top_site=2;
		}
		if(genreTxt.indexOf("女性")>=0){
			bi.top_site=3;
		}
		if(genreTxt.indexOf("ムーン")>=0){
			bi.top_site=3;
		}
		if(genreTxt.indexOf("ボーイズ")>=0){
			bi.top_site=3;
		}
		if(genreTxt.indexOf("BL")>=0){
			bi.top_site=3;
		}
		if(genreTxt.indexOf("BL")>=0){
			bi.top_site=3;
		}
		if(genreTxt.indexOf("ミッドナイト")>=0){
			bi.top_site=16;
		}
		if(genreTxt.indexOf("大人")>=0){
			bi.top_site=16;
		}

		if(old_site!=bi.top_site){
			try{
				file_db_access.set_top_site(bi.ncode, bi.top_site, mhenv_ymo.context);
			}catch(Exception e){
				System.out.println("set top site database error:"+e);
			}
		}
		
	}

	/**
	 * Acts only for the adult site codes 2, 3 and 16. For those it refreshes the book through
	 * get_arasuji, which can move it to another of these codes. ncode_txt is not read.
	 */
	static void set_top_site(String ncode_txt,int top_site,book_info bi){
		if(top_site!=3 && top_site!=2 && (top_site!=16))return;
		
		get_arasuji(bi);
		return;

	}
	
	/**
	 * Scrapes the info page into bi. It takes the writer id from the first profile link; 19 is the
	 * length of that URL prefix, so the id runs from just after the prefix to the next '/'. The
	 * synopsis is the text between "あらすじ" (4 characters, hence ix1+=4) and "キーワード". Returns -1
	 * when the page cannot be fetched or decoded, or when either synopsis marker is missing. Once
	 * the synopsis is stored it returns 1, even if the genre cell is missing.
	 */
	static int get_arasuji(book_info bi){
		String url=bi.server_url+"novelview/infotop/ncode/"+bi.ncode+"/";
		byte[] xx = get_http_url(url);
		
		if(xx==null)return -1;

		String arasuji = null;
		String txdy = null;
		try {
			arasuji=new String(xx,"UTF-8");
		} catch (Exception e) {
			System.out.println("get info page error:" + e);
			return -1;
		}

		int writter_ix1 = arasuji.indexOf("mypage.syosetu.com/");
		if(writter_ix1>0){
			int writter_ix2 = arasuji.indexOf("/",writter_ix1+19+1);
			if(writter_ix2>0){
				bi.writter_id = arasuji.substring(writter_ix1+19, writter_ix2);
			}
		}
		
		String start_txt="あらすじ";
		int ix1 = arasuji.indexOf(start_txt);
		if(ix1<0){
			System.out.println("arasuji not found:"+start_txt);
			return -1;
		}
		ix1+=4;
		
		String end_txt="キーワード";
		int ix2 = arasuji.indexOf(end_txt,ix1);
		if(ix2<0){
			System.out.println("key word not foundl err");
			return -1;
		}
		txdy=arasuji.substring(ix1, ix2);
		// Line breaks are swapped for a marker before del_kakko strips the tags, then turned back
		// into newlines. Without the swap the <br /> tags would be lost along with all the other
		// markup.
		txdy=txdy.replaceAll("<br />","【xBRx】");
		txdy=http_access.del_kakko(txdy);
		txdy=txdy.replaceAll("【xBRx】","\n");
		txdy=html_decode.decode_special_char(txdy);
		bi.info_text=txdy;
		
		// Only adult books re-read their genre cell here, so they can move between sites 2, 3 and
		// 16. The "掲載サイト" header is the fallback when there is no "ジャンル" header.
		if(bi.top_site==2||bi.top_site==3||(bi.top_site==16)){
			ix1 = arasuji.indexOf("<th>ジャンル</th>");
			if(ix1<0){
				ix1 = arasuji.indexOf("<th>掲載サイト</th>");
				if(ix1<0){
					System.out.println("genre error:"+url+" :"+arasuji);
					return 1;
				}
			}
			ix1 = arasuji.indexOf("<td>", ix1);
			if (ix1 < 0) {
				System.out.println("genre error2:"+url+" :"+arasuji);
				return 1;
			}
			ix1 += 4;
			ix2 = arasuji.indexOf("</td>", ix1);
			if (ix2 < 0) {
				System.out.println("genre error3:"+url+" :"+arasuji);
				return 1;
			}
			String genretxt = arasuji.substring(ix1,ix2);
			genretxt =  genretxt.replace("\n", "");
			set_top_site_sub(bi,genretxt);
		}
		return 1;
	}
	
	/**
	 * Sets bi.genre from genre text. For sites 0 and 1 it first tries a prefix match against
	 * new_genre_txt; a hit at index ix gives genre_txt.length+ix, so new genres are numbered after
	 * all old ones. If that fails it tries an exact match in genre_txt, and when nothing matches
	 * the last genre_txt index is used. Other sites take the first nocgenre_txt entry, from index
	 * 1, that the text contains, or 0 when none is found.
	 */
	static void set_genre_no(book_info bi,String txt){
		int ix;
		int max;
		
		max=book_info.genre_txt.length-1;
		
		int genre=max;
		
		if(bi.top_site==0 || bi.top_site==1){
			for (ix=0;ix<book_info.new_genre_txt.length;ix++){
				if(txt.startsWith(book_info.new_genre_txt[ix])){
					genre=book_info.genre_txt.length+ix;
					break;
				}
			}
			// After a break ix is below new_genre_txt.length, so this test is true only when no
			// new-genre prefix matched.
			if(ix>=book_info.new_genre_txt.length){
				for (ix=0;ix<book_info.genre_txt.length;ix++){
					if(book_info.genre_txt[ix].equals(txt)){
						genre=ix;
						break;
					}
				}
			}
		}else{
			genre=0;
			for (ix=1;ix<book_info.nocgenre_txt.length;ix++){
				if(txt.indexOf(book_info.nocgenre_txt[ix])>=0){
					genre=ix;
					break;
				}
			}
		}
		bi.genre=genre;
		System.out.println("genre:"+txt+" "+genre);
	}
	
	/**
	 * Converts a genre code from the API into the local numbering. A value below genre_txt.length
	 * is already local and comes back unchanged. Listed codes map to fixed numbers, for example
	 * 201 gives 18 and 9801 gives 36. Any unlisted code is returned as it is.
	 */
	static int get_new_genre_no(int old_genre_no){
		System.out.println("genre:"+old_genre_no);
		if(old_genre_no<book_info.genre_txt.length)return old_genre_no;
		
		int ret_genre_no=old_genre_no;
		switch(old_genre_no){
		case 101:
			ret_genre_no=16;
			break;
		case 102:
			ret_genre_no=17;
			break;
		case 201:
			ret_genre_no=18;
			break;
		case 202:
			ret_genre_no=19;
			break;
		case 9801:
			ret_genre_no=36;
			break;
		case 9999:
			ret_genre_no=35;
			break;
		case 301:
			ret_genre_no=20;
			break;
		case 302:
			ret_genre_no=21;
			break;
		case 303:
			ret_genre_no=22;
			break;
		case 304:
			ret_genre_no=23;
			break;
		case 305:
			ret_genre_no=24;
			break;
		case 306:
			ret_genre_no=25;
			break;
		case 307:
			ret_genre_no=26;
			break;
		case 401:
			ret_genre_no=27;
			break;
		case 402:
			ret_genre_no=28;
			break;
		case 403:
			ret_genre_no=29;
			break;
		case 404:
			ret_genre_no=30;
			break;
		case 9901:
			ret_genre_no=31;
			break;
		case 9902:
			ret_genre_no=32;
			break;
		case 9903:
			ret_genre_no=33;
			break;
		case 9904:
			ret_genre_no=34;
			break;
		default:break;
		}
		
		System.out.println("to genre:"+ret_genre_no);
		return ret_genre_no;
	}

	/**
	 * Tries the API first and falls back to scraping the HTML info page when the API result is not
	 * positive. The HTML result is returned as it stands: 1 on success, -1 on failure.
	 */
	static int get_rensai(book_info bi){
		int ret=0;
		
		ret=get_rensai_api(bi);
		if(ret>0)return ret;
		return get_rensai_html(bi);
    }
	
	/**
	 * Queries one API endpoint chosen from the current top_site and falls back to the other
	 * endpoint when allcount is not positive. Each switch flips hasei_1, so hasei_1==1 always
	 * means the reply came from the adult endpoint. It fills genre, tags, novel_type, novel_end,
	 * novel_length, all_point and novel_update. Returns -10 when the first download fails and -1
	 * for other missing fields. Fields already stored in bi stay set when a later field fails.
	 */
	static int get_rensai_api(book_info bi){
		String api_url;
		String api_url_u;
		int hasei_1=0;
		
		if(bi.top_site==0 || bi.top_site==1){
			api_url="http://api.syosetu.com/novelapi/api/?of=g-n-nt-e-l-a-nu&out=yaml&lim=1&ncode="+bi.ncode;
			api_url_u="http://api.syosetu.com/novel18api/api/?of=ng-n-nt-e-l-a-nu&out=yaml&lim=1&ncode="+bi.ncode;
		}else{
			api_url="http://api.syosetu.com/novel18api/api/?of=ng-n-nt-e-l-a-nu&out=yaml&lim=1&ncode="+bi.ncode;
			api_url_u="http://api.syosetu.com/novelapi/api/?of=g-n-nt-e-l-a-nu&out=yaml&lim=1&ncode="+bi.ncode;
			hasei_1=1;
		}
			
		int tmp=0;
		long ret=-1;
		String text;
		
		text=get_url_text(api_url);
		if(text==null){
			System.out.println("http download error1:"+api_url);
			return -10;
		}
		// allcount of 0 means this endpoint does not know the ncode. That is what sends the lookup
		// to the other endpoint.
		int allcount=get_int_clm(text,"allcount: ");
		if(allcount<=0){
			text=get_url_text(api_url_u);
			if(text==null){
				System.out.println("http download error2:"+api_url_u);
				return -1;
			}
			System.out.println("sub url get");
			hasei_1=1-hasei_1;
			allcount=get_int_clm(text,"allcount: ");
			if(allcount<0){
				System.out.println("get allcount error:"+api_url+" :"+text);
				return -1;
			}
		}
		int genre=get_int_clm(text,"genre: ");
		if(genre<0){
			System.out.println("genre error:"+api_url+" :"+text);
			return -1;
		}
		// bi.genre gets the converted number, but the tag choice below still tests the raw API
		// code in genre.
		bi.genre=get_new_genre_no(genre);
		if(hasei_1==1){
			// Adult genre codes 0–3 become tags 15–18, and code 4 becomes tag 101. The
			// nocgenre_txt entry for the same code is fed to set_top_site_sub so that top_site
			// follows the API's genre.
			if(genre>=0 && genre<=3){
				tag_access.set_tag(bi, genre+15, true, false);
				set_top_site_sub(bi,book_info.nocgenre_txt[genre]);
			}else if(genre==4){
				tag_access.set_tag(bi, 101, true, false);
				set_top_site_sub(bi,book_info.nocgenre_txt[genre]);
			}
		}else{
			// General codes 1–15 are used directly as tag numbers. Codes above 100 go through
			// get_new_genre_no and then get_genru_tagno; for example, 201 becomes genre 18 and
			// then tag 5.
			if(genre>0 && genre<=15){
				tag_access.set_tag(bi, genre, true, false);
			}else if(genre>100){
				int tag_no=get_genru_tagno(bi.genre);
				if(tag_no>=0){
					tag_access.set_tag(bi,tag_no, true, false);
				}
			}
		}
		int noveltype=get_int_clm(text,"noveltype: ");
		if(noveltype<0){
			System.out.println("novel_type error:"+text);
			return -1;
		}
		bi.novel_type=noveltype;
		int end=get_int_clm(text,"end: ");
		if(end<0){
			System.out.println("end error:"+text);
			return -1;
		}
		bi.novel_end=end;
		int length=get_int_clm(text,"length: ");
		if(length<0){
			System.out.println("length error:"+text);
			return -1;
		}
		bi.novel_length=length;
		// all_point is optional. When it is missing the old value is kept and processing goes on.
		int all_point=get_int_clm(text,"all_point: ");
		if(all_point<0){
			System.out.println("all_point error:"+api_url+" :"+text);
		}else{
			bi.all_point=all_point;
		}
		
		tmp=text.indexOf("novelupdated_at: ");
		if(tmp>=0){
			int tmp2=text.indexOf("\n",tmp);
			if(tmp2>=0){
				// 17 is the length of "novelupdated_at: ". The date is then read at fixed
				// positions: year 0–4, month 5–7, day 8–10, hour 11–13, minute 14–16, second
				// 17–19. One is taken off the month because Calendar months start at 0. Any parse
				// failure leaves ret at -1, and that makes the method return -1.
				String upd_txt=text.substring(tmp+17,tmp2);
				try{
					int year=0;
					int month=0;
					int date=0;
					int hour=0;
					int minute=0;
					int sec=0;
					year=Integer.parseInt(upd_txt.substring(0, 4));
					month=Integer.parseInt(upd_txt.substring(5, 7))-1;
					date=Integer.parseInt(upd_txt.substring(8, 10));
					hour=Integer.parseInt(upd_txt.substring(11, 13));
					minute=Integer.parseInt(upd_txt.substring(14, 16));
					sec=Integer.parseInt(upd_txt.substring(17, 19));
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, month, date, hour, minute, sec);
					ret = calendar.getTimeInMillis();
				}catch(Exception ex){
				}
			}
		}
		
		if(ret<0){
			System.out.println("update time error:"+text);
			return -1;
		}
		bi.novel_update=ret;
		
		return 1;
	}
	
	/**
	 * Scrapes the same fields from the HTML info page, choosing the adult or general host from
	 * top_site. The genre cell sets top_site, genre and a tag. A span after "noveltype" sets the
	 * type and end state. The header cells for length, total points and date give the remaining
	 * fields. A missing marker returns -1. An unparsable length or point count stores 0, and an
	 * unparsable date only logs, so the method still returns 1.
	 */
	static int get_rensai_html(book_info bi){
		int ix1;

		String url;
		if(bi.top_site!=0 && bi.top_site!=1){
			url="http://novel18.syosetu.com/novelview/infotop/ncode/"+bi.ncode+"/";
		}else{
			url="http://ncode.syosetu.com/novelview/infotop/ncode/"+bi.ncode+"/";
		}
		byte[] xx = get_http_url(url);
		if(xx==null)return -1;
		
		String arasuji = null;
		try {
			arasuji=new String(xx,"UTF-8");
		} catch (Exception e) {
			System.out.println("get rensai error:" + e);
			return -1;
		}
		
		long ret = -1;
		
		ix1 = arasuji.indexOf("<th>ジャンル</th>");
		if(ix1<0){
			ix1 = arasuji.indexOf("<th>掲載サイト</th>");
			if(ix1<0){
				System.out.println("genre error:"+url+" :"+arasuji);
				return -1;
			}
		}
		ix1 = arasuji.indexOf("<td>", ix1);
		if (ix1 < 0) {
			System.out.println("genre error2:"+url+" :"+arasuji);
			return -1;
		}
		ix1 += 4;
		int ix2 = arasuji.indexOf("</td>", ix1);
		if (ix2 < 0) {
			System.out.println("genre error3:"+url+" :"+arasuji);
			return -1;
		}
		String genretxt = arasuji.substring(ix1, ix2);
		genretxt = genretxt.replace("\n", "");
	
		set_top_site_sub(bi,genretxt);
		set_genre_no(bi,genretxt);
		// The tag is taken from bi.genre after set_top_site_sub may have changed top_site, so the
		// branch follows the site the genre text points to.
		if(bi.top_site==0||bi.top_site==1){
			int genre_tag_no = get_genru_tagno(bi.genre);
			if(genre_tag_no>=0){
				tag_access.set_tag(bi, genre_tag_no, true, false);
			}
		}else{
				if(bi.genre>=0 && bi.genre<=3){
					tag_access.set_tag(bi, bi.genre+15, true, false);
				}else if(bi.genre==4){
					tag_access.set_tag(bi, 101, true, false);
				}
		}
		String start_txt="\"noveltype";
		ix1 = arasuji.indexOf(start_txt);
		if(ix1<0){
			System.out.println("novel type error1:"+url+" :"+arasuji);
			return -1;
		}
		start_txt="\">";
		ix1 = arasuji.indexOf(start_txt,ix1);
		if(ix1<0){
			System.out.println("novel type error2:"+url+" :"+arasuji);
			return -1;
		}
		start_txt="</span>";
		ix1+=2;
		ix2 = arasuji.indexOf(start_txt,ix1);
		if(ix2<0){
			System.out.println("novel type error3:"+url+" :"+arasuji);
			return -1;
		}
		String txtNovelType=arasuji.substring(ix1,ix2);
		// Short story gives type 2 and end 0; "完結済" gives type 1 and end 0; "連載中" gives type 1 and
		// end 1. Anything else is treated like "完結済".
		if(txtNovelType.indexOf("短編")>=0){
			bi.novel_type=2;
			bi.novel_end=0;
		}else if(txtNovelType.indexOf("完結済")>=0){
			bi.novel_type=1;
			bi.novel_end=0;
		}else if(txtNovelType.indexOf("連載中")>=0){
			bi.novel_type=1;
			bi.novel_end=1;
		}else{
			bi.novel_type=1;
			bi.novel_end=0;
		}
		System.out.println("状態:"+bi.novel_type+" "+bi.novel_end);
		
		{
			String start_txt2="<th>文字数</th>";
			int ix3 = arasuji.indexOf(start_txt2);
			if(ix3<0){
				System.out.println("length error:"+url+" :"+arasuji);
				return -1;
			}
			ix3 = arasuji.indexOf("<td>", ix3);
			if (ix3 < 0) {
				System.out.println("length error2:"+url+" :"+arasuji);
				return -1;
			}
			ix3 += 4;
			int ix4 = arasuji.indexOf("文字</td>", ix3);
			if (ix4 < 0) {
				System.out.println("length error3:"+url+" :"+arasuji);
				return -1;
			}
			String txtLegth = arasuji.substring(ix3, ix4);
			// Thousands separators are removed before parsing, so "12,345" becomes 12345.
			txtLegth =  txtLegth.replace(",", "");
			try{
				bi.novel_length=Integer.parseInt(txtLegth);
			}catch(Exception e){
				System.out.println("length error4:"+txtLegth);
				bi.novel_length=0;
			}
			System.out.println("length:"+txtLegth+" "+bi.novel_length);
		}
		{
			String start_txt2="<th>総合評価</th>";
			int ix3 = arasuji.indexOf(start_txt2);
			if(ix3<0){
				System.out.println("point error:"+url+" :"+arasuji);
				return -1;
			}
			ix3 = arasuji.indexOf("<td>", ix3);
			if (ix3 < 0) {
				System.out.println("point error2:"+url+" :"+arasuji);
				return -1;
			}
			ix3 += 4;
			int ix4 = arasuji.indexOf("pt</td>", ix3);
			if (ix4 < 0) {
				System.out.println("point error3:"+url+" :"+arasuji);
				return -1;
			}
			String txtLegth = arasuji.substring(ix3, ix4);
			txtLegth =  txtLegth.replace(",", "");
			try{
				bi.all_point=Integer.parseInt(txtLegth);
			}catch(Exception e){
				System.out.println("length error4:"+txtLegth);
				bi.all_point=0;
			}
			System.out.println("point:"+txtLegth+" "+bi.all_point);
		}
		{
			// The last-episode date header is used when present. Otherwise the plain posting-date
			// header is used, which is what a single-page work shows.
			String start_txt2="<th>最終話掲載日</th>";
			int ix3 = arasuji.indexOf(start_txt2);
			if(ix3<0){
				start_txt2="<th>掲載日</th>";
				ix3 = arasuji.indexOf(start_txt2);
			}
			if(ix3<0){
				System.out.println("date error:"+url+" :"+arasuji);
				return -1;
			}
			ix3 = arasuji.indexOf("<td>", ix3);
			if (ix3 < 0) {
				System.out.println("date error2:"+url+" :"+arasuji);
				return -1;
			}
			ix3 += 4;
			int ix4 = arasuji.indexOf("</td>", ix3);
			if (ix4 < 0) {
				System.out.println("date error3:"+url+" :"+arasuji);
				return -1;
			}
			String txtLegth = arasuji.substring(ix3, ix4);
			try{
				// Half-width and ideographic spaces are removed first, so the fixed positions
				// below land on the digits: year 0–4, month 5–7, day 8–10, hour 11–13, minute
				// 14–16. Seconds and milliseconds are set to 0 so that two reads of the same page
				// give the same millisecond value.
				txtLegth=txtLegth.replaceAll(" ", "");
				txtLegth=txtLegth.replaceAll("\u3000","");
				int year=0;
				int month=0;
				int date=0;
				int hour=0;
				int minute=0;
				year=Integer.parseInt(txtLegth.substring(0, 4));
				month=Integer.parseInt(txtLegth.substring(5, 7))-1;
				date=Integer.parseInt(txtLegth.substring(8, 10));
				hour=Integer.parseInt(txtLegth.substring(11, 13));
				minute=Integer.parseInt(txtLegth.substring(14, 16));
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(year, month, date, hour, minute,0);
				ret = calendar.getTimeInMillis();
				bi.novel_update=ret;
				System.out.println("date:"+txtLegth+" "+bi.novel_update+" "+year+" "+month+" "+date+" "+hour+" "+minute+" 0");
			}catch(Exception e){
				System.out.println("date set error:"+txtLegth);
			}
		}
		
		return 1;
	}
	
	/**
	 * Scrapes a work's top page into a 5-slot array: [0] the impression-list URL, [1] the page
	 * title, [2] the writer name, [3] the description text and [4] the writer id. Returns null
	 * when the page cannot be decoded or has no impression-list link. Slots 1–4 stay null when
	 * their markers are missing.
	 */
	static String[] get_ncode_download_page(String server_url,String ncode){
		String inf_url;
		String[] ret = new String[5];
		ret[0]=null;
		ret[1]=null;
		ret[2]=null;
		ret[3]=null;
		inf_url=server_url+ncode+"/";

		int ix1=0;
		int ix2=0;
		String info = null;
		byte[] xx = null;
		// Adult hosts need the over18 cookie. This is the same branching as get_http_url, but it
		// is keyed on server_url.
		if(server_url.startsWith("http://novel18.")||server_url.startsWith("https://novel18.")){
			synchronized(hm){
				hm.put("over18", "yes");
			}
			xx = http_access.get_url_page_cookie_type2(inf_url,"GET",hm, hm, http_access.ua_pc, true);
		}else{
			xx = http_access.get_url_page(inf_url);
		}
		try {
			info=new String(xx,"UTF-8");
		} catch (Exception e) {
			System.out.println("get ncode page error:" + e);
			return null;
		}
		String start_txt="/impression/list/ncode/";
		ix1=info.indexOf(start_txt);
		if(ix1<0){
			System.out.println("txtdownload not found:"+start_txt+" "+inf_url+"\nlen:"+xx.length+" "+info);
			return null;
		}
		ix1+=start_txt.length();
		ix2=info.indexOf("/",ix1);
		if(ix2<0){
			System.out.println("txtdownload url err");
			return null;
		}
		// The id segment after the impression-list path is appended together with its trailing
		// '/', because substring runs to ix2+1.
		String tmp_url = server_url+start_txt+info.substring(ix1,ix2+1);
		ret[0]=tmp_url;
		
		String start_txt2="<title>";
		ix1 = info.indexOf(start_txt2);
		String end_txt2="</title>";
		ix2 = info.indexOf(end_txt2);
		
		if(ix1>=0 && ix2>=0 && ix1 < ix2){
			int ix_new = ix1+start_txt2.length();
			ret[1] = html_decode.decode_special_char(info.substring(ix_new, ix2));
		}

		start_txt2="\"novel_writername\"";
		ix1 = info.indexOf(start_txt2);
		end_txt2="</div>";
		
		if(ix1>0){
			ix2 = info.indexOf(end_txt2,ix1);
		}else{
			ix2=-1;
		}
		
		// Within the writer block, the text after "作者：" up to the closing div becomes the name
		// once tags are removed. The path segment after the first link to the site domain becomes
		// the writer id.
		if(ix1>=0 && ix2>=0 && ix1 < ix2){
			start_txt2="作者：";
			int ix3 = info.indexOf(start_txt2,ix1);
			if(ix3>0){
				ret[2] = html_decode.decode_special_char(http_access.del_kakko(info.substring(ix3+start_txt2.length(), ix2)));
			}
			start_txt2=".syosetu.com/";
			ix3=info.indexOf(start_txt2, ix1);
			if(ix3>0 && ix3<ix2){
				ix3=ix3+start_txt2.length();
				int ix4=info.indexOf("/",ix3+1);
				if(ix4>0){
					ret[4]=info.substring(ix3, ix4);
					System.out.println("sakusha no:"+ret[4]);
				}
			}
		}
		
		String start_txt3="\"novel_ex\"";
		ix1 = info.indexOf(start_txt3);
		String end_txt3="</div>";
		
		if(ix1>0){
			ix2 = info.indexOf(end_txt3,ix1);
		}else{
			ix2=-1;
		}
		
		if(ix1>=0 && ix2>=0 && ix1 < ix2){
			// skip the closing '>' of the tag as well
			String tmp_txt = info.substring(ix1+start_txt3.length()+1, ix2).replaceAll("<br />", "【xBRx】");
			ret[3] = http_access.del_kakko(tmp_txt).replaceAll("【xBRx】", "\n");
			ret[3] = html_decode.decode_special_char(ret[3]);
		}
		
		return ret;
	}
	
	/**
	 * Builds the episode table from the work's index page. The array returned has length
	 * episodes+10: [0] is "", [5] holds the update strings joined by newlines, and [10+k]
	 * describes episode k+1 as update, subtitle and optionally chapter title. A page that contains
	 * the body div is a single-page work. It gets no list, and [10] becomes "", which
	 * download_txt_type1 treats as "fetch the top page itself". Returns null when the page cannot
	 * be decoded or when an index entry is malformed.
	 */
	static String[] get_download_list(book_info bi,String server_url){
		String kaijyou_url;
		kaijyou_url=bi.server_url+bi.ncode+"/";

		byte[] xx = get_http_url(kaijyou_url);
		
		String kaijo_info = null;
		try {
			kaijo_info=new String(xx,"UTF-8");
		} catch (Exception e) {
			System.out.println("get download page error:" + e);
			return null;
		}
		String cpt[]=get_capter_info(bi.ncode,kaijo_info);
		
		String ary[]=new String[20000];
		
		int ix=0;
		int ix1=0;
		int ix2=0;
		
		String start_txt=null;
		String end_txt=null;
		int ix_ary=0;
		String update=null;
		String liststr="";
		String subtitle=null;


		if(kaijo_info.indexOf("<div id=\"novel_honbun\" class=\"novel_view\">")<0){
			while(true){
				start_txt="<dl class=\"novel_sublist2\">";
				ix1=kaijo_info.indexOf(start_txt,ix);
				// Running out of index entries ends the loop normally once at least one entry was
				// read. Finding none at all counts as an error.
				if(ix1<0){
					if(ix_ary>0){
						break;
					}
					System.out.println("narou get down list error");
					return null;
				}
				ix1+=start_txt.length();
				ix=ix1;
				if(ix1>=kaijo_info.length()){
					if(ix_ary>0){
						break;
					}
					System.out.println("narou get down list error");
					return null;
				}
				start_txt="<a href=\"/"+bi.ncode+"/";
				ix1=kaijo_info.indexOf(start_txt,ix1);
				if(ix1<0){
					System.out.println("get download list error 4");
					return null;
				}
				ix1+=start_txt.length();
				end_txt="/\">";
				ix2=kaijo_info.indexOf(end_txt,ix1);
				if(ix2<0){
					System.out.println("get download list error 5");
					return null;
				}
				// subtitle_txt is the episode number from the link path. It is matched below
				// against the chapter entries from get_capter_info.
				String subtitle_txt=kaijo_info.substring(ix1, ix2);
		
				end_txt="</a>";
				ix1=ix2+3;
				ix2=kaijo_info.indexOf(end_txt,ix1);
				if(ix2<0){
					System.out.println("get download list error 6");
					return null;
				}
				subtitle=kaijo_info.substring(ix1, ix2);
				subtitle=html_decode.decode_special_char(subtitle);
		
				start_txt="<dt class=\"long_update\">";
				ix2=kaijo_info.indexOf(start_txt,ix1);
				if(ix2<0){
					System.out.println("get download list error 6");
					return null;
				}
				ix2+=start_txt.length();
		
				ix1=ix2;
				ix2=kaijo_info.indexOf("</dt>",ix1);
				if(ix2<0){
					System.out.println("get download list error 7");
					return null;
				}
			
				update="";
				start_txt="<span title=\"";
				ix1=kaijo_info.indexOf(start_txt,ix1);
				// Only entries with a revision span get a date. The date text before " 改稿" has its
				// spaces, line breaks and the year/month/day markers removed. Entries without the
				// span keep an empty update string.
				if(ix1>0 && ix1<ix2){
					ix1=ix1+start_txt.length();
					end_txt=" 改稿\">";
					int ix3=kaijo_info.indexOf(end_txt,ix1);
					if(ix3<0 || ix3>ix2){
						System.out.println("get download list error 8");
						return null;
					}
					update=kaijo_info.substring(ix1, ix3);
					update=update.replace(" ", "");
					update=update.replace("\r", "");
					update=update.replace("\n", "");
					update=update.replace("年", "");
					update=update.replace("月", "");
					update=update.replace("日", "");
				}
				
				String cpt_txt="";
				int cix;
				
				// A chapter title is attached to the episode whose number equals the first episode
				// number recorded for that chapter, so only a chapter's opening episode carries
				// its heading.
				for(cix=0;cix<cpt.length;cix++){
					int tmp=cpt[cix].indexOf(" ");
					if(tmp<0)continue;
					if(subtitle_txt.equals(cpt[cix].substring(0,tmp))){
						cpt_txt=cpt[cix].substring(tmp+1);
						break;
					}
				}
				
				// fields are separated by " \0": update date, subtitle, chapter title
				if(cpt_txt.length()>0){
					ary[ix_ary]=update+" \0"+subtitle+" \0"+cpt_txt;
				}else{
					ary[ix_ary]=update+" \0"+subtitle;
				}
				
				liststr+=update+"\n";
		
				ix_ary++;	
				if(ix_ary >= 20000){
					break;
				}
			}  
		}
		
		if(ix_ary==0){
			ary[0]="";
			ix_ary=1;
		}
		
		// entries start at index 10, index 5 holds the update date list
		String list_ary[]=new String[ix_ary+10];
		
		list_ary[0]="";
		
		for(int k=0;k<ix_ary;k++){
			list_ary[k+10]=ary[k];
		}
		
		list_ary[5]=liststr;
					
		System.out.println("liststr:"+liststr);
						
		return list_ary;

	}
	
	/**
	 * Lists the chapter headings of an index page as "N title" strings, where N is the episode
	 * number in the first link to /ncode/ after the heading. Scanning continues from just after
	 * that number. It stops at the first heading with a missing closing tag, link or number and
	 * returns the entries found so far. Headings whose number parses as 0 or less are dropped.
	 */
	static String[] get_capter_info(String ncode,String capter_txt){
		int ix1;
		int ix2;
		int ix=0;
		String chapter_str=null;
		String ext_str;
		int capter_no=0;
		int capter_max=0;
		String cp[]=new String[20000];
		String ext_str2;
		
		ext_str="/"+ncode+"/";
			
		while(true){
			int ix_capter_txt=capter_txt.indexOf("class=\"chapter",ix);
			// ix starts at 0, so a heading found at position 0 would also end the scan. Real pages
			// never start with this text.
			if(ix_capter_txt<=0)break;
			int ix_capter_txt1=capter_txt.indexOf(">",ix_capter_txt);
			if(ix_capter_txt1<0){
				System.out.println("capter format error 4");
				break;
			}
			int ix_capter_txt2=capter_txt.indexOf("</div>",ix_capter_txt1);
			if(ix_capter_txt2<0){
				System.out.println("capter format error 5");
				break;
			}
			
			chapter_str=http_access.del_kakko(capter_txt.substring(ix_capter_txt1+1,ix_capter_txt2));
			ix1=capter_txt.indexOf(ext_str, ix_capter_txt);
			if(ix1<0){
				System.out.println("capter format error 1");
				break;
			}
			try{
				ix=ix1+ext_str.length();
				ext_str2="/";
				ix2 = capter_txt.indexOf(ext_str2,ix);
				if(ix2<0){
					ext_str2="\"";
					ix2 = capter_txt.indexOf(ext_str2,ix);
					if(ix2<0){
						System.out.println("capter format error 2");
						break;
					}
				}
				capter_no=Integer.parseInt(capter_txt.substring(ix, ix2));
			}catch(Exception e){
				System.out.println("capter format error 3");
				break;
			}
		
			if(capter_no>0){
				cp[capter_max]=capter_no+" "+chapter_str;
				capter_max++;
			}
		}
		
		System.out.println("capter_max="+capter_max);
		
		String cp_txt[]=new String[capter_max];
		int i=0;
		for(i=0;i<capter_max;i++){
			cp_txt[i]=cp[i];
		}
		return cp_txt;
	}

	// downloads mitemin illustrations next to svdir and replaces the img tags with insert notes
	static String img_change(String hbn,String ncode,String svdir){
		// svdir is the save file's path; only its directory part is kept, and the images are
		// stored beside the text file.
		int ix_p=svdir.lastIndexOf("/");
		if(ix_p<0){
			return hbn;
		}
		svdir=svdir.substring(0,ix_p);
		
			int l1;
			String url;
			String svfname;
			int ix1;
			int ix2;
			int ix3;
		
			// Each pass handles the first remaining img tag and replaces the whole tag with an
			// insert note, so the next pass finds the following tag. A tag that is not an
			// image-host link ending in '/' stops the loop and is left in the text, along with
			// every tag after it.
			while(true){
				l1=hbn.indexOf("<img src=\"");
				if(l1<0)break;
				int src_ix=l1+"<img src=\"".length();
				
				ix1=hbn.indexOf("\"",src_ix);
				if(ix1<0)break;
				ix2=hbn.indexOf(">",ix1);
				if(ix2<0)break;
				String imgtag=hbn.substring(src_ix, ix1);
				
				url=imgtag;
								
				ix1=url.indexOf("//");
				if(ix1<0)break;
				String base="//";
				ix1+=base.length();
			
				base=".mitemin.net/userpageimage/viewimagebig/icode/";
				String ext=".jpg";
			
				ix3=url.indexOf(base,ix1);
				if(ix3<0)break;
			
				String img_host=url.substring(ix1,ix3);
				if(!url.endsWith("/"))break;
				ix3+=base.length();
				
				String icode=url.substring(ix3,url.length()-1);
				// A host or icode containing '/', '\\' or NUL is not used. This keeps the saved
				// name ncode_host_icode.jpg a single file name inside svdir.
				if(has_path_separator(img_host)||has_path_separator(icode))break;
				svfname=ncode+"_"+img_host+"_"+icode+ext;
				String dlurlfile="http:"+imgtag;
			
				// The image first goes to a fixed temporary name. It replaces the target file only
				// when more than one byte arrived, so an empty or failed reply does not overwrite
				// an image already saved. A download error returns null, and callers abort the
				// whole episode on that.
				int rc=http_access.get_url_page_to_sd_location_redirect(dlurlfile,svdir+"/"+".download_pic.jpg");
				if(rc<0){
					System.out.println("sasie download error:"+imgtag);
					return null;
				}
				String svfile=svdir+"/"+svfname;
				File f_pic=new File(svdir+"/"+".download_pic.jpg");
				if(f_pic.exists() && f_pic.length()>1){
					File f2=new File(svfile);
					f2.delete();
					f_pic.renameTo(f2);
				}
				System.out.println("img download:"+imgtag+" to "+svdir+"/"+svfname);
				hbn=hbn.substring(0,l1)+"［＃挿絵（"+svfname+"）入る］"+hbn.substring(ix2+1);
			}
			return hbn;
		}
	
	/**
	 * True when the name has a forward slash, a backslash or a NUL character.
	 */
	private static boolean has_path_separator(String name){
		return name.indexOf('/')>=0 || name.indexOf('\\')>=0 || name.indexOf('\0')>=0;
	}
	
	static int download_txt(String savefile,String server_url,String[] list_ary,int sno,String title,String writer,String ncode,int mode,int max_line_flag,Context c,c_notification notifi){
		int rc=download_txt_type1(savefile,server_url,list_ary,sno,title,writer,ncode,mode,max_line_flag,c,notifi);
		return rc;
	}

	/**
	 * Fetches a page, choosing by URL prefix. The adult hosts (noc, mnlt, mid and novel18, over
	 * http or https) go through the cookie-aware call with over18=yes. Any other URL uses a plain
	 * GET. Returns null when the download fails.
	 */
	static byte[] get_http_url(String u){
		byte[] xx = null;
		boolean noc_or_mnlt=false;
		noc_or_mnlt=noc_or_mnlt||u.startsWith("http://noc.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("http://mnlt.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("http://mid.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("http://novel18.");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("https://noc.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("https://mnlt.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("https://mid.syosetu.com");
		noc_or_mnlt=noc_or_mnlt||u.startsWith("https://novel18.");
		if(!noc_or_mnlt){
			xx = http_access.get_url_page(u);
		}else{
			synchronized(hm){
				hm.put("over18", "yes");
			}
			xx = http_access.get_url_page_cookie_type2(u,"GET", hm, hm, http_access.ua_pc, true);
		}
		return xx;
	}

	/**
	 * Writes episodes 10..end of list_ary into savefile, converting each page to annotated text.
	 * sno chooses the mode. sno>0 resumes from the count saved in down_info. sno==0 starts over,
	 * reusing old text whose update date has not changed. sno<0 starts over with no reuse. After
	 * every episode it appends to the file and a sub-index, and saves download_num to down_info
	 * and to the database, so a stop or failure can resume. Returns 1 when finished or stopped,
	 * and -1 when a download, decode, image or write fails.
	 */
	static int download_txt_type1(String savefile,String server_url,String[] list_ary,int sno,String title,String writer,String ncode,int mode,int max_line_flag,Context c,c_notification notifi){

		String inf_url;
		inf_url=server_url+ncode+"/";
		
		ArrayList<novel_access.sub_index_item> sib = new ArrayList<novel_access.sub_index_item>();
		
		int i;
		int rc;
		int sno_idx=0;
		int line_max=0;
		
		String update=null;
		String subtitle=null;
		String url_str;
		String honbun;
		
		int ix_slash=savefile.lastIndexOf("/");
		// The sub-index file sits in the save directory. Each of its lines holds the episode
		// index, the byte length and the update string for one episode.
		String old_sub_index_fname=savefile.substring(0,ix_slash<0?0:ix_slash)+"/.sub_index_"+ncode;

		book_info bi=null;
		bi=file_db_access.get_book_info(ncode, mhenv_ymo.context);
		if(bi==null){
			System.out.println("not found bi:"+ncode);
			return -1;
		}
		
		int max_num=bi.max_num;
		int download_num=bi.download_num;
		boolean new_def = false;
		// new_def records that, before this run, exactly one episode was left to download. It is
		// used in the line_max adjustment at the end.
		if(max_num>0 && (download_num+1)==max_num){
			new_def = true;
		}
		down_info di;
		if(sno>0 && bi != null){
			di=book_info.load_down_info(bi);
			if(di != null){
				sno=di.download_num;
				bi.download_num=di.download_num;
				file_db_access.set_download_num(ncode, sno, mhenv_ymo.context);
			}
		}
		sno_idx=sno;
		if(sno_idx<0)sno_idx=0;
		download_num=bi.download_num;
		max_num=bi.max_num;
		line_max=bi.line_max;
			
		htmlConvert ha = new  htmlConvert() ;
		if(sno==0){
			rc=novel_access.load_sub_index(old_sub_index_fname, sib);
			if(rc<0){
				System.out.println("sub_index load error:"+old_sub_index_fname);
			}
			// The current text is copied to .old_text only when a sub-index was loaded. Without
			// both files nothing can be matched and reused.
			if(sib.size()>0){
				if(sd_access.exist_file(savefile)==1){
					sd_access.file_copy(savefile, savefile+".old_text");
				}
			}
		}else if(sno<0){
			sd_access.del_file(savefile+".old_text");
		}
	
		boolean old_text=new File(savefile+".old_text").exists();

		String tmp_txt="";
		String rev_fn="";
		for(i=sno_idx+10;i<list_ary.length;i++){
			if(mhenv_ymo.download_stop!=0)break;
			String capter_txt=null;
			String h_capter_txt="";
			boolean get_page;
			byte[] data_des=null;
			String mebbc=null;
			
			// Slot 10 holding an empty string marks a single-page work, whose text is the top page
			// itself. Otherwise slot i is episode i-9; for example, slot 10 fetches ".../1/".
			if(i!=10||list_ary[i].length()>0){
				url_str=inf_url+(1+i-10)+"/";
				int tmp_ix;
				tmp_ix=list_ary[i].indexOf(" \0");
				if(tmp_ix<0){
					System.out.println("download list error:"+list_ary[i]);
					return -1;
				}
				update=list_ary[i].substring(0,tmp_ix);
				tmp_txt=list_ary[i].substring(tmp_ix+2);
				tmp_ix=tmp_txt.indexOf(" \0");
				if(tmp_ix<0){
					subtitle=tmp_txt;
				}else{
					subtitle=tmp_txt.substring(0,tmp_ix);
					capter_txt=tmp_txt.substring(tmp_ix+2);
				}
				
			}else{
				update="";
				capter_txt="";
				subtitle="";
				url_str=inf_url;
			}
			
			try{
				notifi.set_notifi(title+"【"+writer+"】", "ダウンロードしています("+(i-10+1)+"/"+(list_ary.length-10)+")");
			}catch(Exception e){
				System.out.println("notification err");
				e.printStackTrace();
			}
			
			get_page=true;
			
			// reuse the previously saved text of this episode if its update date is unchanged
			if(old_text){
				int kx=i-10;
				try{
					// sib.get throws when the sub-index has fewer entries than this episode. The
					// catch then falls back to downloading it.
					novel_access.sub_index_item sin=sib.get(kx);
					System.out.println("sub_index:"+sin.start+" "+sin.len+" "+sin.date+" :::"+update);
					if(sin.date.equals(update)){
						get_page=false;
						data_des=sd_access.read_file(savefile+".old_text", sin.start,sin.len);
					}else{
						System.out.println("un match sub_index");
					}
				}catch(Exception e){
					get_page=true;
					data_des=null;
					System.out.println("sub_index info nothing:"+kx);
				}
			}
			System.out.println("kou:"+(i-10)+" download:"+get_page+" "+subtitle+" old_text:"+old_text);
			// A failed fetch is retried once after six seconds. A second failure ends the run with
			// -1, and the progress already saved stays as it is.
			if(get_page==true || data_des==null){
				data_des=get_http_url(url_str);
				if(data_des==null){
					System.out.println("get error:"+url_str);
					System.out.println("retry!!");
					try{
						Thread.sleep(1000*6);
					}catch(InterruptedException e){
						System.out.println("sleep error");
					}
					data_des=get_http_url(url_str);
					if(data_des==null){
						System.out.println("get error:"+url_str);
						System.out.println("retry error");
						return -1;
					}
				}
				
				int hbn_ix=-1;

				try{
					tmp_txt=new String(data_des,"utf-8");
				}catch(Exception e){
					System.out.println("decode error:"+e);
					return -1;
				}
				if(tmp_txt.length()<10){
					tmp_txt+=" ★"+tmp_txt.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
				}
				// The preface, the body and the afterword are cut out separately. The afterword
				// uses lastIndexOf, so if its marker occurs more than once the last one is used.
				int mebkt=tmp_txt.indexOf("<div id=\"novel_p\" class=\"novel_view\">");
				int mebko=0;
				if(mebkt>=0){
					mebkt+="<div id=\"novel_p\" class=\"novel_view\">".length();
					mebko=tmp_txt.indexOf("</div>",mebkt);
					if(mebko<0)mebkt=-1;
				}
				hbn_ix=tmp_txt.indexOf("<div id=\"novel_honbun\" class=\"novel_view\">");
	
				int hbn_ixo=0;
				if(hbn_ix>=0){
					hbn_ix+="<div id=\"novel_honbun\" class=\"novel_view\">".length();
					hbn_ixo=tmp_txt.indexOf("</div>",hbn_ix);
					if(hbn_ixo<0){
						tmp_txt="フォーマット変換でエラーが発生しました\n\n"+tmp_txt;
					}
				}
				
				int a_ixo=0;
				int a_ix=tmp_txt.lastIndexOf("<div id=\"novel_a\" class=\"novel_view\">");
				if(a_ix>=0){
					a_ix+="<div id=\"novel_a\" class=\"novel_view\">".length();
					a_ixo=tmp_txt.indexOf("</div>",a_ix);
					if(a_ixo<0)a_ix=-1;
				}
				String txt_middle=null;
				{
					String s_ms_txt="<p class=\"novel_subtitle\">";
					int ix_s_ms_t=tmp_txt.indexOf(s_ms_txt);
					if(ix_s_ms_t>=0){
						ix_s_ms_t+=s_ms_txt.length();
						String e_ms_txt="</p>";
						int ix_e_ms_t=tmp_txt.indexOf(e_ms_txt,ix_s_ms_t);
						if(ix_e_ms_t>=0){
							txt_middle=tmp_txt.substring(ix_s_ms_t,ix_e_ms_t);	
							txt_middle=html_decode.decode_special_char(txt_middle);
						}else{
							txt_middle="";
						}
							
					}else{
						txt_middle="";	
					}
				}
				String mae_h="";
				if(mebkt>=0){
					mebbc=tmp_txt.substring(mebkt, mebko);
					mebbc=htmlConvert.change_aozora(mebbc);
					mebbc=img_change(mebbc, ncode, savefile);
					if(mebbc==null){
						System.out.println("sasie download error\n");
						return -1;
					}
					mebbc=ha.format_aozora(mebbc,"");
					if(mebbc==null)mebbc="a null";
					// maegaki_mode 0 separates the preface with a rule line. Any other value puts
					// it in a boxed, indented block in small text, using the annotation markup
					// that format_aozora works with.
					if(mhenv_ymo.maegaki_mode==0){
						mae_h+=mebbc+"\n"+"─────────────────\n"+"\n";	
					}else{
						mae_h+="［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n";
						mae_h+="【前書き】\n";
						mae_h+=mebbc+"\n";
						mae_h+="［＃ここで罫囲み終わり］\n";
						mae_h+="［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n";
					}
				}
				String ato_h="";
				if(a_ix>=0){
					String a_txt=tmp_txt.substring(a_ix, a_ixo);
					
					a_txt=htmlConvert.change_aozora(a_txt);
					a_txt=img_change(a_txt, ncode, savefile);
					if(a_txt==null){
						System.out.println("sasie download error2\n");
						return -1;
					}
					a_txt=ha.format_aozora(a_txt,"");
					if(a_txt==null)a_txt="a null";
					if(mhenv_ymo.maegaki_mode==0){
						ato_h+="\n\n"+"─────────────────\n"+a_txt;
					}else{
						ato_h+="\n";
						ato_h+="［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n";
						ato_h+="【後書き】\n";
						ato_h+=a_txt+"\n";
						ato_h+="［＃ここで罫囲み終わり］\n";
						ato_h+="［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n";
					}
				}
				
				honbun=tmp_txt;
				if(hbn_ix>=0){
					honbun="";
					mebbc=tmp_txt.substring(hbn_ix, hbn_ixo);
					mebbc=htmlConvert.change_aozora(mebbc);
					mebbc=img_change(mebbc, ncode, savefile);
					if(mebbc==null){
						System.out.println("sasie download error3\n");
						return -1;
					}
					mebbc=ha.format_aozora(mebbc,"");
					if(mebbc==null)mebbc="a null";
					honbun=mebbc;
				}
	
				// Build order is preface, body, afterword. Then the subtitle goes in front as a
				// centered middle heading, the chapter title in front of that as a large heading,
				// and for the first slot the title and writer in front of everything.
				tmp_txt=mae_h+honbun+ato_h;
				if(txt_middle!=null && txt_middle.length()>0){
					txt_middle=htmlConvert.change_aozora(txt_middle);
					tmp_txt="［＃センター］［＃中見出し］"+txt_middle+"［＃中見出し終わり］\n"+"\n"+tmp_txt;
					if(h_capter_txt!=null && h_capter_txt.length()>0)h_capter_txt+=" ";
					h_capter_txt+=txt_middle;
				}
				
				if(capter_txt!=null && capter_txt.length()>0){
					capter_txt=htmlConvert.change_aozora(capter_txt);
					tmp_txt="\n［＃大見出し］"+capter_txt+"［＃大見出し終わり］\n"+"\n"+tmp_txt;
				}else{
					capter_txt="";
				}
				if(capter_txt!=null && capter_txt.length()>0){
					if(h_capter_txt!=null)h_capter_txt+=" ";
					h_capter_txt+=capter_txt;
				}
					
				if(i==10){
					tmp_txt=htmlConvert.change_aozora(title)+"\n［＃地から３字上げ］"+writer+"\n\n"+tmp_txt;
				}

				if(mhenv_ymo.download_stop!=0)break;
				try {
					// A form feed ends each episode so that the episodes stay separable in the
					// combined file.
					tmp_txt+="\f\n\n";
					data_des = UtfToByte.getUtf8(tmp_txt);
				} catch (Exception e) {
					System.out.println("encode error:"+e);
					return -1;
				}
			}
			
			if(data_des==null){
				System.out.println("data download error:"+savefile);
				return -1;
			}
			
			// Before slot 10 overwrites the file, rev_up_save renames the existing file with a
			// timestamp suffix. The name is passed to check_rev_save once the run completes.
			if(i==10){
				if(mhenv_ymo.rev_up_save && sd_access.exist_file(savefile)==1){
					int ixp=savefile.lastIndexOf(".txt");
					if(ixp>0){
						String filename=savefile.substring(0,ixp);
						Calendar calendar = Calendar.getInstance();
						String msstr="";
						msstr+=novel_access.getnum(calendar.get(Calendar.YEAR), 4);
						msstr+=novel_access.getnum(calendar.get(Calendar.MONTH)+1, 2);
						msstr+=novel_access.getnum(calendar.get(Calendar.DATE),2);
						msstr+=novel_access.getnum(calendar.get(Calendar.HOUR_OF_DAY),2);
						msstr+=novel_access.getnum(calendar.get(Calendar.MINUTE),2);
						msstr+=novel_access.getnum(calendar.get(Calendar.SECOND),2);
						String fname=filename+"_rev"+msstr+".txt";
						sd_access.change_file_name(savefile, fname);
						rev_fn=fname;
					}
				}
			}
			
			
			// Slot 10 overwrites savefile and the sub-index; every later slot appends to them.
			rc=novel_access.write_data(savefile,data_des,(i==10?false:true));
			if(rc<0){
				System.out.println("sd writte error:"+savefile);
				
				if(bi != null){
					bi.download_num=-1;
					book_info.save_down_info(bi);
				}
				file_db_access.set_download_num(ncode, -1, mhenv_ymo.context);
				return -1;
			}
			
			if(update==null || update.length()<0)update="non";
			if(h_capter_txt==null)h_capter_txt="";
			h_capter_txt=h_capter_txt.replace("\n"," ");
			// Records the byte length of what was written. The next run's reuse check reads the
			// stored date and a start and length for each episode.
			String tmp_sub=""+(i-10)+" "+data_des.length+" "+update+" \n";
			try{
				if(novel_access.write_data(old_sub_index_fname,UtfToByte.getUtf8(tmp_sub),(i==10?false:true))<0){
					System.out.println("sub index write error:"+old_sub_index_fname);
				}
			}catch(Exception e){
				System.out.println("sub_info write error:"+old_sub_index_fname);
				e.printStackTrace();
			}
			
			if(bi != null){
				bi.download_num=i-10+1;
				book_info.save_down_info(bi);
			}
			
			sno=i-10+1;
			file_db_access.set_download_num(ncode, sno, mhenv_ymo.context);
		}
		
		// When the book grew during this run, line_max is scaled by the share of new episodes. For
		// example, with line_max 100, max_num 10 and download_num 5 rising to 8, the new value is
		// 100+3*100/10+1 = 131. The adjustment is skipped for a first download, when line_max is
		// 0, or when the only missing episode was fetched and max_num did not grow.
		if(max_line_flag==1||(mode<0)){
			bi=file_db_access.get_book_info(ncode, mhenv_ymo.context);
			if(bi != null){
				if(max_num>0 && download_num <bi.download_num){
					try{
						if(download_num>0 && bi.line_max>0 && (max_num<bi.max_num || !new_def)){
							file_db_access.set_line_max(ncode, line_max+(bi.download_num-download_num)*line_max/(max_num)+1, mhenv_ymo.context);
							System.out.println("auto download line_max change:"+line_max+"→"+(line_max+(bi.download_num-download_num)*line_max/(max_num)+1));
						}
					}catch(Exception e){
						System.out.println("download change line error:"+line_max+" "+max_num+" "+download_num);
					}
				}else{
					System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+line_max+" →"+bi.line_max);
				}
			}
		}
		
		sd_access.del_file(savefile+".old_text");
		novel_access.check_rev_save(savefile, rev_fn);
	
		return 1;
	}
	
	/**
	 * Searches the site chosen by top_site for works by bi.writter and keeps the ncodes whose
	 * writer text equals virdd. It reads up to 51 result pages and stops early when a page has no
	 * next link. Returns null for an unknown site or when no work matches.
	 */
	static String[] get_writter_search_list(String virdd,book_info bi,int top_site){
		String base_url;
		String virdd2 = null;
		try {
			virdd2 = URLEncoder.encode(bi.writter, "utf-8");
		} catch (Exception e) {
			virdd2 = bi.writter;
		}
		
		byte[] byte_val;
		if(top_site==0){
			base_url="https://yomou.syosetu.com/search.php?wname=1&word=";
		}else if(top_site==1){
			base_url="http://nizisosaku.com/search/search/search.php?wname=1&word=";
		}else if(top_site==2){
			base_url="https://noc.syosetu.com/search/search/search.php?wname=1&word=";
		}else if(top_site==3){
			base_url="https://mnlt.syosetu.com/search/search/?wname=1&word=";
		}else if(top_site==16){
			base_url="https://mid.syosetu.com/search/search/?wname=1&word=";
		}else{
			return null;
		}
		String gurl=base_url+virdd2;
		int ix_str;
		int ix_search;
		int ix_end;
		int page_cnt=0;
		int ng_cnt=0;
		String[] ncode_list=new String[5000];
		String url_txt;
		int ii = 0;
		while(true){
			if(page_cnt==0){
				url_txt=gurl;
			}
			else{
				url_txt=gurl+"&p="+(page_cnt+1);
			}
			byte_val = get_http_url(url_txt);
			String url_text=null;
			try{
				url_text=new String(byte_val,"UTF-8");
				}catch(Exception e){
					System.out.println("get writer search list error:"+e);
					break;
				}
			
			ix_str=0;
			while(true){
				// 14 is the length of ".syosetu.com/n". The candidate starts one character back,
				// so it includes the leading 'n'. It must be longer than two characters, have a
				// digit in its second place and not contain "nove".
				ix_search=url_text.indexOf(".syosetu.com/n",ix_str);
				if(ix_search<=0)break;
				ix_str=ix_search+14;
				ix_end=url_text.indexOf("/",ix_str);
				if(ix_end<0)break;
				String aa = url_text.substring(ix_str-1, ix_end);
				
				// rejected candidates are overwritten by the next one
				ncode_list[ng_cnt]=""+aa;
				if(ncode_list[ng_cnt].indexOf("nove")>=0){
					continue;
				}
				if(ncode_list[ng_cnt].length()<=2){
					continue;
				}
				if(ncode_list[ng_cnt].charAt(1)<'0'||ncode_list[ng_cnt].charAt(1)>'9'){
					continue;
				}
				ix_search=url_text.indexOf("作者：",ix_search);
				if(ix_search<=0){
					continue;
				}
				int ix_tmp = url_text.indexOf("小説情報",ix_search);
				if(ix_tmp<=0){
					continue;
				}
				// The writer text runs from after "作者：" to the last '／' before "小説情報". Tags are
				// removed and the rest is compared exactly with virdd.
				int ix_txt = url_text.lastIndexOf("／",ix_tmp);
				if(ix_txt<=0||ix_txt<=ix_search){
					continue;
				}
				ix_search+=3;
				String tmp_yomi = http_access.del_kakko(url_text.substring(ix_search, ix_txt));
				if(tmp_yomi.compareTo(virdd)!=0){
					continue;
				}
				System.out.println("get ncode:"+ncode_list[ng_cnt]);
				ng_cnt++;
				if(ng_cnt>=5000){
					break;
				}
			}
			page_cnt++;
			
			if(page_cnt>50)break;
			
			ix_end = url_text.indexOf("class=\"nextlink\"");
			if(ix_end<=0){
				break;
			}
		}
		if(ng_cnt<=0){
			return null;
		}
		String ret_ncode[]=new String[ng_cnt];
		for(ii=0;ii<ret_ncode.length;ii++){
			ret_ncode[ii] = ncode_list[ii];
		}
		return ret_ncode;
	}
	
	/**
	 * Maps local genre numbers 16–35 to tag numbers; for example, 18 and 19 both give tag 5. Any
	 * other number returns -1, and callers then set no tag.
	 */
	static int get_genru_tagno(int genre){

		switch (genre) {                     
		case 16:return 92;
		case 17:return 93;
		case 18:return 5;
		case 19:return 5;
		case 20:return 1;
		case 21:return 94;
		case 22:return 3;
		case 23:return 4;
		case 24:return 7;
		case 25:return 95;
		case 26:return 8;
		case 27:return 96;
		case 28:return 97;
		case 29:return 6;
		case 30:return 98;
		case 31:return 12;
		case 32:return 13;
		case 33:return 14;
		case 34:return 99;
		case 35:return 15;
		}
		return -1;
	
	}
}
