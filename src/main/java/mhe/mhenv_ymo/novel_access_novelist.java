/*
 * Scrapes works from three site hosts, picked by site index 8, 9 or 10, into book_info records and
 * downloads their pages as Aozora-formatted text. get_site and get_ncode split an ncode into its
 * site prefix and bare id, and the URL builders and every scraper use both. get_sakuhin_info is
 * the one parser of a work's page; get_download_list turns its page count into the url array that
 * download_txt walks from index 10 on. download_txt can log in first; the session is kept in the
 * static use_login and cookie calls, so the login flags must be set before it runs.
 * get_writter_search_list finds an author's works on the requested host through the member search
 * pages.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class novel_access_novelist {
    /**
     * True once a login POST has passed the response check; it stays set across downloads, so
     * later calls reuse the cookie session instead of logging in again.
     */
    static boolean use_login=false;
    static String nlist_pw="";
    static String nlist_us="";
    /**
     * Enables login; download_txt clears use_login whenever this is false.
     */
    static boolean nlist_usef = false;
/**
 * When true, download_txt also fetches the cover image on the first page and inserts it as an
 * illustration tag.
 */
static boolean novelist_hyousi=true;

    /**
     * Checks only prefixes 8 to 10 of novel_access.novel_ncode and returns the first that matches,
     * so -1 means the ncode belongs to none of these hosts.
     */
    static int get_site(String inp){
        for(int i=8;i<=10;i++){
            if(inp.startsWith(novel_access.novel_ncode[i]) ) return i;
        }
        return -1;
    }

    /**
     * Returns the ncode with its site prefix cut off, or null when get_site finds no prefix.
     */
    static String get_ncode(String inp){
        String res;
        int site=get_site(inp);
        if(site<0) return null;
        try{
            res=inp.substring(novel_access.novel_ncode[site].length());
        }catch(Exception e){
            System.out.println("ncode change error:"+inp);
            return null;
        }
        return res;
    }
    /**
     * fl and page are ignored; every page of a work maps to its single work page on the matching
     * host.
     */
    static String get_ncode_page_url(int fl,String ncode,String page){
        int site=get_site(ncode);
        if(site<0) return null;
        String ss=get_ncode(ncode);
        switch(site){
            case 8:return "https://novelist.jp/"+ss+".html";
            case 9:return "https://2.novelist.jp/"+ss+".html";
            case 10:return "https://r18.novelist.jp/"+ss+".html";
        }
        return null;
    }
    
    static String get_review_url(book_info bi){
        int site=get_site(bi.ncode);
        if(site<0) return null;
        String ss=get_ncode(bi.ncode);
        switch(site){
            case 8:return "https://novelist.jp/"+ss+".html";
            case 9:return "https://2.novelist.jp/"+ss+".html";
            case 10:return "https://r18.novelist.jp/"+ss+".html";
        }
        return null;
    }

    static String get_kansou_url(book_info bi){
        String ss=get_ncode(bi.ncode);
        int site=get_site(bi.ncode);
        if(site<0) return null;
        switch(site){
            case 8:return "https://novelist.jp/"+ss+".html";
            case 9:return "https://2.novelist.jp/"+ss+".html";
            case 10:return "https://r18.novelist.jp/"+ss+".html";
        }
        return null;
    }

    /**
     * writter_id holds the site prefix plus member id, so get_ncode strips it; the host is taken
     * from the work's ncode, and all three cases give the same member URL.
     */
    static String get_writter_url(book_info bi){
        String ss=get_ncode(bi.writter_id);
        int site=get_site(bi.ncode);
        if(site<0) return null;
        switch(site){
            case 8:return "https://novelist.jp/member.php?id="+ss;
            case 9:return "https://novelist.jp/member.php?id="+ss;
            case 10:return "https://novelist.jp/member.php?id="+ss;
        }
        return null;
    }

    /**
     * Fills bi from the work page and returns 1, or -1 as soon as any required marker is missing.
     * A null fetch result makes the String constructor throw, which the catch turns into -1.
     */
    static int get_sakuhin_info(book_info bi){
        System.out.println("get sakuhin info:"+bi.ncode);
        String url=null;
        int site=get_site(bi.ncode);
        if (site<0) return -1;
        String ss=get_ncode(bi.ncode);

        switch(site){
            case 8: url="https://novelist.jp/"+ss+".html";break;
            case 9: url="https://2.novelist.jp/"+ss+".html";break;
            case 10: url="https://r18.novelist.jp/"+ss+".html";break;
            default: return -1;
        }

        byte[] b1=http_access.get_url_page_sub(url,null,true);
        String aa;
        try{
            aa=new String(b1,"UTF-8");
        }catch(Exception e){
            System.out.println("get ncode page error:"+e);
            return -1;
        }
        int p1=aa.indexOf("<h2>");
        if(p1<0) {System.out.println("not found title");return -1;}
        int p2=aa.indexOf("</h2>",p1);
        if(p2<0) {System.out.println("not found title2");return -1;}
        // The offset 4 skips the opening h2 tag itself.
        bi.title=novel_access.convert_html(aa.substring(p1+4, p2));
    
        // Reset first so a page without a cover box leaves an empty string; get_download_list
        // passes this value on as the cover path.
        bi.tmp_str ="";
        p1=aa.indexOf("<div class=\"work_img_box\">",p2);
        if(p1>0){
            // Only the first img after the cover box is read; 10 is the length of the img src
            // prefix, so the substring is the bare src value.
            int p3=aa.indexOf("<img src=\"",p1);
            if(p3>0){
                int p4=aa.indexOf("\"",p3+10);
                if(p4<0) {System.out.println("not found title2");return -1;}
                bi.tmp_str =aa.substring(p3+10,p4);
            }
        }
    
        p1=aa.indexOf("<div class=\"work_right\">");
        if(p1<0) {System.out.println("not found writter");return -1;}
        // The 24 after the work_right div matches that div's own length, and the member-link
        // prefix searched for is also 24 characters, so p1+24 is the start of the member id.
        p1=aa.indexOf(" <a href=\"member.php?id=",p1+24);
        if(p1<0) {System.out.println("not found writter");return -1;}
            
        p2=aa.indexOf("\">",p1+24);
        if(p2<0) {System.out.println("not found writter2");return -1;}
        // The site prefix is stored with the id, so get_writter_url can strip it again with
        // get_ncode.
        bi.writter_id=novel_access.novel_ncode[site]+aa.substring(p1+24
        			,p2);
        p1=aa.indexOf("</a>",p2+2);
        if(p1<0) {System.out.println("not found writter2");return -1;}
        bi.writter=novel_access.convert_html(aa.substring(p2+2, p1));

        p1=aa.indexOf("<div class=\"work_discript\">");
        if(p1<0) {System.out.println("not found arasuji");return -1;}
        p2=aa.indexOf("</div>",p1+27);
        if(p2<0) {System.out.println("not found arasuji2");return -1;}
        // 27 is the length of the description div's opening tag; the text runs to the first
        // closing div after it.
        bi.info_text=novel_access.convert_html(aa.substring(p1+27, p2));

        // The 6-character label precedes the page count; the count runs up to the following page
        // word.
        p2=aa.indexOf("総ページ数：");
        if(p2<0) {System.out.println("not found jyoutai");return -1;}
        int p3=aa.indexOf("ページ", p2+6);
        String as=aa.substring(p2+6, p3);
        int np=0;
        try{
            // A count that fails to parse sets the length to 0, and get_download_list then returns
            // null for the work.
            np=Integer.parseInt(as);
            // one page is counted as 400 characters
            np=np*400;
        }catch(Exception e){
            System.out.println("get page error");
            np=0;
        }
        bi.novel_length=np;

        // The text from the count to the next br also holds the status; containing the completion
        // word gives novel_end 0, anything else 1, and novel_type is 1 either way.
        p3=aa.indexOf("<br />",p2+6);
        if(p3<0) {System.out.println("not found jyoutai2");return -1;}
        as=aa.substring(p2+6,p3);
        if(as.indexOf("完結")>=0){
            bi.novel_type=1;
            bi.novel_end=0;
        }else{
            bi.novel_type=1;
            bi.novel_end=1;
        }
    
        // The 8-character prefix is the p tag plus the update label; the date is then read at
        // fixed offsets, e.g. year at 0-4, month at 5-7, seconds at 17-19.
        p2=aa.indexOf("<p>更新日時：");
        if(p2<0) {System.out.println("not found kousinbi");return -1;}
        p3=aa.indexOf("<br />",p2+8);
        if(p3<0) {System.out.println("not found kousinbi2");return -1;}
        try{
            as=aa.substring(p2+8,p3);
            System.out.println("date:"+as);
            int year = Integer.parseInt(as.substring(0, 4));
    	    // Calendar months are zero-based, so a page month of 03 is stored as 2.
    	    int mon=Integer.parseInt(as.substring(5, 7))-1;
    	    int date=Integer.parseInt(as.substring(8, 10));
    	    int hh=Integer.parseInt(as.substring(11, 13));
    		int mm=Integer.parseInt(as.substring(14, 16));
    		int sec=Integer.parseInt(as.substring(17, 19));
    		Calendar r_cal=Calendar.getInstance();
    		// Milliseconds are cleared so the same page date always gives the same novel_update
    		// value.
    		r_cal.set(Calendar.MILLISECOND,0);
    		r_cal.set(year,mon,date,
    	        hh,mm,sec);
    		bi.novel_update=r_cal.getTimeInMillis();

         }catch(Exception e){
            System.out.println("get update error 10:"+as+" "+e);
            return -1;
        }

        p1=aa.indexOf("<div class=\"work_tag\">");
        if(p1<0) {System.out.println("not found kousinbi");return -1;}
        p2=aa.indexOf("</div>",p1+22);
        if(p2<0) {System.out.println("not found kousinbi2");return -1;}
        // Each closing anchor before the tag div's end marks one tag, whose name is the text after
        // the last quote-angle before it; a tag whose name sits before pp stops the loop.
        int pp=p1+22;
        String taglist="";
        while(pp<p2){
            p1=aa.indexOf("</a>",pp);
            if(p1<0||p1>=p2) break;
            p3=aa.lastIndexOf("\">", p1);
            if(p3<0||p3<=pp) break;
            String tagname=aa.substring(p3+2,p1);
            // Prepending reverses page order: tags A then B give the list "B A ".
            taglist=tagname+" "+taglist;
            pp=p1+1;
        }
        if(taglist.length()>0)
            bi.info_text = "タグ:"+novel_access.convert_html(taglist)+"\n\n"+bi.info_text;
        bi.all_point=0;
        // Tags are derived from info_text, which now starts with the tag line; all_point is zeroed
        // first.
        tag_access.set_tag_string(bi.info_text, bi,false);
        return 1;
    }

    static int get_arasuji(book_info bi)
   {
    return get_sakuhin_info(bi);
   }


    /**
     * Same as get_sakuhin_info, but a successful parse also sets genre 15 and adds tag 15.
     */
    static int get_rensai(book_info bi)
    {
        int res=get_sakuhin_info(bi);
        if(res>0){
            bi.genre=15;
            tag_access.set_tag(bi,15, true,false);
        }
        return res;
    }

    /**
     * service is only logged; the result is dummy_url, title, author, description and prefixed
     * author id, or null when the parse fails.
     */
    static String[] get_ncode_download_page(String service,String ncode){
        String[] res;
        System.out.println("get ncode download page serv:"+service+" "+ncode);
        book_info bi=new book_info();
        bi.ncode=ncode;
        if(get_sakuhin_info(bi)<0){
            System.out.println("get ncode download page error:"+ncode);
            return null;
        }
        res=new String[5];
        res[0]="dummy_url";
        res[1]=bi.title;
        res[2]=bi.writter;
        res[3]=bi.info_text;
        res[4]=bi.writter_id;
        return res;
    }
    // res[0]: dummy url, res[1]: cover image path, res[5]: page/update list, res[10..]: page numbers
    static String[] get_download_list(book_info bi, String site_url)
    {
        String[] res;
    	System.out.println("get downoad list :"+bi.ncode);
        int site=get_site(bi.ncode);
        if(site<0) return null;
        if(get_sakuhin_info(bi)<0) {
            System.out.println("get ncode downoad page error:"+bi.ncode);
            return null;
        }
    	// novel_length was set to pages times 400, so dividing by 400 gives the page count back;
    	// e.g. 12 pages gives 4800, then count 12.
    	int count=bi.novel_length/400;
    	if(count<=0) return null;
    	String st2="";
    	int ii;
    	String[] url=new String[count];
    	for(ii=0;ii<count;ii++){
    		url[ii]=(""+(ii+1));
    		// Each entry appends a space, the page number and novel_update with no separator
    		// between them.
    		st2=st2+" "+(ii+1)+bi.novel_update;
    	}
    	// With count 12 the array has 22 slots, res[10] to res[21] holding "1" to "12"; slots 2 to
    	// 4 and 6 to 9 stay null.
    	res=new String[10+ii];
        for(int i=0;i<ii;i++) res[10+i]=url[i];
    	res[0]="dummy_url";
    	res[5]=st2;
        res[1]=bi.tmp_str;
    	System.out.println("downoad count:"+ii+" "+res[5]);
    	return res;
    }

    /**
     * Replaces each matching illustration link in inp with an Aozora illustration tag and saves
     * the linked image beside save_file; input is returned unchanged when save_file has no slash.
     */
    static String change_img(String inp,String title_n,String page_url,String save_file){
        String aasub,us,pre,url;
        String fn;
        int p1,p2,p3;
        pre="<a href=\"https://syosetu.org/img/user/";
        int page=save_file.lastIndexOf("/");
        if(page<0) return inp;
        String dir=save_file.substring(0, page);
            aasub=inp;
            // The match string is a fixed image-link prefix plus the bare id of page_url and a
            // slash; the loop ends when no copy of it is left in the text.
            us=pre+get_ncode(page_url)+"/";
            while(true){
                page=aasub.indexOf(us);
                if(page<0) {
                    System.out.println("change sasie error :"+us);
                    break;
                }
                // This closing marker is searched from the start of the text, not from the match,
                // and the 10 added later is its length, so the cut ends right after it.
                p3=aasub.indexOf("【挿絵表示】</a>");
                if(p3<0) {System.out.println("change sasie error 0");break;}
                // The first quote after the match opens the href; p1 is moved past it and p2 stops
                // at the closing quote, so url is the bare link.
                for(p1=page;p1<aasub.length()&&aasub.charAt(p1)!='"';p1++);
                if(p1>=aasub.length()){System.out.println("change sasie error 2");break;}
                p1++;
                for(p2=p1;p2<aasub.length()&&aasub.charAt(p2)!='"';p2++);
                if(p2>=aasub.length()){System.out.println("change sasie error 2");break;}
                url=aasub.substring(p1,p2);
                p1=url.lastIndexOf("/");
                if(p1<0) {System.out.println("change sasie error 3:"+url);break;}
                fn=novel_access.novel_ncode[4]+title_n+"_"+url.substring(p1+1);
                // The image goes to a hidden temporary file in the save folder and is renamed to
                // the final name only when it holds more than one byte; the tag is inserted even
                // if no rename happens.
                p1=http_access.get_url_page_to_sd_location(url,dir+"/.download_pic.jpg");
                if(p1<0) {System.out.println("sasie download error:"+url);break;}
                p1=dir.length();
                String fn0=fn;
                // dir ends at the last slash, so this keeps that slash and appends the image name;
                // fn0 stays the bare name for the tag.
                fn=save_file.substring(0,p1+1)+fn;
                File fs=new File(dir+"/.download_pic.jpg");
                if(fs.exists()&&fs.length()>1){
                    File fs3=new File(fn);fs3.delete();
                    fs.renameTo(fs3);
                }

                aasub=aasub.substring(0,page)
                    +"［＃挿絵（"+fn0+"）入る］"
                    +aasub.substring(p3+10);
            }
            return aasub;
    }
    /**
     * Downloads pages url[10+down_start] onward for the work site_url into save_file and returns
     * 1, or -1 on any fetch, decode, R18, cover-save or write failure. After each written page the
     * count done is saved, so a later call with down_start > 0 resumes there.
     */
    static int download_txt(
        String save_file, 
        String readed_file, 
        String[] url,
        int down_start,
        String download_mess1, 
        String download_mess3, 
        String site_url, 
        int fl,
        int endfl,
        Context context,
        c_notification cn         
     ){

    	byte[] bb;
    	String aa;
        String na;
        boolean append_f;
    	String ncode=site_url;
        int ll,p1;
        int org_max;

        int site=get_site(ncode);
        if (site<0) return -1;

    	book_info bi=file_db_access.get_book_info(ncode,mhenv_ymo.context);
    	if(bi==null){
    	    System.out.println("not found bi:"+ncode);return -1;
    	}

        int org_dl= bi.download_num;
        int last_f;
        // last_f is 1 when the stored count was one short of max_num; it feeds the line_max
        // estimate after the loop.
        if(bi.max_num>0&&org_dl+1==bi.max_num) last_f=1;
        else last_f=0;
        // On resume the saved down_info count replaces down_start; a count of -1 from an earlier
        // failed write is clamped to 0 below, restarting from the first page.
        if(down_start>0&&bi!=null){
    		down_info di=book_info.load_down_info(bi);
    		if(di!=null){
    			bi.download_num=di.download_num;
    			down_start=di.download_num;
    			file_db_access.set_download_num(ncode, di.download_num, mhenv_ymo.context);
    		}
    	}

    	if(down_start<0) down_start=0;
        org_max=bi.max_num;
        int o_line_max=bi.line_max;
        int org_downlc=bi.download_num;
        if(!novel_access_novelist.nlist_usef) use_login=false;
        //login
        if(!use_login&&novel_access_novelist.nlist_usef&&
            nlist_us.length()>0&&nlist_pw.length()>0){
                use_login=true;
            HashMap<String,String> hm=new HashMap<String,String>();
            // The url and submit values are already percent-encoded, while the password and email
            // are passed as they stand.
            hm.put("url","novelist.jp%2F");
            hm.put("pass",nlist_pw);
            hm.put("email",nlist_us);
            hm.put("submit","+%E3%83%AD%E3%82%B0%E3%82%A4%E3%83%B3+");
            bb=http_access.get_url_page_cookie("https://novelist.jp/login.php", "POST", hm,false);
            bb=http_access.get_url_page_cookie("https://novelist.jp/login.php", "POST", hm,false);
            String rr;
            try{
                rr=new String(bb,"utf-8");
            }catch(Exception e){
                System.out.println("decode error:"+e);
                return -1; 
            }
            // A reply that still shows the login prompt followed by the credential hint means the
            // login was rejected.
            p1=rr.indexOf("ログインすると、ユーザー同士の交流や様々な便利な機能が使えます");
            if(p1>0&&rr.indexOf("登録メールアドレスとパスワードでログインしてください",p1)>0) use_login=false;
            if(!use_login) System.out.println("novelist login FAILED");
             else System.out.println("novelist login PASSED");
        }

    	String alreadys="";
    	// Index i runs over url slots from 10 and stops early when download_stop becomes non-zero;
    	// the progress shows i-9 of url.length-10, e.g. 1/12 for i=10 with 22 slots.
    	for(int i=10+down_start;i<url.length&&mhenv_ymo.download_stop==0;i++){
            cn.set_notifi(download_mess1+"【"+download_mess3+"】",
                "ダウンロードしています("+(i-9)+"/"+(url.length-10)+")");

    		// Only slot 10 overwrites save_file; a resumed run starting later appends to the
    		// existing file.
    		if(i==10) append_f=false;
    		else append_f=true;

            String url10="";

            String cl="_p";
                na=get_ncode(site_url);
                String base;
                switch(site){
                    case 8: 
                    base="https://novelist.jp/";
                    break;
                    case 9: 
                    base="https://2.novelist.jp/";
                    break;
                    case 10: 
                    base="https://r18.novelist.jp/";
                    break;
                    default:  return -1;
                }
                // Each page URL is the host base, the bare id, "_p" and the page number from
                // url[i], then ".html".
                url10=base+na+
                    cl+url[i]+".html";

            if(use_login) bb=http_access.get_url_page_cookie(url10, "GET", null,true);
    	    else bb=http_access.get_url_page(url10);
        	if(bb==null){
                System.out.println("get error:"+url10);
                System.out.println("retry error");return -1;
            }
            try{
                aa=new String(bb,"utf-8");
            }catch(Exception e){
                System.out.println("decode error:"+e);
                return -1;
            }
            // Pages shorter than 10 characters are kept but get a visible warning so the text
            // shows a possible download error.
            if(aa.length()<10){
                aa+=" ★"+aa.length()+"文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
            }
            // An error page carrying all three age-restriction phrases in order aborts the whole
            // download with -1.
            p1=aa.indexOf("<h2 class=\"mb20\">エラー</h2>");
            if(p1>0){
                ll=aa.indexOf("18歳未満の方のアクセスは固くお断りします",p1);
                if(ll>0){
                    ll=aa.indexOf("あなたが18歳以上の場合",ll);
                    if(ll>0){
                        ll=aa.indexOf("設定に変更することによって閲覧できるようになり",ll);
                        if(ll>0){
                            System.out.println("R18 download error:"+ncode);
                            return -1;
                        }
                    }
                }
            }

            // The 31-character clear div marks the header; the body starts after the next closing
            // div, and anything from the last footer div on is cut.
            p1=aa.indexOf("<div class=\"clear\">&nbsp;</div>");
            if(p1>0) p1=aa.indexOf("</div>",p1+31);
            if(p1>0) aa=aa.substring(p1+6);
            p1=aa.lastIndexOf("<div class=\"work_read_footer\">");
            if(p1>0) aa=aa.substring(0,p1);

            String aozora_url=url10;
            aa=htmlConvert.change_aozora(aa);
 	    	htmlConvert hc=new htmlConvert();
            aa=hc.format_aozora(aa,"");
            if(aa==null){
            	System.out.println("format html error:"+url[i]);
            	aa="★★★format error"+aa;
            }
            if(i==10){
	    		// The first page gets the title and a right-aligned author line before the body.
	    		aa=bi.title+"\n\n［＃地から３字上げ］"+bi.writter+"\n\n"+aa;
	    		// url[1] is the cover path from get_download_list; paths of two characters or
	    		// fewer, including the empty one, skip the cover.
	    		if(url[1].length()>2&&novelist_hyousi){
                        aozora_url=base+url[1];

                        int p5=save_file.lastIndexOf("/");
                        if(p5<0){
                            System.out.println("hyousi error:"+save_file);
                            return -1;
                        }else{
                            String space=save_file.substring(0,p5+1);
                            String url2=url[1];
                            p5=url2.lastIndexOf("/");
                            if(p5>=0){
                                url2=url2.substring(p5+1);
                            }
                            // The cover file name is the last path segment without its extension,
                            // e.g. img/abc.jpg becomes abc and is saved as ncode plus
                            // _abc_hyousi.jpg next to save_file.
                            p5=url2.indexOf(".");
                            if(p5>0){
                                url2=url2.substring(0,p5);
                            }

                            System.out.println("sasie:"+aozora_url);
                            if(use_login) bb=http_access.get_url_page_cookie(aozora_url, "GET", null,true);
                            else bb=http_access.get_url_page(aozora_url);
                            if(bb==null){
                                System.out.println("sasie download error:"+url10);
                            }else{
                                String sn=ncode+"_"+url2+"_hyousi.jpg";
                                String fn=space+sn;
                                p5=novel_access.write_data(fn,bb,false);
                                if(p5<0){
                                    System.out.println("sasie save error:"+fn);
                                    return -1;
                                }
                                aa="［＃挿絵（"+sn+"）入る］"+aa;
                            }
                        }
	    		}
	    	}
                // A form feed separates pages in the saved text.
                aa=aa+"\n\f\n\n";
            try{
    		bb=aa.getBytes("utf-8");
            }catch(Exception e){
    		System.out.println("encode error:"+e);
    		return -1;
            }

            if(append_f==false) {
                // Before the first write, an existing file is renamed with a _rev suffix of year,
                // month, day, hour, minute and second, so the older text is kept; alreadys records
                // that name for check_rev_save.
                if(mhenv_ymo.rev_up_save&&(sd_access.exist_file(save_file)==1)){
                    int rev_p=save_file.lastIndexOf((".txt"));
                    if(rev_p>0){
            	        String save_file_rev=save_file.substring(0, rev_p);
                        Calendar cal=Calendar.getInstance();
                    	int ii=cal.get(Calendar.YEAR);
                            save_file_rev+="_rev"+novel_access.getnum(ii, 4);
                            ii=cal.get(Calendar.MONTH)+1;
                            save_file_rev+=novel_access.getnum(ii, 2);
                            ii=cal.get(Calendar.DATE);
                            save_file_rev+=novel_access.getnum(ii,2);
                            ii=cal.get(Calendar.HOUR_OF_DAY);
                            save_file_rev+=novel_access.getnum(ii,2);
                            ii=cal.get(Calendar.MINUTE);
                            save_file_rev+=novel_access.getnum(ii,2);
                            ii=cal.get(Calendar.SECOND);
                            save_file_rev+=novel_access.getnum(ii,2)+".txt";
                            alreadys=save_file_rev;
                            sd_access.change_file_name(save_file,alreadys);
                    }
                }
            }
            // A failed write stores -1 as the download count in both down_info and the database,
            // which a resume treats as starting over.
            if(novel_access.write_data(save_file,bb,append_f)<0){
                System.out.println("sd writte error:"+save_file);
                if(bi!=null){
                    bi.download_num=-1;
                    book_info.save_down_info(bi);
                }
                file_db_access.set_download_num(ncode,-1, mhenv_ymo.context);
                return -1;
            }
            if(bi!=null){
                // i+1-10 is the number of pages written so far, e.g. 1 after slot 10, which is
                // also the down_start a resume continues from.
                bi.download_num=i+1-10;
                book_info.save_down_info(bi);
            }
            file_db_access.set_download_num(ncode,i+1-10, mhenv_ymo.context);
    	}
    	// line_max is re-estimated only on the final call or when fl is negative.
    	if((endfl==1)||
            (fl<0))
    	{
            bi=file_db_access.get_book_info(ncode, mhenv_ymo.context);
            if(bi!=null){
                if(org_max>0&&org_downlc<bi.download_num)
                {
                    try{
                        if(org_downlc>0&&bi.line_max>0&&(org_max<bi.max_num||last_f==0)) {
                            // Lines grow in proportion to the new pages: old 1000 lines over 10
                            // pages with 2 new pages gives 1000+2*1000/10+1 = 1201.
                            int ii2=o_line_max+(bi.download_num-org_downlc)*o_line_max/org_max+1;
                            file_db_access.set_line_max(ncode,ii2, mhenv_ymo.context);
                            System.out.println("auto download line_max change:"+o_line_max+"→"+ii2);
                        }
                    }catch(Exception e5){
                        System.out.println("download change line error:"+o_line_max+" "+org_max+" "+org_downlc);
                    }
                }else{
                    System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■"+
                        o_line_max+" →"+bi.line_max);
                }
            }
        }
        novel_access.check_rev_save(save_file,alreadys);
        return  1;
    }


    /**
     * Returns the prefixed ids of works by authors matching the name on the host given by site 8
     * to 10, or null for any other site or on a failed search fetch or decode; no match gives an
     * empty array.
     */
    static String[] get_writter_search_list(String writter,
        book_info current_bi,int site)
    {
        String url;
        ArrayList<String> writter_lists=new ArrayList<String>();
        switch(site){
            case 8:break;
            case 9:break;
            case 10: break;
            default:
            return null;
        }
        try {
                writter = URLEncoder.encode(writter, "utf-8");
        } catch (Exception e) {
            System.out.println("writter name encode error:" + e);
            return null;
        }
        // The search is always sent to the main host, whatever site is asked for.
        url = "https://novelist.jp/user_search.php?mode=search&id=&name=" + writter + "&name_mf=1";
        byte[] b1 = http_access.get_url_page_sub(url, null, true);
        if (b1 == null) {
            System.out.println("page load error:" + url);
            return null;
        }

        String aa, a1;
        byte[] bb;
        int p2, p11, p12, p13;

        try {
            aa = new String(b1, "utf-8");
        } catch (Exception e) {
            System.out.println("decode error:" + e);
            return null;
        }
        p2 = 0;
        while (true) {

            p11 = aa.indexOf("<div class=\"usersearch_text_box\">", p2);
            // p2 moves past each member id, so the next search starts after the last user box
            // read.
            if (p11 <= 0) break;
            p11 = aa.indexOf("<a href=\"member.php?id=", p11);
            if (p11 < 0) break;
                // 23 is the length of the member-link prefix, so the substring is the bare member
                // id.
                p2 = aa.indexOf("\"",p11 + 23);
            if (p2 < 0) break;
            String mid=aa.substring(p11+23,p2);

             bb = http_access.get_url_page("https://novelist.jp/" + "member.php?id=" + mid);
            if (bb == null) {
                System.out.println("page load error:" + url);
                break;
            }
            try {
                a1 = new String(bb, "utf-8");
            } catch (Exception e) {
                System.out.println("decode error:" + e);
                break;
            }
            p13 = 0;
            while (true) {
                p13 = a1.indexOf("<div class=\"item_text_box\">", p13);
                if (p13 < 0) break;
                p11 = a1.indexOf("<a href=\"", p13);
                if (p11 < 0) break;
                // The first link in each item box gives the work id, its path up to ".html".
                p12 = a1.indexOf(".html", p11 + 9);
                if (p12 < 0) break;
                String id=a1.substring(p11 + 9, p12);

                // The host is read from the second link after the work link; its URL picks site 9
                // or 10 when it contains that host, else site 8.
                p11=a1.indexOf("<a href=\"",p12);
                if (p11 < 0) break;
                p11=a1.indexOf("<a href=\"",p11+9);
                if (p11 < 0) break;
                p12 = a1.indexOf("\">", p11 + 9);
                if (p12 < 0) break;

                String url2=a1.substring(p11+9,p12);
                int site2=8;
                if(url2.indexOf("https://2.novelist.jp/")>=0) site2=9;
                if(url2.indexOf("https://r18.novelist.jp/")>=0) site2=10;
                String ncode=novel_access.novel_ncode[site2]+id;
                // Only works on the requested host are kept; others are skipped but still advance
                // p13.
                if(site2==site){
                    writter_lists.add(ncode);
                    System.out.println("id:"+ncode+"@"+url2);
                }
                p13=p12;
            }
        }
        int s=writter_lists.size();
        String []idlist = new String[s];
        for(int i=0; i<s; i++) idlist[i] = writter_lists.get(i);
        return idlist;
    }
}
