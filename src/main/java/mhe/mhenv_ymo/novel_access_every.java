/*
 * Scrapes one web-novel site. It turns stored work codes into page URLs, parses a work's info page
 * into a book_info, and downloads the work's pages as Aozora-style text, with title and
 * illustration images saved beside the output file. get_sakuhin_info is the shared parser:
 * get_arasuji, get_rensai, get_ncode_download_page and get_download_list all run it first and then
 * reshape its fields. download_txt consumes the slot array that get_download_list builds, and the
 * page count and cover image URL reach that array through book.tmp_info and book.tmp_str. Every
 * request first rewrites the shared cookie map, and the writer search gathers work codes from
 * search, work-list and collection pages.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class novel_access_every
{
    /**
     * Cookie map shared by every method here. Each request clears it and puts a single UI entry
     * inside a synchronized block just before passing it to http_access: PC for info, search and
     * list pages, FP for body pages.
     */
    static HashMap<String, String> cookie_eve = new HashMap<String, String>();

    /**
     * Drops the leading prefix held in novel_access.novel_ncode[14] by its length only, without
     * checking that the text matches it. An input shorter than that prefix throws inside
     * substring, which is caught, logged and turned into null.
     */
    static String get_ncode(String n)
    {
        try{return n.substring(novel_access.novel_ncode[14].length());}
        catch (Exception e){System.out.println("ncode change error:"+n);return null;}
    }

    //=====================================================================================
    //ncodeのページのURL
    //=====================================================================================
    static String get_ncode_page_url(int page, String ncode, String term)
    {
        String u = "https://r.estar.jp/.pc/_novel_view?w="+get_ncode(ncode);
        return u;
    }

    //=====================================================================================
    //レビューページのURL
    //=====================================================================================
    static String get_review_url(book_info book)
    {
        String u = "https://r.estar.jp/.pc/_novel_view?w="+get_ncode(book.ncode);
        return u;
    }

    //=====================================================================================
    //感想ページのURL
    //=====================================================================================
    static String get_kansou_url(book_info book)
    {
        String u = "https://r.estar.jp/.pc/_novel_view?w="+get_ncode(book.ncode);
        return u;
    }

    //=====================================================================================
    //作者ページのURL
    //=====================================================================================
    static String get_writter_url(book_info book)
    {
        // The writer id is stored with the same novel_ncode[14] prefix by get_sakuhin_info, so
        // get_ncode strips it back to the bare code for this URL.
        String u = "https://estar.jp/.pc/_crea_u?c="+get_ncode(book.writter_id);
        return u;
    }

    //=====================================================================================
    //indexから作品情報取得
    // genre は設定しない
    // 失敗したら-1,成功・部分的成功なら1
    //=====================================================================================
    static int get_sakuhin_info(book_info book)
    {
        // Parses the info page top-down with indexOf cursors. A missing title, writer,
        // description, status, page count or update date returns -1, while the in-page heading,
        // catch copy and image are optional. Fields are written as they are found, so a failure
        // can leave the book partly filled.
        System.out.println("get sakuhin info:" + book.ncode);
        String dictionary_url = "https://r.estar.jp/.pc/_novel_view?w="+get_ncode(book.ncode);

        byte[] ret;

        // Info pages are requested with UI=PC, and the map is reset here because download_txt
        // leaves it at FP.
        synchronized (cookie_eve)
        {
            cookie_eve.clear();
            cookie_eve.put("UI", "PC");
        }
        // The first request may use the cache (last argument true). A null or under-10-byte reply
        // triggers one uncached retry, after which only a null reply counts as failure.
        ret= http_access.get_url_page_cookie_type2(dictionary_url,"GET", null, cookie_eve, null, true);
        boolean er1=false;
        if (ret==null) {er1=true;}
        else if (ret.length<10) {er1=true;}
        if (er1)
        {
            System.out.println("get error\nretry!! "+dictionary_url);
            //chache消しての再取得
            ret= http_access.get_url_page_cookie_type2(dictionary_url,"GET", null, cookie_eve, null, false);
            if(ret==null)
            {
                System.out.println("get error:"+dictionary_url);
                System.out.println("retry error");
                return -1;
            }
        }
        String d;
        try{d=new String(ret, "UTF-8");}
        catch(Exception e){System.out.println("get ncode page error:"+e);return -1;}

        // A body containing "302 Found" past position 0 is fetched once more without cache after a
        // 100 ms pause, and its decoded text replaces d with no further check.
        if (d.indexOf("302 Found")>0)
        {
            System.out.println("302 found retry:"+dictionary_url);
            try{ Thread.sleep(100);}catch (Exception ee){}
            ret= http_access.get_url_page_cookie_type2(dictionary_url,"GET", null, cookie_eve, null, false);
            if (ret == null)
            {
                System.out.println("http get error:" + dictionary_url);
                return -1;
            }
            try
            {
                d = new String(ret, "utf-8");
            }
            catch (Exception e)
            {
                System.out.println("decode error:" + e);
                return -1;
            }
        }

        // The title is the og:title content attribute up to the closing quote-slash-bracket. Any
        // of the three searches failing ends the parse with -1.
        int i1,i2;

        /*
        <meta property="og:title" content="作品名"/>
         */
        i1=d.indexOf("<meta property=\"og:title\"");
        if (i1<0) {System.out.println("not found title");return -1;}
        i1=d.indexOf("content=\"",i1);
        if (i1<0) {System.out.println("not found title11");return -1;}
        i1 += "content=\"".length();
        i2=d.indexOf("\"/>",i1);
        if (i2<0) {System.out.println("not found title2");return -1;}
        // タイトル
        book.title =d.substring(i1,i2);

        //ページ内の見出しタイトル
        i1=d.indexOf("<h1 class=\"m-workData__title\">");
        // The in-page heading starts 30 characters after its match, which is the length of that h1
        // opening tag. If neither title contains the other, the heading is appended after " - ";
        // otherwise it replaces the og:title text. For example, og:title "A" with heading "A 2"
        // becomes "A 2".
        if (i1>=0)
        {
            i1 += 30;
            i2 = d.indexOf("</h1>", i1);
            if (i2>0)
            {
                String t = d.substring(i1,i2);
                System.out.println("title:"+book.title+"\nsub title:"+t);
                if (t.indexOf(book.title)<0 && book.title.indexOf(t)<0)
                {
                    book.title += " - "+novel_access.convert_html(d.substring(i1, i2));
                }
                else
                    book.title = novel_access.convert_html(d.substring(i1, i2));
            }
        }
        // タイトルの変換
        book.title=html_decode.decode_special_char(book.title);
        System.out.println("title:"+book.title);

        // 作者
        /*
        <a href="作者ページ">作者名</a>
         */
        String writter_string="<a href=\"/_crea_u?c=";
        // The writer link is tried in two markup forms. The id runs to the next quote-bracket, is
        // rejected if longer than 200 characters, and is stored with the novel_ncode[14] prefix so
        // get_writter_url can strip it again.
        i1= d.indexOf(writter_string);
        if (i1<0)
        {
            writter_string="<a class=\"u-link\" href=\"/_crea_u?c=";
            i1= d.indexOf(writter_string);
            if (i1<0) {System.out.println("not found writter2");return -1;}
        }
        i1 += writter_string.length();
        i2= d.indexOf("\">",i1);
        if (i2<0) {System.out.println("not found writter3");return -1;}
        if (i2-i1>200) {System.out.println("not found writter4");return -1;}
        book.writter_id =novel_access.novel_ncode[14]+d.substring(i1,i2);
        System.out.println("writter_id:"+book.writter_id);
        // Skips the two characters of the quote-bracket to reach the writer name inside the
        // anchor.
        i1 = i2 + 2;
        i2 = d.indexOf("</a>",i1);
        if (i2<0) {System.out.println("not found writter21");return -1;}
        book.writter =d.substring(i1,i2);

        // 作者名の変換
        book.writter=html_decode.decode_special_char(book.writter);

        // あらすじ
        i1=d.indexOf("<h2 class=\"m-heading__label\">説明</h2>");
        // The description is the first paragraph after the 説明 heading. A null result from
        // format_aozora is replaced with "a null" before cut_double_ret and the catch-copy join
        // use it.
        if (i1<0) {System.out.println("not found arasuji");return -1;}
        i1 += ("<h2 class=\"m-heading__label\">説明</h2>".length());

        i1=d.indexOf("<p>",i1);
        if(i1<0) {System.out.println("not found arasuji");return -1;}
        i1 += "<p>".length();
        i2=d.indexOf("</p>",i1);
        if(i2<0) {System.out.println("not found arasuji2");return -1;}
        htmlConvert ch = new htmlConvert();

        book.info_text=ch.format_aozora(d.substring(i1, i2), "");
        if(book.info_text==null)
        {
            book.info_text="a null";
        }
        book.info_text=novel_access.cut_double_ret(book.info_text);

        //キャッチコピー
        /*
        <div class="catch line-dotted">
         */
        i1=d.indexOf("<div class=\"catch line-dotted\">");
        // The catch copy is optional and is placed in front of the description, separated by a
        // blank line.
        if(i1>=0)
        {
            i1 += ("<div class=\"catch line-dotted\">".length());
            i2 = d.indexOf("</div>", i1);
            if (i2>=0)
            {
                String catch_text = ch.format_aozora(d.substring(i1, i2), "");
                book.info_text = catch_text + "\n\n" + book.info_text;
            }
        }

        /*
        <div class="m-workData__label">
							<span class="m-workData__labelOther">完結済</span><p>全12ページ<br>更新：2020年8月13日</p>		</div>
         */

        //状態
        i1=d.indexOf("<div class=\"m-workData__label\">");
        // The status block is required. novel_type is 1 in both branches, and novel_end is 1 only
        // when the block text contains 連載中.
        if (i1<0) {System.out.println("not found jyoutai");return -1;}
        i1 += "<div class=\"m-workData__label\">".length();
        i2=d.indexOf("</div>",i1);
        if (i2<0) {System.out.println("not found jyoutai3");return -1;}
        String jyotai=d.substring(i1,i2);
        if (jyotai.indexOf("連載中")>=0) {book.novel_type=1;book.novel_end=1;}
        else {book.novel_type = 1;book.novel_end=0;}

        //ページ数
        i1=d.indexOf("ページ",i1);
        if (i1<0) {System.out.println("not found jyoutai3");return -1;}
        // Walks left from the character before ページ while it sees digits. For "全12ページ" it stops at
        // 全, and the substring between yields "12". If no digit precedes ページ the substring is
        // empty and parseInt throws, giving -1.
        i2=i1-1;
        while(i2>=0)
        {
            char c=d.charAt(i2);
            if ('0'<=c && c<='9');
            else break;
            i2--;
        }
        if (i2<0) {System.out.println("not found jyoutai3-1");return -1;}
        // The parsed page count goes into tmp_info, which get_download_list uses to size its slot
        // array.
        int page_n =0;
        try{page_n =Integer.parseInt(d.substring(i2+1, i1));}
        catch (Exception e){System.out.println("not found page:"+e);return -1;}

        //tmpにページを登録
        book.tmp_info = page_n;
        System.out.println("ページ:"+page_n);

        // 更新日
        i1=d.indexOf("更新：",i1);
        if (i1<0) {System.out.println("not found jyoutai22");return -1;}
        i1 += ("更新：".length());
        i2=d.indexOf("</p>",i1);
        if (i2<0) {System.out.println("not found jyoutai23");return -1;}
        // The update date is the text between 更新： and the next closing paragraph tag, searched
        // after the page-count position.
        String d2=d.substring(i1,i2);
        try
        {
            //yyyy年M月d日 の年・月・日の文字の間から年月日を取り出す
            System.out.println("date:"+d2);
            // Year, month and day are the numbers between the 年, 月 and 日 characters. The month is
            // lowered by one because Calendar months count from zero, and time and milliseconds
            // are zeroed, so novel_update is local midnight of that day in milliseconds. Any parse
            // failure returns -1.
            int y=Integer.parseInt(d2.substring(0, d2.indexOf("年")));
            int m=Integer.parseInt(d2.substring(d2.indexOf("年")+1, d2.indexOf("月")));
            int day=Integer.parseInt(d2.substring(d2.indexOf("月")+1, d2.indexOf("日")));
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(y, m-1, day, 0, 0, 0);
            book.novel_update = cal.getTimeInMillis();
        }
        catch (Exception e)
        {
            System.out.println("get update error 10:"+d2 +" "+e);
            return -1;
        }

        // Length and points are not read from this page and are reset to 0.
        book.novel_length = 0;
        //ポイント：
        book.all_point = 0;

        //イメージurl
        i1=d.indexOf("<meta property=\"og:image\"");
        // The og:image content becomes tmp_str only when found. Otherwise tmp_str keeps its
        // earlier value, which get_download_list clears beforehand.
        if (i1>=0)
        {
            i1 = d.indexOf("content=\"",i1);
            if (i1>=0)
            {
                i1 += "content=\"".length();
                i2 = d.indexOf("\"/>",i1);
                if (i2>=0)
                {
                    book.tmp_str = d.substring(i1, i2);
                }
            }
        }

        //タグ(開始)
        tag_access.set_tag_string(book.info_text, book, false);
        return 1;
    }

    //=====================================================================================
    // あらすじ取得
    // genre は設定しない
    // 失敗したら-1,成功・部分的成功なら1
    //=====================================================================================
    static int get_arasuji(book_info book)
    {
        // Runs the same parse as get_sakuhin_info and adds nothing to it.
        return get_sakuhin_info(book);
    }

    //=====================================================================================
    // 連載の情報取得
    // 失敗したら-1,成功なら1
    //=====================================================================================
    static int get_rensai(book_info book)
    {
        int ret = get_sakuhin_info(book);
        // Only after a successful parse is the work given genre 15 and tag 15. On -1 the book
        // keeps whatever fields the parse had already written.
        if (ret>0)
        {
            //連載で指定
            book.genre = 15;
            //タグ
            tag_access.set_tag(book, 15, true, false);
        }
        return ret;
    }

    //=====================================================================================
    // ダウンロードページの情報
    // 失敗したらnull
    //=====================================================================================
    static String[] get_ncode_download_page(String url, String ncode)
    {
        // Parses a fresh book_info built from the code alone and returns its fields in the fixed
        // slot order listed below. Any parse failure gives null.
        System.out.println("get ncode downoad page serv:"+url+" "+ncode);

        book_info book=new book_info();
        book.ncode=ncode;
        if (get_sakuhin_info(book)<0)
        {
            System.out.println("get ncode downoad page error:"+ncode);
            return null;
        }

        //0:ダミーURL 1:書籍名 2:作者名 3:あらすじ 4:作者ID
        return new String[]{"dummy_url",book.title,book.writter,book.info_text,book.writter_id};
    }

    //=====================================================================================
    // ダウンロードリスト
    // 0: ダミーURL
    // 1: タイトル画像のURL
    // 5: ページ番号のスペース区切り文字列
    // 10～: ページ番号
    // 失敗したらnull
    //=====================================================================================
    static String[] get_download_list(book_info book,String ki_status)
    {
        System.out.println("get downoad list :"+book.ncode);
        // tmp_str is cleared first so that ret[1] is an empty string when no og:image exists.
        // download_txt tests its length before loading a title image.
        book.tmp_str="";
        if (get_sakuhin_info(book)<0)
        {
            System.out.println("get ncode downoad list error:"+book.ncode);
            return null;
        }
        // The size is the page count plus 10 reserved slots. For example, 3 pages give length 13,
        // with ret[10..12] = "0","1","2" and ret[5] = " 0 1 2" including a leading space; slots
        // 2–4 and 6–9 stay null. With zero pages the length is 10, ret[5] is empty, and the
        // download loop runs no times.
        String[] ret=new String[book.tmp_info+10];
        String sp="";
        for(int i=0;i< book.tmp_info;i++)
        {
            ret[i + 10] = "" + i;
            sp += " " + i;
        }
        ret[0] = "dummy_url";
        ret[5] = sp;
        ret[1] = book.tmp_str;

        System.out.println("downoad count:" + book.tmp_info+" "+ret[5]);
        return ret;
    }

    //=====================================================================================
    //タイトル画像を保存先フォルダにダウンロードして挿絵の記述を返す
    //失敗した時はnull
    static String load_title_image(String url, String ncode,String path)
    {
        // The output folder is the part of path before its last slash. A path without a slash
        // returns null.
        int i1;
        i1=path.lastIndexOf("/");
        if (i1<0) return null;
        String s=path.substring(0, i1);
        int i2=url.lastIndexOf("/");
        if (i2<0) return null;
        i2++;
        // The file name joins the code, the last URL segment minus its extension, and ".jpg"; for
        // example ".../cover.png" with code X gives "X_cover.jpg". It returns null when the last
        // dot lies before the last segment.
        int i3=url.lastIndexOf(".");
        if (i3<i2) return null;
        String name=ncode+"_"+url.substring(i2, i3)+".jpg";
        // The image first lands in the hidden .download_pic.jpg and replaces any existing target
        // only when it is longer than 1 byte. The marker is returned whenever the download call
        // did not report failure.
        if (http_access.get_url_page_to_sd_location(url,s + "/.download_pic.jpg") < 0)
        {
            System.out.println("sasie download error:"+url);
            return null;
        }
        String p2=s+"/"+name;
        File sss=new File(s + "/.download_pic.jpg");
        if (sss.exists())
        {
            if (sss.length()>1)
            {
                File f = new File(p2);
                f.delete();
                sss.renameTo(f);
            }
        }

        return "［＃挿絵（"+name+"）入る］";
    }

    //=====================================================================================
    // downloadする ret[10～]の各ページを順にダウンロードしてpathに書き込む
    // 失敗したら-1,成功なら1
    //=====================================================================================
    static int download_txt(String path /*保存txtパス*/,String url,String[] ret,int start_page,String prefix,String link_title,String ncode,int update_every,int last_set,Context cont, c_notification c_ma)
    {

        // For each slot from the start page onward, fetches one body page, converts it and writes
        // it to path, recording progress after each write in both down_info and the DB so an
        // interrupted run can resume. Any fetch, format or write failure returns -1 at once,
        // leaving earlier pages written. The book must already exist in the DB.
        book_info book = file_db_access.get_book_info(ncode, mhenv_ymo.context);

        if (book == null)
        {
            System.out.println("not found bi:"+ncode);
            //エラー
            return -1;
        }

        int old_dn = book.download_num;
        int old_max = book.max_num;
        int day_near=0;
        // day_near is 1 when the previous run stopped one page short of the known page count. It
        // later blocks line_max growth unless max_num has risen.
        if (old_max > 0 && old_dn+1==old_max) day_near=1;

        //---------------------------------------------------
        // 途中から再開する時はdown_infoのダウンロード数から始める
        //---------------------------------------------------
        if (start_page>0 && book!=null)
        {
            down_info d_info = book_info.load_down_info(book);
            if (d_info != null)
            {
                //down_info発見
                book.download_num = d_info.download_num;
                // A resume request (start_page > 0) is replaced by the count saved in down_info,
                // which after every page holds page+1, the next page index. For example, after the
                // fifth page was written the saved value is 5, so the loop starts at n=15 and
                // requests page parameter 6. Without down_info, start_page stays as given.
                start_page = d_info.download_num;
                //db dn書き換え
                file_db_access.set_download_num(ncode, d_info.download_num,mhenv_ymo.context);
            }
        }
        int fr_l=0;
        if (start_page<0) fr_l=0;else fr_l=start_page;
        // Snapshots the old page count, line_max and download count before the loop, for the
        // line_max scaling afterwards.
        int last_l=book.max_num;
        int max_l=book.line_max;
        int max_dl=book.download_num;

        String temp_url;
        String rev_path="";
        // The loop also ends early when mhenv_ymo.download_stop is nonzero. In that case the
        // method still runs the line_max step and returns 1, keeping the progress already saved.
        for (int n = fr_l + 10; n < ret.length && mhenv_ymo.download_stop == 0; n++)
        {
            int page = n - 10;
            //ダウンロード表示
            c_ma.set_notifi(prefix + "【" + link_title + "】", "ダウンロードしています("  + (page + 1) + "/"+ (ret.length - 10) + ")");
            //最初のページは上書き、それ以外は追記
            boolean a_c_s=true;
            // Only slot 10 overwrites the file. A resumed run starting later appends, and it also
            // skips the backup and title header, which are tied to n == 10.
            if (n == 10) a_c_s=false;

            //ダウンロードurl
            temp_url="https://estar.jp/.pc/_novel_page?page="+(page + 1)+"&w="+get_ncode(ncode);

            byte[] ret2;

            // Body pages are requested with UI=FP. The page parameter counts from 1 (page + 1)
            // while slots count from 0.
            synchronized (cookie_eve)
            {
                cookie_eve.clear();
                cookie_eve.put("UI", "FP");
            }
            // A null reply aborts at once. An under-10-byte reply is retried once, without cache
            // and with ua_pc, and a null retry aborts.
            ret2 = http_access.get_url_page_cookie_type2(temp_url, "GET", null, cookie_eve, null, true);
            if (ret2 == null)
            {
                System.out.println("http get error:" + temp_url);
                return -1;
            }
            // get でエラー　再取得
            if (ret2.length < 10)
            {
                System.out.println("get error\nretry!! " + temp_url);
                //chache消しての再取得
                ret2 = http_access.get_url_page_cookie_type2(temp_url, "GET", null, cookie_eve, http_access.ua_pc, false);
                if (ret2 == null)
                {
                    System.out.println("get error:" + temp_url);
                    System.out.println("retry error");
                    return -1;
                }
            }
            String d;
            try
            {
                d = new String(ret2, "utf-8");
            }
            catch (Exception e)
            {
                System.out.println("decode error:" + e);
                return -1;
            }

            // Same single 302 retry as in get_sakuhin_info.
            if (d.indexOf("302 Found")>0)
            {
                System.out.println("302 found retry:" + temp_url);
                try{ Thread.sleep(100);}catch (Exception ee){}
                ret2= http_access.get_url_page_cookie_type2(temp_url, "GET", null, cookie_eve, null, false);
                if (ret2 == null)
                {
                    System.out.println("http get error:" + temp_url);
                    return -1;
                }
                try
                {
                    d = new String(ret2, "utf-8");
                }
                catch (Exception e)
                {
                    System.out.println("decode error:" + e);
                    return -1;
                }
            }
            // A body still under 10 characters is kept with a warning appended, so the short
            // result shows up in the output text instead of stopping the run.
            if (d.length() < 10)
            {
                d += " ★" + d.length() + "文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
            }

            //本文取得
            int i4 = 0;
            int i5 = i4;
            // A spacer image tag is removed before the navigation search.
            d = d.replace("<img src=\"https://estar.jp/i/dot.gif\" height=\"10\" width=\"1\" alt=\"\">", "");
            /*
                <a href="_novel_page?agreed" id="index"><div id="navigation"><span>次へ</span></div></a>
                <a href="_novel_view_last?w=...&u=1"><div id="last_episode">[最新話]</div></a>
             */
            i5 = d.indexOf("<a href=\"_novel_page?agreed");
            i4 = d.indexOf("<a href=\"_novel_view_last");
            // The next-page anchor is required. The latest-episode anchor only moves the start
            // earlier when both exist, and the body is searched after that start.
            if (i4 >= 0 && i5 >= 0)
            {
                //前にある方を採用
                if (i4 < i5) i5 = i4;
            }
            if (i5 < 0)
            {
                System.out.println("\nformat error 1\n");
                return -1;
            }
            String d_title="";
            String d_img="";
            i4=d.indexOf("id=\"content\"", i5);
            // Without id="content" after the start, the page is treated as heading-only. Its
            // heading is the text of the first id="subject" block, searched from the start of the
            // document, with newlines removed and tabs turned into spaces, and the body is left
            // empty.
            if(i4<0)
            {
                //本文がなく見出しだけのページ
                i4 = d.indexOf("id=\"subject\"");
                if (i4<0)
                {
                    System.out.println("format error 11");
                    return -1;
                }
                i4 = d.indexOf(">", i4);
                if (i4<0)
                {
                    System.out.println("format error 12");
                    return -1;
                }
                int i6 = d.indexOf("</div>", i4+1);
                if (i6<0)
                {
                    System.out.println("format error 13");
                    return -1;
                }
                //中見出し
                d_title = d.substring(i4+1, i6);
                //改行整え
                d_title = d_title.replaceAll("\n","");
                //タブをスペースに
                d_title = d_title.replaceAll("\t"," ");
                d="";
            }
            else
            {
                // The cut starts after the nearest '>' before the id attribute and ends at the
                // first closing div after it, and change_aozora then converts the markup.
                i4 = d.lastIndexOf(">", i4);
                if (i4 < 0)
                {
                    System.out.println("format error 3");
                    return -1;
                }
                int i6 = d.indexOf("</div>", i4 + 1);
                if (i6 < 0)
                {
                    System.out.println("format error 4");
                    return -1;
                }
                //imgを取得
                int i_img1=d.indexOf("<a href=\"./_img_view?img=",i6);
                // The illustration is the img src inside the first image-viewer link after the
                // content block ends; only its URL is kept here.
                if(i_img1>=0)
                {
                    i_img1=d.indexOf("<img src=\"", i_img1);
                    if (i_img1>=0)
                    {
                        i_img1+=("<img src=\"".length());
                        int i_img2 = d.indexOf("\"", i_img1);
                        if (i_img2>=0)
                        {
                            d_img = d.substring(i_img1,i_img2);
                        }
                    }
                }

                d = d.substring(i4 + 1, i6);

                //aozora
                d = htmlConvert.change_aozora(d);
            }

            // format_aozora runs for both page kinds; heading-only pages pass an empty string.
            htmlConvert ch = new htmlConvert();
            d = ch.format_aozora(d, "");
            //format htmlはエラーでnullを返す
            if(d==null)
            {
                // A null result becomes a marker line in the text, so the page is still written
                // and counted.
                System.out.println("format html error:"+ret[n]);
                d ="★★★format error"+d;
            }

            d = novel_access.cut_double_ret(d);

            //中見出しを表示
            if (d_title.length()>0)
            {
                // A heading-only page's text is marked as a centered middle heading. On every page
                // after the first, a form feed is placed before it.
                d="\n［＃センター］［＃中見出し］"+d_title+"［＃中見出し終わり］\n\n"+d;
                if (n != 10)
                {
                    //中見出しは改頁で分割
                    d="\f"+d;
                }
            }

            if (n == 10)
            {
                //最初のページにタイトル、作者名を付ける
                d = book.title + "\n\n［＃地から３字上げ］"+book.writter+"\n\n"+d;
                // The first page gets a header of title, a blank line, and the writer with a
                // raised-from-bottom annotation. The title image marker goes before everything,
                // and a failed image download only leaves it out.
                if (ret[1].length()>0)
                {
                    String r = load_title_image(ret[1], ncode,path);
                    if (r!=null)
                    {
                        //タイトル画像を先頭に追加
                        d = r+"\n" + d;
                    }
                }
            }

            //挿絵ダウンロード
            if (d_img.length()>0)
            {
                // The illustration is saved beside the output as code_page.jpg through the same
                // temporary-file swap as load_title_image, with "/" as the folder when path has no
                // slash. Unlike the title image, a failed download aborts the whole run with -1.
                String save_name=ncode+"_"+page+".jpg";
                String ss="/";
                int in6 = path.lastIndexOf("/");
                if (in6>=0)
                {
                    ss = path.substring(0, in6);
                }
                if (http_access.get_url_page_to_sd_location(d_img,ss + "/.download_pic.jpg") < 0)
                {
                    System.out.println("sasie download error:"+d_img);
                    return -1;
                }
                String p2=ss+"/"+save_name;
                File sss=new File(ss + "/.download_pic.jpg");
                if (sss.exists())
                {
                    if (sss.length()>1)
                    {
                        File f = new File(p2);
                        f.delete();
                        sss.renameTo(f);
                    }
                }
                //挿絵の記述を入れ込む
                d=d+"\n\n［＃挿絵（"+save_name+"）入る］";
            }

            // Every page ends with two newlines so the next appended page starts after a blank
            // line.
            d=d+ "\n\n";
            byte[] utf8_bytes;
            try
            {
                utf8_bytes = d.getBytes("utf-8");
            }
            catch(Exception e1){System.out.println("encode error:"+e1);return -1;}

            //一度目のダウンロードでは以前のデータを_revファイルに移動
            if (!a_c_s && mhenv_ymo.rev_up_save && sd_access.exist_file(path) == 1)
            {
                // The backup happens only before the first overwrite, and only when rev_up_save is
                // on and the file exists. The path must contain ".txt" after its first character.
                // The old file is renamed to its base name plus "_rev", a 4-digit year, 2-digit
                // month (Calendar month + 1), day, hour, minute and second, plus ".txt".
                int i11 = path.lastIndexOf(".txt");
                if (i11 > 0)
                {
                    String new_baq = path.substring(0, i11);
                    Calendar cal1 = Calendar.getInstance();
                    new_baq += "_rev" + novel_access.getnum(cal1.get(Calendar.YEAR), 4)
                            + novel_access.getnum(cal1.get(Calendar.MONTH) + 1, 2)
                            + novel_access.getnum(cal1.get(Calendar.DAY_OF_MONTH), 2)
                            + novel_access.getnum(cal1.get(Calendar.HOUR_OF_DAY), 2)
                            + novel_access.getnum(cal1.get(Calendar.MINUTE), 2)
                            + novel_access.getnum(cal1.get(Calendar.SECOND), 2)+".txt";
                    rev_path=new_baq;
                    sd_access.change_file_name(path, new_baq);
                }
            }

            // On a write failure, both down_info and the DB get a download count of -1 before
            // returning.
            if (novel_access.write_data(path, utf8_bytes, a_c_s) < 0)
            {
                System.out.println("sd writte error:" + path);
                //db dn -1
                if (book != null)
                {
                    book.download_num = -1;
                    book_info.save_down_info(book);
                }
                file_db_access.set_download_num(ncode, -1,mhenv_ymo.context);
                return -1;
            }

            //down info書き出し
            if (book != null)
            {
                // Progress is saved after every page as page + 1, which a later resume reads as
                // its start page.
                book.download_num = page + 1;
                book_info.save_down_info(book);
            }
            //db更新
            file_db_access.set_download_num(ncode, page + 1, mhenv_ymo.context);
        }

        // line_max is rescaled only when last_set is 1 or update_every is negative. The book is
        // re-read from the DB to see the new download count.
        if(last_set==1 || update_every<0)
        {
            //増えたページ数に合わせてline_maxを増やす
            book_info bi = file_db_access.get_book_info(ncode, mhenv_ymo.context);
            if (bi != null)
            {
                if (last_l > 0 && max_dl < bi.download_num)
                {
                    try
                    {
                        if (max_dl > 0 && bi.line_max > 0 && (old_max < bi.max_num || day_near == 0))
                        {
                            // The new line_max grows the old one in proportion to the added pages,
                            // using integer math with the multiply before the divide. For example,
                            // max_l 1000, last_l 10, max_dl 10 and a new count of 12 give 1000 +
                            // 2*1000/10 + 1 = 1201. This requires a positive earlier count and
                            // line_max, and either a larger page count or day_near 0.
                            int new_line_max = max_l + (bi.download_num - max_dl) * max_l / last_l + 1;
                            file_db_access.set_line_max(ncode, new_line_max, mhenv_ymo.context);
                            System.out.println("auto download line_max change:" + max_l + "→" + new_line_max);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("download change line error:" + max_l + " " + last_l + " " + max_dl);
                    }
                }
                else
                {
                    System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
                            + max_l + " →" + bi.line_max);
                }
            }
        }
        // rev_path is empty unless a backup rename was made on this run.
        novel_access.check_rev_save(path,rev_path);
        return 1;
    }


    //作品集ページから作品コードを集める
    static void get_writter_ncode_sub(String d,HashMap<String,String> hs)
    {
        // d is a page URL, fetched with UI=PC and cache allowed. A failed fetch or decode returns
        // silently and leaves hs unchanged.
        byte[] ret;
        synchronized (cookie_eve)
        {
            cookie_eve.clear();
            cookie_eve.put("UI", "PC");
        }
        ret= http_access.get_url_page_cookie_type2(d,"GET", null, cookie_eve, null, true);
        if (ret==null)
        {
            System.out.println("get_writter_ncode_sub error:"+d);
            return;
        }

        String d2;
        try{d2=new String(ret,"utf-8");}
        catch (Exception e){System.out.println("decode error:"+e);return;}

        // Each code is the text between a work link prefix and the next slash. It is stored as a
        // key, so duplicates merge, and scanning resumes at that slash.
        int index2=0;
        while (true)
        {
            int index0 = d2.indexOf("<a href=\"/work/novel/",index2);
            if (index0<0)
            {
                System.out.println("break a1-1");
                break;
            }
            index0+= "<a href=\"/work/novel/".length();

            index2 = d2.indexOf("/", index0);
            if (index2<0)
            {
                System.out.println("break a2-1");
                break;
            }
            //valueは使わない
            hs.put(d2.substring(index0, index2),"");
        }
    }


    //作者名で検索し、名前が一致した作者の作品コード一覧を返す
    static String[] get_writter_search_list(String key,book_info book,int mode)
    {
        // Walks up to 10 writer-search result pages. For each result whose name equals key
        // exactly, it walks up to 10 pages of that writer's work list, gathering codes into hm.
        // The returned array follows HashMap iteration order, not page order, and is empty when
        // nothing matches or the first request fails.
        int index,index2;

        HashMap<String,String> hm=new HashMap<String,String>();
        // hm2 remembers collection URLs already fetched, so each collection is read once even when
        // listed on several pages.
        HashMap<String,String> hm2=new HashMap<String,String>();

        int page=1;
        while(true)
        {
            // key is URL-encoded as UTF-8 into the search query; an encoding failure ends the
            // search.
            String d;
            try
            {
                /*
                p=   1,2,3..
                q=   作者名
                o=   4(作家ページと同じ順序)
                mode= user
                 */
                d = "https://estar.jp/.pc/_crea_search?mode=user&o=4&p="+page+"&_CODE=%E3%81%82&q=" + URLEncoder.encode(key, "utf-8");
            }
            catch (Exception e)
            {
                System.out.println("writter name encode error:" + e);
                break;
            }

            byte[] ret;

            synchronized (cookie_eve)
            {
                cookie_eve.clear();
                cookie_eve.put("UI", "PC");
            }
            ret = http_access.get_url_page_cookie_type2(d,"GET", null, cookie_eve, null, true);
            if (ret == null)
            {
                System.out.println("page load error:" + d);
                break;
            }

            String d2;
            try
            {
                d2 = new String(ret, "utf-8");
            }
            catch (Exception e)
            {
                System.out.println("decode error:" + e);
                break;
            }

            index2=0;
            String name,ncode;
            while(true)
            {
                // Each result pairs the writer code from a profile link (at most 200 characters)
                // with the next list-label heading after it. Any missing piece ends the scan of
                // this page.
                index = d2.indexOf("<a href=\"/_crea_u?c=",index2);
                if (index< 0)
                {
                    System.out.println("break1-1");
                    break;
                }
                index+= "<a href=\"/_crea_u?c=".length();
                index2=d2.indexOf("\">",index);
                if (index2< 0)
                {
                    System.out.println("break2-1");
                    break;
                }
                if (index2-index>200)
                {
                    System.out.println("break2-10");
                    break;
                }
                ncode=d2.substring(index,index2);

                index = d2.indexOf("<h1 class=\"m-list__label\">",index2);
                if (index< 0)
                {
                    System.out.println("break1");
                    break;
                }
                index+= "<h1 class=\"m-list__label\">".length();

                index2 = d2.indexOf("</h1>",index);
                if (index2< 0)
                {
                    System.out.println("break2");
                    break;
                }

                name=d2.substring(index,index2);

                System.out.println("name:"+name+" ncode:"+ncode);

                // The match is exact string equality between key and the raw heading text, with no
                // decoding applied.
                if (key.equals(name))
                {
                    //作者の作品一覧ページを順に調べる(最大10ページ)
                    int set_page = 1;
                    while (true)
                    {
                        synchronized (cookie_eve)
                        {
                            cookie_eve.clear();
                            cookie_eve.put("UI", "PC");
                        }
                        byte[] ret2 = http_access.get_url_page_cookie_type2("https://estar.jp/.pc/_crea_work_list_user?c=" + ncode + "&wt=1&p=" + set_page, "GET", null, cookie_eve, null, true);
                        if (ret2 == null)
                        {
                            break;
                        }
                        String d3;
                        try {
                            d3 = new String(ret2, "utf-8");
                        } catch (Exception e) {
                            System.out.println("decode error:" + e);
                            break;
                        }
                        //作品集の中の小説を集める
                        int ws1;
                        int ws2 = 0;
                        while (true) {
                            // Each collection link found on the work-list page is handed to
                            // get_writter_ncode_sub, which adds that collection's work codes to
                            // hm.
                            ws1 = d3.indexOf("<a href=\"/_workset_work_list?ws=", ws2);
                            if (ws1 < 0) {
                                break;
                            }
                            ws1 += "<a href=\"/_workset_work_list?ws=".length();
                            ws2 = d3.indexOf("\"", ws1);
                            if (ws2 < 0) {
                                System.out.println("break fe1");
                                break;
                            }
                            String url = "https://estar.jp/.pc/_workset_work_list?ws=" + d3.substring(ws1, ws2);
                            if (!hm2.containsKey(url)) {
                                hm2.put(url, "");
                                get_writter_ncode_sub(url, hm);
                            }
                        }
                        //一覧の中の小説を集める
                        ws2 = 0;
                        while (true) {
                            ws1 = d3.indexOf("<a href=\"/work/novel/", ws2);
                            if (ws1 < 0) {
                                break;
                            }
                            ws1 += "<a href=\"/work/novel/".length();
                            ws2 = d3.indexOf("/", ws1);
                            if (ws2 < 0) {
                                System.out.println("break fe1");
                                break;
                            }
                            hm.put(d3.substring(ws1, ws2), "");
                        }
                        // Stops after page 10. Otherwise it continues only if a work-list link
                        // exists and "p=" plus the next page number appears after it; after page
                        // 1, for example, it looks for "p=2".
                        set_page++;
                        if (set_page > 10) break;
                        //次のページへのリンクがあれば続ける
                        ws1 = d3.indexOf("href=\"_crea_work_list_user?c=");
                        if (ws1 < 0 || d3.indexOf("p=" + set_page, ws1) < 0) break;
                    }
                }
            }
            // The search continues only while the result page links to the next search page and
            // the page number is at most 10.
            page++;
            //ページ数10
            if (d2.indexOf("href=\"_crea_search?mode=user&o=4&p="+page)>=0 && page<=10);
            else break;
        }

        String[] s=new String[hm.size()];
        index=0;
        for (Map.Entry<String, String> entry : hm.entrySet())
        {
            // Each key gets the novel_ncode[14] prefix so that get_ncode can strip it again.
            s[index]=novel_access.novel_ncode[14]+entry.getKey();
            System.out.println("cc:"+index+" "+s[index]);
            index++;
        }

        return s;
    }

}
