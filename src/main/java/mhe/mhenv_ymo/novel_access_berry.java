/*
 * Scrapes one web novel site for book details, chapter text, illustrations and author book lists,
 * and saves chapters as formatted text files. get_sakuhin_info parses the book's desktop page into
 * a book_info: title, author, synopsis, genre, page count, status, size, update time and tags. The
 * other lookups build on it: get_download_list turns its page count into chapter slots.
 * download_txt fetches each chapter page, turns images into local files with illustration markers,
 * writes the file, and records progress after every chapter. Author search pages through matching
 * members, then collects that member's book codes with set_ncode_list.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_berry {

    /**
     * Drops as many leading characters as the prefix in novel_access.novel_ncode[12] has, without
     * checking that they match it; input shorter than the prefix makes substring throw, and null
     * is returned.
     */
    static String get_ncode(String url){
        try {
            return url.substring(novel_access.novel_ncode[12].length());
        } catch (Exception e) {
            System.out.println("ncode change error:"+url);
            return null;
        }
    }
    /**
     * Builds the mobile book page address from the stripped code; only url is read.
     */
    static String get_ncode_page_url(int type,String url,String site){
        return "https://www.berrys-cafe.jp/spn/book/n"+get_ncode(url)+"/";
    }
    static String get_review_url(book_info bi) {
        return "https://www.berrys-cafe.jp/spn/book/n"+get_ncode(bi.ncode)+"/review/";
    }
    static String get_kansou_url(book_info bi) {
        return "https://www.berrys-cafe.jp/spn/book/n"+get_ncode(bi.ncode)+"/note/";
    }
    /**
     * writter_id is stored by get_sakuhin_info as the prefix plus the member id, so stripping it
     * here leaves the bare id.
     */
    static String get_writter_url(book_info bi) {
        return "https://www.berrys-cafe.jp/spn/member/n"+get_ncode(bi.writter_id)+"/";
    }


    /**
     * Drops everything up to and including the first img tag's closing '>', including any text
     * before the tag; for example "AB<img x>CD" gives "CD". Only the first tag is handled, and
     * input with no complete tag is returned unchanged.
     */
    static String del_img_tag(String tmp){
        try {
            int img_s=tmp.indexOf("<img");
            if(img_s>=0){
                int img_e = tmp.indexOf(">", img_s);
                if(img_e>=0){
                    tmp=tmp.substring(img_e+1);
                }
            }

        } catch(Exception e){
        }

        return tmp;
    }
    /**
     * Returns 1 once every required marker is found, or -1 at the first one missing. Title,
     * author, page count, status and update date are required; genre, size and tags fall back to
     * defaults.
     */
    static int get_sakuhin_info(book_info bi){
        System.out.println("get sakuhin info:" + bi.ncode);

        String url_n = "https://www.berrys-cafe.jp/pc/book/n"+get_ncode(bi.ncode)+"/";
        byte[] page = http_access.get_url_page_sub(url_n, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja",true);

        String tmp3dt;
        try {
            // A null page makes this String constructor throw, so a failed download ends here with
            // -1.
            tmp3dt = new String(page, "UTF-8");
        } catch(Exception e){
            System.out.println("get ncode page error:"+e);
            return -1;
        }


        int dp = tmp3dt.indexOf("<div id=\"header\"");
        if(dp<0){
            System.out.println("not found title");
            return -1;
        }
        int tpos = tmp3dt.indexOf("<h1 id=\"top\"",dp);
        if(tpos<0){
            System.out.println("not found title2");
            return -1;
        }
        // 12 is the length of the h1 marker, so the search begins after it and finds the end of
        // the opening tag.
        tpos=tmp3dt.indexOf(">",tpos+12);
        if(tpos<0){
            System.out.println("not found title3");
            return -1;
        }
        int tpos2 = tmp3dt.indexOf("</h1>", tpos+1);
        if(tpos2<0){
            System.out.println("not found title4");
            return -1;
        }

        bi.title= tmp3dt.substring(tpos+1,tpos2);
        String txt5 = "";

        bi.title = bi.title.replaceAll("\n","");
        bi.title=del_img_tag(bi.title);
        bi.title = html_decode.decode_special_char(bi.title);

        // The link prefix is 67 characters long, so dp+67 is the first character of the member id.
        dp = tmp3dt.indexOf("<a href=\"https://www.berrys-cafe.jp/pc/reader/profile.htm?memberId=", tpos2);
        if(dp<0){
            System.out.println("not found writter");
            return -1;
        }
        tpos = tmp3dt.indexOf("\">", dp+67);
        if(tpos<0){
            System.out.println("not found writter2");
            return -1;
        }
        // Stored with the same prefix that get_ncode strips, which keeps writter_id in the same
        // form as ncode.
        bi.writter_id = novel_access.novel_ncode[12]+tmp3dt.substring(dp+67,tpos);


        tpos2 = tmp3dt.indexOf("</a>", tpos+2);
        if(tpos2<0){
            System.out.println("not found writter2");
            return -1;
        }

        bi.writter =  novel_access.convert_html(tmp3dt.substring(tpos+2,tpos2));

        dp = tmp3dt.indexOf("<div id=\"content\">");
        if(dp<0){
            System.out.println("not found arasuji");
            return -1;
        }
        // 18 is the length of the content div's opening tag, so the synopsis starts just after it.
        int dp_e = tmp3dt.indexOf("<div class=\"alignC\">",dp+18);
        if(dp_e<0){
            System.out.println("not found arasuji2");
            return -1;
        }

        bi.info_text = new htmlConvert().format_aozora(tmp3dt.substring(dp+18,dp_e),"");
        if(bi.info_text==null){
            bi.info_text="a null";
        }

        //collapse blank lines when most line breaks are doubled
        int ln_count = count_str(bi.info_text,"\n");
        int ln_d_count = count_str(bi.info_text,"\n\n");
        // Collapses only when lines left outside a pair number no more than the pairs; for example
        // "a\n\nb\n\nc\n" has 5 breaks and 2 pairs, and 5-4=1 <= 2, so it collapses.
        if(ln_count - ln_d_count*2 <= ln_d_count){

            bi.info_text = bi.info_text.replace("\n\n\n", "\n\n");
            bi.info_text = bi.info_text.replace("\n\n", "\n");
        }


        //get genre
        dp =tmp3dt.indexOf("ジャンル/",tpos);
        // Kept when the marker or its closing tag is missing, or when no genre text matches.
        bi.genre = 15;
        if(dp>0) {
            dp_e = tmp3dt.indexOf("</a>", dp + 5);
            if (dp_e > 0) {

                String gt = tmp3dt.substring(dp + 5, dp_e);
                System.out.println("genre:"+gt);
                int i2;
                // Index 0 of genre_txt is skipped, and the first entry that appears anywhere in
                // the text wins.
                for(i2=1;i2< book_info.genre_txt.length;i2++){
                    if ((gt.indexOf(book_info.genre_txt[i2])) >= 0) {
                        bi.genre = i2;
                        break;
                    }
                }
                // Only if the first loop ran to the end is the second table tried; a match at
                // new_genre_txt[2] gives genre 18.
                if(i2== book_info.genre_txt.length){
                    for(i2=0;i2<book_info.new_genre_txt.length;i2++){
                        if ((gt.indexOf(book_info.new_genre_txt[i2])) >= 0) {
                            bi.genre = 16 + i2;
                            break;
                        }
                    }

                }

            }
        }

        dp =tmp3dt.indexOf("ページ",tpos);
        if(dp<0) {
            System.out.println("not found jyoutai2");
            return -1;
        }

        // Walks back over the digits just before "ページ"; for "全12ページ" dp_e stops on '全' and txt5
        // becomes "12".
        for(dp_e=dp-1;dp_e>=0;dp_e--) {
            char ch = tmp3dt.charAt(dp_e);
            if(ch<'0'||ch>'9'){
                break;
            }
        }
        // dp_e == dp-1 means no digit sat right before the marker.
        if(dp_e<0||dp_e>=dp-1){
            System.out.println("not found jyoutai2-y");
            return -1;
        }

        txt5 = tmp3dt.substring(dp_e+1,dp);

        try {
            bi.tmp_info = Integer.parseInt(txt5);
        }catch(Exception e){
            System.out.println("not found jyoutai3:"+txt5);
            return -1;
        }



        System.out.println("page:"+ bi.tmp_info);


        dp_e = tmp3dt.indexOf("</p>",dp);
        if(dp_e<0){
            System.out.println("not found jyoutai4");
            return -1;
        }
        // The text from "ページ" up to the next "</p>" holds the status; "完" in it sets novel_end to
        // 0, otherwise to 1.
        txt5 = tmp3dt.substring(dp,dp_e);
        if( (txt5.indexOf("完"))>=0){
            bi.novel_type= 1;
            bi.novel_end = 0;
        }else{
            bi.novel_type= 1;
            bi.novel_end = 1;
        }

        int dp_h = tmp3dt.indexOf("<div id=\"header\"");
        if(dp_h<0){
            System.out.println("not found kousinbi1");
            return -1;
        }

        //get size
        bi.novel_length = 0;
        // 5 is the marker's length; commas are removed before parsing, so "12,345" becomes 12345,
        // and on a parse failure novel_length stays 0.
        dp =  tmp3dt.indexOf("総文字数/",dp_h);
        if(dp >= 0){
            dp_e = tmp3dt.indexOf("<br",dp+5);
            if(dp_e >= 0) {
                try {
                    bi.novel_length = Integer.parseInt(tmp3dt.substring(dp + 5, dp_e).replaceAll(",",""));
                } catch (Exception e) {
                    System.out.println("mojisu err");
                }
            }
        }



        dp_h = tmp3dt.indexOf("<div id=\"header\"");
        if(dp_h<0){
            System.out.println("not found kousinbi4-x");
            return -1;
        }

        // The offset 10 skips the four marker characters plus "&nbsp;".
        dp =  tmp3dt.indexOf("最終更新&nbsp;",dp_h);
        if(dp<0){
            System.out.println("not found kousinbi4");
            return -1;
        }

        dp_e  = tmp3dt.indexOf("</p>",dp+10);
        if(dp_e<0){
            System.out.println("not found kousinbi5");
            return -1;
        }
        try{
            txt5 = tmp3dt.substring(dp+10,dp_e);

            // Spaces are removed first, so the year is taken from characters 0-3, the month from
            // 5-6 and the day from 8-9, whatever the two separators are.
            txt5=txt5.replaceAll(" ","");
            System.out.println("date:"+txt5);


            int y2 = Integer.parseInt(txt5.substring(0,4));
            // Calendar months start at 0, hence the minus one.
            int m2 = Integer.parseInt(txt5.substring(5,7))-1;
            int d2 = Integer.parseInt(txt5.substring(8,10));

            Calendar c2 = Calendar.getInstance();
            // The six-argument set leaves milliseconds untouched, so they are cleared here to make
            // the stored time exactly midnight local time.
            c2.set(Calendar.MILLISECOND,0);
            c2.set(y2,m2,d2, 0,0,0);
            bi.novel_update = c2.getTimeInMillis();
        } catch(Exception e){
            System.out.println("get update error 10:"+txt5+" "+e);
            return -1;
        }

        bi.all_point = 0;

        String txt_t = "";
        // 19 is the length of the keyword heading, so the dd contents start right after it.
        dp = tmp3dt.indexOf("<dt>この作品のキーワード</dt>");
        if(dp> 0){
            dp_e  = tmp3dt.indexOf("</dd>",dp+19);
            if(dp_e>0) {
                txt_t = tmp3dt.substring(dp+19,dp_e);
                txt_t=html_decode.decode_special_char(http_access.del_kakko(txt_t));
            }
        }

        // Tags are shown first in the synopsis, followed by a blank line.
        if(txt_t.length()>0){
            bi.info_text = "タグ:"+txt_t+"\n\n"+bi.info_text;
        }

        // Called even when no tags were found, with the empty string.
        tag_access.set_tag_string(txt_t, bi, false);

        return 1;
    }

    static int get_arasuji(book_info bi){
        return get_sakuhin_info(bi);
    }
    /**
     * Same as get_arasuji, except that on success the genre is also recorded as a tag.
     */
    static int get_rensai(book_info bi){
        int ret = get_sakuhin_info(bi);
        if(ret>0) {
            tag_access.set_tag(bi, bi.genre, true, false);
        }
        return ret;
    }
    /**
     * The url becomes the ncode of a temporary book_info, so it must carry the prefix that
     * get_ncode strips.
     */
    static String[] get_ncode_download_page(String to_code_r,String url){
        System.out.println("get ncode downoad page serv:"+to_code_r+" "+url);

        book_info bi = new book_info();
        bi.ncode = url;

        int ret =  get_sakuhin_info(bi);
        if(ret<0){

            System.out.println("get ncode downoad page error:"+url);
            return null;
        }
        return new String[]{"dummy_url",bi.title,bi.writter,bi.info_text,bi.writter_id};//dummy url,title,writter,arasuji,writter_id

    }


    static String[] get_download_list(book_info bi,String to_code_r){
        System.out.println("get downoad list :"+bi.ncode);

        get_ncode(bi.ncode);

        int ret =  get_sakuhin_info(bi);
        if(ret<0){
            System.out.println("download list error 10");
            return null;
        }


        // Slots 0-9 are a header area and chapters begin at 10; with tmp_info 3 the array has 13
        // entries, tokens[10..12] are "0","1","2", tokens[5] is " 0 1 2", and the other header
        // slots stay null.
        String[] tokens = new String[bi.tmp_info+10];

        String txt3="";
        for(int i=0;i< bi.tmp_info;i++){
            tokens[i+10] = ""+i;
            txt3 = txt3 + " "+i;
        }
        tokens[0]="dummy_url";
        tokens[5]=txt3;//all page
        System.out.println("downoad count:"+ bi.tmp_info+" "+tokens[5]);
        return tokens;
    }
    /**
     * path is the directory of filename; without any '/' the text is returned untouched.
     */
    static String change_img(String str,String ncode,String writter_ncode,String filename){
        int su =filename.lastIndexOf("/");
        if(su<0){
            return str;
        }

        String path = filename.substring(0,su);
        get_ncode(writter_ncode);
        // Each pass swaps one site image tag for a marker, so the next indexOf finds the following
        // tag; any error stops the loop and leaves the remaining tags as they are.
        while(true){
            String pb = "<img src=\"https://www.berrys-cafe.jp/mgen/";
            su = str.indexOf(pb);
            if(su < 0){
                System.out.println("change sasie error :"+pb);
                break;
            }

            int file_e = str.indexOf(".jpg\"",su);
            int file_png = str.indexOf(".png\"",su);
            // Whichever of .jpg" or .png" comes first ends the file address; the loop stops only
            // if neither is found.
            if(file_e < 0 || (file_png >= 0 && file_png < file_e)){
                file_e = file_png;
                if(file_e < 0) {
                    System.out.println("change sasie error 0");
                    break;
                }
            }
            // su+10 skips `<img src="` and file_e+4 keeps the extension, so file_base is the image
            // address alone.
            String file_base = str.substring(su+10,file_e+4);
            int file_e2 = str.indexOf("/>",file_e);
            if(file_e2<0){
                System.out.println("change sasie error --0");
                break;
            }

            int nas = file_base.lastIndexOf("/");
            if(nas<0){
                System.out.println("change sasie error 3:"+file_base);
                break;
            }

            // The local name is novel_ncode[12], then the ncode argument, '_' and the last path
            // segment of the image address, e.g. "..._abc.png" for an image ending in abc.png.
            String file_name = novel_access.novel_ncode[12]+ ncode+"_"+file_base.substring(nas+1);


            // The image goes first to a temporary file in the book's directory and is renamed only
            // if it has more than one byte.
            int err2 = http_access.get_url_page_to_sd_location(file_base, path + "/" + ".download_pic.jpg");
            if (err2 < 0) {
                System.out.println("sasie download error:" + file_base);
                break;
            }


            String fn_before = path+"/"+file_name;

            File f2 = new File(path + "/" + ".download_pic.jpg");
            if (f2.exists() && f2.length() > 1) {

                // Any older file with the target name is deleted first, so that the rename can
                // take its place.
                f2 = new File(fn_before);
                f2.delete();

                f2 = new File(path + "/" + ".download_pic.jpg");
                f2.renameTo(new File(fn_before));

            }
            String tmp1 = str.substring(0, su);

            // The whole tag, through its "/>", becomes the illustration marker even if the rename
            // did not happen.
            str = tmp1 + "［＃挿絵（"+ file_name+"）入る］"+str.substring(file_e2+2);

        }
        return str;

    }

    /**
     * Unlike del_img_tag, only the tags are cut out and the text between them is kept:
     * "A<img>B<img>C" gives "ABC". An unterminated tag stops the loop.
     */
    static String del_img(String str){
        //<img>del
        for(;;){
            int i0 = str.indexOf("<img");
            if(i0 < 0)break;

            int i1 = str.indexOf(">",i0);
            if(i1 < 0)break;

            String t1 = str.substring(0,i0);
            String t2 = str.substring(i1+1);

            str = t1+t2;
        }

        return  str;
    }

    /**
     * Chapter pages are fetched from index 10+v_num of htmls onward, chapter number i-10+1. Each
     * one is parsed, formatted and written to filename. Returns 1 when the loop ends, including a
     * stop requested through download_stop, and -1 on a missing book, a fetch, decode or format
     * error, or a write error.
     */
    static int download_txt(String filename,
                            String file_base,
                            String[] htmls,
                            int v_num,
                            String group_ncode,
                            String title,
                            String web_url,
                            int disset_flag,
                            int setting_flag,
                            Context c,
                            c_notification cn){

        book_info bi = file_db_access.get_book_info(web_url,mhenv_ymo.context);
        if(bi==null){
            System.out.println("not found bi:"+web_url);
            return -1;
        }

        int download_tmp_num=bi.download_num;
        int bi_max_num_before = bi.max_num;

        int newest_dl = 0;
        // newest_dl is 1 when, before this run, exactly one chapter was left; for example
        // download_num 9 with max_num 10.
        if(bi_max_num_before>0 && download_tmp_num+1 == bi_max_num_before){
            newest_dl=1;
        }

        // When resuming, the saved download info overrides v_num, so already written chapters are
        // skipped.
        if(v_num > 0) {

            if (bi != null) {
                down_info di = bi.load_down_info(bi);

                if (di != null) {

                    bi.download_num = di.download_num;
                    v_num = di.download_num;
                    file_db_access.set_download_num(web_url, di.download_num, mhenv_ymo.context);
                }
            }
        }

        if(v_num<0)v_num=0;
        int bi_max_num = bi.max_num;
        int bi_line_max = bi.line_max;
        int bi_download_num = bi.download_num;

        String top_n = "";
        // With v_num 1 the loop starts at index 11, chapter 2.
        for (int i = 10 + v_num; i < htmls.length; i++) {
            if (mhenv_ymo.download_stop != 0) {
                break;
            }
            String n3 = group_ncode + "【" + title + "】";

            cn.set_notifi(n3, "ダウンロードしています(" + (i - 10 + 1) + "/" + (htmls.length - 10) + ")");

            // rew_f is false only for the first chapter; that chapter clears the stored keyword
            // and passes false to write_data.
            boolean rew_f = (i != 10);

            if (!rew_f) {

                file_db_access.set_key_word(web_url, "", c);
            }

            String url_content = "https://www.berrys-cafe.jp/pc/book/n" + get_ncode(web_url) +
                    "/" + (i - 10 + 1) + "/";

            byte[] page = http_access.get_url_page_sub(url_content, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja", true);
            String s1;

            if (page == null) {
                System.out.println("get error:" + url_content);
                System.out.println("retry error");

                return -1;
            }


            try {
                s1 = new String(page, "utf-8");
            } catch (Exception e) {
                System.out.println("decode error:" + e);
                return -1;
            }


            // A suspiciously short page is not rejected; a warning is added to its text instead.
            if (s1.length() < 10) {
                String t3 = " ★" + (s1.length()) + "文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
                s1 = s1 + t3;
            }

            // The body starts after the '>' of the first "</h1" following the header and ends
            // before the last book-footer div.
            int tpos = s1.indexOf("<div id=\"header\"");
            if (tpos < 0) {
                System.out.println("berry format error1");
                return -1;
            }
            tpos = s1.indexOf(">", tpos);
            if (tpos < 0) {
                System.out.println("berry format error2");
                return -1;
            }
            tpos = s1.indexOf("</h1",tpos);
            if (tpos < 0) {
                System.out.println("berry format error3");
                return -1;
            }
            tpos = s1.indexOf(">",tpos);
            if (tpos < 0) {
                System.out.println("berry format error3-1");
                return -1;
            }

            int tpos2 = s1.lastIndexOf("<div id=\"book-footer\"");
            if (tpos2 < 0 || tpos2 < tpos) {
                System.out.println("berry format error4");
                return -1;
            }
            //本文を取り出す

            s1 = s1.substring(tpos + 1, tpos2);


            //キーワードがあるか調べてあれば省く
            book_info bi_k = file_db_access.get_book_info(web_url,c);

            // The chapter's h2 heading is stored as the new keyword. It is removed from the text
            // when it equals the keyword stored by the previous chapter, so repeated headings are
            // dropped, and the first chapter's heading is always kept because its keyword was
            // reset to "".
            if(bi_k!=null){

                tpos = s1.indexOf("<h2");
                if(tpos >= 0){
                    tpos = s1.indexOf(">",tpos);
                    if(tpos>=0){
                        tpos2 = s1.indexOf("</h2>",tpos+1);
                        if(tpos2>=0){

                            String key = s1.substring(tpos+1,tpos2);
                            tpos2 = tpos2+5;

                            file_db_access.set_key_word(web_url,key,c);

                            if(bi_k!=null) {
                                if (bi_k.keyword != null) {
                                    if (key.equals(bi_k.keyword)) {
                                        s1 = s1.substring(tpos2);
                                    }
                                }
                            }

                        }

                    }
                }
            }

            //sasiechange
            s1 = change_img(s1,bi.ncode,bi.writter_id,filename);

            // Images are converted before formatting so that the illustration markers pass through
            // format_aozora.
            s1 = htmlConvert.change_aozora(s1);

            s1 = new htmlConvert().format_aozora(s1,"");



            if(s1==null){

                System.out.println("format html error:"+htmls[i]);
                s1="★★★format error"+s1;
            }

            //collapse blank lines when most line breaks are doubled

            if(mhenv_ymo.iland_del_ret_f){

                int ln_count = count_str(s1,"\n");
                int ln_d_count = count_str(s1,"\n\n");
                if(ln_count - ln_d_count*2 <= ln_d_count){
                    s1 = s1.replaceAll("\n\n\n", "\n\n").replaceAll("\n\n", "\n");
                }

            }

            // Only the first chapter gets the title and a right-aligned author line.
            if (i == 10) {
                s1 = bi.title + "\n\n" + "［＃地から３字上げ］" + bi.writter + "\n\n" + s1 ;
            }
            // Each chapter ends with a form feed and blank lines, which separate chapters in the
            // file.
            s1 = s1 + "\n\f\n\n";


            byte[] page2;
            try {
                page2 = s1.getBytes("utf-8");
            } catch (Exception e) {
                System.out.println("encode error:" + e);
                return -1;
            }
            if (i == 10) {

                // Before the first chapter is written, an existing file is renamed to
                // name_revYYYYMMDDhhmmss.txt; top_n keeps that name for check_rev_save.
                if (mhenv_ymo.rev_up_save) {

                    if (sd_access.exist_file(filename) == 1) {
                        int i2 = filename.lastIndexOf(".txt");
                        if (i2 > 0) {
                            String fn1 = filename.substring(0, i2);

                            Calendar c2 = Calendar.getInstance();

                            String nnn = novel_access.getnum(c2.get(Calendar.YEAR), 4)
                                    + novel_access.getnum(c2.get(Calendar.MONTH) + 1, 2)
                                    + novel_access.getnum(c2.get(Calendar.DAY_OF_MONTH), 2)
                                    + novel_access.getnum(c2.get(Calendar.HOUR_OF_DAY), 2)
                                    + novel_access.getnum(c2.get(Calendar.MINUTE), 2)
                                    + novel_access.getnum(c2.get(Calendar.SECOND), 2);
                            top_n = fn1 + "_rev" + nnn + ".txt";
                            sd_access.change_file_name(filename, top_n);
                        }
                    }
                }
            }


            int write_err = novel_access.write_data(filename, page2, rew_f);

            // A write failure sets the progress to -1 in both places before returning.
            if (write_err < 0) {
                System.out.println("sd writte error:" + filename);
                if (bi != null) {
                    bi.download_num = -1;
                    bi.save_down_info(bi);
                }
                file_db_access.set_download_num(web_url, -1, mhenv_ymo.context);
                return -1;
            }
            // Progress is saved after every chapter, so a stopped or failed run can resume from
            // the last chapter written.
            if (bi != null) {
                bi.download_num = i - 10 + 1;
                bi.save_down_info(bi);
            }
            file_db_access.set_download_num(web_url, i - 10 + 1, mhenv_ymo.context);
        }
        // line_max is grown only if chapters were added and max_num is positive. It also needs
        // earlier progress, a positive line_max, and either a larger max_num or newest_dl of 0.
        if (setting_flag == 1 || disset_flag < 0) {
            bi = file_db_access.get_book_info(web_url, mhenv_ymo.context);
            if (bi != null) {
                if (bi_max_num > 0 && bi_download_num < bi.download_num) {
                    try {
                        // grow line_max in proportion to the newly downloaded chapters
                        if (bi_download_num > 0 && bi.line_max > 0 && (bi_max_num_before < bi.max_num || newest_dl == 0)) {
                            // For example, going from 4 to 6 chapters with line_max 1000 and
                            // max_num 10 adds (2*1000)/10+1 = 201.
                            int line_add = ((bi.download_num - bi_download_num) * bi_line_max) / bi_max_num + 1;
                            file_db_access.set_line_max(web_url, bi_line_max + line_add, mhenv_ymo.context);

                            System.out.println("auto download line_max change:" + bi_line_max + "→" + (bi_line_max + line_add));
                        }
                    } catch (Exception e) {
                        System.out.println("download change line error:" + bi_line_max + " " + bi_max_num + " " + bi_download_num);
                    }
                } else {
                    System.out.println("max_line add err■■■■■■■■■■■■■■■■■■■■■■■" + bi_line_max + " →" + bi.line_max);
                }
            }
        }
        novel_access.check_rev_save(filename, top_n);
        return 1;
    }

    /**
     * Counts matches without overlap, since the search moves past each match;
     * count_str("\n\n\n","\n\n") is 1. The callers here pass "\n" and "\n\n".
     */
    static int count_str(String str,String key){
        int count = 0;
        int p=0;
        for(;;){
            p = str.indexOf(key,p);
            if(p<0)break;
            count++;
            p+=key.length();
        }
        return count;
    }
    /**
     * Appends the prefixed code of each book link to al and returns 1. A page that fails to load
     * or parse returns -1, and codes already added stay in al.
     */
    static int set_ncode_list(String pass,ArrayList<String> al){
        int connect_count=1;
        for(;connect_count<10;connect_count++) {
            String url1 = "";
            // The first page is pass itself; later pages are pass+"2/" and pass+"3/".
            if (connect_count > 1){
                url1 = connect_count + "/";
            }
            byte[] page = http_access.get_url_page_sub(pass+url1, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja", true);
            String t1 ;
            if (page == null) {
                System.out.println("page load error:" + pass + url1);
                return -1;
            }
            try {
                t1 = new String(page, "utf-8");
            } catch (Exception e) {
                System.out.println("decode error:" + e);
                return -1;
            }
            int tpos = t1.indexOf("<div id=\"header\">");
            if(tpos<0){
                System.out.println("set ncode list error");
                return -1;
            }

            for(;;){
                int tpos2 = t1.indexOf("<a href=\"https://www.berrys-cafe.jp/pc/book/n", tpos);
                if (tpos2 < 0) {
                    System.out.println("end writter");
                    break;
                }
                // 45 is the length of the link prefix, so the code runs from there to the next
                // "/\">", and the search continues from that point.
                tpos = t1.indexOf("/\">", tpos2 + 45);
                if (tpos < 0) {
                    System.out.println("set ncode list error3");
                    return -1;
                }
                String wid = t1.substring(tpos2 + 45, tpos);
                String tmp4 = novel_access.novel_ncode[12] + wid;

                al.add(tmp4);
            }

            // Stops after the third page, or when no "次へ" link appears, even though the loop bound
            // allows more.
            if(connect_count>=3 || -1 == t1.indexOf("次へ")){
                break;
            }
            System.out.println("berrys1 page:"+(connect_count+1));
        }
        return 1;//すべて読み込み完了

    }

    /**
     * Walks up to three pages of member search results and picks the first member whose link text
     * equals name exactly. That member's book codes are then collected through set_ncode_list.
     * With no match or on any error, the returned array is empty.
     */
    static String[] get_writter_search_list(String name, book_info bi, int search_type) {
        ArrayList<String> al = new ArrayList<String>();
        byte[] page;
        String t1 ;
        int connect_count = 1;
        for (; ; ) {
            int ret =1;
            String url1;
            try {
                url1 = "https://www.berrys-cafe.jp/pc/search/novelist.htm?action=6&paramName=" + URLEncoder.encode(name, "utf-8") + "&pageNo=" + connect_count;
            } catch (Exception e) {
                System.out.println("writter name encode error:" + e);
                break;
            }

            page = http_access.get_url_page_sub(url1, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja", true);
            if (page == null) {
                System.out.println("page load error:" + url1);
                break;
            }
            try {
                t1 = new String(page, "utf-8");
            } catch (Exception e) {
                System.out.println("decode error:" + e);
                break;
            }

            int tpos = t1.indexOf("<div id=\"search-novellist\" class=\"box\">");
            if(tpos<0){
                System.out.println("break1-1");
                ret=0;
                break;
            }
            for(;;) {
                // 67 is the profile link prefix's length, so ncode is the member id up to the next
                // "\">".
                int tpos2 = t1.indexOf("<a href=\"https://www.berrys-cafe.jp/pc/reader/profile.htm?memberId=", tpos);
                if (tpos2 < 0) {
                    System.out.println("break1-2");
                    ret = 0;
                    break;
                }
                tpos = t1.indexOf("\">",tpos2+67);
                if(tpos<0){
                    System.out.println("break1-3");
                    ret = 0;
                    break;
                }
                String ncode = t1.substring(tpos2+67,tpos);

                int name_s = tpos+2;
                tpos = t1.indexOf("</a>",name_s);
                if(tpos<0){
                    System.out.println("break2-1");
                    ret = 0;
                    break;
                }
                String wname = t1.substring(name_s,tpos);
                // On a match the loop ends even if set_ncode_list failed, since its result is not
                // checked.
                if(name.equals(wname)){

                    set_ncode_list("https://www.berrys-cafe.jp/pc/member/n" + ncode + "/book/",al);
                    ret = 1;
                    break;//while
                }

            }//for
            if(ret == 1)break;

            connect_count++;
            // Another page is tried only while a "最後へ" link is present, and never beyond page 3.
            if(connect_count>3 || -1 == t1.indexOf("最後へ")){
                break;
            }
            System.out.println("berrys2 page:"+(connect_count));
        }
        // The list is copied into an array of the same size and order.
        String[] tokens= new String[al.size()];
        int i2 = 0;
        for(;i2<tokens.length;i2++){
            tokens[i2]=al.get(i2);
        }



        return tokens;

    }

}
