/*
 * Scrapes Kakuyomu pages by downloading their HTML and finding fixed markup with indexOf, which
 * fills a book_info or builds string arrays. Codes and writer ids are kept with the prefix
 * novel_access.novel_ncode[19], and get_ncode removes it before any URL is built. get_sakuhin_info
 * reads the work page for metadata. get_download_list turns the table of contents into an array
 * whose episode entries start at index 10. download_txt walks that array from a resume point,
 * fetching, converting and appending each episode and saving progress after each one. The writer
 * search fetches the works page of every user whose name matches exactly and collects their work
 * codes.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_kakuyomu {
//カクヨムのncodeから接頭辞を除いた部分を取り出す
static String get_ncode(String  s){
	String code;
	
	try{
	
	final int core_code_pos = novel_access.novel_ncode[19].length();
	code = s.substring(core_code_pos);
	
	}catch (Exception e){
		System.out.println("ncode change error:"+s);;
		return null;
	}
	
	
	
	
	return code;
}
/**
 * Only ncode is used; a and u are ignored. If get_ncode returns null, the concatenation produces a
 * URL ending in "null".
 */
static String get_ncode_page_url(int a, String ncode,String u){
	return "https://kakuyomu.jp/works/"+get_ncode(ncode);
}
/**
 * Both this method and get_kansou_url build the same #reviews anchor URL.
 */
static String get_review_url(book_info bi){
	return "https://kakuyomu.jp/works/"+get_ncode(bi.ncode)+"#reviews";
}
static String get_kansou_url(book_info bi){
	return "https://kakuyomu.jp/works/"+get_ncode(bi.ncode)+"#reviews";
}
/**
 * writter_id carries the same prefix as ncode because get_sakuhin_info adds it back, so it is
 * stripped here the same way.
 */
static String get_writter_url(book_info bi){
	return "https://kakuyomu.jp/users/"+get_ncode(bi.writter_id);
}

/**
 * Returns 1 on success and -1 when a required marker is missing or a number does not parse; fields
 * set before a failure stay on bi. Title, writer id, writer name, status, last update and
 * character count are required, while catchphrase, introduction, genre and tags are optional.
 */
static int get_sakuhin_info(book_info bi ){
	System.out.println("get sakuhin info:"+bi.ncode);
	String ncode= get_ncode(bi.ncode);
	String url = "https://kakuyomu.jp/works/"+ncode;
	byte[] b;
	
	// A null result makes new String throw, and the catch below returns -1.
	b= http_access.get_url_page_sub(url, http_access.ua_pc, true);
	String s;
	try {
		s = new String(b,"UTF-8");
	} catch (Exception e){
		System.out.println("get ncode page error:"+e);
		return -1;
	}
	// The title link must point at this exact work path, so a page for another id fails here.
	String tag = "<h1 id=\"workTitle\"><a href=\"/works/"+ncode+"\">";
	int pos =s.indexOf(tag);
	if (pos<0){
		System.out.println("not found title");
		return -1;
	}
	pos+=tag.length();
	int pos2 =s.indexOf("</a></h1>",pos);
	if (pos2<0){
		System.out.println("not found title2");
		return -1;
	}
	bi.title=html_decode.decode_special_char(http_access.del_kakko(s.substring(pos, pos2)));
	
	tag ="<span id=\"workAuthor-activityName\"><a href=\"/users/";
	pos =s.indexOf(tag);
	if (pos<0){
		System.out.println("not found writter id");
		return -1;
	}
	pos+=tag.length();

	pos2 =s.indexOf("\">",pos);
	
	if (pos2<0){
		System.out.println("not found writter id2");
		return -1;
	}
	// The prefix is added back so writter_id has the same form as ncode.
	bi.writter_id=novel_access.novel_ncode[19]+s.substring(pos, pos2);
	
	// The display name runs from the end of the id's closing quote and bracket up to the next
	// </a></span>.
	pos =pos2+"\">".length();
	tag ="</a></span>";
	pos2 =s.indexOf(tag,pos);
	if (pos2<0){
		System.out.println("not found writter");
		return -1;
	}
	
	
	bi.writter=html_decode.decode_special_char(http_access.del_kakko(s.substring(pos, pos2)));

	String tmp;
	htmlConvert conv = new htmlConvert();
	bi.info_text="";
	//カクヨムはキャッチコピーと紹介が別々なので、まとめる。
	tag = "<span id=\"catchphrase-body\">";
	pos = s.indexOf(tag,0);
	if (pos > 0) {
		pos += tag.length();
		pos2 = s.indexOf("</span>",pos);
		if (pos2 > 0) {
			// The catchphrase is followed by two <br> so that it stays separate from the
			// introduction after format_aozora.
			bi.info_text += s.substring(pos, pos2) + "<br><br>";
		}
	}
	tag = "<p id=\"introduction\" class=\"ui-truncateTextButton js-work-introduction\">";
	// When there is no catchphrase, pos is -1, which indexOf treats as 0, so the whole page is
	// searched.
	pos = s.indexOf(tag,pos);
	if (pos > 0) {
		pos += tag.length();
		int pos3 = s.indexOf("</section>", pos);
		int pos4 = s.indexOf("</p>", pos);
		// The introduction ends at whichever of </p> and </section> comes first; for example, </p>
		// at 500 and </section> at 800 cut it at 500. It is appended only when </section> is
		// found.
		if (pos4 > 0 && pos4 < pos3) pos3 = pos4;
		
		if (pos3 > 0) {
			bi.info_text += s.substring(pos, pos3);
		}
	}

	tmp = bi.info_text;
	tmp = conv.format_aozora(tmp,"");
	// A null conversion result is replaced with the literal "a null", so info_text is never null.
	if (tmp==null) tmp="a null";
	bi.info_text=tmp;
	
	tag ="<dt><span>執筆状況</span></dt>";
	pos =s.indexOf(tag);
	if (pos<0){
		System.out.println("not found jyoutai");
		return -1;
	}
	pos+=tag.length();
	tag="<dd>";
	pos =s.indexOf(tag,pos);
	if (pos<0){
		System.out.println("not found jyoutai2");
		return -1;
	}
	pos+=tag.length();
	tag="</dd>";
	pos2 =s.indexOf(tag,pos);
	if (pos2<0){
		System.out.println("not found jyoutai3");
		return -1;
	}
	tmp = s.substring(pos,pos2);
	
	// Status text containing 中 (as in 連載中) sets novel_end to 1, and any other text sets 0;
	// novel_type is 1 in both branches.
	if (tmp.indexOf("中")>=0){
		bi.novel_type=1;
		bi.novel_end=1;
	} else {
		bi.novel_type=1;
		bi.novel_end=0;
	}
	
	
	
	tag ="<dt><span>最終更新日</span></dt>";
	pos =s.indexOf(tag);
	if (pos<0){
		System.out.println("not found kousinbi");
		return -1;
	}
	pos+=tag.length();
	// The date sits inside a <time> element, so the search skips to the end of its opening tag.
	tag="\">";
	pos =s.indexOf(tag,pos);
	if (pos<0){
		System.out.println("not found kousinbi4");
		return -1;
	}
	pos+=tag.length();
	tag="</time></dd>";
	pos2 =s.indexOf(tag,pos);
	if (pos2<0){
		System.out.println("not found kousinbi3");
		return -1;
	}
	int n,n2;
	try{
		// Expects text of the form year 年 month 月 day 日, one separator character, then
		// hour:minute.
		tmp = s.substring(pos,pos2);
		System.out.println("date:"+tmp);
		pos=tmp.indexOf("年");
		n= Integer.parseInt(tmp.substring(0,pos));
		pos+="年".length();
		pos2=tmp.indexOf("月",pos);
		n2 = Integer.parseInt(tmp.substring(pos,pos2));
		pos2+="月".length();
		pos=tmp.indexOf("日",pos2);
		// Calendar months are zero based, so 5月 becomes 4; the result is kept in i2 because n2 is
		// reused for the day.
		n2--;
		int i2 = n2;
		n2 = Integer.parseInt(tmp.substring(pos2,pos));
		// The extra 1 skips the single character between 日 and the hour.
		pos+="日".length()+1;

		pos2=tmp.indexOf(":",pos);
		int n3 = Integer.parseInt(tmp.substring(pos,pos2));
		int n4 = Integer.parseInt(tmp.substring(pos2+1));
		
		
		Calendar cal  = Calendar.getInstance();
		// Calendar.set does not touch milliseconds, so they are cleared here, and seconds are set
		// to 0 below, which makes repeated parses give the same timestamp.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(n,i2,n2,n3,n4,0);
		bi.novel_update=cal.getTimeInMillis();
		
	}catch (Exception e){
		System.out.println("get update error 10:"+tmp+" "+e);

		return -1;
	}
	

	 tag ="<dt><span>総文字数</span></dt>";
	pos =s.indexOf(tag);
	if (pos<0){
		System.out.println("not found mojisu");
		return -1;
	}
	pos+=tag.length();
	tag="<dd>";
	pos =s.indexOf(tag,pos);
	if (pos<0){
		System.out.println("not found mojisu2");
		return -1;
	}
	pos+=tag.length();
	tag="文字</dd>";
	pos2 =s.indexOf(tag,pos);
	if (pos2<0){
		System.out.println("not found mojisu3");
		return -1;
	}
	tmp = s.substring(pos,pos2);
	// Thousands separators are removed, so "12,345" becomes 12345; a value beyond the int range
	// fails the parse and returns -1.
	tmp=tmp.replace(",", "");
	
	try{
		bi.novel_length = Integer.parseInt(tmp);
	}catch (Exception e){
		System.out.println("mojisu error:"+tmp);
		return -1;
	}
	//カクヨムはポイントなし。
	bi.all_point=0;
	

	 tag ="<dd itemprop=\"genre\"><a href=\"/genres/"; //ジャンルの解析
	pos =s.indexOf(tag);
	if (pos<0){
		// With no genre link, the text 二次創作 matches none of the keywords below and ends as genre
		// 15.
		tmp="二次創作";
	} else {
		pos+=tag.length();
		tag="\">";
		pos =s.indexOf(tag,pos);
		if (pos<0){
			System.out.println("not found genre3");
			return -1;
		}
		pos+=tag.length();
		tag="</a></dd>";
		pos2 =s.indexOf(tag,pos);
		if (pos2<0){
			System.out.println("not found genre2");
			return -1;
		}
		tmp = s.substring(pos,pos2);

	}
	System.out.println("tmp:"+tmp);

	// The first keyword that matches wins, so a label containing both ファンタジー and SF gets 5; ラブコメ
	// and 恋愛 both map to 2.
	if (tmp.indexOf("ファンタジー")>=0){
		bi.genre=5;
	} else if (tmp.indexOf("SF")>=0 || tmp.indexOf("ＳＦ")>=0){
		bi.genre=6;
	} else if (tmp.indexOf("ラブコメ")>=0){
		bi.genre=2;
	} else if (tmp.indexOf("ホラー")>=0){
		bi.genre=7;
	} else if (tmp.indexOf("恋愛")>=0){
		bi.genre=2;
	} else if (tmp.indexOf("ミステリー")>=0){
		bi.genre=4;
	} else if (tmp.indexOf("歴史")>=0){
		bi.genre=3;
	} else if (tmp.indexOf("エッセイ")>=0){
		bi.genre=14;
	} else {
		bi.genre=15;
		
	}
	System.out.println("genre:"+tmp+" "+bi.genre);
	
	
	
	
	
	
	String tag_text = "";
	// The tag block runs up to the next </dd>. When it is absent, tag_text stays "" and is still
	// passed to set_tag_string.
	tag = "<dt id=\"tag\"><span>タグ</span></dt>";
	pos = s.indexOf(tag, 0);
	if (pos >= 0) {
		pos += tag.length();
		pos2 = s.indexOf("</dd>", pos);
		if (pos2 >= 0) {
			tag_text = conv.format_aozora(s.substring(pos, pos2),"");
			if (tag_text==null) tag_text="a null";
			System.out.println("tag:"+tag_text);
		}
	}
	
	
	tag_access.set_tag_string(tag_text,bi,false);
	
	return 1;
	
	
}

/**
 * Both get_arasuji and get_rensai re-fetch and re-parse the whole work page.
 */
static int get_arasuji(book_info bi){
	return get_sakuhin_info(bi);
}

static int get_rensai(book_info bi){
	return get_sakuhin_info(bi);
}
/**
 * host is unused. On success returns five slots: the literal "dummy_url", title, writer, synopsis
 * and writer id; returns null when parsing fails.
 */
static String[] get_ncode_download_page(String host, String ncode){
	System.out.println("get ncode download page serv:"+host+" "+ncode);

	book_info bi = new book_info();
	bi.ncode=ncode;
	
	int ret = get_sakuhin_info(bi);
	if (ret<0){
		System.out.println("get ncode downoad page error:"+ncode);

		return null;
	}
	String s[] = new String[5];
	s[0]="dummy_url";
	s[1]=bi.title;
	s[2]=bi.writter;
	s[3]=bi.info_text;//あらすじ
	s[4]=bi.writter_id;
	
	return s;
	
}



/**
 * The url argument is overwritten. Slot 0 holds "dummy_url", slot 5 holds every publish time with
 * a leading space, and slots from 10 hold "episodeId title", optionally followed by NUL and a
 * chapter name; the other slots stay null.
 */
static String[] get_download_list(book_info bi,String url){
	System.out.println("get downoad list :"+bi.ncode);
	String ncode= get_ncode(bi.ncode);
	url = "https://kakuyomu.jp/works/"+ncode;
	
	byte[] b;
	b= http_access.get_url_page_sub(url, http_access.ua_pc, true);
	String s;
	try {
		s = new String(b,"UTF-8");
	} catch (Exception e){
		System.out.println("get ncode page error:"+e);
		return null;
	}
	String ret[] = new String[10000];
	
	int ret_pos = 0;
	
	
	String tag;
	int pos,pos0,pos1;
	htmlConvert con = new htmlConvert();
	String matidasi="";
	
	int chapter_pos=0,pos_end,toc_pos,time_end;
	String ret_txt;
	ret_txt="";
	String url_, title;
	

	// Uses the last TOC block on the page.
	pos0 = s.lastIndexOf("<div class=\"widget-toc-main\">");
	if (pos0<0){
		System.out.println("download list error 10");;
		return null;
	}
	

	while (true){
		// A missing marker ends the loop with the entries collected so far, but an ordering error
		// returns null for the whole list.
		if (pos0<=0) break;
		//この話の検索開始位置（章見出しの範囲判定に使う）
		toc_pos=pos0;
		
		tag= "<a href=\"/works/"+ncode+"/episodes/";
		pos = s.indexOf(tag,pos0);
		
		if (pos<0) break;
		pos+=tag.length();
		pos1 = s.indexOf("\"",pos);
		if (pos1<0) break;
		url_ = s.substring(pos, pos1);
		// pos is the start of the next episode link and marks the edge of the current entry. A
		// title label or time found past it means the current entry lacks one, and the method
		// returns null. When there is no next link, pos is -1 and these checks are skipped.
		pos = s.indexOf("<a href=\"/works/"+ncode+"/episodes/",pos1);
		tag ="<span class=\"widget-toc-episode-titleLabel";
		pos0 = s.indexOf(tag,pos1);
		if (pos0<0) {
			break;
		}
		if (pos>0 && pos0>pos) {
			System.out.println("kakuyomu get list err1");
			return null;
		}

		// 42 is the length of the titleLabel tag above.
		pos0+=42;
		tag = "\">";
		pos0 = s.indexOf(tag,pos0);
		if (pos0<0) {
			System.out.println("toc error in get list");
			break;
		}
		pos0+=tag.length();
		tag ="</span>";
		pos1 = s.indexOf(tag,pos0);
		if (pos1<0) break;
		title = con.format_aozora(s.substring(pos0, pos1),"");
		if (title==null) title="a null";
		
		tag ="<time class=\"widget-toc-episode-datePublished\" datetime=\"";
		pos0=s.indexOf(tag, pos1);
		
		if (pos0<0) {
			System.out.println("kakuyomu get time list err:"+title);
			break;
		}
		
		if (pos>0 && pos0>pos) {
			System.out.println("kakuyomu get list err2");
			return null;
		}
		// 57 is the length of the time tag, so pos0 lands at the start of the datetime value.
		pos0+=57;
		tag="\">";
		time_end = s.indexOf(tag,pos0);
		if (time_end<0) {
			System.out.println("kakuyomu get list err W");
			break;
		}
		
		String time=s.substring(pos0, time_end);
		

		
		
		//サブタイトル、章番号の解析
		matidasi="";
		
		
		tag = "<li class=\"widget-toc-chapter widget-toc-level1";
		// Looks for the nearest level-1 chapter item before this episode's time, and accepts it
		// only if it lies after toc_pos, the point where the previous episode ended. As a result,
		// only the first episode after a chapter heading carries the chapter name.
		chapter_pos = s.lastIndexOf(tag, time_end);
		if (chapter_pos > 0 && chapter_pos > toc_pos) {
			chapter_pos += tag.length();
			tag = "<span>";
			chapter_pos = s.indexOf(tag, chapter_pos);
			if (chapter_pos > 0) {
				chapter_pos += tag.length();
				tag = "</span>";
				pos_end = s.indexOf(tag, chapter_pos);
				if (pos_end > 0) {
					matidasi = s.substring(chapter_pos, pos_end);
					matidasi = con.format_aozora(matidasi, "");
					if (matidasi==null) matidasi="a null";
				}
			}
		}
		
		ret[ret_pos] = url_+" "+title;
		// download_txt splits the entry at this NUL character.
		if (matidasi.length()>0) ret[ret_pos]+="\0"+matidasi;//章名は、0x0で区切る
		
		ret_txt+=" "+time;
		
		ret_pos++;
		// Stops at 10000 because ret has no more room.
		if (ret_pos>=10000){
			System.out.println("ret max over:"+ret_pos);
			break;
		}
		pos0=time_end;
		
	}
	
	// Entries are moved up by 10 so that slots 0 to 9 can hold the header values.
	String ret_sent[] = new String[ret_pos+10];
	for (int i=0;i<ret_pos;i++) ret_sent[i+10] = ret[i];
	ret_sent[0]="dummy_url";
	ret_sent[5]=ret_txt;
	System.out.println("downoad count:"+ret_pos+" "+ret_sent[5]);

	
	
	
	
	
	return ret_sent;
}

/**
 * n counts newlines and n2 counts non-overlapping blank-line pairs, so n-2*n2 roughly counts
 * single newlines. For "a\n\nb\n\nc\nd", n=5 and n2=2, and 1<=2, so the blank lines collapse.
 */
static String ret_matome(String s){
	int n,n2;
	n=count_str(s,"\n");
	n2=count_str(s,"\n\n");
	

	if (n-n2*2<=n2){
		s = s.replace("\n\n", "\n");
	}
	return s;
}
/**
 * Counts without overlap: "\n\n\n" searched for "\n\n" gives 1. An empty k would never advance n.
 */
static int count_str(String s,String k){
	int n,clm,i;
	n=0;
	clm=0;
	while (true){
		i = s.indexOf(k,n);
		if (i<0) break;
		n=i+k.length();
		clm++;
	}
	return clm;
}


/**
 * Builds a histogram of newline run lengths, with runs of 4 or more counted as 4; a run at the
 * very end is not counted because only a following non-newline character records it. Blank lines
 * collapse when single newlines are fewer than longer runs. For "a\n\nb\n\nc\nd", clm[1]=1 and the
 * sum is 2, so they collapse.
 */
static String ret_matome2(String s){
	if (s==null) return s;
	final int clm_max=5;
	int clm[]= new int[clm_max];
	
	int n=0,enter_clm=0;
	
	for (int i=0;i<clm_max;i++) clm[i]=0;
	
	
	while (true){
		if (n>=s.length()) break;
		if (s.charAt(n)=='\n'){
			enter_clm++;
		} else if (enter_clm>0){
			if (enter_clm>=clm_max) enter_clm=clm_max-1;
			clm[enter_clm]++;
			
			enter_clm=0;
		}
		n++;
	}
	int sum=0;
	for (int i=2;i<clm_max;i++) sum+=clm[i];
			
	if (clm[1]<sum){
		s = s.replace("\n\n", "\n");
	}
	
	return s;
}
static String ret_matome3(String s){
		// Makes one non-overlapping pass, so six newlines become four rather than two.
		s = s.replace("\n\n\n", "\n\n");

	
	return s;
}

/**
 * s comes from get_download_list, with entries starting at index 10. Returns 1 when the loop ends,
 * whether it completes or stops, and -1 on any fetch, parse, encode or write failure. A positive
 * download_start_chapter_no resumes from the count saved in down_info.
 */
static int download_txt(
		String fname, String backup_fname,
		String s[], int download_start_chapter_no,
		String info, String title, String ncode,
		int finish_code, int fanct, Context con, c_notification noti
		){
	int download_chapter_no;
	boolean taiou_v9=false;
	int max_num,line_max,download_num,old_max_num;
	int save_add_chapter_no;
	String rev_fname="";

	book_info bi = file_db_access.get_book_info(ncode,mhenv_ymo.context);
	if (bi==null){
		System.out.println("not found bi:"+ncode);
		return -1;
	}
	download_num=bi.download_num;
	//ダウンロード情報の読み込み前の話数
	old_max_num = bi.max_num;
	
	// taiou_v9 is true only when the previous count was exactly one less than a positive max_num.
	if ((old_max_num<=0 || download_num+1!=old_max_num))
		taiou_v9=false; 
	else
		taiou_v9=true;
	
	
	if (download_start_chapter_no>0 && bi!=null){
		down_info ldi = book_info.load_down_info(bi);
		if (ldi!=null){
			bi.download_num=ldi.download_num;
			download_start_chapter_no=ldi.download_num;
			file_db_access.set_download_num(ncode, ldi.download_num,mhenv_ymo.context);
		}
	}
	

	save_add_chapter_no=download_start_chapter_no;
	// A negative start is treated as 0.
	if (save_add_chapter_no<0) save_add_chapter_no=0; //エラーコードのとき
	
	download_num=bi.download_num;
	max_num = bi.max_num;
	line_max = bi.line_max;
	
	
	// Index i is list entry i-10; for example, resuming at 3 starts at index 13, which is shown as
	// 14/(s.length-10).
	for (download_chapter_no=save_add_chapter_no+10;download_chapter_no<s.length;download_chapter_no++){
		
		// A global stop flag is checked before each episode; stopping still runs the line estimate
		// and returns 1.
		if (mhenv_ymo.download_stop!=0) break;
		
		noti.set_notifi(info+"【"+title+"】", "ダウンロードしています("+(download_chapter_no-10+1)+"/"+(s.length-10)+")");
		
		boolean append_flag;
		// Only the first list entry overwrites the file, so a resumed download always appends.
		if (download_chapter_no==10){	
			append_flag=false;
		} else {
			append_flag=true;
		}
		String page_url="";
		String work_id=get_ncode(ncode);

		int pos;
		pos = s[download_chapter_no].indexOf(" ");
		if (pos<0) {
			System.out.println("download error:"+s[download_chapter_no]);
			return -1;
		}
		int pos_dummy = s[download_chapter_no].indexOf("\0");
		
		
		try {page_url= "https://kakuyomu.jp/works/"+work_id+"/episodes/"+s[download_chapter_no].substring(0, pos);}
		
		catch(Exception e){
			System.out.println("page error:"+s[download_chapter_no]);
			return -1;
		} //カクヨムの場合、pageがURL
		
		
		String midasi,chapter_txt;
		if (pos_dummy<0){
			midasi = s[download_chapter_no].substring(pos+1) ;
			chapter_txt="";
		} else {
			// The space after the id must come before the NUL that separates the chapter name.
			if (pos<=pos_dummy) {
				midasi = s[download_chapter_no].substring(pos+1, pos_dummy) ;
				chapter_txt=s[download_chapter_no].substring(pos_dummy+1);
			} else {
				System.out.println("download error2:"+s[download_chapter_no]);
				return -1;
			}
		}
		
		
		byte[] b;
		String s2;
		b = http_access.get_url_page_sub(page_url, http_access.ua_pc, true);
		if (b==null){
			System.out.println("get error:"+page_url);
			return -1;
		}

		try {
			 s2 = new String(b,"utf-8");
			} catch (Exception e){
				System.out.println("decode error:"+e);
				return -1;
			}
			// A very short response is kept, with a warning appended, rather than failing the
			// download.
			if (s2.length()< 10){
				s2+=" ★"+s2.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
			}

		int max;
		// Tries the exact class first, then the class-name prefix; the body ends at the first
		// </div> after it.
		if (
				(pos_dummy=s2.indexOf("<div class=\"widget-episodeBody\">"))>=0
				|| (pos_dummy=s2.indexOf("<div class=\"widget-episodeBody"))>=0
				){
			max=s2.indexOf("</div>",pos_dummy);
			if (max<0 || max<pos_dummy){
				s2+=" ★★★★フォーマット変換に失敗しました。\n\n\n";
			} else {
				s2= s2.substring(pos_dummy,max);
			}
			
		} else {
			s2+=" ★★★★フォーマット変換に失敗しました。\n\n\n";
		}
		
		// A paragraph that ends with a line break ends with a full-width space instead.
		s2= s2.replace("<br /></p>", "　</p>");
		s2 = htmlConvert.change_aozora(s2);
		
		
		String txt = new htmlConvert().format_aozora(s2,"");
		if (txt==null){
			System.out.println("format html error:"+s[download_chapter_no]);
			// Concatenating the null gives "★★★format errornull".
			txt = "★★★format error"+txt;
		}
		
		if (mhenv_ymo.kakuyomu_del_ret_f){
			txt = ret_matome(txt);
		}
		if (midasi.length()>0){
			txt = "\n［＃センター］［＃中見出し］"+midasi+"［＃中見出し終わり］\n\n"+txt;
		}
		if (chapter_txt.length()>0){
			// The chapter heading is prepended after the episode heading, so it appears above it.
			txt = "\n［＃大見出し］"+chapter_txt+"［＃大見出し終わり］\n\n"+txt;
		}
		
		if (download_chapter_no==10){
			// The title and writer header is written only for the first list entry, which means
			// only for a download that starts from scratch.
			txt = bi.title+"\n\n［＃地から３字上げ］"+bi.writter+"\n\n"+txt;
		}
		// A form feed separates episodes in the file.
		txt += "\n\f\n\n";
		byte[] b2;
		try {
			
			b2= txt.getBytes("utf-8");
		} catch (Exception e){
			System.out.println("encode error:"+e);
			return -1; 
		}
		
		if (!append_flag){
			// Before overwriting, an existing file is renamed to name_rev followed by the year,
			// month, day, hour, minute and second, with .txt at the end; this happens only when
			// ".txt" occurs after position 0.
			if (mhenv_ymo.rev_up_save){
				if (sd_access.exist_file(fname)==1){
					int n = fname.lastIndexOf(".txt");
					if (n>0){
						String drev_fname = fname.substring(0, n);
						Calendar cal = Calendar.getInstance();			

						drev_fname+= "_rev"+
						novel_access.getnum(cal.get(Calendar.YEAR),4)+
						novel_access.getnum(cal.get(Calendar.MONTH)+1,2)+
						novel_access.getnum(cal.get(Calendar.DAY_OF_MONTH),2)+
						novel_access.getnum(cal.get(Calendar.HOUR_OF_DAY),2)+
						novel_access.getnum(cal.get(Calendar.MINUTE),2)+
						novel_access.getnum(cal.get(Calendar.SECOND),2)+".txt";
						sd_access.change_file_name(fname, drev_fname);
						rev_fname=drev_fname;
						
					}
				}
			}
		}
		
		
		// A failed write stores -1 as the download count in both down_info and the database.
		if (novel_access.write_data(fname,b2,append_flag)<0) {
			System.out.println("sd writte error:"+fname);
			
			//書き込みエラーのときは、ダウンロード件数に負の数を入れる。
			if (bi!=null){
				bi.download_num=-1;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode, -1,mhenv_ymo.context);
			return -1;
		}
		
		//ダウンロード件数の更新
		if (bi!=null){
			// Progress is saved after every episode, so a later resume starts after the last one
			// written.
			bi.download_num=download_chapter_no-10+1;
			book_info.save_down_info(bi);
		}
		file_db_access.set_download_num(ncode, bi.download_num,mhenv_ymo.context);

	}
	
	
	//文字行数加算
	//Warning!! 空き行をカウントしていないので、
	//段落での誤差が発生する可能性あり。
	if (finish_code<0 || fanct==1){
		// Scales the old line_max by the number of newly added episodes. For example, with
		// line_max 1000, max_num 50 and 5 new episodes, the result is 1000+5*1000/50+1=1101.
		// download_num here is the count after the resume adjustment.
		bi= file_db_access.get_book_info(ncode,mhenv_ymo.context);
		
		if (bi!=null){
			if (max_num>0 && download_num<bi.download_num){
				try{
					if (download_num>0 && bi.line_max>0 && (old_max_num<bi.max_num || taiou_v9==false)){
						
						int add_num=bi.download_num-download_num;
						int line_ima=line_max+add_num*line_max/max_num+1;
				
						file_db_access.set_line_max(ncode,line_ima,mhenv_ymo.context);
						System.out.println("auto download line_max change:"+line_max+"→"+line_ima);
					}
				} catch (Exception e){
					System.out.println("download change line error:"+line_max+" "+max_num+" "+download_num);
				}
			} else {
				System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"+line_max+" →"+bi.line_max);
			}
		}
	}


	// rev_fname is "" when no rename happened.
	novel_access.check_rev_save(fname,rev_fname);
	return 1;
}



/**
 * host and bi_h are unused. Every search result whose name equals writter_name exactly adds that
 * user's works; returns an array that may be empty, or null when the search page fails.
 */
static String[] get_writter_search_list(String writter_name, book_info bi_h, int host) {
	System.out.println("search writter kakuyomu");
	ArrayList<String> writter_list = new ArrayList<String>();
	byte[] b;
	String s,tag;
	String url = "";
	try {
		url = "https://kakuyomu.jp/search_tag_and_user?q="+URLEncoder.encode(writter_name, "utf-8");

	} catch (Exception e){
		System.out.println("writter name encode error:"+e);
		return null;
	}
	b = http_access.get_url_page_sub(url, http_access.ua_pc, true);
	if (b==null){
		System.out.println("page load error:"+url);
		return null;
	}
	try {
		s = new String(b,"utf-8");
	} catch (Exception e){
		System.out.println("decode error:"+e);
		return null;
	}
	int pos,pos2,pos3,pos4;
	pos2=0;
	System.out.println("kakuyomu writter search:"+url);
	tag="<span class=\"searchResult-user-activityName\">";
	while (true){
		pos=s.indexOf(tag,pos2);
		if (pos<0){
			System.out.println("not found searchResult user");
			break;
		}
		pos+=tag.length();
		pos2=s.indexOf("</span>",pos);
		if (pos2<0){
			System.out.println("not found searchResult user error1");
			break;
		}
		String name = s.substring(pos, pos2);
		if (name.equals(writter_name)){
			System.out.println("kakuyomu found writter :"+writter_name);
			String tag2="<a href=\"/users/";
			// Searching back from the name finds the user link that comes before it.
			pos3 = s.lastIndexOf(tag2,pos);
			if(pos3<0) {
				System.out.println("not found searchResult user error2");
				break;
			}
			pos3+=tag2.length();
			pos4 = s.indexOf("\">",pos3);
			if (pos4<0) {
				System.out.println("not found searchResult user error3");
				break;
			}
			
			String writter_id=s.substring(pos3,pos4);
			System.out.println("writter found in kakuyomu:"+writter_name+" "+writter_id);

			
			//〜〜作品一覧
			String url3 = "https://kakuyomu.jp/users/"+writter_id+"/works";
			
			get_writter_ncode( url3,writter_list);
		}
	}
	
	String writter_list_arr[] = new String[writter_list.size()];
	for (int i=0;i<writter_list.size();i++) writter_list_arr[i]=writter_list.get(i);
	return writter_list_arr;
}
/**
 * Always returns 1 once the page loads, even with no cards found. Codes are appended without
 * removing duplicates, and pos moves past each card marker, so the loop ends.
 */
static int get_writter_ncode(String url2, ArrayList<String> writter_list){
	
	
	System.out.println("kakuyomu writter page url:"+url2);
	byte[] b = http_access.get_url_page_sub(url2, http_access.ua_pc, true);
	if (b==null){
		System.out.println("writter page load error:"+url2);
		return -1;
	}
	
	String s;
	int pos=0,pos1,pos2,pos3;
	try {
		s = new String(b,"utf-8");
	} catch (Exception e){
		System.out.println("decode error:"+e);
		return -1;
	}
	String tag;
	while(true){
		tag = "class=\"widget-workCard-titleLabel\"";
		// The titleLabel form is checked first; the h3 form is used only when the titleLabel form
		// is absent from pos onward.
		pos1=s.indexOf(tag,pos);
		if (pos1<0){
			 tag ="<h3 class=\"widget-workCard-title\">";
			 pos1=s.indexOf(tag,pos);
			 if (pos1<0) {
				 System.out.println("not found 1");
				 break;
			 }
		}
		pos=pos1+tag.length();
		tag="<a href=\"/works/";
		// The work link is the last /works/ link before the card marker.
		pos3 = s.lastIndexOf(tag,pos1);
		
		if (pos3<0){
			System.out.println("not foound 2");
			break;
		}
		pos3+=tag.length();
		
		pos2=s.indexOf("\"",pos3);
		if (pos2<0){
			System.out.println("not foound 3");
			break;
		}
		String novel_ncode = novel_access.novel_ncode[19]+s.substring(pos3,pos2);
		writter_list.add(novel_ncode);
	}

	return 1;
}
}
