/*
 * Scrapes a Japanese web-novel site and turns its pages into local Aozora-style text files. Every
 * fetch first clears and refills the shared static cookie_eve map under its lock. The fetched HTML
 * is then cut apart with plain indexOf searches on fixed markers. get_sakuhin_info fills a
 * book_info with title, author, synopsis, status, last-post time, length, points and genre.
 * get_download_list pages through the story index to build an episode list, which it caches in a
 * NUL-separated file and reuses while the last-post time is unchanged. download_txt walks that
 * list, copies unchanged episodes from the previous text via a per-novel sub-index, and fetches
 * and converts the rest.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class novel_access_akatsuki {
	 /**
	  * Shared by every request in this class. Each caller clears it and puts the single
	  * adult-content cookie inside synchronized(cookie_eve), then passes the map to http_access.
	  */
	 static HashMap<String, String> cookie_eve=new HashMap<String, String>();
	 /**
	  * Drops the first novel_ncode[7].length() characters without checking that they match that
	  * prefix. A null or shorter input makes substring throw, which is logged and turned into a
	  * null return.
	  */
	 static String get_ncode(String ncode){
		 String ptxt;
		 try{
			 ptxt=ncode.substring(novel_access.novel_ncode[7].length());
			 return ptxt;
		 }catch(Exception e){
			 System.out.println("ncode change error:"+ncode);
		 }
		 return null;
	 }
	 static String get_ncode_page_url(int ncode_id,String ncode,String tag_list){
		 return "https://www.akatsuki-novels.com/stories/index/novel_id~"+get_ncode(ncode);
	 }

	 static String get_review_url(book_info bi){
		 return "https://www.akatsuki-novels.com/reviews/index/novel_id~"+get_ncode(bi.ncode);
	 }

	 static String get_kansou_url(book_info bi){
		 return "https://www.akatsuki-novels.com/comments/index/novel_id~"+get_ncode(bi.ncode);
	 }

	 static String get_writter_url(book_info bi){
		 // writter_id goes through the same prefix stripping as novel codes before being appended.
		 return "https://www.akatsuki-novels.com/users/view/"+get_ncode(bi.writter_id);
	 }

	 /**
	  * Fetches the story-index page and reads the author link. writter_id becomes novel_ncode[4]
	  * plus the id found in the href, and writter becomes the HTML-decoded link text. Returns 1 on
	  * success or -1 on any fetch, decode or marker failure, in which case bi is left unchanged.
	  */
	 static int get_writter(book_info bi){
		 String base_url="https://www.akatsuki-novels.com/stories/index/novel_id~"+get_ncode(bi.ncode);
	     synchronized(cookie_eve){
	         cookie_eve.clear();
	         cookie_eve.put("CakeCookie[ALLOWED_ADULT_NOVEL]","on");
	     }
	     byte[] data=http_access.get_url_page_cookie_type2(base_url,"GET",null,cookie_eve,null,true);
		 if(data==null){
			 System.out.println("get_writter error:"+base_url);
			 return -1;
		 }
		 String ptxt=null;
		 try {
			ptxt = new String(data,"UTF-8");
		} catch (Exception e) {
			System.out.println("get ncode page error:"+e);
			return -1;
		}
		 System.out.println("data len:"+data.length+" ptxt len:"+ptxt.length());
		 int sindex;
		 int eindex;
		 sindex=ptxt.indexOf("作者：<a href=\"/users/view/",0);
		 if(sindex<0){
				System.out.println("not found writter"+ptxt+"xx");
				return -1;
			}
		 // 24 is the length of the search marker: 3 characters of 作者：, 9 of <a href=", and 12 of
		 // /users/view/. That puts sindex at the first character of the author id.
		 sindex+=24;
		 eindex=ptxt.indexOf("\">",sindex);
		 if(eindex<0){
				System.out.println("not found writter2");
				return -1;
			}
		 bi.writter_id=novel_access.novel_ncode[4]+ptxt.substring(sindex,eindex);
		 // Skips the two-character "> so that the name runs from here up to the closing </a></h3>.
		 eindex+=2;
		 int eindex2=ptxt.indexOf("</a></h3>",eindex);
		 if(eindex2<0){
				System.out.println("not found writter2");
				return -1;
			}
		 bi.writter=novel_access.convert_html(ptxt.substring(eindex,eindex2));
		
		return 1;
	 }
	 
	 /**
	  * Main metadata parser for the novel view page. Each required row missing from the HTML
	  * returns -1 part-way, leaving the fields set so far in place. get_writter makes a second
	  * request for the author, so a successful call fetches two pages.
	  */
	 static int get_sakuhin_info(book_info bi){
		 System.out.println("get sakuhin info:"+bi.ncode);
		 
		String base_url="https://www.akatsuki-novels.com/novels/view/"+get_ncode(bi.ncode);
		synchronized(cookie_eve){
			cookie_eve.clear();
		    cookie_eve.put("CakeCookie[ALLOWED_ADULT_NOVEL]","on");
		}
		byte[] data=http_access.get_url_page_cookie_type2(base_url,"GET",null,cookie_eve,null,true);
		String ptxt;
		try {
			// A null from the fetch makes this String constructor throw, and the catch turns that
			// into -1 like a decode failure.
			ptxt = new String(data,"UTF-8");
		} catch (Exception e) {
			System.out.println("get ncode page error:"+e);
			return -1;
		}
		int sindex=0;
		int eindex=0;

	 sindex=ptxt.indexOf("<a href=\"/stories/index/novel_id~",0);
	 if(sindex<0){
			System.out.println("not found title");
		 return -1;
	 }
	 eindex=ptxt.indexOf("</a></div>",sindex);
	 if(eindex<0){
		    System.out.println("not found title2");
		 return -1;
	 }
	 // The title is the text between the last > before </a></div> and that end marker, so any
	 // markup inside the link is skipped.
	 sindex=ptxt.lastIndexOf(">",eindex);
	 if(sindex<0){
		    System.out.println("not found title");
		 return -1;
	 }

		bi.title=novel_access.convert_html(ptxt.substring(sindex+1, eindex));

		sindex=0;
		eindex=0;
		String origin="";
		sindex=ptxt.indexOf("<a href=\"/novels/index/original_keywords~");
		if(sindex>=0){
			// 41 is the length of the original_keywords link marker. The loop below then skips the
			// rest of that tag up to its >, so origin is the visible link text. When the link is
			// absent, origin stays empty.
			sindex+=41;
			
			for(eindex=sindex+1;eindex<ptxt.length();eindex++){
				if(ptxt.charAt(eindex)=='>') break;
			}
			if(eindex<ptxt.length()){
				sindex=eindex+1;
				eindex=ptxt.indexOf("</a>", sindex);
				if(eindex>0){
					origin=ptxt.substring(sindex, eindex);
				}
			}
		}
		if(get_writter(bi)<0){
			System.out.println("not found writter4");
			return -1;
		}		
		if(origin.length()>0){
			// info_text is rebuilt from scratch here. The synopsis appended below follows the 原作
			// line when one exists.
			bi.info_text="原作："+origin+"\n\n";
		}else{
			bi.info_text="";
		}
		
		sindex=ptxt.indexOf("あらすじ</th>");
		if(sindex>0){
			 sindex=ptxt.indexOf("colspan=\"2\">",sindex);
			 if(sindex>0){
				// 12 skips colspan="2"> so the synopsis cell content starts here. The cell is
				// converted with format_aozora.
				sindex+=12;
				eindex=ptxt.indexOf("</td>",sindex);
				if(eindex>0){
					htmlConvert convert=new htmlConvert();
					bi.info_text+=
							convert.format_aozora(ptxt.substring(sindex, eindex),"");
					if(bi.info_text==null){
						bi.info_text="null";
					}
				}
			 }
		 }
		 
		//作品状態？
		 sindex=ptxt.indexOf("種別</th>");
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex=ptxt.indexOf("class=\"data\">",sindex);
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 // 13 is the length of class="data">, which every row lookup below skips to reach the cell
		 // text.
		 sindex+=13;
		 eindex=ptxt.indexOf("</td>",sindex);
		 if(eindex<0){
			 System.out.println("not found jyoutai2");
			 return -1;  
		 }
		 String jyoutai=ptxt.substring(sindex, eindex);
		 // First guess from the 種別 row: text containing 連載 gives novel_type 1 and novel_end 1, and
		 // anything else gives 2 and 0. The 完結設定 row below can override both values.
		 if(jyoutai.indexOf("連載")>=0){
			 bi.novel_type=1;
			 bi.novel_end=1;
		 }else{
			 bi.novel_type=2;
			 bi.novel_end=0;
		 }
		
		 //作品状態？
		 sindex=ptxt.indexOf("完結設定</th>");
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex=ptxt.indexOf("class=\"data\">",sindex);
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex+=13;
		 eindex=ptxt.indexOf("</td>",sindex);
		 if(eindex<0){
			 System.out.println("not found jyoutai2");
			 return -1;  
		 }
		 jyoutai=ptxt.substring(sindex, eindex);
		 // 完結 is tested before 連載中, so a cell containing 完結 always yields novel_end 0. A cell
		 // matching none of the three keeps the values from the 種別 row.
		 if(jyoutai.indexOf("完結")>=0){
			 bi.novel_type=1;
			 bi.novel_end=0;
		 }else if(jyoutai.indexOf("連載中")>=0){
			 bi.novel_type=1;
			 bi.novel_end=1;
		 }else if(jyoutai.indexOf("短編")>=0){
			 bi.novel_type=2;
			 bi.novel_end=1;
		 }
			
		//最新話投稿日，更新日チェック
		 sindex=ptxt.indexOf("最終投稿日</th>");
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex=ptxt.indexOf("class=\"data\">",sindex);
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex+=13;
		 eindex=ptxt.indexOf("</td>",sindex);
		 if(eindex<0){
			 System.out.println("not found jyoutai2");
			 return -1;  
		 }
		 try{
			 jyoutai=ptxt.substring(sindex, eindex);
			 // ASCII spaces, full-width spaces and newlines are removed first. The fixed offsets
			 // then assume one separator character between fields: digits at 0-3, 5-6, 8-9, 11-12
			 // and 14-15.
			 jyoutai=jyoutai.replaceAll(" ","");
			 jyoutai=jyoutai.replaceAll("　","");
			 jyoutai=jyoutai.replaceAll("\n","");
			 System.out.println("date:"+jyoutai);
			 int year=Integer.parseInt(jyoutai.substring(0,4));
			 // Calendar months are zero-based, so the page's month 1 becomes 0.
			 int month=Integer.parseInt(jyoutai.substring(5,7))-1;
			 int day=Integer.parseInt(jyoutai.substring(8,10));
			 int hour=Integer.parseInt(jyoutai.substring(11,13));
			 int minute=Integer.parseInt(jyoutai.substring(14,16));
			 Calendar c=Calendar.getInstance();
			 // Seconds are set to 0 by the set call below and milliseconds here. The same page
			 // therefore always gives the same novel_update, which get_download_list compares
			 // exactly against its cached value.
			 c.set(Calendar.MILLISECOND,0);
			 c.set(year, month, day,hour,minute,0);
			 bi.novel_update=c.getTimeInMillis();
		 }catch(Exception e){
			 System.out.println("get update error 10:"+jyoutai+" "+e);
			 return -1;
		 }		
		 //文字数
		 sindex=ptxt.indexOf("文字数</th>");
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex=ptxt.indexOf("class=\"data\">",sindex);
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex+=13;
		 eindex=ptxt.indexOf("文字</td>",sindex);
		 if(eindex<0){
			 System.out.println("not found jyoutai2");
			 return -1;  
		 }
		 // The digits before 文字</td> are parsed after removing spaces and thousands commas, so
		 // "12,345" gives 12345. This parse is outside any try, so a non-numeric value throws
		 // NumberFormatException out of the method.
		 bi.novel_length=Integer.parseInt(ptxt.substring(sindex, eindex).replaceAll(" ","").replaceAll(",", ""));
		 //総合評価
		 sindex=ptxt.indexOf("総合評価</th>");
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex=ptxt.indexOf("class=\"data\">",sindex);
		 if(sindex<0){
			 System.out.println("not found jyoutai");
			 return -1; 
		 }
		 sindex+=13;
		 eindex=ptxt.indexOf("pt</td>",sindex);
		 if(eindex<0){
			 System.out.println("not found jyoutai2");
			 return -1;  
		 }
		 // Same parse for the point total before pt</td>; it also throws on non-numeric text.
		 bi.all_point=Integer.parseInt(ptxt.substring(sindex, eindex).replaceAll(",", "").replaceAll(" ", ""));
		 tag_access.set_tag_string(ptxt,bi,false);
		 
		 //最初に立っているタグのビットをジャンルにする
		 bi.genre=15;
		 for(int i=1;i<15;i++){
			 if(((bi.tag_num[0]>>i)&1)!=0){
				 bi.genre=i;
				 break;
			 }
		 }
		return 1;
	}
	 
	 
	 
	 /**
	  * Runs the full get_sakuhin_info parse, including both page fetches.
	  */
	 static int get_arasuji(book_info bi){
		return get_sakuhin_info(bi);
	 }
	 
	 
	 /**
	  * Also delegates to the full parse, so synopsis and serial status are refreshed together.
	  */
	 static int get_rensai(book_info bi){
		return get_sakuhin_info(bi);
	 }

	 static String[] get_ncode_download_page(String save_path,String ncode){
		//作品情報のリストを返す
		//0:ダミーURL
		//1:タイトル
		//2:作者名
		//3:あらすじ
		//4:作者ID
		 System.out.println("get ncode downoad page serv:"+save_path+" "+ncode);
			// A fresh book_info is filled so the caller's data is untouched. Any parse failure
			// returns null rather than a partial array.
			book_info bi=new book_info();
			bi.ncode=ncode;
			int ret=get_sakuhin_info(bi);
			if(ret<0){
				System.out.println("get ncode downoad page error:"+ncode);
				return null;
			}
		 String[] ptxt=new String[5];
		 ptxt[0]="dummy_url";
		 ptxt[1]=bi.title;//タイトル
		 ptxt[2]=bi.writter;//作者名
		 ptxt[3]=bi.info_text;//あらすじ
		 ptxt[4]=bi.writter_id;
		 return ptxt;
	 }
	
	
	 /**
	  * Parses one story-index page. It may set url_list slot 1 to a cover image URL, and it
	  * appends one "storyId update<TAB>title" entry per episode link. Strings are immutable, so
	  * the extended summary string is returned and the caller must keep it.
	  */
	 static String get_download_list_sub(String ptxt,ArrayList<String> url_list,String space){
			int sindex=0;
			int eindex=0;
			int sindex2=0;
			int eindex2=0;
			int hajime;
			int owari=0;
			
			
			sindex=ptxt.indexOf("<img src=\"https://img-i.akatsuki-novels.com/");
			if(sindex>0){
				// 44 is the length of the image-tag prefix up to the host's trailing slash. The
				// closing quote is searched from there, and lastIndexOf then finds the opening
				// quote. The text between them is the full image URL.
				eindex=ptxt.indexOf("\"",sindex+44);
				if(eindex>0){
					sindex=ptxt.lastIndexOf("\"",eindex-1);
					if(sindex>0){
						url_list.set(1, ptxt.substring(sindex+1, eindex));
					}
				}
			}
			
			while(true){
				 sindex=ptxt.indexOf("<a href=\"/stories/view/",owari);
				 if(sindex<0){
					 break;
				 }
				 eindex=ptxt.indexOf("/novel_id~",sindex);
				 if(eindex<0){
					 break;
				 }
				 // 23 is the length of <a href="/stories/view/, so story_id is the path segment
				 // before /novel_id~.
				 String story_id=ptxt.substring(sindex+23,eindex);
				 
				 sindex2=ptxt.indexOf("\">",eindex);
				 if(sindex2<0){
					 break;
				 }
				 eindex2=ptxt.indexOf("</a>",sindex2+2);
				 if(eindex2<0){
					 break;
				 }
				 String title=ptxt.substring(sindex2+2, eindex2);
				 
				 
				 hajime=ptxt.indexOf("class=\"font-s\">", eindex2);
				 if(hajime<0) break;
				 // owari also serves as the search start for the next link, so each pass moves
				 // past the date cell it just read.
				 owari=ptxt.indexOf("&nbsp;</td>",hajime+15);
				 if(owari<0) break;
				 String update=ptxt.substring(hajime+15, owari).replaceAll(" ","");
				 
				 url_list.add(story_id+" "+update+"\t"+title);
				 // The first 10 list slots are header fields, so size()-10 is the 1-based episode
				 // number. With 10 header slots, the first episode makes size 11 and appends " 1
				 // <date>".
				 space+=" "+(url_list.size()-10)+" "+update;
				 
				// Caps the list at about 20000 entries to bound memory when a page repeats
				// markers.
				if(url_list.size()>20000){
					break;
				}
			}
			
			return space;
	 }
	 
	 /**
	  * Looks up the stored book_info for this ncode and derives its episode-list cache filename
	  * from it.
	  */
	 static String get_filename(String ptxt){
		book_info bi=file_db_access.get_book_info(ptxt, mhenv_ymo.context);
		return book_info.get_list_filename(bi);
	 }
	 

	 /**
	  * Reads a file written by save_dlist and splits it on NUL characters. Text after the last NUL
	  * is dropped. A missing file makes new String throw, which returns null. Five or fewer
	  * entries also returns null, because callers read header slots such as 3 and 5.
	  */
	 static String[] load_dlist(String filename){
		 if(filename==null){
			 return null;
		 }
		 byte[] bb=sd_access.read_data(filename);
		 String space;
		 try {
			space=new String(bb);
		} catch (Exception e) {
			System.out.println(".list encode error:");
			e.printStackTrace();
			return null;
		}
		ArrayList<String> url_list=new ArrayList<String>();
		int sindex=0;
		int eindex=0;
		while(true){
			eindex=space.indexOf("\0",sindex);
			if(eindex<0){
				break;
			}
			url_list.add(space.substring(sindex, eindex));
			sindex=eindex+1;
		}
		if(url_list.size()<=5){
			return null;
		}
		String[] ptxt=new String[url_list.size()];
		for(int i=0;i<url_list.size();i++){
			ptxt[i]=url_list.get(i);
		}
		return ptxt;
	 }
	 
	 /**
	  * Writes each entry followed by a NUL, the exact format load_dlist splits, encoded as UTF-8.
	  */
	 static void save_dlist(String filename,String[] list){
		 if(filename==null){
			 return ;
		 }
		 StringBuffer sbuff=new StringBuffer();
		 for(int i=0;i<list.length;i++){
			 sbuff.append(list[i]+"\0");
		 }
		 sd_access.write_data(filename,UtfToByte.getUtf8(sbuff.toString()));
	 }
	 
	 static String[] get_download_list(book_info bi,String writter_name){
			//0:dummy_url 1:表紙絵URL 3:最終投稿日 5:各話番号と更新日 10以降:各話のIDと更新日とタイトル
		    System.out.println("get download list :"+bi.ncode);
		    // Parsing into a temporary book_info gives the current last-post time without
		    // overwriting the caller's fields.
		    book_info bi_tmp=new book_info();
		    bi_tmp.ncode=bi.ncode;
		    int ret=get_sakuhin_info(bi_tmp);
			if(ret<0){
				System.out.println("get ncode downoad page error in get list:"+bi.ncode);
				return null;
			}

			//更新されていなければ保存済みのリストを返す
			String filename=get_filename(bi.ncode);
			if(filename!=null){
				File f=new File(filename);
				if(f.exists()){
					String[] url_list=load_dlist(filename);
					if(url_list!=null){
						try {
							// Slot 3 holds novel_update as decimal millis. An equal value means no
							// new post since the list was cached, so the stored list is returned
							// without fetching any index page. A parse error falls through to a
							// full rebuild.
							long u=Long.parseLong(url_list[3]);
							if(u==bi_tmp.novel_update){
								System.out.println("akatsuki no update ret before");
								return url_list;
							}
						} catch (Exception e) {
							System.out.println("get update file error:");
							e.printStackTrace();
						}
					}
				}
			}
			
			
		    String target_ncode=get_ncode(bi.ncode);
			String base_url="https://www.akatsuki-novels.com/stories/index/novel_id~"+target_ncode;
			ArrayList<String> url_list=new ArrayList<String>();
			// Reserves the 10 header slots that get_download_list_sub and the final assignments
			// fill. Episode entries always start at index 10.
			for(int i=0;i<10;i++){
				url_list.add("");
			}
			 
			 String space="";
			 int page_num=1;
			// Fetches at most 699 index pages. Page 1 has no /page~ suffix.
			while(page_num<700){
				String page_url;
				if(page_num==1){
					 page_url="https://www.akatsuki-novels.com/stories/index/novel_id~"+target_ncode;
				}else{
					 page_url="https://www.akatsuki-novels.com/stories/index/novel_id~"+target_ncode+"/page~"+page_num;
				}
				//cookie設定
				 synchronized(cookie_eve){
				     cookie_eve.clear();
				     cookie_eve.put("CakeCookie[ALLOWED_ADULT_NOVEL]","on");
				 }
				 byte[] page_data=http_access.get_url_page_cookie_type2(page_url,"GET",null,cookie_eve,null,true);
				 if(page_data==null) {
					 //一旦待つ。待ってリトライ
					 System.out.println("download error.retry after wait:"+page_url);
					 // One retry after 4 seconds. A second failure abandons the whole list and
					 // returns null, without caching.
					 try{Thread.sleep(4000);}catch(Exception e){}
					 System.out.println("retry download:"+page_url);
					 page_data=http_access.get_url_page_cookie_type2(page_url,"GET",null,cookie_eve,null,true);
					 if(page_data==null){
						 System.out.println("get download list error:"+page_url);
						 return null;
					 }
				 }
				String ptxt;
				try {
					ptxt=new String(page_data,"UTF-8");
				} catch (Exception e) {
					System.out.println("get ncode page error:"+e);
					return null;
				}
				int org_cnt=url_list.size();
				space=get_download_list_sub(ptxt,url_list,space);
				//次ページがあるか確認
				if(url_list.size()<=org_cnt){
					break;
				}
				// Stops when neither the next-page nor the last-page label appears in the HTML.
				if(ptxt.indexOf("次ページ")<0 && ptxt.indexOf("最終ページ")<0){
					break;
				}
				System.out.println("page:"+page_num);
				page_num++;
			}
		 
			int ix=url_list.size();
			String[] ptxt=new String[ix];
			for(int i=0;i<ix;i++){
				ptxt[i]=url_list.get(i);
			}
			// Slot 1 keeps the cover URL or "" from the sub-parser. Slots 3 and 5 carry the
			// timestamp and summary. Slots 2, 4 and 6 to 9 stay empty.
			ptxt[0]="dummy_url";
			ptxt[3]=""+bi_tmp.novel_update;
			ptxt[5]=space;
			
			System.out.println("download count:"+url_list.size()+" hyousi:"+ptxt[1]);
			
			save_dlist(get_filename(bi.ncode),ptxt);
			
			return ptxt;
	 }
	 
	 /**
	  * Replaces each protocol-relative inline image tag with an Aozora illustration marker naming
	  * a local file. The image is downloaded next to savepath under a name built from
	  * novel_ncode[7], ncode and the URL's last segment. Any failure returns the text as converted
	  * so far.
	  */
	 static String change_img(String ptxt,String ncode,String wid,String savepath){
		 int seek;
		 int eindex=0;
		 int eindex2=0;
		 int sindex;
		 String dirname;
		 String filename;
		 //セーブフォルダ名取得
		 seek=savepath.lastIndexOf("/");
		 if(seek<0) return ptxt;
		 dirname=savepath.substring(0, seek);
			
			wid=get_ncode(wid);
			while(true){
				// The search always restarts at the beginning. The loop ends because each pass
				// cuts out the tag it found.
				sindex=ptxt.indexOf("<img src=\"//img-i.akatsuki-novels.com/");
				if(sindex<0) break;
				
				eindex=ptxt.indexOf("//img-i.akatsuki-novels.com/",sindex);
				if(eindex<0) {
					System.out.println("change sasie error 5");
					return ptxt;
				}
				eindex2=ptxt.indexOf("\"",eindex);
				if(eindex2<0) {
					System.out.println("change sasie error 0");
					return ptxt;
				}
				String url="https:"+ptxt.substring(eindex,eindex2);
				
				seek=url.lastIndexOf("/");
				if(seek<0) {
					System.out.println("change sasie error 6");
					return ptxt;
				}
				filename=novel_access.novel_ncode[7]+ncode+"_"+url.substring(seek+1);
				// Downloads to a fixed temporary name first. The file is renamed to its final name
				// only if it exists and is longer than one byte, after any old file with that name
				// is deleted.
				if(http_access.get_url_page_to_sd_location(url,dirname+"/.download_pic.jpg")<0) {
					System.out.println("sasie download error:"+url);
					return ptxt;
				}
				filename=filename.replaceAll(".jpeg",".jpg");
				String filename_after=dirname+"/"+filename;
				//ファイル名変更
					File fs=new File(dirname+"/.download_pic.jpg");
					if(fs.exists() && fs.length()>1){
						File ff=new File(filename_after);
						ff.delete();
						fs.renameTo(ff);
					}
					
				
				eindex=ptxt.indexOf("/>",sindex);
				if(eindex<0) {
					System.out.println("change sasie error 7");
						return ptxt;
					}
				String head=ptxt.substring(0, sindex);
				// The tag text up to its closing /> is swapped for ［＃挿絵（filename）入る］, which refers
				// to the renamed file in the same directory as the text.
				ptxt=head+"［＃挿絵（"+filename+"）入る］"+ptxt.substring(eindex+2);
			}
		 return ptxt;
	 }
	 
	 static String change_aozora(String ptxt){
		 // ※ must be escaped first. Every later replacement inserts a ※, and running this line
		 // afterwards would wrap those inserted marks again.
		 ptxt=ptxt.replaceAll("※", "※［＃米印、1-2-8］");
		 ptxt=ptxt.replaceAll("《", "※［＃始め二重山括弧、1-1-52］");
		 ptxt=ptxt.replaceAll("》", "※［＃終わり二重山括弧、1-1-53］");
		 ptxt=ptxt.replaceAll("｜", "※［＃縦線、1-1-35］");
		 
		 return ptxt;
	 }

	 /**
	  * Appends episodes starting at down_pos to save_path and returns 1, or returns -1 on a parse,
	  * fetch or write error. ptxt is the list from get_download_list, with episodes from index 10.
	  * After each episode, progress is stored in both down_info and the database, so a later call
	  * with a positive down_pos resumes there.
	  */
	 static int download_txt(String save_path,String proc,String[] ptxt,int down_pos,String space,String hyousi,String ncode_or,
			 int last_wid,int last_kou,Context context,c_notification up_not){
		 
		 
		    book_info bi=file_db_access.get_book_info(ncode_or, mhenv_ymo.context);
		    if(bi==null){
		    	System.out.println("not found bi:"+ncode_or);
		    	return -1;
		    }
			int max_kou_eve=bi.download_num;
			int max_kou=bi.max_num;
			boolean max_dhown_flag=false;
			// Records whether the stored download count was exactly one below max_num before this
			// run; the line_max update at the end uses this flag.
			if(max_kou>0 && max_kou_eve+1==max_kou){
				max_dhown_flag=true;
			}
			
			if(down_pos>0){
				if(bi!=null){
					down_info dbt_int=book_info.load_down_info(bi);
					if(dbt_int!=null){
						bi.download_num=dbt_int.download_num;
						// A positive down_pos is replaced by the count saved in down_info, which
						// is the number of episodes already written. That count also becomes the
						// index of the next episode to fetch.
						down_pos=dbt_int.download_num;
						file_db_access.set_download_num(ncode_or, dbt_int.download_num, mhenv_ymo.context);
					}
				}
			}
			int start_pos=down_pos;
			if(start_pos<0){
				start_pos=0;
			}
			
			// Snapshot of page count, line_max and download count before downloading, used for the
			// line_max scaling at the end.
			int max_page=bi.max_num;
			int max_lmax=bi.line_max;
			int max_dnow=bi.download_num;
			
			
			byte[] data;
			 
			 int seek=save_path.lastIndexOf("/");
				if(seek<0)seek=0;
				String subindex_filename=save_path.substring(0, seek)+"/.sub_index_"+ncode_or;
				ArrayList<novel_access.sub_index_item> sub_index=new ArrayList<novel_access.sub_index_item>();
				
				// On a fresh start (down_pos 0), the previous text is copied to .old_text only
				// when a sub-index was loaded and the text exists. A negative down_pos removes any
				// leftover .old_text, so every episode is fetched.
				if(down_pos==0){
					if(novel_access.load_sub_index(subindex_filename,sub_index)<0){
						System.out.println("sub_index load error:"+subindex_filename);
					}
					if(sub_index.size()>0 && sd_access.exist_file(save_path)==1){
						sd_access.file_copy(save_path, save_path+".old_text");
					}
				}else if(down_pos<0){
					sd_access.del_file(save_path+".old_text");
				}
				boolean old_file_exist=false;
				if(new File(save_path+".old_text").exists()){
					old_file_exist=true;
				}
		 
	     String rev_filename="";
		 //エピソードの分だけループ
		 for(int i=start_pos+10;i<ptxt.length && mhenv_ymo.download_stop==0;i++){
			
			up_not.set_notifi(space+"【"+hyousi+"】", "ダウンロードしています("+(i-10+1)+"/"+(ptxt.length-10)+")");
			
			boolean add_fret;
			// Episode index 10 is the first episode. It overwrites the file rather than appending,
			// and it clears the stored keyword so the first heading line is always emitted.
			if(i==10){
				add_fret=false;
				file_db_access.set_key_word(ncode_or, "",context);
			}else{
				add_fret=true;
			}
			
			//各話のIDと更新日を取り出す
			String ncode=get_ncode(ncode_or);
			String story_id;
			String upd_date;
			try{
				// Entries look like "storyId date<TAB>title". Without a space, substring(0,-1)
				// throws and the method returns -1. Without a tab, the date is null and the
				// episode can never match the sub-index.
				int sp=ptxt[i].indexOf(" ");
				story_id=ptxt[i].substring(0, sp);
				int tab=ptxt[i].indexOf("\t", sp+1);
				if(tab<0){
					upd_date=null;
				}else{
					upd_date=ptxt[i].substring(sp+1, tab);
				}
				System.out.println("kousin:"+upd_date);
			}catch(Exception e){
				System.out.println("page error:"+ptxt[i]);
				return -1;
			}
			String page_url="https://www.akatsuki-novels.com/stories/view/"+story_id+"/novel_id~"+ncode;
			
			byte[] data2=null;
			boolean need_down=true;
			//更新ダウンロードチェック
			if(old_file_exist){
				try{
					// Sub-index entry i-10 belongs to the same episode. If its date equals this
					// episode's date, the bytes at start/len are reused from .old_text. A missing
					// entry throws, is caught, and leads to a download.
					novel_access.sub_index_item si=sub_index.get(i-10);
					System.out.println("sub_index:"+si.start+" "+si.len+" "+si.date
							+" :::"+upd_date);
					if(si.date.equals(upd_date)){
						data2=sd_access.read_file(save_path+".old_text", si.start, si.len);
						need_down=false;
					}else{
						System.out.println("un match sub_index");
					}
				}catch(Exception e){
					System.out.println("sub_index info nothing:"+(i-10));
				}
			}
			
			System.out.println("kou:"+(i-10)+" download:"+need_down+"  old_text:"+old_file_exist);
			
			
			if(need_down || data2==null){
				synchronized(cookie_eve){
					cookie_eve.clear();
				    cookie_eve.put("CakeCookie[ALLOWED_ADULT_NOVEL]","on");
				}
				data=http_access.get_url_page_cookie_type2(page_url, "GET",null,cookie_eve, null, true);
				if(data==null){
					//一旦待つ。待ってリトライ
					System.out.println("download error.retry after wait:"+page_url);
					try{Thread.sleep(4000);}catch(Exception e){}
					System.out.println("retry download:"+page_url);
					data=http_access.get_url_page_cookie_type2(page_url, "GET",null,cookie_eve, null, true);
					if(data==null) {
						System.out.println("get error:"+page_url);
						System.out.println("retry error");
						return -1;
					}
				}
				String story;
				try {
					story=new String(data,"utf-8");
				} catch (Exception e) {
					System.out.println("decode error:"+e);
					return -1;
				}
				
				if(story.length()<10){
					System.out.println("sakuhin not exist:"+ncode);
					return -1;
				}
				int index1=story.indexOf("<div style=\"height: 10px;\">&nbsp;</div>");
				if(index1<0) {
					System.out.println("sep1 not found");
					return -1;
				}
				// When a right-aligned div sits between the start marker and the paging div, the
				// body starts after that div's closing tag (+6 for </div>).
				int index3=story.indexOf("<div style=\"width:100%;text-align:right;\">",index1);
				if(index3>=0){
					index3=story.indexOf("</div>",index3);
					if(index3>=0) 
						index3+=6;
				}
				int index2=story.indexOf("<div class=\"paging_for_view\">",index1);
				if(index2<0) {
					System.out.println("sep2 not found");
					return -1;
				}
				if(index3>index1 && index3<index2){
					index1=index3;
				}
				story=story.substring(index1,index2);
				
				index1=story.indexOf("<h2>");
				// Only an <h2> within the first 100 characters counts as the episode header. Its
				// converted text is split at the first newline into a first line and the rest.
				if(index1>=0 && index1<100){
					index2=index1+4;
					index1=story.indexOf("</h2>",index2);
					if(index1>=0){
						String header=story.substring(index2,index1);
						index1+=5;
						htmlConvert hc=new htmlConvert();
						String header_aozora=hc.format_aozora(header,"");
						if(header_aozora==null) header_aozora="a null";
						String aozora=novel_access.del_aozora(header_aozora);
						index2=aozora.indexOf("\n");
						if(index2>0){
							String header1=aozora.substring(0, index2);
							String header2=aozora.substring(index2+1);
							book_info kaime=file_db_access.get_book_info(ncode_or,context);
							// The first line is emitted as <h1> only when it differs from the
							// keyword stored for the previous episode. The new value is then
							// saved, so a repeated first line appears once.
							if(kaime.keyword!=null && kaime.keyword.equals(header1)){
								story="<h2>"+header2+"</h2>"+story.substring(index1);
							}else{
								file_db_access.set_key_word(ncode_or, header1,context);
								story="<h1>"+header1+"</h1><br><h2>"+header2+"</h2>"+story.substring(index1);
							}
						}
					}
				}
					story=change_img(story,ncode,bi.writter_id,save_path);
					story=change_aozora(story);

					//前書きを取得しておく
					String maegaki="";
					String mae_org="";
					index1=story.indexOf("<div><b>前書き</b></div>");
					if(index1>=0){
						// 21 is the length of the 前書き marker div, so this finds the closing </div>
						// of the note content. Text before the marker is kept in mae_org, and the
						// body resumes after that closing tag.
						index2=story.indexOf("</div>",index1+21);
						if(index2>0){
							maegaki=story.substring(index1, index2);
							mae_org=story.substring(0, index1);
							story=story.substring(index2+6);
						}
				    }

					//後書きを取得しておく
					String gogaki="";
					index1=story.indexOf("<div><b>後書き</b></div>");
					if(index1>=0){
						index2=story.indexOf("</div>",index1+21);
						if(index2>0){
							gogaki=story.substring(index1, index2);
							story=story.substring(0, index1);
						}
				    }
					
					htmlConvert hc=new htmlConvert();
					String shokika=hc.format_aozora(story,"");
					if(shokika==null){
						System.out.println("format html error:"+ptxt[i]);
						shokika="★★★format error"+shokika;
					}
					
					if(maegaki.length()>0){
						// The foreword is wrapped in Aozora indent, small-text and box annotations
						// and placed before the body. The afterword below gets the same wrapping
						// after it.
						shokika="［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n"+hc.format_aozora(maegaki, "")+"\n［＃ここで罫囲み終わり］\n"
							+"［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n"+shokika;
					}
					
					if(gogaki.length()>0){
						shokika=shokika+"［＃ここから２字下げ］［＃ここから２段階小さな文字］［＃ここから罫囲み］\n"+hc.format_aozora(gogaki, "")+"\n［＃ここで罫囲み終わり］\n"
							+"［＃ここで小さな文字終わり］［＃ここで字下げ終わり］\n";
					}
					
					if(mae_org.length()>0){
						mae_org=hc.format_aozora(mae_org, "");
						shokika=mae_org+shokika;
					}
					
					//最初の話には題名と作者名も乗せる
					if(i==10){
						// The first episode is preceded by the title and by the author, raised
						// three characters from the bottom.
						shokika=hc.change_aozora(bi.title)+"\n\n［＃地から３字上げ］"+hc.change_aozora(bi.writter)+"\n\n"+shokika;
						// A cover URL longer than 2 characters is downloaded and saved as
						// ncode_or_<basename without extension>_hyousi.jpg beside the text. A
						// failed download is only logged, while a failed save aborts with -1.
						if((ptxt[1].length()>2)){
							//表紙絵がある場合，URL取得
							String hyousi_url_s=ptxt[1];
							byte[] data_hyousi=http_access.get_url_page(hyousi_url_s);
							if(data_hyousi==null){
								System.out.println("sasie download error:"+page_url);
							}else{
								//表紙絵ファイル名作成
								int seek2=save_path.lastIndexOf("/");
								String dirname;
								if(seek2>=0){
									dirname=save_path.substring(0, seek2+1);
								}else{
									dirname="/";
								}
								
								seek2=hyousi_url_s.lastIndexOf("/");
								if(seek2>=0){
									hyousi_url_s=hyousi_url_s.substring(seek2+1);
								}

								seek2=hyousi_url_s.lastIndexOf(".");
								if(seek2>0){
									hyousi_url_s=hyousi_url_s.substring(0,seek2);
								}
								String hyousi_filename=ncode_or+"_"+hyousi_url_s+"_hyousi.jpg";
								String hyousi_path=dirname+hyousi_filename;
								if(novel_access.write_data(hyousi_path,data_hyousi,false)<0){
									System.out.println("sasie save error:"+hyousi_path);
									return -1;
								}
								shokika="［＃挿絵（"+hyousi_filename+"）入る］"+shokika;
							}
						}
						
					}
					
					// A form feed (0x0C) between blank lines ends each episode.
					shokika+="\n"+(char)0x000c+"\n\n";
					try {
						data2=UtfToByte.getUtf8(shokika);
					} catch (Exception e) {
						System.out.println("encode error:"+e);
						return -1;
					}
		}
		
		if(!add_fret){
			if(mhenv_ymo.rev_up_save && sd_access.exist_file(save_path)==1){
					// When revision saving is on, the existing text is renamed before the first
					// episode overwrites it. For example, book.txt becomes
					// book_revYYYYMMDDhhmmss.txt, and that name is passed to check_rev_save at the
					// end.
					int p1=save_path.lastIndexOf(".txt");
					if(p1>0){
						String target_rename=save_path.substring(0,p1);
						Calendar cc=Calendar.getInstance();
						String nowname=
							 novel_access.getnum(cc.get(cc.YEAR),4)+
							 novel_access.getnum(cc.get(cc.MONTH)+1,2)+
							 novel_access.getnum(cc.get(cc.DATE),2)+
							 novel_access.getnum(cc.get(cc.HOUR_OF_DAY),2)+
							 novel_access.getnum(cc.get(cc.MINUTE),2)+
							 novel_access.getnum(cc.get(cc.SECOND),2);

							 rev_filename=target_rename+"_rev"+nowname+".txt";
							 sd_access.change_file_name(save_path,rev_filename );
					}
			}
		}
		int ret2=novel_access.write_data(save_path, data2,add_fret);
		if(ret2<0){
			System.out.println("sd writte error:"+save_path);
			if(bi!=null){
				// A write failure records -1 as the download count in both down_info and the
				// database.
				bi.download_num=-1;
				book_info.save_down_info(bi);
			}
			file_db_access.set_download_num(ncode_or, -1, mhenv_ymo.context);
			return -1;
		}

		//subレコード書き込み
		String sub_info;
		if(upd_date==null){
			upd_date="non";
		}
		if(upd_date.length()<0){
			upd_date="non";
		}
		byte[] utf_data;
		// Appends "episodeIndex byteLength date" to the sub-index. A later run rebuilds byte
		// offsets from these lengths to reuse unchanged episodes. Episode 0 truncates the file
		// because add_fret is false.
		sub_info=(i-10)+" "+data2.length+" "+upd_date+" "+"\n";
		try {
			utf_data=UtfToByte.getUtf8(sub_info);
			ret2=novel_access.write_data(subindex_filename, utf_data,add_fret);
			if(ret2<0){
				System.out.println("sub index write error:"+subindex_filename);
			}
		} catch (Exception e1) {
			System.out.println("sub_info write error:"+subindex_filename);
			e1.printStackTrace();
		}
		
		if(bi!=null){
			// i-10+1 is the number of episodes now written, which is also where a resumed run
			// continues.
			bi.download_num=i-10+1;
			book_info.save_down_info(bi);
		}
		file_db_access.set_download_num(ncode_or, i-10+1, mhenv_ymo.context);
		 }
		
		//line_max 自動変更
		if(last_kou==1 || last_wid<0){
			
				book_info bis=file_db_access.get_book_info(ncode_or, mhenv_ymo.context);
				if(bis!=null){
					
					if(max_page>0 && max_dnow<bis.download_num){
						try {
							if(max_dnow<=0 || bis.line_max<=0 || (max_kou>=bis.max_num && max_dhown_flag==true)){
								//この場合は変更しない
							}else{
								// Scales line_max by the share of new episodes, using integer
								// arithmetic. With max_lmax 1000, max_page 50 and the count going
								// from 50 to 52: 1000 + 2*1000/50 + 1 = 1041. The max_page>0 check
								// above prevents division by zero.
								file_db_access.set_line_max(ncode_or, max_lmax+(bis.download_num-max_dnow)*max_lmax/max_page+1, mhenv_ymo.context);
							    System.out.println("auto download line_max change:"+max_lmax+"→"
							    		+(max_lmax+(bis.download_num-max_dnow)*max_lmax/max_page+1));
							}
						} catch (Exception e) {
							System.out.println("download change line error:"+max_lmax+" "+max_page+" "+max_dnow);
						}
					}else{
						System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+max_lmax+" →"+bis.line_max);
					}
				}
		}
		 
		// The copied previous text is always removed at the end, including when download_stop
		// ended the loop early.
		sd_access.del_file(save_path+".old_text");
		novel_access.check_rev_save(save_path, rev_filename);
		return 1;
	 }


	 /**
	  * Posts the author name to the search form and reads the keyword token from the result. It
	  * then pages through up to 49 result pages and collects the novel_ncode[7]-prefixed codes of
	  * listings whose author text equals target_name exactly. Returns null only if the first
	  * request fails, and otherwise a possibly empty array.
	  */
	 static String[] get_writter_search_list(String target_name,book_info bi,int wid){

			ArrayList<String> url_list=new ArrayList<String>();

			//作者名で検索フォームに投稿する
		 HashMap<String, String> s_data=new HashMap<String, String>();
		 s_data.put("accept-charset","utf-8");
		 byte[] data;
		
		try {
			s_data.put("data[Novel][multi_keyword]",URLEncoder.encode(target_name,"utf-8"));
		} catch (Exception e) {
			System.out.println("name encode error:"+target_name);
			return null;
		}
			String base_url="https://www.akatsuki-novels.com/novels/index/";
				data=http_access.get_url_page_post(base_url, s_data, null,true);
			String ptxt;
			if(data==null){
				System.out.println("page load error:"+base_url);
				return null;
			}
			try {
				ptxt = new String(data,"utf-8");
			} catch (Exception e) {
				System.out.println("decode error:"+e);
				return null;
			}
			String target_id;
			int start_pos=ptxt.indexOf("multi_keyword~");
			if(start_pos<0){
				System.out.println("not found key word");
				return null;
			}
			// 14 skips multi_keyword~, and the token runs up to the next slash. This token, not
			// the raw name, is used in the paged URLs.
			start_pos+=14;
			target_id=ptxt.substring(start_pos, ptxt.indexOf("/",start_pos));
			
			
			for(int page=1;page<50;page++){
				
				try{
					base_url="https://www.akatsuki-novels.com/novels/index/page~"+page+"/multi_keyword~"+target_id;
				}catch(Exception e){
					System.out.println("writter name encode error:"+e);
					break;
				}
				
				//cookie設定
				 synchronized(cookie_eve){
				     cookie_eve.clear();
				     cookie_eve.put("CakeCookie[ALLOWED_ADULT_NOVEL]","on");
				 }
				data=http_access.get_url_page_cookie_type2(base_url,"GET",null,cookie_eve,null,true);
				
				if(data==null){
					System.out.println("page load error:"+base_url);
					break;
				}
				try {
					ptxt = new String(data,"utf-8");
				} catch (Exception e) {
					System.out.println("decode error:"+e);
					break;
				}
				 
				int sindex=0;
				int eindex=0;
				//このページに作品が一つもなかったか
				boolean no_title=true;
				 while(true){
					sindex=ptxt.indexOf("<strong class=\"novelTitle\">",sindex);
					if(sindex<0){
						System.out.println("break1-1");
						break;
					}
					eindex=ptxt.indexOf("href=\"/stories/index/novel_id~",sindex+27);
					if(eindex<0){
						System.out.println("break1-1");
						break;
					}
					// 30 and 18 below are the lengths of the story-link and user-link href
					// prefixes, so the indexes land on the novel id and author id.
					eindex+=30;
					sindex=ptxt.indexOf("\">",eindex);
					if(sindex<0){
						System.out.println("break1-1");
						break;
					}
					//ncodeの確認
					String ncode=novel_access.novel_ncode[7]+ptxt.substring(eindex,sindex);
					
					eindex=ptxt.indexOf("href=\"/users/view/",sindex);
					if(eindex<0){
						System.out.println("break1-1");
						break;
					}
					eindex+=18;
					sindex=ptxt.indexOf("\">",eindex);
					if(sindex<0){
						System.out.println("break1-1");
						break;
					}
					//作家名の確認
					eindex=ptxt.indexOf("</a>",sindex+2);
					if(eindex<0){
						System.out.println("break2-1");
						break;
					}
					// The raw link text is compared without HTML decoding, so names containing
					// entities only match if target_name is given in that same form.
					if(target_name.equals(ptxt.substring(sindex+2,eindex))){
						url_list.add(ncode);
					}						
					
					sindex=eindex;
					no_title=false;
				}
				
				// A page with no title blocks ends the search, as does a disabled next button.
				if(no_title){
					break;
				}
				//次ページ設定
				if(ptxt.indexOf("class=\"next disabled\"")>0){//次ページボタンがない
					break;
				}
			}
			
			int ix=url_list.size();
			String[] ret=new String[ix];
			for(int i=0;i<ix;i++){
				ret[i]=url_list.get(i);
			}
			
			
			return ret;
	}

}
