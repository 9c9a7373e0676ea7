/*
 * Scrapes one novel site's HTML with fixed text markers and indexOf to fill book_info fields,
 * build episode lists, download episode text as Aozora-annotated text and find a writer's novels.
 * Book ids carry the prefix novel_access.novel_ncode[4], which get_ncode strips before ids go into
 * URLs. get_sakuhin_info parses the detail page; get_arasuji, get_rensai, get_ncode_download_page
 * and the short-story branch of get_download_list all call it. get_download_list returns an array
 * whose slots from 10 on describe episodes, and download_txt walks those slots, writing each
 * episode to the text file and one line per episode to a sub index file. Pages showing the age
 * question are fetched again with the cookies in ckk.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Only static members; the one piece of shared state is ckk, which every caller in this class
 * reuses.
 */
public class novel_access_hameln {
	// cookies sent again when the site asks for the age confirmation
	static	HashMap<String,String> ckk=new HashMap<String,String>();

	/**
	 * Cuts off as many leading characters as the prefix has, without checking that they match it;
	 * a null or too-short argument makes substring throw, which is logged, and null is returned.
	 */
	static String get_ncode(String syosetsu) {

		try {
		return syosetsu.substring(novel_access.novel_ncode[4].length());
		} catch(Exception e) {
			System.out.println("ncode change error:"+syosetsu);
		}
		return null;

	}


	/**
	 * type and title are ignored; the URL depends only on book_id.
	 */
	static String get_ncode_page_url(int type,String book_id,String title) {
		return "https://syosetu.org/novel/"+get_ncode(book_id)+"/"; 
	}

	static String get_kansou_url(book_info bi) {
		return "https://"+"syosetu.org/?mode=review"+"&nid="+get_ncode(bi.ncode);
	}

	static String get_writter_url(book_info bi) {
				return "https://"+"syosetu.org/?mode=user"+"&uid="+get_ncode(bi.writter_id);
	}
	static String get_review_url(book_info bi) {
		return "https://"+"syosetu.org/?mode=recommended_list"+"&nid="+get_ncode(bi.ncode);
	}


	/**
	 * Parses the detail page field by field in page order, each search starting where the previous
	 * field ended, so the steps can't be reordered. Returns 1 on success and -1 at the first
	 * missing marker; fields already written to bi before a failure stay set.
	 */
	static int get_sakuhin_info(book_info bi) {
		System.out.println("get sakuhin info:"+bi.ncode);
		String ncode=get_ncode(bi.ncode);
		String url=
			"https://"+"syosetu.org/?mode=ss_detail&nid="+ncode;
		byte [] by;
		String page;

		by= http_access.get_url_page_sub(url,http_access.ua_pc,true);
		try {
			page=new String(by,"UTF-8");
		} catch(Exception e) {
			System.out.println("get ncode page error:"+e);
			return -1;
		}

		// Three link forms are tried in turn, and taitle must end up holding the one that matched
		// because its length is used to skip past it.
		String 	taitle="<a href=http://novel.syosetu.org/"+ncode+"/>";
		int data_p;
		data_p=page.indexOf(taitle);
		if(data_p<0) {
			taitle="<a href=https://novel.syosetu.org/"+ncode+"/>";
			data_p=page.indexOf(taitle);
			if(data_p<0) {
				taitle="<a href=https://syosetu.org/novel/"+ncode+"/>";
				data_p=page.indexOf(taitle);
				if(data_p<0) {
					System.out.println("not found title:"+taitle+page);		

					return -1;
				}
			}
		}

		int data_p2=page.indexOf("</a></td>",data_p);
		
		if(data_p2<0) {
			System.out.println("not found title2");
			return -1;
		}
		int data_p3=data_p+taitle.length();
		bi.title=novel_access.convert_html(page.substring(data_p3,data_p2));
		data_p=data_p2;
		// The 原作 row has three cell variants; the fallbacks search from data_p2 because data_p is
		// already -1 after a miss.
		taitle="原作</td><td bgcolor=#FFFFFF>";
		data_p=page.indexOf(taitle,data_p);
		if(data_p<0) {
			taitle="原作</td><td >";
			data_p=page.indexOf(taitle,data_p2);
			if(data_p<0) {
				taitle="原作</td><td>";
				data_p=page.indexOf(taitle,data_p2);
				if(data_p<0) {
					System.out.println("not found gensaku:");
					return -1;
				}
			}
		}
		// Skips past the cell opening and then to the next '>', which ends the link tag around the
		// original work's name; this row is read only when that name is a link.
		data_p3=data_p+taitle.length()+1;
		for(;data_p3<page.length();data_p3++) {
			if(page.charAt(data_p3)=='>') break;
		}
		if(data_p3>=page.length()) {
			System.out.println("not found gensaku2");
			return -1;
		}
		data_p3++;

		data_p2=page.indexOf("</a></td>",data_p3);
		if(data_p2<0) {
			System.out.println("not found gensaku3");
			return -1;
		}
		String gensaku=page.substring(data_p3,data_p2);

		data_p=page.indexOf("作者</td>",data_p2);
			
		if(data_p<0) {
			System.out.println("not found writter");
			return -1;
		}
		// 7 is the length of the marker 作者</td>, two characters plus five, so data_p3 points just
		// after it.
		data_p3=data_p+7;
		data_p2=page.indexOf("</td></tr>",data_p3);
		if(data_p2<0) {
			System.out.println("not found writter2");
			return -1;
		}
		// A user link counts only if it lies inside the author cell, before data_p2; otherwise the
		// cell text becomes the name and the writer id is the prefix plus that name.
		data_p=page.indexOf("<a href=./?mode=user&uid=",data_p3);
		if(data_p<0||data_p>=data_p2) {
			// writer without a user page
			taitle="<td bgcolor=#FFFFFF>";
			data_p=page.indexOf(taitle,data_p3);
			if(data_p<0) {
				taitle="<td >";
				data_p=page.indexOf(taitle,data_p3);
				if(data_p<0) {
					System.out.println("not found writter2-4:"+page);
					return -1;
				}
			}
			bi.writter=novel_access.convert_html(page.substring(data_p+taitle.length(),data_p2));
			bi.writter_id=novel_access.novel_ncode[4]+bi.writter;

		}else {
			// The uid runs from the end of the link prefix up to the next '>'.
			data_p3=page.indexOf(">",data_p);
			if(data_p3<0) {
				System.out.println("not found writter2-2");
				return -1;
			}
			bi.writter_id=novel_access.novel_ncode[4]+page.substring(data_p+"<a href=./?mode=user&uid=".length(),data_p3);
			data_p3++;
			data_p=page.indexOf("</a></td>",data_p3);
			if(data_p<0) {
				System.out.println("not found writter2-3");
				return -1;
			}
			bi.writter=novel_access.convert_html(page.substring(data_p3,data_p));
		}

		taitle="あらすじ</td><td colspan=3 bgcolor=#FFFFFF>";
		// The synopsis ends at the keyword row when there is one, else at the first row end.
		data_p=page.indexOf(taitle,data_p2);
		if(data_p<0) {
			taitle="あらすじ</td><td colspan=3 >";
			data_p=page.indexOf(taitle,data_p2);
			if(data_p<0) {
				System.out.println("not found arasuji:"+page);
				return -1;
			}
		}
		data_p3=data_p+taitle.length();
		data_p2=page.indexOf(
				"<tr><td bgcolor=#DDDDDD>キーワード",data_p3);
		if(data_p2<0) {
			
			data_p2=page.indexOf("</td></tr>",data_p3);
			if(data_p2<0) {
				System.out.println("not found arasuji2");
				return -1;
			}

		}
		htmlConvert hc=new htmlConvert();
		// info_text begins with 原作： and the original work, then a blank line, then the converted
		// synopsis.
		bi.info_text="原作："+gensaku+"\n\n"+hc.format_aozora(page.substring(data_p3,data_p2),"");


		taitle="話数</td><td>";
		data_p=page.indexOf(taitle,data_p2);
		if(data_p<0) {
			taitle="話数</td><td width=\"20%\">";
			data_p=page.indexOf(taitle,data_p2);
			if(data_p<0) {
				System.out.println("not found wasuu:"+page);
				return -1;

			}
		}
		data_p3=data_p+taitle.length();
		data_p2=page.indexOf("</td><td",data_p3);
		if(data_p2<0) {
			System.out.println("not found wasuu2");
			return -1;
		}
		String wasuu=page.substring(data_p3,data_p2);
		// A count containing 連載 and either 中 or 未 gives type 1 with end 1, other 連載 values give
		// type 1 with end 0, and anything else gives type 2 with end 0.
		if(wasuu.indexOf("連載")>=0) {
			if(wasuu.indexOf("中")>=0||wasuu.indexOf("未")>=0) {
				bi.novel_type=1;
				bi.novel_end=1;
			}else {
				bi.novel_type=1;
				bi.novel_end=0;
			}

		}else {
			bi.novel_type=2;
			bi.novel_end=0;
		}

		data_p=page.indexOf("最新投稿</td><td>",data_p2);
		if(data_p<0) {
			System.out.println("not found kousinbi");
			return -1;
		}
		data_p3=data_p+"最新投稿</td><td>".length();
		data_p2=page.indexOf("</td><td",data_p3);
		if(data_p2<0) {
			System.out.println("not found kousinbi2");
			return -1;
		}
		// Starts as wasuu so the error log still prints something if the first substring throws.
		String date=wasuu;
		try {
			date=page.substring(data_p3,data_p2);
			// Keeps the first 11 characters and drops everything up to the first space; the parse
			// below then needs digits at positions 0-3, 5-6, 8-9, 11-12 and 14-15, and any other
			// shape ends in -1.
			date=date.substring(0,11)+
					date.substring(date.indexOf(" ")+1);
			System.out.println("date:"+date);
			int year=Integer.parseInt(date.substring(0,4));
			// Calendar months count from 0, hence the -1.
			int month=Integer.parseInt(date.substring(5,7))-1;
			int day=Integer.parseInt(date.substring(8,10));
			int hour=Integer.parseInt(date.substring(11,13));
			int minute=Integer.parseInt(date.substring(14,16));
			java.util.Calendar cal=java.util.Calendar.getInstance();
			// set(year,...,0) leaves milliseconds alone, so they are cleared to keep the timestamp
			// from depending on when getInstance ran.
			cal.set (java.util.Calendar.MILLISECOND, 0);
			cal.set(year,month,day,hour,minute,0); 
			 
			 bi.novel_update=cal.getTimeInMillis();

		} catch(Exception e) {
			System.out.println("get update error 10:"+date+" "+e);
			return -1;
		}
		data_p=page.indexOf("合計文字数</td><td>",data_p2);
		if(data_p<0) {
			System.out.println("not found mojisu");
			return -1;
		}
		data_p3=data_p+"合計文字数</td><td>".length();
		data_p2=page.indexOf("文字<",data_p3);
		if(data_p2<0) {
			System.out.println("not found mojisu");
			return -1;
		}
		// Commas are removed before parsing, so 12,345 becomes 12345.
		bi.novel_length=Integer.parseInt(
				page.substring(data_p3,data_p2).replaceAll(",",""));

		
		// The rating is optional and stays 0 when its marker or unit is missing.
		bi.all_point=0;
		data_p=page.indexOf("総合評価</td><td>",data_p2);
		if(data_p>=0) {
			data_p3=data_p+"総合評価</td><td>".length();
			data_p2=page.indexOf("pt</td></tr>",data_p3);
			if(data_p2>=0) {
				bi.all_point=Integer.parseInt(
						page.substring(data_p3,data_p2).replaceAll(",",""));
			}
		}		
		// Tags are read from the whole detail page, not from the position reached above.
		tag_access.set_tag_string(page,bi,false);

		return 1;

	}

	static int get_arasuji(book_info bi) {
		return(get_sakuhin_info(bi));
	}
	/**
	 * Only on success are genre and tag forced to 15.
	 */
	static int get_rensai(book_info bi) {
		int r=get_sakuhin_info(bi);
		if(r>0) {
			bi.genre=15;
			tag_access.set_tag(bi,15,true,false);
		}
		return(r);
	}

	/**
	 * server is used only in the log; the result holds a placeholder URL, title, writer, info text
	 * and writer id, or null when parsing fails.
	 */
	static String[] get_ncode_download_page(
			String server,String book_id) {
		System.out.println("get ncode download page serv:"
				+server+" "+book_id);
		book_info bi=new book_info();
		bi.ncode=book_id;
		if(get_sakuhin_info(bi)<0) {
			System.out.println("get ncode downoad page error:"+book_id);
			return null;
		}

		String[] sp=new String[5];
		sp[0]="dummy_url";
		sp[1]=bi.title;
		sp[2]=bi.writter;
		sp[3]=bi.info_text;
		sp[4]=bi.writter_id;
		return(sp);

	}

	// result: [0] dummy url, [1] chapter headings, [2] cover image url,
	// [5] update dates, episodes from [10] on
	static  String[] get_download_list(
			book_info bi,String download_server) {
		System.out.println("get downoad list :"+bi.ncode);
		int count=0;
		// Slots 3, 4 and 6 to 9 of the result stay null.
		String ncode=get_ncode(bi.ncode);
		String url="https://"+"syosetu.org/novel/"+ncode+"/";
		byte[] by=http_access.get_url_page(url);
		String page;
		try {
			page=new String(by,"UTF-8");
		} catch(Exception e) {
			System.out.println("get ncode page error:"+e);
			return null;
		}

		// When the age question appears, the page is fetched again with over18 set in ckk.
		if(page.indexOf("<span style=\"font-size:x-large\">あなたは18歳以上ですか？</span>")>=0) {
			System.out.println("retry cookie");
			ckk.put("over18","off");
			by=http_access.get_url_page_cookie_type2(
					url,"GET",null,ckk,null,false);
			try {
				page=new String(by,"UTF-8");
			} catch(Exception e) {
				System.out.println("get ncode page cookie error:"+e);
				return null;
			}

		}		

		// Room for up to 10000 episode entries before they are copied into a right-sized array.
		String[] up=new String[10000];
		
		int data_p;

		String gurl="";
		// The cover is the last user image URL before the first illustration marker; it is cut at
		// the closing quote and switched to https.
		data_p=page.indexOf("【挿絵表示】</a>");
		if(data_p>0) {
			int ppp=page.lastIndexOf("http://syosetu.org/img/user/",data_p);
			if(ppp<0)
				ppp=page.lastIndexOf("https://syosetu.org/img/user/",data_p);
			if(ppp>0) {
				int ppp2=page.indexOf("\"",ppp);
				if(ppp2>0) gurl=page.substring(ppp,ppp2).replace("http://","https://");
			}
		}



		String kousin="";
		// Episode links are searched from the last ss div onward.
		data_p=page.lastIndexOf("<div class=\"ss\">");
		if(data_p<0) {
			System.out.println("download list error 10:"+page);
			return null;
		}

		String syou_midasi="";

		while(true) {
			// 10 is the length of the link prefix, so page_id is the text between it and .html;
			// the title runs to </a></td>, the date runs from the next <NOBR> to '<', and the next
			// pass starts after /NOBR>.
			int p1=page.indexOf("<a href=./",data_p);
			if(p1<0) 	break;		
			int p2=page.indexOf(".html",p1);
			if(p2<0) {
				break;
			}
			p1=p1+10;
			String page_id=page.substring(p1,p2);
			for(;p2<page.length();p2++) {
				if(page.charAt(p2)=='>') break;
			}
			if(p2>=page.length()) break;
			p2=p2+1;
			int p3=page.indexOf("</a></td>",p2);
			if(p3<0) break;
			String page_sub=page.substring(p2,p3);

			p2=page.indexOf("<NOBR>",p3);
			if(p2<0) break;
			p2=p2+"<NOBR>".length();
			p3=p2;
			for(;p3<page.length();p3++) {
				if(page.charAt(p3)=='<') break;
			}
			if(p3>=page.length()) break;
			String date=page.substring(p2,p3);
			int p4=page.indexOf("/NOBR>",p3);
			if(p4<0) break;

			// revised episodes carry the revision date in the title attribute
			int rev=page.indexOf("title=\"",p2);
			// A title attribute inside this date cell replaces the date with 改稿 plus its next 20
			// characters; if fewer remain, substring throws and the plain date is kept.
			if(rev>=0&&rev<p4) {
				String rev_d="";
				try {
					rev_d=page.substring(rev+7,rev+7+20);
				} catch(Exception e) {}
				if(rev_d.length()>0) {
					date="改稿"+rev_d;
				}
			}

			// A <strong> before this episode's date records its text as $index:heading on its own
			// line, linking the chapter heading to the episode that follows it.
			int sp_b=page.indexOf("<strong>",data_p);
			if (sp_b>0&&sp_b<p4){
				int sp_e=page.indexOf("</strong>",data_p);
				if(sp_e>=0) {
					sp_b+="<strong>".length();
					syou_midasi=syou_midasi+"$"+count+":"+page.substring(sp_b,sp_e)+"\n";	
				}
			}
					
			// Entry format is page_id, a space, the date, a tab, then the title; download_txt
			// splits on that first space and tab.
			up[count]=page_id+" "+date+"	"+page_sub;
			kousin=kousin+" "+count+" "+date;
			count++;
			data_p=p4;
		}
		// With no episode links the novel is treated as a short story: the detail page is parsed
		// into a throwaway book_info only to check it is readable, and one entry short is added,
		// which download_txt maps to the novel's top page.
		if(count==0) {
			book_info bi2=new book_info();
			bi2.ncode=bi.ncode;
			if(get_sakuhin_info(bi2)<0) {
				System.out.println("tanpen get list error");
				return(null);
			}
			up[count]="short ";
			kousin=kousin+" 1 "+bi.novel_update;
			count++;
		}
		// Episodes go to slots 10 and up, so 3 episodes give an array of 13.
		String[] re=new String[count+10];
		for(int i=0;i<count;i++) {
			re[10+i]=up[i];
		}
		re[0]="dummy_url";
		re[1]=syou_midasi;
		re[2]=gurl;
	
		re[5]=kousin;

		System.out.println("downoad count:"+count+" "+re[5]);
		return( re);
	}

	/**
	 * Each pass finds the first link to an image in the writer's folder, downloads its href target
	 * into a temp file, renames it to prefix+book_id+_+file name and replaces the link through its
	 * marker with an illustration note. The replaced link is gone afterwards, so the next pass
	 * finds the next one, and any failure stops the loop, leaving later links unchanged.
	 */
	static String change_img(
			String honbun,String book_id,String writter_id,String save_file) {
		int p=save_file.lastIndexOf("/");
		if(p<0) return(honbun);
		String dir=save_file.substring(0,p);

		String id=get_ncode(writter_id);
		while(true) {
			int pp=honbun.indexOf("<a href=\"http://syosetu.org/img/user/"+id+"/");
			if(pp<0) {
				String s="<a href=\"https://syosetu.org/img/user/"+id+"/";
				pp=honbun.indexOf(s);
				if(pp<0) {
			
					System.out.println("sasie not found :"+s);

					break;
				}
			}
			int pe=honbun.indexOf("【挿絵表示】</a>",pp);
			if(pe<0){
				System.out.println("change sasie error 0");
				break;
			}
			// The first quote after the link start opens the href, and the next quote closes it.
			p=pp;
			for(;p<honbun.length();p++) {
				if(honbun.charAt(p)=='\"') break;
			}
			if(p>=honbun.length()) {
				System.out.println("change sasie error 2");
				break;
			}
			p=p+1;
			int p2=p;
			for(;p2<honbun.length();p2++) {
				if(honbun.charAt(p2)=='\"') break;
			}
			if(p2>=honbun.length()) {
				System.out.println("change sasie error 2");
				break;

			}
			String link=honbun.substring(p,p2);
			int pa=link.lastIndexOf("/");
			if(pa<0) {
				System.out.println("change sasie error 3:"+link);
				break;
			}
			String fname=novel_access.novel_ncode[4]+book_id+"_"+link.substring(pa+1);
			
					String l2=link.replace("http://","https://");
					if(http_access.get_url_page_to_sd_location(l2,dir+"/.download_pic.jpg")<0) {
						System.out.println("sasie download error:"+l2);

						break;
					}
				String fname_new=dir+"/"+fname;
				File ff1=new File(dir+"/.download_pic.jpg");
				// The file is renamed only if it has more than one byte, and any file already
				// under the final name is deleted first; the note is inserted even when no rename
				// happens.
				if(ff1.exists()&&ff1.length()>1) {
					File ff2=new File(fname_new);
					ff2.delete();
					ff1.renameTo(ff2);
				}

				honbun=honbun.substring(0,pp)
					+"［＃挿絵（"+fname+"）入る］"
						+honbun.substring(pe+"【挿絵表示】</a>".length());


		}
		return honbun;
	}

	

	/**
	 * Writes episodes from up[10+index] on into fname, taking the book record from file_db_access.
	 * An index above 0 resumes at the count saved in down_info. An index of 0 keeps the old text
	 * as .old_text, so episodes whose date is unchanged are copied rather than downloaded again.
	 * Returns -1 on a fetch, parse or write failure and 1 otherwise, including when download_stop
	 * ends the loop early.
	 */
	static  int download_txt(
			String fname,String download_server,String[] up,int index,String shubetsu,String title,String id,int delete,int exec_last,Context con,c_notification main_notification) {

		book_info bi= file_db_access.get_book_info(id,mhenv_ymo.context);
		if(bi==null) {
			System.out.println("not found bi:"+id);
			return(-1);
		}
		int old_download=bi.download_num;
		boolean last_flag=false;
		// True when exactly one episode was left, e.g. max_num 20 with download_num 19.
		if(bi.max_num>0&&old_download+1==bi.max_num){
			last_flag=true;
		}

		if(index>0&&bi!=null) {
			down_info di =book_info.load_down_info(bi);
			if(di!=null) {
				bi.download_num=di.download_num;
				index=di.download_num;
				file_db_access.set_download_num(
							id,di.download_num,mhenv_ymo.context);
			}
		}

		int start=index;
		if(start<0) start=0;

		// Episodes start at slot 10, so index 3 starts at up[13], the fourth episode.
		start=start+10;
		int count_old=bi.max_num;	
		int old_line=bi.line_max;
		int old_download_num=bi.download_num;


		// sub index lines: episode number, byte length, update date
		String sub_index_info="";
		int p=fname.lastIndexOf("/");
		if(p<0) p=0;
		// The sub index sits next to fname; with no '/' in fname the prefix is empty and the name
		// starts with '/'.
		String sub_index_name=fname.substring(0,p)+"/.sub_index_"+id;
		ArrayList<novel_access.sub_index_item> sub_info_old=
				new ArrayList<novel_access.sub_index_item>();

		// Only a full refresh loads the old sub index and keeps a copy of the existing text for
		// reuse; a negative index deletes any leftover copy.
		if(index==0) {
			int is=novel_access.load_sub_index(sub_index_name,sub_info_old);
			if(is<0) {
				System.out.println("sub_index load error:"+sub_index_name);
			}	
			if(sub_info_old.size()>0) {
				int fe=sd_access.exist_file(fname);
				if(fe==1) {
					sd_access.file_copy(fname, fname+".old_text");
				}
			}
		}else if(index<0) {
			sd_access.del_file(fname+".old_text");
	
		}		
	

		boolean old_text=(new File(fname+".old_text").exists());

		String rev_file="";

		for(int i=start;i<up.length;i++) {
			if(mhenv_ymo.download_stop!=0) break;
			main_notification.set_notifi(
					shubetsu+"【"+title+"】",
					"ダウンロードしています("+(i-9)+"/"+(up.length-10)+")");
			// False only for slot 10, so a fresh run starts both files over, while a resumed run
			// always appends.
			boolean continuation=(i!=10);

			byte [] dbuff=null;

			String ncode;
			String page;
			String kousin=null;

				ncode=get_ncode(id);

				try {
					// page is the text before the first space and kousin the date up to the tab;
					// for short there is no tab, so kousin stays null.
					p=up[i].indexOf(" ");
					page=up[i].substring(0,p);
					int p2=up[i].indexOf("	",p+1);
					if(p2>=0) {
						kousin=up[i].substring(p+1,p2);
					}
					System.out.println("kousin:"+kousin);

				} catch(Exception e) {
					System.out.println("page error:"+up[i]);
					return -1;
				}

				String url="https://"+"syosetu.org/novel/"+ncode+"/"+page+".html";
				if(page.equals("short"))
					url="https://"+"syosetu.org/novel/"+ncode+"/";

			
				// reuse the previously saved text when the update date is unchanged
				boolean old_chk=false;
				if(old_text) {	
					try {
						// The old entry for the same episode number is reused only if its date
						// equals the new one; a missing entry throws and the episode is downloaded
						// again.
						novel_access.sub_index_item ssu=sub_info_old.get(i-10);
						System.out.println("sub_index:" +ssu.start+" "+ssu.len+" "+ssu.date+" :::"+kousin);
						if(ssu.date.equals(kousin)) {
							dbuff=sd_access.read_file(fname+".old_text",ssu.start,ssu.len);
							old_chk=true;
						}else {
							System.out.println("un match sub_index");
							old_chk=false;
						}
						
					}catch(Exception e3) {
						System.out.println("sub_index info nothing:"+(i-10));
						old_chk=false;
					}
				
				}
				System.out.println("kou:"+(i-10)+" download:"+!old_chk+"  old_text:"+old_text);


			if(old_chk==false||dbuff==null) {


				try {
					// The wait comes before every network fetch; reused episodes skip it.
					Thread.sleep(mhenv_ymo.hameln_wait);
				}catch(Exception e3) {
					System.out.println("sleep error:");
					e3.printStackTrace();
				}

				byte[] 	buff=http_access.get_url_page(url);
				if(buff==null){
					System.out.println("get error:"+url);
					System.out.println("retry error");
					return -1;

				}
				try {
					page=new String(buff,"utf-8");
				} catch(Exception e2) {
					System.out.println("decode error:"+e2);
					return -1;
				}

				if(page.indexOf("<span style=\"font-size:x-large\">あなたは18歳以上ですか？</span>")>=0) {
					System.out.println("retry cookie");
					ckk.put("over18","off");
					byte []bb=http_access.get_url_page_cookie_type2(
							url,"GET",null,ckk,null,false);
					try {
						page=new String(bb,"UTF-8");
					} catch(Exception e) {
						System.out.println("get ncode page cookie error:"+e);
						return -1;
					}
				}
				// Very short pages are kept but get a warning appended to the text.
				if(page.length()<10) {
					page=page+" ★"+page.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";		
				}
				page=change_img(page,ncode,bi.writter_id,fname);

				int sp2=0;

				// The body runs from the first ss div to the last one, or to the one before the
				// last when that one still lies after the first; with fewer than two, a
				// conversion-failure note is appended and the whole page is used.
				int h1=page.indexOf("<div class=\"ss\">");
				int h2;
				if(h1<0) {
					page=page+" ★★★★フォーマット変換に失敗しました。\n\n\n";
					h2=0;


				}else {
					
					sp2=page.lastIndexOf("<div class=\"ss\">");
					if(sp2<0||sp2<h1) {
		page=page+" ★★★★フォーマット変換に失敗しました。\n\n\n";

						h2=0;
					}else {
						int sp3=page.lastIndexOf("<div class=\"ss\">",sp2-1);
						if(sp3>h1) {
							sp2=sp3;
						}
						h2=1;
					}
				}

				String maegaki="";
				String atogaki="";
				if(h2==1) {
					// h1 is moved past the div tag inside the substring call.
					page=page.substring(h1+="<div class=\"ss\">".length(),sp2);
					int p2;
					// Drops the right-aligned small header block, then takes out the foreword and
					// afterword and removes the enlarged episode title.
					int mj_p=page.indexOf("<div style=\"text-align:right;font-size:80%\">");
					if(mj_p>=0) {
						p2=page.indexOf("</div>",mj_p);
						if(p2>0) {
							page=page.substring(p2+"</div>".length());
						}
					}
					p=page.indexOf("<div id=maegaki>");
					p2=-1;
					if(p>=0) p2=page.indexOf("<BR><HR><BR></div>",p);
					if (p2>=0) {
						maegaki=page.substring(p+"<div id=maegaki>".length(),p2);
						page=page.substring(p2+"<BR><HR><BR></div>".length());
					}
					p=page.lastIndexOf("<div id=atogaki>");
					p2=-1;
					if (p>=0) {
						p2=page.indexOf("</div>",p);
					}
					if(p2>=0) {
						atogaki=page.substring(p+"<div id=atogaki>".length(),p2);
						page=page.substring(0,p);
					}
					p=page.indexOf("<font size=+1>");
					p2=-1;
					if(p>=0) {
						p2=page.indexOf("</font><BR><BR>",p);
						if (p2>=0) {
							page=page.substring(p2+"</font><BR><BR>".length());
						}
					}
				}
				p=page.indexOf("<div id=\"honbun\">");
				if (p>=0) {
					page=page.substring(p);
				}

				page=htmlConvert.change_aozora(page);
				
					htmlConvert hc=new htmlConvert();

				String honbun=hc.format_aozora(page,"");
				if(honbun==null) {
					System.out.println("format html error:"+up[i]);
					honbun="★★★format error"+honbun;
				}
				if(maegaki.length()>0) maegaki=hc.format_aozora(maegaki,"");
				if(maegaki==null) maegaki="a null";

				if(atogaki.length()>0) atogaki=hc.format_aozora(atogaki,"");
				if(atogaki==null) atogaki="a null";


				String page_name;
				try {
					// Text after the first tab; with no tab, indexOf gives -1, so the whole entry
					// is used, e.g. short followed by a space.
					page_name=up[i].substring(up[i].indexOf("	")+1);
				} catch(Exception e) {
					System.out.println("get page name error:"+up[i]);
					return -1;
				}
				if(maegaki.length()>0) {
					honbun="［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n【前書き】\n"+maegaki+"\n［＃ここで罫囲み終わり］\n［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n"+honbun;
				}
				if(atogaki.length()>0)
					honbun=honbun+"\n［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n【後書き】\n"+atogaki+"\n［＃ここで罫囲み終わり］\n［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n";
				if(page_name.length()>0){
					honbun=
							 "\n［＃センター］"
						+"［＃中見出し］"
						+htmlConvert.change_aozora(page_name)
						+"［＃中見出し終わり］\n"
						+ "\n"+honbun;
				}

				// Looks for $ plus the episode number and a colon in the heading list; $1: can't
				// match inside $11:, because a 1 follows there, not a colon.
				int mk_i=up[1].indexOf("$"+(i-10)+":");
				if(mk_i>=0){
					honbun=
							 "\n［＃大見出し］"
						+htmlConvert.change_aozora(
						up[1].substring(
						up[1].indexOf(":",mk_i)+1,
						up[1].indexOf("\n",mk_i)))
						+"［＃大見出し終わり］\n"
						+"\n"+honbun;

				}
				// The first slot gets the title, the right-aligned writer and the cover; unlike
				// inline illustrations, a failed cover download aborts the whole run.
				if(i==10) {
					honbun=
							bi.title+"\n\n"
					+"［＃地から３字上げ］"+bi.writter+"\n"
					+"\n"+honbun;

					if(up[2]!=null&&up[2].length()>1) {
						String l3=up[2];
						int pi=l3.lastIndexOf("/");
						if(pi<=0) pi=0;
						String link3=novel_access.novel_ncode[4]+id+"_"+l3.substring(pi+1);

						int pi2=fname.lastIndexOf("/");
						if(pi2<=0) pi2=0;

						String to3=fname.substring(0,pi2);
						if(http_access.get_url_page_to_sd_location(
								l3,to3+"/.download_pic.jpg")<0){
							System.out.println("sasie download error:"+l3);
							return -1;
						}else {
							String fname_new2=to3+"/"+link3;
							File ff3=new File(to3+"/.download_pic.jpg");
							if(ff3.exists()&&ff3.length()>1) {
								File ff4=new File(fname_new2);
								ff4.delete();
								ff3.renameTo(ff4);
							}

							honbun=
									"［＃挿絵（"+link3+"）入る］\n"+honbun;

						}

					}

				}

			
			
				// A form feed separates episodes in the text file.
				honbun=honbun+"\n\f\n\n";
				try {
					dbuff = honbun.getBytes("utf-8");
				} catch(Exception e3) {
					System.out.println("encode error:"+e3);
					return -1;
				}
			}		

				// Before the first write of a fresh run, an existing file is renamed with a suffix
				// holding the current time to the second, and check_rev_save later receives that
				// name.
				if(mhenv_ymo.rev_up_save) {
					if(!continuation) {
						int pi=fname.lastIndexOf(".txt");
						if(pi>0) {
							String fname_base=fname.substring(0,pi);
							int fe=sd_access.exist_file(fname);
							if(fe==1) {
								Calendar cal=Calendar.getInstance();

								String yy=novel_access.getnum(cal.get(cal.YEAR),4)
										+novel_access.getnum(cal.get(cal.MONTH)+1,2)
										+novel_access.getnum(cal.get(cal.DATE),2)
										+novel_access.getnum(cal.get(cal.HOUR_OF_DAY),2)
										+novel_access.getnum(cal.get(cal.MINUTE),2)
										+novel_access.getnum(cal.get(cal.SECOND),2)
										;
								rev_file=fname_base+"_rev"+yy+".txt";
								sd_access.change_file_name(fname, rev_file);


							}
						}
					}
				}
				// A write failure stores -1 as the download count both in down_info and in the
				// database.
				if(novel_access.write_data(fname,dbuff,continuation)<0) {
					System.out.println("sd writte error:"+fname);
					if(bi!=null) {
						bi.download_num=-1;
						book_info.save_down_info(bi);
					}
					file_db_access.set_download_num(id,-1,mhenv_ymo.context);					

					return(-1);
				}
			String kou=""+kousin;
			if(kousin==null) kou="non";
			if(kou.length()<0) kou="non";
			// One sub index line per episode: its number, the byte length of what was written and
			// the date, e.g. 3 5120 followed by the date text for the fourth episode.
			sub_index_info=(i-10)+" "+dbuff.length+" "+kou+" "+"\n";

			try {
				dbuff = UtfToByte.getUtf8(sub_index_info);

				if(novel_access.write_data(sub_index_name,dbuff,continuation)<0) {
					System.out.println("sub index write error:"+sub_index_name);
				}
			}catch(Exception e) {
				System.out.println("sub_info write error:"+sub_index_name);
				e.printStackTrace();
			}


			
			{
				if(bi!=null) {
					// Progress is saved after each episode, so after slot 12 the count is 3.
					bi.download_num=i-9;
					book_info.save_down_info(bi);
				}
				file_db_access.set_download_num(id,i-9,mhenv_ymo.context);					


			}

		}

		// line_max grows in proportion to the new episodes, with integer division: old_line 1000,
		// count_old 10 and a count rising from 8 to 10 give 1000+2*1000/10+1=1201.
		if(exec_last==1||delete<0) {

			bi=file_db_access.get_book_info(id,mhenv_ymo.context);
			if(bi!=null) {
				if(count_old>0&&old_download_num<bi.download_num){
					try {
						if(old_download_num>0&&bi.line_max>0&&(count_old<bi.max_num||last_flag==false)) {
						file_db_access.set_line_max(
							id , old_line+((bi.download_num-old_download_num)*old_line/count_old)+1,mhenv_ymo.context);
						System.out.println("auto download line_max change:"+old_line+"→"+ (old_line+((bi.download_num-old_download_num)*old_line/count_old)+1));
						}
					} catch(Exception e2) {
						System.out.println("download change line error:"+old_line+" "+count_old+" "+old_download_num);
					}

				}else {
					System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+old_line+" →"+bi.line_max);
				}
			}
	
		}

		// The reuse copy is removed at the end of every run that reaches this point, and rev_file
		// is still empty if no rename happened.
		sd_access.del_file(fname+".old_text");

		novel_access.check_rev_save(fname, rev_file);

		return(1);

	}



	/**
	 * Walks search result pages 1 to 50 for the name, and for each result whose cleaned name
	 * equals it exactly, collects prefixed novel ids from that user's novel list. w_bi and vernum
	 * are unused.
	 */
	static String[] get_writter_search_list(String writter,book_info w_bi,int vernum) {

		ArrayList<String> al=new ArrayList<String>();

		int wp=1;
		while(true) {
			String url="";
			try {
			url="https://"+"syosetu.org/search/?word="
				+URLEncoder.encode(writter,"utf-8")
				+"&mode=search_u&page="+wp;
			} catch(Exception e) {
				System.out.println("writter name encode error:"+e);
				break;
			}
			byte[] by=http_access.get_url_page(url);
			int p,p2;
			if(by==null) {
				System.out.println("page load error:"+url);
				break;
			}
			String page="";
			try {
				page=new String(by,"utf-8");
			} catch(Exception e) {
				System.out.println("decode error:"+e);
				break;
			}
			p=0;
			boolean next_page_flag=false;
			while(true) {
				String s="<div class=\"section3\">";
				p=page.indexOf(s,p);
				if(p<0){	System.out.println("break1-1");break;}
				p2=page.indexOf("<a href=\"//syosetu.org/?mode=user&uid=",p);
				if(p2<0){	System.out.println("break2-1");break;}
				// 38 is the length of the user link prefix, so the uid runs from here to the
				// closing quote.
				p2=p2+38;
				p=page.indexOf("\">",p2);
				s=page.substring(p2,p);
				p2=p+2;
				p=page.indexOf("</a>",p2);
				if(p<0)	{System.out.println("break1");	break;}

				String get_name=page.substring(p2,p);
				get_name=http_access.del_kakko(get_name);

				if(writter.equals(get_name)){
					System.out.println("found hameln writter name:"+get_name);
					by=http_access.get_url_page(
							"https://"+"syosetu.org/?mode=user&uid="+s);
					if(by==null) {
						System.out.println("page load error:"+url);
						break;
					}
					String user_page;
					try {
						user_page=new String(by,"utf-8");
					} catch(Exception e) {
						System.out.println("decode error:"+e);
						break;
					}

					int p3=user_page.indexOf("投稿小説リスト</h2>");
					if(p3>0) {
						int p4=user_page.indexOf("</table>",p3);
						if(p4>0) {
							String page2=user_page.substring(p3,p4);
							int p5=0;
							while(true) {
								p5=page2.indexOf("<a href=\"https://syosetu.org/novel/",p5);
								if(p5<0) break;
								// 35 is the length of the novel link prefix, so the id runs to the
								// next '/'.
								p5=p5+35;
								int p6=page2.indexOf("/",p5);
								if(p6<0) break;
								String add_str=novel_access.novel_ncode[4]+page2.substring(p5,p6);
								al.add(add_str);
								System.out.println("add ncode:"+add_str);
							}
						}
					}
				}
				// Set once any result block has been read; a page without one ends the paging.
				next_page_flag=true;

			}
			wp++;
			if(wp>50) break;
			if(next_page_flag==false) {
			System.out.println("break5:"+wp);
				break;
			}
		}

		int size=al.size();
		String[] user_id=new String[size];
		for(int i=0;i<size;i++) {
			user_id[i]=al.get(i);
		}

		return(user_id);
	}

}
