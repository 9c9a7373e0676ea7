/*
 * Scrapes the novelup.plus story site by plain string searches over fetched HTML and turns what it
 * finds into book records, episode lists and Aozora-style text files. get_sakuhin_info fills a
 * book_info from a story's top page, and the URL builders and the detail getters lean on it.
 * get_download_list walks the paged episode index into an array whose slot 1 holds the cover path,
 * slot 5 the post dates and slots from 10 one entry per episode. download_txt then fetches each
 * entry in that array, appends it to the file and records progress in file_db_access and the
 * down_info record. Story and writer IDs carry the prefix novel_access.novel_ncode[21], which
 * get_ncode strips before a URL is built and the parsers add back.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_nup
{

////////////////
// 先頭の識別子を外した作品IDを返す
static String get_ncode( String ids ){
	// Cuts off as many leading characters as the prefix has; a null ids or one shorter than the
	// prefix throws, and the catch turns that into a null return.
	try {
		return ids.substring(novel_access.novel_ncode[21].length());
	}catch( Exception e ){
		System.out.println( "ncode change error:"+ids );
		return null;
	}
}


/////////////
static String get_ncode_page_url( int novel_type, String ncode, String get_number )
{
	// novel_type and get_number are not read, so every call gives the story's top page.
	return( "https://novelup.plus/story/"+get_ncode(ncode) );
}

//////////
static String get_review_url( book_info b_i ){ //レビュー単一アクセス
	return( "https://novelup.plus/story/"+get_ncode(b_i.ncode) );
}

static String get_kansou_url( book_info b_i ){ //感想一覧アクセス
	return( "https://novelup.plus/story/"+get_ncode(b_i.ncode) );
}



/////////////////
static String get_writter_url( book_info book_i )
{
	// writter_id is stored with the site prefix (see get_sakuhin_info), which get_ncode removes
	// here.
	return( "https://novelup.plus/user/"+get_ncode(book_i.writter_id)+"/profile" );
}



/////////////////
static int get_sakuhin_info( book_info book_i )
{
	System.out.println( "get sakuhin info:"+book_i.ncode );
	// If the fetch yields null, the String constructor throws and the catch below returns -1.
	byte[] p_page = http_access.get_url_page_sub( "https://novelup.plus/story/"+get_ncode(book_i.ncode), http_access.ua_pc, true );
	String page;
	try {
		page = new String( p_page, "UTF-8" );
	}catch( Exception e ){
		System.out.println( "get ncode page error:"+e );
		return -1;
	}
	// Each search starts from the last match, so the fields must appear on the page in the order
	// they are read here; the first missing marker ends the parse with -1 and leaves book_i partly
	// filled.
	int p = 0;
	htmlConvert ch_v = new htmlConvert();


	/////////////////////
	p = page.indexOf("<div id=\"section_episode_info_table\" class=\"section\">");
	if( p<0 ){
		System.out.println( "not found title" );
		return -1;
	}
	p = page.indexOf("<th>作品名</th>",p);
	if( p<0 ){
		System.out.println( "not found title2" );
		return -1;
	}
	p = page.indexOf("<td>",p);
	if( p<0 ){
		System.out.println( "not found title3" );
		return -1;
	}
	// Skips the 4-character "<td>" so the title starts at the cell text.
	p += 4;
	int e = page.indexOf("</td>",p);
	if( e<0 ){
		System.out.println( "not found title4" );
		return -1;
	}

	book_i.title = html_decode.decode_special_char( http_access.del_kakko( page.substring(p,e) ) );

	// 作者
	p=page.indexOf("<a href=\"https://novelup.plus/user/",p);
	if( p<0 ){
		System.out.println( "not found writter id" );
		return -1;
	}
	// 35 is the length of the user-link prefix up to the user ID, and the 10 added below is the
	// length of "/profile\">", so the writer's name is the link text.
	p += 35;
	e = page.indexOf("/profile\">",p);
	if( e<0 ){
		System.out.println( "not found writter id2" );
		return -1;
	}
	book_i.writter_id = novel_access.novel_ncode[21]+page.substring(p,e);
	p = e+10;
	e = page.indexOf("</a>",p);
	if( e<0 ){
		System.out.println( "not found writter" );
		return -1;
	}
	book_i.writter = html_decode.decode_special_char(http_access.del_kakko(page.substring(p,e)));

	// ジャンル
	p = page.indexOf("<th>ジャンル</th>",p );
	if( p<0 ){
		System.out.println( "not found genru" );
		return -1;
	}
	// The text taken runs from the genre header to the end of the tag cell, so genre and tags are
	// matched and tagged together.
	int saiji = page.indexOf("<th>タグ</th>",p );
	if( saiji<0 ){
		System.out.println( "not found genru2" );
		return -1;
	}
	e = page.indexOf("</td>", saiji );
	if( e<0 ){
		System.out.println( "not found genru2" );
		return -1;
	}
	String genre_s = ch_v.format_aozora( page.substring(p,e), "" );
	if( genre_s==null ) genre_s="a null";
	// The first matching word wins, checked in this order: text holding both ファンタジー and 恋愛 gives
	// 5. ラブコメ and 恋愛 share code 2, and text with none of the words gets 15.
	if( genre_s.indexOf("ファンタジー")>=0 )  book_i.genre=5;
	else if( genre_s.indexOf("SF")>=0 || genre_s.indexOf("ＳＦ")>=0 )  book_i.genre=6;
	else if( genre_s.indexOf("ラブコメ")>=0 )  book_i.genre=2;
	else if( genre_s.indexOf("ホラー")>=0 )  book_i.genre=7;
	else if( genre_s.indexOf("恋愛")>=0 )  book_i.genre=2;
	else if( genre_s.indexOf("ミステリー")>=0 )  book_i.genre=4;
	else if( genre_s.indexOf("歴史")>=0 )  book_i.genre=3;
	else if( genre_s.indexOf("エッセイ")>=0 )  book_i.genre=14;
	else  book_i.genre=15;	// ノベアプ 詳細分類できない
	System.out.println( "genre:"+genre_s+" "+book_i.genre);
	tag_access.set_tag_string(genre_s,book_i,false);

	// 更新日
	p = page.indexOf("<th>最終投稿日</th>",p);
	if( p<0 ){
		System.out.println( "not found kousinbi" );
		return -1;
	}
	// Starts 14 characters on, the length of the "<th>最終投稿日</th>" header, so the next "<td>" is
	// this row's cell.
	p = page.indexOf("<td>",p+14);
	if( p<0 ){
		System.out.println( "not found kousinbi4" );
		return -1;
	}
	p += 4;
	e = page.indexOf("</td>",p);
	if( e<0 ){
		System.out.println( "not found kousinbi3" );
		return -1;
	}
	String date_str = "";
	int date_pb;
	try {
		date_str = page.substring(p,e);
		System.out.println( "date:"+date_str );
		// Reads a Y年M月D日 H時M分 text. After 日 the cursor steps one extra character, so exactly one
		// separator must sit before the hour. A missing marker makes indexOf -1, substring throws,
		// and the catch returns -1.
		int date_p = date_str.indexOf("年");
		int date_ye = Integer.parseInt(date_str.substring(0,date_p));
		date_pb = date_p;
		date_p = date_str.indexOf("月",date_pb+1 );
		// Calendar months are zero-based, so month 1 becomes 0.
		int date_mo = Integer.parseInt(date_str.substring(date_pb+1,date_p))-1; // 0スタート
		date_pb = date_p;
		date_p = date_str.indexOf("日",date_pb+1 );
		int date_da = Integer.parseInt(date_str.substring(date_pb+1,date_p));
		date_pb = date_p+1;
		date_p = date_str.indexOf("時",date_pb+1 );
		int date_ho = Integer.parseInt(date_str.substring(date_pb+1,date_p));
		date_pb = date_p;
		date_p = date_str.indexOf("分",date_pb+1 );
		int date_min = Integer.parseInt(date_str.substring(date_pb+1,date_p));
		Calendar cal = Calendar.getInstance();
		// Seconds and milliseconds are zeroed so the same posted time always gives the same
		// millisecond value; the default time zone applies.
		cal.set(Calendar.MILLISECOND,0);
		cal.set(date_ye,date_mo,date_da,date_ho,date_min,0);
		book_i.novel_update = cal.getTimeInMillis();
	}catch( Exception er ){
		System.out.println( "get update error 10:"+date_str+" "+er );
		return -1;
	}
	
	// 文字数
	p = page.indexOf("<th>文字数</th>",date_pb+1);
	if( p<0 ){
		System.out.println( "not found mojisu" );
		return -1;
	}
	// 12 is the length of "<th>文字数</th>", and the cell must end in "文字</td>".
	p = page.indexOf("<td>",p+12 );
	if( p<0 ){
		System.out.println( "not found mojisu2" );
		return -1;
	}
	p += 4;
	e = page.indexOf("文字</td>",p );
	if( e<0 ){
		System.out.println( "not found mojisu3" );
		return -1;
	}
	// Commas and both half- and full-width spaces are removed before parsing, so "12,345" becomes
	// 12345.
	String moji_str = page.substring(p,e).replace(",","").replace(" ","").replace("　","");
	try {
		book_i.novel_length = Integer.parseInt( moji_str );
	}catch( Exception er ){
		System.out.println( "mojisu error:"+moji_str );
		return -1;
	}

	// ポイント
	p = page.indexOf("<th>応援ポイント</th>",p);
	if( p<0 ){
		System.out.println( "not found point" );
		return -1;
	}
	// The cell marker includes a leading space; 15 skips the "<th>応援ポイント</th>" header, and 5 below
	// skips " <td>".
	p = page.indexOf(" <td>",p+15 );
	if( p<0 ){
		System.out.println( "not found point2" );
		return -1;
	}
	p += 5;
	e = page.indexOf("pt</td>",p );
	if( e<0 ){
		System.out.println( "not found point3" );
		return -1;
	}
	String point_str = page.substring(p,e).replace(",","").replace(" ","").replace("　","");
	try {
		book_i.all_point = Integer.parseInt( point_str );
	}catch( Exception er ){
		System.out.println( "point error:"+point_str );
		return -1;
	}


	// 情報文 作者コメ＋梗概
	book_i.info_text = "";
	// 27 is the length of the comment div tag. Its first <p> is passed over, and the text from the
	// second <p> up to the next </div> is used.
	p = page.indexOf("<div class=\"novel_comment\">");
	if( p<0 ){
		System.out.println("comment error");
		return -1;
	}
	p += 27;
	p = page.indexOf("<p>",p);
	if( p<0 ){
		System.out.println("arasuji error3");
		return -1;
	}
	p = page.indexOf("<p>",p+3);
	if( p<0 ){
		System.out.println("arasuji error3");
		return -1;
	}
	p += 3;
	e = page.indexOf("</div>",p);
	if( e<0 ){
		System.out.println("arasuji error2");
		return -1;
	}
	// The writer comment and the synopsis are joined with a label and a blank line, then run
	// through format_aozora once as a whole.
	book_i.info_text = "作者コメント:" + page.substring(p,e)+"<br><br>\n\n";

	p = page.indexOf("<div class=\"novel_synopsis\">");
	if( p<0 ){
		System.out.println("arasuji error");
		return -1;
	}
	// 28 is the length of the synopsis div tag, and the text from its first <p> up to the next
	// </div> is taken.
	p += 28;
	p = page.indexOf("<p>",p);
	if( p<0 ){
		System.out.println("arasuji error3");
		return -1;
	}
	p += 3;
	e = page.indexOf("</div>",p);
	if( e<0 ){
		System.out.println("arasuji error2");
		return -1;
	}
	book_i.info_text += page.substring(p,e);

	book_i.info_text = ch_v.format_aozora( book_i.info_text, "" );
	if( book_i.info_text==null ) book_i.info_text="a null";

	// 連載
	p = page.indexOf("<p class=\"state_lamp\">");
	if( p<0 ){
		System.out.println( "not found jyoutai" );
		return -1;
	}
	// 22 is the length of the state_lamp paragraph tag.
	p += 22;
	e = page.indexOf("</p>",p);
	if( e<0 ){
		System.out.println( "not found jyoutai3" );
		return -1;
	}
	// novel_type is 1 either way; only novel_end depends on whether the state text holds 中.
	if( page.substring(p,e).indexOf("中")>=0 ){
		book_i.novel_type = 1;
		book_i.novel_end = 1;
	}else{
		book_i.novel_type = 1;
		book_i.novel_end = 0;
	}

	// 1 is returned only after every field above was found and parsed.
	return 1;
}

///////////////
static int get_arasuji( book_info book_i )
{
	// The arasuji and rensai getters both run the whole page scrape; there is no lighter fetch.
	return( get_sakuhin_info( book_i ) );
}

static int get_rensai( book_info book_i )
{
	return( get_sakuhin_info( book_i ) );
}




// 連載データ獲得
// ダメなら null
static String[] get_ncode_download_page( String barcode, String ncode )
{
	System.out.println( "get ncode download page serv:"+barcode+" "+ncode );
	// A temporary book_info is filled, and five values are returned: a placeholder, title, writer,
	// info text and prefixed writer ID. The result is null if the scrape fails.
	book_info b_i = new book_info();
	b_i.ncode = ncode;
	if( get_sakuhin_info(b_i)<0 ){
		System.out.println( "get ncode downoad page error:"+ncode );
		return null;
	}
	String[] ret_str = { "dummy_url", b_i.title, b_i.writter, b_i.info_text, b_i.writter_id };
	return ret_str;
}


static String[] get_download_list( book_info b_i, String baseurl )
{
	System.out.println( "get downoad list :"+b_i.ncode );
	String ids = get_ncode( b_i.ncode );
	String toppage = "https://novelup.plus/story/"+ids;
	// Fixed capacity of 10000 entries over every index page; the count check below stops the
	// current page's scan when it is reached.
	String[] ret_str = new String[10000];
	String cv_url = "";
	int ret = 0;
	String day_str = "";
	// Page 1 is the bare story URL, and pages from 2 on add ?p=N, up to 20 pages.
	for( int i=1; i<=20; i++ ){ // 最大20ページまで
		String top_url = toppage+"";
		if( i>1 ){
			top_url += ("?p="+i);
		}
		byte[] p_page = http_access.get_url_page_sub( top_url, http_access.ua_pc, true );
		String page;
		try {
			page = new String( p_page, "UTF-8" );
		}catch( Exception e ){
			System.out.println( "get ncode page error:"+e );
			return null;
		}
		int p = 0;
		htmlConvert ch_v = new htmlConvert();
	
		// The cover is looked for on each page until one is found. 42 is the length of the image
		// tag prefix through "uploads/", so cv_url keeps only the path after it, and download_txt
		// adds the prefix back.
		if( cv_url.length()<=0 ){
			p=page.indexOf( "<div class=\"novel_cover\">");
			if( p>=0 ){
				p=page.indexOf( "<p><img src=\"https://novelup.plus/uploads/", p+25 );
				if( p>=0 ){
					int e=page.indexOf( "\"", p+42 );
					if( e>=0 ){
						cv_url = page.substring(p+42,e);
					}
				}
			}
		}
	
		// The last episode_list div on the page is used, and episodes are read forward from it.
		p=page.lastIndexOf("<div class=\"episode_list\">");
		if( p<0 ){
			System.out.println( "download list error 10" );
			return null;
		}
		// Each pass reads one episode: link path, title, post date, then any chapter header placed
		// before it.
		while( p>0 ){
			int start = p; // この話の検索開始位置
			// 本文
			String pre_str = "<a href=\"https://novelup.plus/story/"+ids+"/";
			p=page.indexOf(pre_str,p);
			if( p<0 ) break;
			int e=page.indexOf("\">",p+pre_str.length());
			if( e<0 ){
				System.out.println( "novel up wa title error 1" );
				break;
			}
			String honbun = page.substring(p+pre_str.length(),e);
			// A comment link is passed over by taking the very next story link; if that is also a
			// comment link, this page's scan stops.
			if( honbun.indexOf("/comment")>=0 ){ // コメントページは飛ばす
				start = e;
				pre_str = "<a href=\"https://novelup.plus/story/"+ids+"/";
				p=page.indexOf(pre_str,e);
				if( p<0 ) break;
				e=page.indexOf("\">",p+pre_str.length());
				if( e<0 ){
					System.out.println( "novel up wa title error 10" );
					break;
				}
				honbun = page.substring(p+pre_str.length(),e);
				if( honbun.indexOf("/comment")>=0 ){ // コメントページは飛ばす
					System.out.println( "novel up comment error 1" );
					break;
				}
			}
			// 題名
			pre_str = "\">";
			p=page.indexOf(pre_str,e);
			if( p<0 ){
				System.out.println( "novel up wa title error 1" );
				break;
			}
			e=page.indexOf("</a>",p+pre_str.length());
			if( e<0 ){
				System.out.println( "novel up wa title error 1" );
				break;
			}
			String title = page.substring(p+pre_str.length(),e);
			title = ch_v.format_aozora( title, "" );
			if( title==null ) title="a null";
			// 投稿日
			pre_str="<span>投稿日<span>";
			p = page.indexOf( pre_str, e );
			if( p<0 ){
				System.out.println( "novel up update time error1" );
				break;
			}
			e = page.indexOf( "</span></span>", p+pre_str.length() );
			if( e<0 ){
				System.out.println( "novel up update time error" );
				break;
			}
			// Dates build up across all pages as one space-separated string, which ends up in slot
			// 5.
			day_str += " "+page.substring(p+pre_str.length(),e);
			// ナンバー一覧
			String number = "";
			// The nearest chapter header before this episode's date counts only if it lies after
			// where this episode's search began, so a header goes only with the first episode
			// after it. 20 is the length of the chapter li tag.
			int ch_p = page.lastIndexOf( "<li class=\"chapter\">", e );
			if( ch_p>0 && ch_p>start ){
				int ch_e = page.indexOf( "</li>", ch_p+20 );
				if( ch_e>0 ){ // ok
					number = ch_v.format_aozora( page.substring(ch_p+20,ch_e), "" );
					if( number==null ) number="a null";
				}else{ // ng
					number = "";
				}
			}else{ // not
				number = "";
			}

			// ret更新
			ret_str[ret] = honbun+" "+title;
			if( number.length()>0 ) ret_str[ret] += ( "\0"+number );
			ret++;
			if( ret>=10000 ){
				System.out.println( "ret max over:"+ret );
				break;
			}
			// The next episode is searched for after this one's date.
			p = e;
		}
		// Paging stops when no link to page i+1 appears.
		if( i<20 && page.indexOf(" <div><a href=\"https://novelup.plus/story/"+ids+"?p="+(i+1))<0 ) break; // 次ページなし
	}
	
	// 返り値は dummy_url 表紙画像 投稿日一覧 本文一覧は10から
	String[] ret_str2 = new String[ret+10];
	// Entries are moved to start at index 10; slots 2 to 4 and 6 to 9 stay null.
	for( int i=0; i<ret; i++ ){
		ret_str2[i+10] = ret_str[i];
	}
	ret_str2[0] = "dummy_url";
	ret_str2[1] = cv_url;
	ret_str2[5] = day_str;
	System.out.println( "downoad count:"+ret+" "+ret_str2[5] );
	return ret_str2;
}



/**
 * allpare counts every newline and twopare counts non-overlapping pairs, so their difference minus
 * the paired ones stands in for lone newlines. For "a\n\nb\n\nc\nd": 5-2*2=1, which is no more
 * than 2, so pairs collapse to single newlines.
 */
static String ret_matome( String text )
{
	int allpare = count_str( text, "\n" );
	int twopare = count_str( text, "\n\n" );
	if( allpare-twopare*2<=twopare ) return text.replace( "\n\n","\n" );
	return text;
}


/**
 * Counts matches that do not overlap, since each search resumes after the previous match: "\n\n\n"
 * holds one "\n\n".
 */
static int count_str( String st1, String st2 )
{
	int p=0;
	int count = 0;
	while( true ){
		int pn = st1.indexOf(st2,p);
		if( pn<0 ) break;
		count++;
		p=pn+st2.length();
	}
	return count;
}

/**
 * Builds a histogram of newline runs, with runs of 4 or more counted at index 4. A run is counted
 * only when a non-newline follows it, so trailing newlines are ignored. For runs 1,2,2,3:
 * pare_c[1]=1 against 3 longer runs, so "\n\n" becomes "\n".
 */
static String ret_matome2( String text_got )
{
	if( text_got==null ) return text_got;

	int[] pare_c = new int[5]; // 連続改行4個までの種類カウント
	for( int i=0; i<pare_c.length; i++ ) pare_c[i]=0;
	int pare_count = 0;

	for( int i=0; i<text_got.length(); i++ ){
		if( text_got.charAt(i)=='\n' ){
			pare_count++;
		}else{
			if( pare_count>0 ){
				if( pare_count>=pare_c.length ) pare_count=pare_c.length-1;
				pare_c[pare_count]++;
				pare_count=0;
			}
		}
	}
	int one_count = 0;
	for( int i=2; i<pare_c.length; i++ ) one_count+=pare_c[i];
	if( pare_c[1]<one_count ) return text_got.replace( "\n\n","\n" );
	return text_got;
}


/**
 * A single pass over non-overlapping triples: four newlines become three, not two.
 */
static String ret_matome3( String text )
{
	return text.replace( "\n\n\n","\n\n" );
}


///////////
// path:ファイルパス
static String img_change( String page, String ncode, String path ) //novelup wbeb pcページにあったように作成
{
	// Each img tag is replaced as a whole, so searching again from 0 finds the next tag still
	// left; p never moves.
	String ret_str = page;
	int p = 0;
	int slash = path.lastIndexOf("/");
	if( slash<0 ) return ret_str;
	String dir_path = path.substring(0,slash);
	while( true ){
		String pre_str = "<img src=\"";
		int img_p = ret_str.indexOf(pre_str, p);
		if( img_p<0 ) break;
		int e = ret_str.indexOf( "\"",img_p+pre_str.length() );
		if( e<0 ) break;
		int end_tag = ret_str.indexOf( ">", e ); // imgタグ閉じタグ
		if( end_tag<0 ) break;
		String img_url = ret_str.substring(img_p+pre_str.length(),e);
		// Relative image paths get the site origin in front.
		if( !img_url.startsWith("https://novelup.plus")) img_url = "https://novelup.plus"+ret_str.substring(img_p+pre_str.length(),e);
		int yomi_p = img_url.lastIndexOf("/");
		if( yomi_p<0 ) break;
		int pare_p = img_url.indexOf(".",yomi_p+1);
		if( pare_p<0 ) break;
		// The local name is the ncode plus the file name up to its first dot, always with .jpg:
		// ".../abc.png" becomes ncode_abc.jpg. A URL with no dot after its last slash ends the
		// loop and leaves the tags after it as they are.
		String filename = ncode+"_"+img_url.substring(yomi_p+1,pare_p)+".jpg";
		// The image goes first to a fixed temp file next to the output file; a failed download
		// puts an error note where the tag was.
		int ret = http_access.get_url_page_to_sd_location( img_url, dir_path+"/.download_pic.jpg" );
		if( ret<0 ){ // err
			System.out.println( "sasie download error:"+img_url );
			ret_str = ret_str.substring( 0, img_p ) + "\n\n※挿絵ダウンロードエラー（"+filename+"）\n\n" + ret_str.substring( end_tag+1 );
		}else{ // ok
			String ch_from = dir_path+"/"+filename;
			File f_file = new File(dir_path+"/.download_pic.jpg");
			// The temp file is renamed only if it exists and holds more than 1 byte, but the
			// illustration marker is inserted either way.
			if( f_file.exists() && f_file.length()>1 ){ // ok
				File second_f_file = new File(ch_from);
				second_f_file.delete();
				f_file.renameTo(second_f_file);
			}
			System.out.println( "img download:"+img_url+" to "+dir_path+"/"+filename );
			ret_str = ret_str.substring( 0, img_p ) + "［＃挿絵（"+filename+"）入る］" + ret_str.substring( end_tag+1 );
		}
	}

	return ret_str;
}


// データダウンロードして保存
static int download_txt( String path, String baseurl, String[] data, int line, String title_sub, String title, String ncode, int last_ret, int force_save, Context con, c_notification notifi )
{
	book_info bi = null;
	int slash = path.lastIndexOf("/");
	// The directory of path, or the empty string when path has no slash or has one only at index
	// 0.
	String base_path = path.substring( 0, (slash>0)?slash:0 );

	// 最新か
	bi = file_db_access.get_book_info(ncode,mhenv_ymo.context);
	if( bi==null ){
		System.out.println( "not found bi:"+ncode );
		return -1;
	}
	int max_line_old = bi.download_num;
	int max = bi.max_num;
	boolean newdata = false;
	// newdata is true when the stored count is one short of the stored episode total.
	if( max>0 ){
		if( max_line_old+1==max ) newdata = true;
	}

	// A resume request (line>0) is replaced by the count saved in down_info, and the database is
	// brought in line with it.
	if( line>0 ){
		if( bi!=null ){
			down_info ds = book_info.load_down_info(bi);
			if( ds!=null ){
				bi.download_num = ds.download_num;
				line = ds.download_num;
				file_db_access.set_download_num(ncode,ds.download_num,mhenv_ymo.context);
			}
		}
	}
	if( line<0 ) line=0;
	int max_save = bi.max_num;
	int line_max_save = bi.line_max;
	int download_save = bi.download_num;

	String saverev = "";
	// data entries start at index 10, so line=3 begins at data[13], the 4th episode; scount-10+1
	// is the 1-based episode number.
	for( int scount=10+line; scount<data.length; scount++ ){ // dummy_url 作品名 の後ろから
		if( mhenv_ymo.download_stop!=0 ) break; // 途中で中断
		// 通知を表示
		notifi.set_notifi( title_sub+"【"+title+"】", "ダウンロードしています("+(scount-10+1)+"/"+(data.length-10)+")" );

		boolean push = true;
		// Only the first episode has push false. That episode alone triggers the rev save, the
		// cover and the title block.
		if( scount==10 ) push = false;

		String ids = get_ncode(ncode);
		String title_now = "";
		String middle_s = "";
		int e = data[scount].indexOf(" ");
		if( e<0 ){
			System.out.println( "download error:"+data[scount] );
			return -1;
		}
		// The text between the first space and \0 is the episode title (middle heading), and the
		// text after \0 is the chapter (big heading). A \0 before the space means the entry is
		// malformed.
		int hyouti = data[scount].indexOf("\0");
		String np = "";
		try {
			np = data[scount].substring(0,e);
		}catch( Exception err ){
			System.out.println( "page error:"+data[scount] );
			return -1;
		}

		String toppage = "https://novelup.plus/story/"+ids+"/"+np;
		if( hyouti<0 ){ // 章名なし
			middle_s = data[scount].substring(e+1);
		}else{ // 章名あり
			if( e>hyouti ){
				System.out.println( "download error2:"+data[scount] );
				return -1;
			}
			middle_s = data[scount].substring(e+1,hyouti);
			title_now = data[scount].substring(hyouti+1);
		}

		byte[] p_page = http_access.get_url_page_sub( toppage, http_access.ua_pc, true );
		if( p_page==null ){
			System.out.println( "get error:"+toppage );
			return -1;
		}
		String page;
		try {
			page = new String( p_page, "utf-8" );
		}catch( Exception err ){
			System.out.println( "decode error:"+err );
			return -1;
		}

		if( page.length()<10 ) // 短すぎ
			page += (" ★"+page.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。"); // 短いページ
		int top = page.indexOf("<div class=\"content\">");
		if( top<0 ){
			System.out.println( "download format error" );
			return -1;
		}
		// 21 is the length of the content div tag; the body ends at the first </div> after it.
		top += 21;
		int bottom = page.indexOf( "</div>", top );
		if( bottom<0 ){
			System.out.println( "download format error2" );
			return -1;
		}

		// (画像がいれば保存されて置き換えられる)
		String get_page = page.substring(top,bottom);
		// Newlines become <br /> before the image swap and the Aozora conversion, and a <br />
		// right before </p> becomes a full-width space.
		get_page = get_page.replace( "\n", "<br />" );
		get_page = img_change( get_page, ncode, path );
		if( get_page==null ){
			System.out.println( "sasie download error:"+toppage );
			return -1;
		}

		// 青空フォーマット処理
		String ch = htmlConvert.change_aozora( get_page.replace("<br /></p>","　</p>") );
		htmlConvert ch_v = new htmlConvert();
		ch = ch_v.format_aozora( ch, "" );
		if( ch==null ){
			System.out.println( "format html error:"+data[scount] );
			return -1;
		}


		// ここで中見出しがあるとき
		if( middle_s.length()>0 ){
			String next_title = middle_s;
			ch = "\n"+"［＃センター］［＃中見出し］"+htmlConvert.change_aozora(next_title)+"［＃中見出し終わり］\n\n"+ch;
		}

		// ここから大見出し
		if( title_now.length()>0 ){
			// Prepended after the episode heading, so the chapter heading ends up above it.
			ch = "\n［＃大見出し］"+htmlConvert.change_aozora(title_now)+"［＃大見出し終わり］\n\n"+ch;
		}

		// １話目？ タイトルとか埋める
		if( scount==10 ){
			// data[1] is the cover path from get_download_list. A failed cover download aborts the
			// whole download, while failed illustrations only leave a note.
			if( data[1].length()>3 ){ // 画像URLがある
				String jpeg_url = "https://novelup.plus/uploads/"+data[1]; // 画像URL
				int yomi_p = jpeg_url.lastIndexOf("/",jpeg_url.length()-2 );
				if( yomi_p<=0 ) yomi_p = 0;
				String filename = ncode+"_"+jpeg_url.substring(yomi_p+1,jpeg_url.length()-1)+".png";
				int ret = http_access.get_url_page_to_sd_location( jpeg_url, base_path+"/.download_pic.jpg" ); 
				if( ret<0 ){ // err
					System.out.println( "sasie download error3:"+jpeg_url );
					return -1;
				}else{ // ok
					String ch_from = base_path+"/"+filename;
					File f_file = new File( base_path+"/.download_pic.jpg" );
					if( f_file.exists() && f_file.length()>1 ){ // ok
						File second_f_file = new File(ch_from);
						second_f_file.delete();
						f_file.renameTo(second_f_file);
					}
					ch = "［＃挿絵（"+filename+"）入る］"+"\n"+ch;
				}
			}

			// 題名書き込み
			ch = htmlConvert.change_aozora( bi.title )+"\n\n"+
					"［＃地から３字上げ］"+htmlConvert.change_aozora( bi.writter )+"\n\n"+ch;
		}
		// Each episode ends with a form feed between blank lines as the separator.
		ch += "\n\f"+"\n\n";


		byte[] out_s = null;
		try {
			out_s = ch.getBytes("utf-8");
		}catch( Exception err ){
			System.out.println( "encode error:"+err );
			return -1;
		}


		//更新でrev保存機能
		if(!push && mhenv_ymo.rev_up_save){
			//ファイルあるとき
			int ex = sd_access.exist_file(path);
			// When rev saving is on, an existing file is renamed with a _revYYYYMMDDhhmmss suffix
			// before the first episode is written; saverev carries that name to check_rev_save.
			if(ex==1){
				int pt_loc = path.lastIndexOf(".txt");
				if(pt_loc>0){
					String path_me = path.substring(0, pt_loc);
					Calendar now_cal = Calendar.getInstance();
					String date =   novel_access.getnum(now_cal.get(Calendar.YEAR),4)
							+ novel_access.getnum((now_cal.get(Calendar.MONTH)+1),2)
							+ novel_access.getnum(now_cal.get(Calendar.DATE),2)
							+ novel_access.getnum(now_cal.get(Calendar.HOUR_OF_DAY),2)
							+ novel_access.getnum(now_cal.get(Calendar.MINUTE),2)
							+ novel_access.getnum(now_cal.get(Calendar.SECOND),2);
					saverev = path_me + "_rev" + date +".txt";
					sd_access.change_file_name(path, saverev);
				}
			}
		}

		int n = novel_access.write_data( path, out_s, push );

		// A write failure sets the count to -1 in both down_info and the database, and the
		// download is abandoned; each success records the 1-based count of episodes done.
		if( n<0 ){
			System.out.println( "sd writte error:"+path );
			if( bi!=null ){
				bi.download_num = -1;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode,-1,mhenv_ymo.context);
			return -1; // sdカードに保存できなかった時点で全部うまくいってない
		}else{
			if( bi!=null ){
				bi.download_num = scount-10+1;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode,scount-10+1,mhenv_ymo.context);
		}
	}

	// After a forced save or a failed previous run, line_max is scaled up by the share of new
	// episodes. Integer example: saved line_max 1000, total 10, 5 done before and 8 now gives
	// 1000+3*1000/10+1=1301. The check max_save>0 comes before the division.
	if( force_save==1 || last_ret<0 ){
		bi = file_db_access.get_book_info(ncode,mhenv_ymo.context);
		if( bi!=null ){
			int line_max_now = bi.download_num;
			if( max_save>0 && download_save<line_max_now ){
				try {
					if( download_save>0 && bi.line_max>0 ){
						if( max<bi.max_num || !newdata ){ // 大きくなった＆最新順位ダウンロードしていない
							int line_max_new = line_max_save+(line_max_now-download_save)*line_max_save/max_save+1;
							file_db_access.set_line_max( ncode, line_max_new, mhenv_ymo.context );
							System.out.println( "auto download line_max change:"+line_max_save+"→"+line_max_new );
						}
					}
				}catch( Exception e ){
					System.out.println( "download change line error:"+line_max_save+" "+max_save+" "+download_save );
				}
			}else{
				System.out.println( "max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"+line_max_save+" →"+bi.line_max );
			}
		}
	}

	// Called even when no rev file was made, in which case saverev is empty.
	novel_access.check_rev_save(path,saverev);
	return 1;
}






//////////
static String[] get_writter_search_list( String writter, book_info new_bi, int cnt_orver/*undef*/ )
{
	System.out.println( "search writter kakuyomu" );
	ArrayList<String> link_li = new ArrayList<String>();

	String page_url;
	try {
		// Only the first results page of a search for works by the member whose name matches
		// writter, with sort=1, is read.
		page_url = "https://novelup.plus/search?q="+ URLEncoder.encode(writter, "utf-8")
				+ "&e=&search%5Bmember%5D=1&length%5Bmin%5D=&length%5Bmax%5D=&point%5Bmin%5D=&point%5Bmax%5D=&point_pay%5Bmin%5D=&point_pay%5Bmax%5D="
				+ "&update%5Bfrom%5D=&update%5Bto%5D=&open%5Bfrom%5D=&open%5Bto%5D=&sort=1";
	}catch( Exception e ){
		System.out.println( "writter name encode error:"+e );
		return null;
	}

	byte[] get_byte = http_access.get_url_page_sub( page_url, http_access.ua_pc, true );
	if( get_byte==null ){
		System.out.println( "page load error:"+page_url );
		return null;
	}
	String page;
	try {
		page = new String( get_byte, "utf-8" );
	}catch( Exception e ){
		System.out.println( "decode error:"+e );
		return null;
	}

	int p = 0;
	while( true ){
		// The raw name must appear as profile link text exactly, so names that the page escapes in
		// HTML are not matched.
		String pre_s = "/profile\">"+writter+"</a>";
		int aisa = page.indexOf(pre_s,p);
		if( aisa<0 ){
			System.out.println( "not found searchResult user" );
			break;
		}

		p = aisa+pre_s.length();
		// The story link nearest before the matched name is taken. 36 is the length of the story
		// URL prefix, and the site prefix is added back to the ID.
		aisa = page.lastIndexOf("<a href=\"https://novelup.plus/story/",p);
		if( aisa<0 ){
			System.out.println( "not found searchResult user error1" );
			break;
		}
		int e = page.indexOf( "\">",aisa+36 );
		if( e<0 ){
			System.out.println( "not found searchResult user error2" );
			break;
		}
		link_li.add( novel_access.novel_ncode[21] + page.substring(aisa+36,e) );
	}
	// Results keep page order, and duplicates are not removed.
	int max = link_li.size();
	String[] ret_str = new String[max];
	for( int i=0; i<max; i++ ){
		ret_str[i] = link_li.get(i);
	}
	return ret_str;
}

}
