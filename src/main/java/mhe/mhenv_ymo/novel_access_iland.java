/*
 * Downloads a novel from s.maho.jp chapter by chapter into one aozora-formatted text file, and
 * saves its illustrations and emoji images beside that file. The URL helpers turn a stored ncode
 * into the site's book path. download_txt drives the work. For each chapter it fetches the page
 * and cuts out the content block. That block passes through htmlConvert.change_aozora, change_img,
 * change_emoji and format_aozora in that order before it is written. Progress is recorded after
 * every chapter in both the book_info down-info and file_db_access, so that a later call with
 * url_start above zero can resume.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.util.Calendar;

public class novel_access_iland {

	/**
	 * Drops a leading prefix as long as novel_access.novel_ncode[11] and turns dashes into
	 * slashes, so a remainder "123-4" becomes the path "123/4". Null or too-short input is caught,
	 * and null is returned.
	 */
	static String get_ncode(String ncode_str){
		try{
			return ncode_str.substring(novel_access.novel_ncode[11].length()).replaceAll("-", "/");
		}catch(Exception e){
			System.out.println("ncode change error:"+ncode_str);
			return null;
		}
	}
	static String get_ncode_page_url(int server,String ncode,String title){
		return "https://s.maho.jp/book/"+get_ncode(ncode)+"/";
	}

	/**
	 * Builds the same review-page URL as get_kansou_url, under chapter 1 with the fixed 30
	 * segment.
	 */
	static String get_review_url(book_info bi){
		return "https://s.maho.jp/book/"+get_ncode(bi.ncode)+"/1/30/review/";
	}
	static String get_kansou_url(book_info bi){
		return "https://s.maho.jp/book/"+get_ncode(bi.ncode)+"/1/30/review/";
	}
	/**
	 * The writer id goes through the same prefix strip and dash conversion as a book ncode.
	 */
	static String get_writter_url(book_info bi){
		return "https://s.maho.jp/book/"+get_ncode(bi.writter_id)+"/";
	}
	static String[] get_writter_search_list(String w_name,book_info bi_org,int allcount){
		return null;
	}
	static String[] get_download_list(book_info bi,String allpage){
		return null;
	}
	static int get_arasuji(book_info bi){
		return get_sakuhin_info(bi);
	}
	/**
	 * The genre and tag 0x000f are set only when get_sakuhin_info reports a positive result.
	 */
	static int get_rensai(book_info bi){
		int ret=get_sakuhin_info(bi);
		if(ret>0){
			bi.genre=0x000f;
			tag_access.set_tag(bi,0x000f,true,false);
		}
		return ret;
	}
	static int get_sakuhin_info(book_info bi){
		return -1;
	}
	/**
	 * The returned array holds a placeholder URL first, then title, writer, info text and writer
	 * id, all filled by get_sakuhin_info.
	 */
	static String[] get_ncode_download_page(String site_name,String ncode){
		System.out.println("get ncode downoad page serv:"+site_name+" "+ncode);
		book_info bi;
		bi=new book_info();
		bi.ncode=ncode;
		if(get_sakuhin_info(bi)<0){
			System.out.println("get ncode downoad page error:"+ncode);
			return null;
		}
		return new String[]{"dummy_url",bi.title,bi.writter,bi.info_text,bi.writter_id};
	}

	// Saves every illustration next to the text file and replaces its tag with an aozora insertion note
	static String change_img(String in,String ncode,String file_name) {
			int a2=file_name.lastIndexOf("/");
			if(a2<0)
				return in;
			String file_dir=file_name.substring(0,a2);
			String psh_share="<img src=\"/share/image_archive/";
			String psh_storage="<img src=\"https://storage.googleapis.com/maho-storage";
			String psh;
			String fname;
			String img_url;
			int p=0;
			// The loop leaves only by returning: normally when no tag is left, otherwise on a
			// parse or download failure, with the tags handled so far already replaced.
			while(true){
				// site-relative images get the site host, cloud storage images keep their own url
				boolean external;
				int p0=in.indexOf(psh_share,p);
				// The storage prefix is taken when no share tag remains, or when a storage tag
				// starts between p and the next share tag, so tags are converted in text order.
				if(p0<0 || in.lastIndexOf(psh_storage,p0)>=p){
					psh=psh_storage;
					p=in.indexOf(psh,p);
					if(p<0){
						System.out.println("change sasie error1 "+":"+psh);
						return in;
					}
					external=true;
				}else{
					psh=psh_share;
					p=p0;
					external=false;
				}

				// The first quote after the tag start opens the src value, because both prefixes
				// end inside src="; the next quote closes it.
				int pp0=in.indexOf("\"",p);
				if(pp0<0) {
					System.out.println("change sasie error2 "+":"+psh);
					return in;
				}
				pp0++;
				int pp1=in.indexOf("\"",pp0);
				if(pp1<0){
					System.out.println("change sasie error 0");
					return in;
				}
				img_url="https://s.maho.jp"+in.substring(pp0,pp1);
				if(external)
					img_url=in.substring(pp0,pp1);
				int p_end=in.indexOf(">",pp1);
				if(p_end<0) {
					System.out.println("change sasie error 13");
					return in;
				}
				p_end++;
				// The saved name is the ncode plus the URL's last path segment without its
				// extension. For example, ".../ab/12345.png" gives ncode_12345.jpg.
				int p02=img_url.lastIndexOf("/");
				if(p02<0){
					System.out.println("change sasie error 10");
					return in;
				}
				p02++;
				int p03=img_url.indexOf(".",p02);
				if(p03<0) {
					System.out.println("change sasie error 11");
					return in;
				}
				String png_url=img_url.substring(p02,p03);
				String renban="_"+png_url;
				fname=ncode+renban+".jpg";
				// Each image is downloaded to one shared temporary file in the text file's
				// directory. It replaces any earlier copy only when it holds more than one byte.
				if(http_access.get_url_page_to_sd_location(img_url,file_dir+"/.download_pic.jpg")<0){
					System.out.println("sasie download error:"+img_url);
					return in;
				}else{
					String path_org=file_dir+"/"+fname;
					File sasie_file=new File(file_dir+"/.download_pic.jpg");
					if(sasie_file.exists() && sasie_file.length()>1){
						File dst=new File(path_org);
						dst.delete();
						sasie_file.renameTo(dst);
					}
				}

				String pic_link="［＃挿絵（"+fname+"）入る］";
				// After the splice, p points at the note, which holds no image tag, so the next
				// search moves on past it.
				in=in.substring(0,p)+pic_link+in.substring(p_end);
			}
		}

	// Saves every emoji image next to the text file and replaces its tag with an aozora gaiji note
	static String change_emoji(String in,String ncode,String file_name) {
			int a2=file_name.lastIndexOf("/");
			if(a2<0)
				return in;
			String file_dir=file_name.substring(0,a2);
			int p0;
			String psh="<img class=\"emoji\" src=\"";
			String img_url;
			String fname;
			int p=0;
			while(true){
				p=in.indexOf(psh,p);
				if(p<0){
					System.out.println("change emoji error1 "+":"+psh);
					return in;
				}

				int ps=p+psh.length();
				int pp0=in.indexOf("\"",ps);
				if(pp0<0) {
					System.out.println("change emoji error2 "+":"+psh);
					return in;
				}
				img_url="https://s.maho.jp"+in.substring(ps,pp0);
				// Emoji tags are taken as self-closing, so the replacement runs through the
				// closing "/>".
				p0=in.indexOf("/>",pp0);
				if(p0<0){
					System.out.println("change emoji error 13");
					return in;
				}
				p0+=2;
				int p02=img_url.lastIndexOf("/");
				if(p02<0){
					System.out.println("change sasie error 10");
					return in;
				}
				p02++;
				int p03=img_url.indexOf(".",p02);
				if(p03<0) {
					System.out.println("change sasie error 11");
					return in;
				}
				String png=img_url.substring(p02,p03);
				fname=ncode+"_"+png+".png";
				if(http_access.get_url_page_to_sd_location(img_url,file_dir+"/.download_pic.png")<0){
					System.out.println("emoji download error:"+img_url);
					return in;
				}else{
					String path_org=file_dir+"/"+fname;
					File sasie_file=new File(file_dir+"/.download_pic.png");
					if(sasie_file.exists() && sasie_file.length()>1){
						File dst=new File(path_org);
						dst.delete();
						sasie_file.renameTo(dst);
					}
				}

				// Every emoji becomes a 32 by 32 gaiji note that names the saved PNG.
				String pic_link="［＃外字（"+fname+"、横32×縦32）入る］";
				in=in.substring(0,p)+pic_link+in.substring(p0);
			}
		}

	static int download_txt(String file_name,String site_name,String url_page[],
			int url_start,String downloadfilename_header,String title,String ncode,
			int status,int notification,Context context,
			c_notification cn){
			book_info bi;
			String rev_save_name="";

			bi=file_db_access.get_book_info(ncode,mhenv_ymo.context);
			if(bi==null){
				System.out.println("not found bi:"+ncode);
				return -1;
			}
			int dn=bi.download_num;
			int mn=bi.max_num;
			// True when the stored progress was exactly one chapter short of the known maximum. It
			// is used after the loop to decide whether line_max grows.
			boolean w_max=(mn>0 && dn+1==mn)?true:false;
			// On a resume, the chapter count saved in down_info replaces the caller's start, and
			// both stores are synced to it.
			if(url_start>0){
				if(bi!=null){
					down_info di=book_info.load_down_info(bi);
					if(di!=null){
						url_start=di.download_num;
						bi.download_num=url_start;
						file_db_access.set_download_num(ncode,url_start,mhenv_ymo.context);
					}
				}
			}
			if(url_start<0)url_start=0;

			int mn2=bi.max_num;
			int ln=bi.line_max;
			// Taken after any resume adjustment, so the line_max update counts only the chapters
			// fetched in this call.
			final int dn_org=bi.download_num;
			String url;
			byte data_char[];
			String writter_string;
			htmlConvert hc=new htmlConvert();
			// chapter pages begin at index 10 of url_page
			for(int i=url_start+10;i<url_page.length && mhenv_ymo.download_stop==0;i++) {
				writter_string="";
				String title2=downloadfilename_header+"【"+title+"】";
				cn.set_notifi(title2,"ダウンロードしています("+(i-10+1)+"/"+(url_page.length-10)+")");
				// Only the first chapter is written with cont false. Only then may an existing
				// file be renamed to a revision copy.
				boolean cont=(i==10)?false:true;
				// Index i maps to chapter i-9, so i=12 fetches ".../3/". url_page only bounds how
				// many chapters are taken.
				url="https://s.maho.jp/book/"+get_ncode(ncode)+"/"+(i-10+1)+"/";
				if(i == 10){
					String top_url="https://s.maho.jp/book/"+get_ncode(ncode)+"/";
					data_char=http_access.get_url_page_sub(top_url,"Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja",true);
					if(data_char==null){
						System.out.println("get error:"+top_url);
						return -1;
					}
					String html_text;
					try{
						html_text=new String(data_char,"utf-8");
					}catch(Exception e){
						System.out.println("decode error:"+e);
						return -1;
					}
					// The cover block runs from the front-cover div to the button group. Its
					// images and emoji are converted like the chapter text.
					int pd1=html_text.indexOf("<div id=\"front-cover\"");
					if(pd1>0){
						int pe1=html_text.indexOf("<div class=\"btn-group\">",pd1);
						if(pe1>0){
							writter_string=html_text.substring(pd1,pe1);
							writter_string=change_img(writter_string,ncode,file_name);
							writter_string=change_emoji(writter_string,ncode,file_name);
							writter_string=hc.format_aozora(writter_string,"");
							if(writter_string==null)writter_string="a null";
						}else{
							System.out.println("top page error 2");
							writter_string="";
						}
					}else{
						System.out.println("top page error 1");
						writter_string="";
					}
				}
				data_char=http_access.get_url_page_sub(url,"Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja",true);
				if(data_char==null){
					System.out.println("get error:"+url);
					System.out.println("retry error");
					return -1;
				}
				
				String html_text;
				try{
					html_text=new String(data_char,"utf-8");
				}catch(Exception e){
					System.out.println("decode error:"+e);
					return -1;
				}

				if(html_text.length()<10){
					html_text=html_text+" ★"+html_text.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
				}
				int a2=html_text.indexOf("<div id=\"content\" class=\"cf\">");
				if(a2<0){
					System.out.println("page format error:"+ncode);
					return -1;
				}
				int a_ex=html_text.indexOf("<span style=\"display:none\">",a2);
				if(a_ex<0){
					System.out.println("page format error2:"+ncode);
					return -1;
				}
				
				
				// The chapter body runs from the content div to the first hidden span, minus
				// everything up to the first </h1>.
				String data_str=html_text.substring(a2,a_ex);
				int pt1=data_str.indexOf("</h1>");
				if(pt1>0)data_str=data_str.substring(pt1+5);
				
				data_str=htmlConvert.change_aozora(data_str);

				String txt_data;
				data_str=change_img(data_str,ncode,file_name);
				data_str=change_emoji(data_str,ncode,file_name);				
				txt_data=hc.format_aozora(data_str,"");
				// A failed format still writes a marker line, so the chapter count stays in step
				// with the file.
				if(txt_data==null){
					System.out.println("format html error:"+url_page[i]);
					txt_data="★★★format error"+txt_data;
				}
				
				// collapse double line breaks when most breaks are doubled
				if(mhenv_ymo.iland_del_ret_f){
					int kaigyou=count_str(txt_data,"\n");
					int futkaigyou=count_str(txt_data,"\n\n");
					// The first count includes the newlines inside pairs, so kaigyou-2*futkaigyou
					// counts the lone breaks. For example, 10 breaks with 4 pairs leave 2 lone
					// ones, and 2 ≤ 4 collapses every pair.
					if((kaigyou-futkaigyou*2)<=futkaigyou){
						writter_string=writter_string.replaceAll("\n\n","\n");
						txt_data=txt_data.replaceAll("\n\n","\n");
					}
				}

				// The first chapter starts with the title, the author under a right-alignment
				// note, then any cover text separated by a form feed.
				if(i == 10){
					if(writter_string.length()>0)
						txt_data=writter_string+"\n\n\f"+txt_data;
					txt_data=bi.title+"\n\n［＃地から３字上げ］"+bi.writter+"\n\n"+txt_data;
				}
				
				try{
					data_char=txt_data.getBytes("utf-8");
				}catch(Exception e){
					System.out.println("encode error:"+e);
					return -1;
				}
				if(!cont && mhenv_ymo.rev_up_save && sd_access.exist_file(file_name)==1){
					int p=file_name.lastIndexOf(".txt");
					if(p>0){
						String 	file_name2=file_name.substring(0,p);
						Calendar cal1=Calendar.getInstance();
						// The stamp joins year, month, day, hour, minute and second, built by
						// getnum at widths 4,2,2,2,2,2.
						String datestr=novel_access.getnum(cal1.get(Calendar.YEAR),4)+novel_access.getnum(cal1.get(Calendar.MONTH)+1,2)+
								novel_access.getnum(cal1.get(Calendar.DAY_OF_MONTH),2)+novel_access.getnum(cal1.get(Calendar.HOUR_OF_DAY),2)+
								novel_access.getnum(cal1.get(Calendar.MINUTE),2)+novel_access.getnum(cal1.get(Calendar.SECOND),2);
						rev_save_name=file_name2+"_rev"+datestr+".txt";
						sd_access.change_file_name(file_name,rev_save_name);
					}
				}
				int ret=novel_access.write_data(file_name,data_char,cont);
				if(ret<0){
					System.out.println("sd writte error:"+file_name);
					if(bi!=null){
						// A write failure stores -1 as progress in both the down-info and the
						// database.
						bi.download_num=-1;
						book_info.save_down_info(bi);
					}
					file_db_access.set_download_num(ncode,-1,mhenv_ymo.context);
					return -1;
				}else{
					if(bi!=null){
						// Progress is stored after every chapter, so an interrupted run resumes
						// after the last chapter written.
						bi.download_num=i-10+1;
						book_info.save_down_info(bi);
					}
					file_db_access.set_download_num(ncode,i-10+1,mhenv_ymo.context);
				}
			}
			// Estimated lines grow in proportion to the new chapters, using integer division. For
			// example, ln=300, mn2=10 and progress from 5 to 7 gives 300+2*300/10+1=361.
			if(notification==1 || status<0){
				bi=file_db_access.get_book_info(ncode,mhenv_ymo.context);
				if(bi!=null){
					if(mn2>0 && dn_org<bi.download_num){
						try{
							if(dn_org>0 && bi.line_max>0 && ( (mn<bi.max_num) || w_max==false) ){
								file_db_access.set_line_max(ncode,ln+(bi.download_num-dn_org)*ln/mn2+1
										,mhenv_ymo.context);
								System.out.println("auto download line_max change:"+ln+"→"+(ln+(bi.download_num-dn_org)*ln/mn2+1));
							}								
						}catch(Exception e){
							System.out.println("download change line error:"+ln+" "+mn2+" "+dn_org);
						}
					}
					else		System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+ln+" →"+bi.line_max);
				}
			}
			// rev_save_name is still empty when no revision copy was made in this call.
			novel_access.check_rev_save(file_name,rev_save_name);
			return 1;
	}
	/**
	 * Counts non-overlapping matches of the second argument, so "\n\n\n" holds one "\n\n".
	 */
	static int count_str(String str,String ncode){
			int a=0;
			int c=0;
			while(true){
				a=str.indexOf(ncode,a);
				if(a<0)return c;
				a+=ncode.length();
				c++;
			}
		}
}
