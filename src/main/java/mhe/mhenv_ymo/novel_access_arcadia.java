/*
 * Adapts one online bulletin-board fiction source to the app's shared novel-access flow, using the
 * board's dump, impression and search pages. Each method first turns a stored code into the
 * board's own id by stripping the prefix held in novel_access.novel_ncode[5], then builds a page
 * address and scrapes the HTML with plain indexOf and substring searches. get_download_list
 * produces the chapter array that download_txt consumes. In that array, slot 0 holds a
 * placeholder, slot 5 holds the date list, and entries from index 10 on hold "number title"
 * strings. download_txt fetches each chapter, converts it to Aozora text and appends it to one
 * file, saving progress after every chapter.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_arcadia {
	/**
	 * Returns the part of cd after the prefix, whose length is taken from novel_ncode[5]; the
	 * prefix text itself is not checked. A null cd, or one shorter than the prefix, throws, and
	 * the method then returns null.
	 */
	static String get_ncode(String cd){
		try{
			String ret=cd.substring(novel_access.novel_ncode[5].length());
			return ret;
		}catch(Exception e){
			System.out.println("ncode change err:"+cd);
			return null;
		}

	}
	/**
	 * page_no and pid are ignored; the address always asks for the first post (n=0) of the thread.
	 */
	static String get_ncode_page_url(int page_no,String tgt_url,String pid){
		String page_idx=get_ncode(tgt_url);
		String access_url="http://www.mai-net.net/bbs/sst/sst.php?act=dump&cate=eva&all="+page_idx+"&n=0&count=1";
		return access_url;
	}
	static String get_kansou_url(book_info bi){
		String ncode=get_ncode(bi.ncode);
		return "http://www.mai-net.net/bbs/sst/sst.php?act=impression&cate=eva&no="+ncode+"&page=1";
	}
	static String get_writter_url(book_info bi){
		return "";
	}
	static String get_review_url(book_info bi){
		return "";
	}
	/**
	 * Fills no synopsis, only a blank placeholder text, and builds writter_id by prefixing the
	 * writer name. It always reports one page.
	 */
	static int get_arasuji(book_info d){
		int rev_page=1;
		d.info_text="         ";
		if((d.writter!= null)&&(d.writter.length()>0))d.writter_id=novel_access.novel_ncode[5]+d.writter;

		return rev_page;
	}
	/**
	 * Board works get fixed metadata: genre and tag 15, type and end flags 1, zero length and
	 * points. Only the update time is scraped here. Returns -1 if the page cannot be decoded (a
	 * null download makes new String throw), and 1 otherwise, even when no date was found.
	 */
	static int get_rensai(book_info bi){
		bi.genre=15;
		tag_access.set_tag(bi,15, true,false);
		bi.novel_type=1;
		bi.novel_end=1;
		bi.novel_length=0;
		bi.all_point=0;


		long update_date=0;
		String ncd=get_ncode(bi.ncode);
		String load_url=novel_access.novel_ncode_top[5]+"sst.php?act=dump&cate=eva&all="+ncd+"&n=0&count=1";
		byte[] dt=http_access.get_url_page_sub(load_url,null,true);
		String pg=null;
		try{
			pg=new String(dt,"UTF-8");
		}catch(Exception e){
			System.out.println("get ncode page error:"+e);
			return -1;
		}
		// The link prefix is completed in the loop with the expected post number, so the posts
		// must appear in order n=0,1,2,... A gap ends the scan.
		String stk="<a href=\"/bbs/sst/sst.php?act=dump&amp;cate=eva&amp;all="+ncd+"&amp;n=";
		int switch_page=0;
		int nidx=0;
		int np2=0;
		for(;(nidx=pg.indexOf(stk+switch_page+"#kiji\">",nidx))>=0;switch_page++){
			nidx=pg.indexOf("</a></b>",nidx);
			if(nidx<0)break;
			nidx=pg.indexOf("width=\"0%\" style=\"font-size:60%\">(",nidx);
			if(nidx<0)break;
			// 34 is the length of the search string width="0%" style="font-size:60%">( so np2
			// points at the first character of the timestamp inside the parentheses.
			np2=nidx+34;
			nidx=pg.indexOf(")</td></tr>",nidx);
			if(nidx<0)break;
			try{
				String tl=pg.substring(np2,nidx);
				try{
					// Fixed offsets expect the text to be laid out as yyyy/mm/dd hh:nn. The month
					// is reduced by one because Calendar months start at 0. Each matched post
					// overwrites update_date, so the value left at the end comes from the last
					// post that matched in sequence.
					int yyyy=Integer.parseInt(tl.substring(0, 4));
					int mm=Integer.parseInt(tl.substring(5, 7))-1;
					int dd1=Integer.parseInt(tl.substring(8,10));
					int hh=Integer.parseInt(tl.substring(11,13));
					int nn=Integer.parseInt(tl.substring(14,16));
					Calendar crd=Calendar.getInstance();
					crd.set(Calendar.MILLISECOND, 0);
					crd.set(yyyy,mm,dd1, hh, nn, 0);
					update_date=crd.getTimeInMillis();
				}catch(Exception e){
					System.out.println("get update error 1:"+tl);
					break;
				}
			}catch(Exception e){
				System.out.println("get update error 2");
				break;
			}

		}
		// switch_page counts the posts matched. Zero means no dated post was found, and
		// novel_update is then set to 0.
		if(switch_page<=0)System.out.println("get update date  error:"+bi.ncode);

		bi.novel_update=update_date;
		System.out.println("get rensai:"+bi.ncode+" "+bi.title+" date:"+update_date);
		return 1;
	}
	/**
	 * Returns a five-slot array. Slot 1 holds the title text of post 0, slot 2 the poster name,
	 * and slot 4 the text after the first "◆" or "No Writter ID". Any markup that is missing makes
	 * it return null.
	 */
	static String[] get_ncode_download_page(String serv,String url){
		System.out.println("get ncode downoad page serv:"+serv+" "+url);
		String[] ret=new String[5];
		ret[0]="dummy_url";
		ret[3]="";
		String ncd=get_ncode(url);

		String load_url=serv+"sst.php?act=dump&cate=eva&all="+ncd+"&n=0&count=1";
		byte[] dt=http_access.get_url_page_sub(load_url,null,true);
		String pg="";
		try{
			pg=new String(dt,"UTF-8");
		}catch(Exception e){
			System.out.println("get ncode page error:"+e);
			return null;
		}
		String stk="<a href=\"/bbs/sst/sst.php?act=dump&amp;cate=eva&amp;all="+ncd+"&amp;n=0#kiji\">";
		int nidx=pg.indexOf(stk);
		if(nidx<0){
			System.out.println("get ncode downoad page error 0:"+url+" "+load_url);
			return null;
		}
		int np2=pg.indexOf("</a></b>",nidx);
		if(np2<0){
			System.out.println("get ncode downoad page error 1:"+url+" "+load_url);
			return null;
		}
		ret[1]=pg.substring(nidx+stk.length(),np2);//タイトル
		// The name search starts from the top of the page, not from the title, so it takes the
		// first Name cell on the page. The offset 13 is the length of "<td><tt>Name:".
		nidx=pg.indexOf("<td><tt>Name:");
		if(nidx<0){
			System.out.println("get ncode downoad page error 2:"+url+" "+load_url);
			return null;
		}
		np2=pg.indexOf("◆",nidx);
		if(np2>=0){
			ret[2]=pg.substring(nidx+13,np2);
			int id_start=np2+1;
			np2=pg.indexOf("</tt></td>",id_start);
			if(np2<0){
				System.out.println("get ncode downoad page error 4:"+url+" "+load_url);
				return null;
			}
			ret[4]=pg.substring(id_start,np2);//writter id

		}else{
			np2=pg.indexOf("</tt></td>",nidx);
			if(np2<0){
				System.out.println("get ncode downoad page error 6:"+url+" "+load_url);
				return null;
			}
			ret[2]=pg.substring(nidx+13,np2);
			ret[4]="No Writter ID";
		}
		System.out.println("title:"+ret[1]+" writter:"+ret[2]+" id:"+ret[4]);
		return ret;
	}
	/**
	 * Scans every post link of the thread page in document order. Each one becomes "postnumber
	 * title" in names[ng], and " ng date" is appended to date_list, so the date list is keyed by
	 * list position, not by post number.
	 */
	static String[] get_download_list(book_info bi,String page){
		System.out.println("get downoad list :"+bi.ncode);
		String ncd=get_ncode(bi.ncode);

		String load_url=novel_access.novel_ncode_top[5]+"sst.php?act=dump&cate=eva&all="+ncd+"&n=0&count=1";
		byte[] dt=http_access.get_url_page_sub(load_url,null,true);
		String pg="";
		try{
			pg=new String(dt,"UTF-8");
		}catch(Exception e){
			System.out.println("get ncode page error:"+e);
			return null;
		}

			String[] names=new String[10000];
			int ng=0;
			int ne=0;
			String title="";
			String point="";
			String date_list="";
			String stk;
			int idx=0;
			int npg2=0;
			for(ng=0;;ng++){
				stk="<a href=\"/bbs/sst/sst.php?act=dump&amp;cate=eva&amp;all="+ncd+"&amp;n=";
				idx=pg.indexOf(stk,idx);
				if(idx<0)break;
				npg2=pg.indexOf("#kiji\">",idx);
				if(npg2<0)break;
				String pnum=pg.substring(idx+stk.length(),npg2);
				int np;
				try{
					np=Integer.parseInt(pnum);

				}catch(Exception e){
					System.out.println("get page error:"+e);
					break;
				}
				// 7 is the length of "#kiji\">", so ne marks where the link text (the chapter
				// title) begins.
				ne=npg2+7;

				idx=pg.indexOf("</a></b>",idx);
				if(idx<0)break;
				title=pg.substring(ne,idx);
				//<td width="0%" style="font-size:60%">(2009/01/21 23:18)</td></tr>
				idx=pg.indexOf("width=\"0%\" style=\"font-size:60%\">(",idx);
				if(idx<0)break;
				npg2=pg.indexOf(")</td></tr>",idx);
				if(npg2<0)break;
				point=pg.substring(idx+34,npg2);
				names[ng]=np+" "+title;
				date_list=date_list+" "+ng+" "+point;
				// Continuing from the closing parenthesis keeps the next indexOf from matching the
				// same link again.
				idx=npg2;
			}
			if(ng<=0){
				System.out.println("get downoad list error:"+bi.ncode);
				return null;
			}
			// Shifts the chapters up by ten so that they start at index 10, which leaves slots 0
			// to 9 for metadata. Slots other than 0, 5 and the chapters stay null. The page's tags
			// are also copied into bi.
			String[] ldt=new String[ng+10];
			for(int mg=0;mg<ng;mg++){
				ldt[mg+10]=names[mg];
			}
			ldt[0]="dummy_url";
			ldt[5]=date_list;
			tag_access.set_tag_string(pg,bi,false);
			System.out.println("downoad count:"+ng+" "+ldt[5]);
			return ldt;
	}

	/**
	 * Downloads the chapters pg[index+10] onward in order. Returns 1 when the loop finishes or
	 * stops (stop flag, format failure) and -1 on any fetch, decode, parse or write failure.
	 * Progress is saved to both down_info and the database after each chapter written, so a later
	 * call with index>0 can resume.
	 */
	static int download_txt(String fname,String ppath,String[] pg,int index,String blank,String blank2,String code,int download_err,int start_download,Context context,c_notification cn){

		book_info bi;
		bi=file_db_access.get_book_info(code,mhenv_ymo.context);
		if(bi==null){
			System.out.println("not found bi:"+code);
			return -1;
		}

		int last_dl=bi.download_num;
		boolean is_kanryou=false;
		int mx=bi.max_num;
		// The work counts as complete when the stored count is one short of max_num, for example
		// 49 of 50.
		if((mx>0)&&((last_dl+1)==mx))is_kanryou=true;
		// When resuming, the saved down_info count replaces both the passed index and the stored
		// count. The download then restarts at the chapter after the last one saved.
		if((index>0)&&(bi!= null)){
			down_info dinf=book_info.load_down_info(bi);
			if(dinf!= null){
				bi.download_num=dinf.download_num;
				index=dinf.download_num;
				file_db_access.set_download_num(code, dinf.download_num, mhenv_ymo.context);
			}
		}
		if(index<0)index=0;
		int before_max=bi.max_num;
		int line_max=bi.line_max;
		int before_last_dl=bi.download_num;
		String rev_name="";
			byte[] data;
			for(int j=index+10;j<pg.length;++j){
				if(mhenv_ymo.download_stop!=0){
					break;
				}

				String cd="";
				cd+=blank+"【"+blank2+"】";
				cn.set_notifi(cd, "ダウンロードしています("+(j-10+1)+"/"+(pg.length-10)+")");
				boolean appinal_file=true;
				// Only the first chapter of the list (j==10) starts a new file; every later
				// chapter is appended.
				if(j==10)appinal_file=false;
				String load_url="";
				String pn=code;

				pn=get_ncode(pn);
				int pidx=0;
				try{
					// The post number is the text before the first space of the "number title"
					// entry. A missing space makes indexOf return -1, substring throws, and the
					// method aborts with -1.
					pidx=Integer.parseInt(pg[j].substring(0,pg[j].indexOf(" ")));
				}catch(Exception e){
					System.out.println("page error:"+pg[j]);
					return -1;
				}

				load_url=novel_access.novel_ncode_top[5]+"sst.php?act=dump&cate=eva&all="+pn+"&n="+pidx+"#kiji";
				byte[] dt=http_access.get_url_page(load_url);
				if(dt==null){
					System.out.println("get error:"+load_url);
					System.out.println("retry error");
					return -1;
				}
				String novel_body="";
				try{
					novel_body=new String(dt,"utf-8");
				}catch(Exception e){
					System.out.println("decode error:"+e);
					return -1;
				}
				if(novel_body.length()<10){
					novel_body=novel_body+" ★"+novel_body.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
				}
				String body_tag="<blockquote>";
				String body_tagm="</blockquote>";
				int nt=novel_body.indexOf(body_tag);
				int nt2=0;
				// The chapter body is the text between the first <blockquote> and the first
				// </blockquote>. If either is missing or they are out of order, the whole page is
				// kept with a failure note appended.
				if((nt<0)||(nt2=novel_body.indexOf(body_tagm))<0||(nt>nt2)){
					novel_body=novel_body+" ★★★★フォーマット変換に失敗しました。\n\n\n";
				}else novel_body=novel_body.substring(nt+body_tag.length(),nt2)+"\n";

				novel_body=htmlConvert.change_aozora(novel_body);
				htmlConvert hc=new htmlConvert();
				novel_body=hc.format_aozora(novel_body,"");
				if(novel_body==null){
					System.out.println("format html error:"+pg[j]);
					break;
				}
				String bkname="";
				try{
					bkname=pg[j].substring(pg[j].indexOf(" ")+1);
				}catch(Exception e){
					System.out.println("get page name error:"+pg[j]);
					return -1;
				}
				// The first chapter gets a title block with the author placed by Aozora markup.
				// Later chapters get a centred mid-heading. Each chapter ends with a form feed.
				if(j==10)novel_body=bkname+"\n\n［＃地から３字上げ］"+bi.writter+"\n\n"+novel_body+"\n"+"\f\n\n";
				else novel_body="\n［＃センター］［＃中見出し］"+bkname+"［＃中見出し終わり］\n\n"+novel_body+"\n"+"\f\n\n";

				try{
					data=novel_body.getBytes("utf-8");
				}catch(Exception e){
					System.out.println("encode error:"+e);
					return -1;
				}
				// Before a fresh file is written, any existing file is renamed to
				// name_revYYYYMMDDhhmmss.txt when revision saving is on. check_rev_save later
				// receives that name; it is empty if no rename happened.
				if((appinal_file==false)&&(mhenv_ymo.rev_up_save)&&(sd_access.exist_file(fname)==1))
				{
					int idx=fname.lastIndexOf(".txt");
					if(idx>0){
						String org=fname.substring(0,idx);
						Calendar now1=Calendar.getInstance();
						String tms=novel_access.getnum(now1.get(Calendar.YEAR),4)+novel_access.getnum(now1.get(Calendar.MONTH)+1,2)+novel_access.getnum(now1.get(Calendar.DAY_OF_MONTH),2)+novel_access.getnum(now1.get(Calendar.HOUR_OF_DAY),2)+novel_access.getnum(now1.get(Calendar.MINUTE),2)+novel_access.getnum(now1.get(Calendar.SECOND),2);
						rev_name=org+"_rev"+tms+".txt";
						sd_access.change_file_name(fname,rev_name);
					}

				}
				int ret=novel_access.write_data(fname, data, appinal_file);
				// A write failure stores -1 as the download count in both places, marking the
				// download as failed.
				if(ret<0){
					System.out.println("sd writte error:"+fname);
					if(bi!= null){
						bi.download_num=-1;
						book_info.save_down_info(bi);
					}
					file_db_access.set_download_num(code, -1, mhenv_ymo.context);
					return -1;
				}
				if(bi!= null){
					// The count is the 1-based position in the chapter list. For example, j=12
					// records 3.
					bi.download_num=j-10+1;
					book_info.save_down_info(bi);
				}
				int dl=j-10+1;
				file_db_access.set_download_num(code, dl, mhenv_ymo.context);
			}

			//追加ダウンロードした話数に応じて行数上限を増やす
			if((start_download==1)||(download_err<0)){
				bi=file_db_access.get_book_info(code, mhenv_ymo.context);
				if(bi!= null){
					if((before_max>0)&&(before_last_dl<bi.download_num)){
						try{
							if((before_last_dl>0)&&(bi.line_max>0)&&((last_dl<bi.max_num)||(is_kanryou==false))){
								// The line limit grows in proportion to the new chapters. With
								// line_max 1000, before_max 50, and a count that rose from 40 to
								// 45: 5*1000/50+1 = 101, so the new limit is 1101. The +1 keeps
								// the increase above zero.
								int add_line=(bi.download_num-before_last_dl)*line_max/before_max+1;
								file_db_access.set_line_max(code,  line_max+add_line, mhenv_ymo.context);
								System.out.println("auto download line_max change:"+line_max+"→"+(line_max+add_line));
							}
						}catch(Exception e){
							System.out.println("download change line error:"+line_max+" "+before_max+" "+before_last_dl);
						}
					}else{
						System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+line_max+" →"+bi.line_max);
					}
				}
			}
			novel_access.check_rev_save(fname,rev_name);
			return 1;
	}
	/**
	 * Walks up to 50 search-result pages. Each result link gives an id, which is prefixed to form
	 * a code, and the next cell gives the name. Only exact, case-sensitive name matches are kept,
	 * in page order.
	 */
	static String[] get_writter_search_list(String search,book_info base_bi,int search_mode){//作者名が一致する作品のncodeを返す
		ArrayList<String> book_list=new ArrayList<String>();
		int j=0;
		for(j=1;j<=50;j++){//全50ページまで
			String url="";
			try{
				url="http://www.mai-net.net/bbs/sst/sst.php?act=search&page="+j+"&cate=all&words="+URLEncoder.encode(search,"utf-8");
			}catch(Exception e){
				System.out.println("writter name encode error:"+e);
			break;
			}
			byte[] dt=http_access.get_url_page(url);
			if(dt==null){
				System.out.println("page load error:"+url);
				break;
			}
			String base="";
			try{
				base=new String(dt,"UTF-8");
			}catch(Exception e){
				System.out.println("decode error:"+e);
				break;
			}
			int next_idx=0;
			int real_check_flag=0;
			while(true){

				// The scan of one page stops at the first result whose markup does not match. The
				// next search always continues from the end of the last name cell.
				String key="<a href=\"/bbs/sst/sst.php?act=dump&amp;cate=all&amp;all=";
				int idx=base.indexOf(key,next_idx);
				if(idx<0){
					System.out.println("break1");
					break;
				}
				idx+=key.length();
				int next_g=base.indexOf("&amp;",idx);
				if(next_g<0){
					System.out.println("break2");
					break;
				}
				String tncode=base.substring(idx, next_g);
				tncode=novel_access.novel_ncode[5]+tncode;
				key="</a></b></td><td align=\"center\" nowrap>";
				next_g=base.indexOf(key,next_g);
				if(next_g<0){
					System.out.println("break3");
					break;
				}
				next_g+=key.length();
				int end_idx=base.indexOf("</td><td",next_g);
				if(end_idx<0){
					System.out.println("break4");
					break;
				}
				next_idx=end_idx;
				String nm=base.substring(next_g, end_idx);
				if(search.equals(nm)){
					book_list.add(tncode);
				}
				real_check_flag=1;
			}
			if(j>=50)break;
			// A page on which no result was fully parsed is taken as the end of the results, and
			// no further pages are fetched.
			if(real_check_flag==0){
				System.out.println("break5:"+(j+1));
				break;
			}

		}

		int total=book_list.size();

		String book_name[]=new String[total];

		int k=0;
		for(k=0;k<total;k++){
			book_name[k]=(String)book_list.get(k);
		}
		return book_name;
	}
}
