/*
 * Scrapes a web novel site's HTML with fixed markup searches (indexOf plus known tag lengths) to
 * read story metadata, the episode index, episode bodies and an author's works. Ids are stored
 * with the site prefix novel_access.novel_ncode[20]; get_ncode strips it before any URL is built,
 * and parsed ids get it added back. get_sakuhin_info fills a book_info with metadata.
 * get_download_list builds an array with header slots 0 to 9 and one "url title" entry per episode
 * from slot 10. download_txt reads that array, converts each episode body to Aozora-style markup
 * and appends it to one text file. It records progress after each episode and reads the shared
 * mhenv_ymo flags download_stop and rev_up_save.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static helpers and keeps no state of its own between calls.
 */
public class novel_access_cervan {

    //cervanのncodeに変換
    static String get_ncode(String in_ncode) {
        try {
            // Drops as many leading characters as the prefix has, without checking that the id
            // really starts with it; a null or too-short id throws, is caught, and gives null.
            String ncode = in_ncode.substring(novel_access.novel_ncode[20].length());
            return ncode;
        } catch (Exception e) {
            System.out.println("ncode change error:" + in_ncode);
            return null;
        }
    }

    //ページのURL取得
    static String get_ncode_page_url(int serv, String ncode, String writer_id) {
        // Only the stripped id is used to build the story's top page URL.
        String url = "https://cervan.jp/story/p/" + get_ncode(ncode);
        return url;
    }

    //レビューページのURL取得
    static String get_review_url(book_info bi) {
        String url = "https://cervan.jp/story/comment/list/p/" + get_ncode(bi.ncode);
        return url;
    }

    //感想URL取得
    static String get_kansou_url(book_info bi) {
        // Same comment-list page as get_review_url.
        String url = "https://cervan.jp/story/comment/list/p/" + get_ncode(bi.ncode);
        return url;
    }

    //作者ページのURL取得
    static String get_writter_url(book_info bi) {
        // writter_id carries the same site prefix as story ids (added when parsing), so it is
        // stripped the same way.
        String url = "https://cervan.jp/profile/" + get_ncode(bi.writter_id);
        return url;
    }

    //作品情報の取得
    static int get_sakuhin_info(book_info ret_bi) {
        // Returns 1 on success and -1 on the first missing marker or bad number; fields are
        // written as they are found, so a failed call can leave ret_bi partly updated. Each search
        // starts from the previous hit, so the page must list title, author, tags, status, length,
        // points, update date and summary in that order.
        System.out.println("get sakuhin info:" + ret_bi.ncode);

        String url = "https://cervan.jp/story/p/" + get_ncode(ret_bi.ncode);

        // If the fetch returns null, the String constructor below throws, and the catch turns that
        // into -1.
        byte[] page = http_access.get_url_page_sub(url, http_access.ua_pc, true);

        String html_page;
        try {
            html_page = new String(page, "UTF-8");
        } catch (Exception e) {
            System.out.println("get ncode page error:" + e);
            return -1;
        }
        int top, top2, top3;
        htmlConvert hc = new htmlConvert();

        //タイトル
        top = html_page.indexOf("<h1 class=\"p-works__name\">");
        if (top < 0) {
            System.out.println("not found title");
            return -1;
        }
        // 26 is the length of the h1 opening tag searched above, so top now points at the first
        // character of the title.
        top = top + 26;
        top2 = html_page.indexOf("</h1>", top);
        if (top2 < 0) {
            System.out.println("not found title2");
            return -1;
        }
        ret_bi.title = html_decode.decode_special_char(http_access.del_kakko(html_page.substring(top, top2)));

        //作者IDと作者名
        top = html_page.indexOf("<a href=\"/profile/", top);
        if (top < 0) {
            System.out.println("not found writter id");
            return -1;
        }
        // 18 skips the text `<a href="/profile/`, leaving the author id up to the closing quote.
        top = top + 18;
        top2 = html_page.indexOf("\">", top);
        if (top2 < 0) {
            System.out.println("not found writter id2");
            return -1;
        }
        // The prefix is added back so get_writter_url and get_writter_search_list can strip or
        // check it.
        ret_bi.writter_id = novel_access.novel_ncode[20] + html_page.substring(top, top2);
        // The author name runs from the first <p> after the id link to its </p>; the substring
        // starts at the <p> tag itself, not after it.
        top2 = html_page.indexOf("<p>", top);
        if (top2 < 0) {
            System.out.println("not found writter22");
            return -1;
        }
        top3 = html_page.indexOf("</p>", top2);
        if (top3 < 0) {
            System.out.println("not found writter");
            return -1;
        }
        ret_bi.writter = html_decode.decode_special_char(http_access.del_kakko(html_page.substring(top2, top3)));

        //カテゴリ
        top = html_page.indexOf("<ul class=\"p-works__wrap--detail c-info__sub-data\">", top2);
        if (top < 0) {
            System.out.println("not found tag");
            return -1;
        }
        // 51 is the length of the tag list's opening ul tag.
        top = top + 51;
        top2 = html_page.indexOf("</ul>", top);
        if (top2 < 0) {
            System.out.println("not found tag2");
            return -1;
        }
        String tag_info = hc.format_aozora(html_page.substring(top, top2), "");
        // format_aozora may return null; the placeholder keeps the indexOf checks below from
        // failing.
        if (tag_info == null) {
            tag_info = "a null";
        }
        tag_access.set_tag_string(tag_info, ret_bi, false);
        // The first match in this order wins. For example, tags containing both 恋愛 and ファンタジー give
        // genre 5, because fantasy is tested first; ラブコメ and 恋愛 both map to 2, and no match gives
        // 15.
        if (tag_info.indexOf("ファンタジー") >= 0) {
            ret_bi.genre = 5;
        } else if ((tag_info.indexOf("SF") >= 0) || (tag_info.indexOf("ＳＦ") >= 0)) {
            ret_bi.genre = 6;
        } else if (tag_info.indexOf("ラブコメ") >= 0) {
            ret_bi.genre = 2;
        } else if (tag_info.indexOf("ホラー") >= 0) {
            ret_bi.genre = 7;
        } else if (tag_info.indexOf("恋愛") >= 0) {
            ret_bi.genre = 2;
        } else if (tag_info.indexOf("ミステリー") >= 0) {
            ret_bi.genre = 4;
        } else if (tag_info.indexOf("歴史") >= 0) {
            ret_bi.genre = 3;
        } else if (tag_info.indexOf("エッセイ") >= 0) {
            ret_bi.genre = 14;
        } else {
            ret_bi.genre = 15;
        }

        //状態
        top = html_page.indexOf("<div class=\"p-works__wrap--detail\">", top);
        if (top < 0) {
            System.out.println("not found jyoutai");
            return -1;
        }
        // 35 skips the detail div tag; 28 below is the length of `<p class="c-info__sub-data">`.
        top = top + 35;
        top2 = html_page.indexOf("<p class=\"c-info__sub-data\">", top);
        if (top2 < 0) {
            System.out.println("not found jyoutai");
            return -1;
        }
        top2 += 28;
        top3 = html_page.indexOf("</p>", top2);
        if (top3 < 0) {
            System.out.println("not found jyoutai2");
            return -1;
        }
        String tmp_str = html_page.substring(top2, top3);
        // A status text containing neither word leaves novel_type and novel_end unchanged.
        if (tmp_str.indexOf("完結") >= 0) {
            ret_bi.novel_type = 1;
            ret_bi.novel_end = 0;
        } else if (tmp_str.indexOf("連載") >= 0) {
            ret_bi.novel_type = 1;
            ret_bi.novel_end = 1;
        }

        //文字数
        top = top2;
        // Another sub-data paragraph must follow the status, or the method fails here.
        top2 = html_page.indexOf("<p class=\"c-info__sub-data\">", top);
        if (top2 < 0) {
            System.out.println("not found jyoutai4");
            return -1;
        }
        top2 += 28;
        top3 = html_page.indexOf("</p>", top2);
        if (top3 < 0) {
            System.out.println("not found jyoutai2");
            return -1;
        }
        String strmojisu = html_page.substring(top2, top3);

        // The count is the paragraph whose text starts with 全. 29 is the 28-character tag plus
        // that one character, and the number ends at 文字</p>. For example, 全12,345文字 gives
        // "12,345", then 12345 once commas are removed.
        top2 = html_page.indexOf("<p class=\"c-info__sub-data\">全", top2);
        if (top2 < 0) {
            System.out.println("not found jyoutai4");
            return -1;
        }
        top2 += 29;
        top3 = html_page.indexOf("文字</p>", top2);
        if (top3 < 0) {
            System.out.println("not found jyoutai2");
            return -1;
        }
        strmojisu = html_page.substring(top2, top3);
        strmojisu = strmojisu.replace(",", "");
        try {
            ret_bi.novel_length = Integer.parseInt(strmojisu);
        } catch (Exception e) {
            System.out.println("mojisu error:" + strmojisu);
            return -1;
        }

        //全体評価ポイント
        top2 = html_page.indexOf("<p class=\"c-info__sub-data\">", top2);
        if (top2 < 0) {
            System.out.println("not found jyoutai6");
            return -1;
        }
        top2 += 28;
        top3 = html_page.indexOf("pt</p>", top2);
        if (top3 < 0) {
            System.out.println("not found jyoutai7");
            return -1;
        }
        tmp_str = html_page.substring(top2, top3);

        ret_bi.all_point = 0;
        try {
            ret_bi.all_point = Integer.parseInt(tmp_str.replace(",", ""));
        } catch (Exception e) {
            System.out.println("not found jyoutai8");
            return -1;
        }

        //更新日時
        top3 = html_page.indexOf("更新</p>", top2);
        if (top3 < 0) {
            System.out.println("not found kousinbi");
            return -1;
        }
        top = html_page.lastIndexOf("<p class=\"c-info__sub-data\">", top3);
        if (top < 0) {
            System.out.println("not found kousinbi4");
            return -1;
        }
        top += 28;
        try {
            tmp_str = html_page.substring(top, top3);
            System.out.println("date:" + tmp_str);
            int yy = Integer.parseInt(tmp_str.substring(0, 4));
            // Calendar months are zero-based, hence the minus one.
            int mm = Integer.parseInt(tmp_str.substring(5, 7)) - 1;
            int dd = Integer.parseInt(tmp_str.substring(8, 10));
            Calendar c = Calendar.getInstance();

            // set(y, m, d, h, m, s) leaves milliseconds as they were from getInstance, so they are
            // cleared to get an exact local midnight.
            c.set(Calendar.MILLISECOND, 0);
            c.set(yy, mm, dd, 0, 0, 0);
            ret_bi.novel_update = c.getTimeInMillis();
        } catch (Exception e) {
            System.out.println("get update error 10:" + tmp_str + " " + e);
            return -1;
        }

        //あらすじ
        ret_bi.info_text = "";
        // The search starts at the date paragraph; 44 is the length of the summary's opening p
        // tag.
        top2 = html_page.indexOf("<p class=\"p-works__summary c-info__summary\">", top);
        if (top2 < 0) {
            System.out.println("get arasuji error");
            return -1;
        }
        top2 += 44;
        top3 = html_page.indexOf("</p>", top2);
        if (top3 < 0) {
            System.out.println("get arasuji error2");
            return -1;
        }
        ret_bi.info_text = hc.format_aozora(html_page.substring(top2, top3), "");
        if (ret_bi.info_text == null) {
            ret_bi.info_text = "a null";
        }

        return 1;
    }

    //あらすじの取得
    static int get_arasuji(book_info ret_bi) {
        // Every call refetches and reparses the whole story page.
        return get_sakuhin_info(ret_bi);
    }

    //連載のみの取得
    static int get_rensai(book_info ret_bi) {
        return get_sakuhin_info(ret_bi);
    }

    //ダウンロード先、作品名、作者名、あらすじ、作者ID取得
    static String[] get_ncode_download_page(String serv, String text) {
        // Returns null if parsing fails; slot 0 holds only a placeholder string, and serv is used
        // only in the log line.
        System.out.println("get ncode download page serv:" + serv + " " + text);

        book_info bi = new book_info();
        bi.ncode = text;
        if (get_sakuhin_info(bi) < 0) {
            System.out.println("get ncode downoad page error:" + text);
            return null;
        }

        String[] saku_inf = new String[5];
        saku_inf[0] = "dummy_url";
        saku_inf[1] = bi.title;
        saku_inf[2] = bi.writter;
        saku_inf[3] = bi.info_text;//あらすじ
        saku_inf[4] = bi.writter_id;
        return saku_inf;
    }

    //ダウンロードリスト作成、[0]はdummy_url、[5]は日付リスト、[10]以降はncodeとタイトル、章があればnul後に章タイトル
    static String[] get_download_list(book_info bi, String url) {
        System.out.println("get downoad list :" + bi.ncode);
        byte[] page = http_access.get_url_page_sub(get_ncode_page_url(1, bi.ncode, null), http_access.ua_pc, true);

        String all_html_page;
        try {
            all_html_page = new String(page, "UTF-8");
        } catch (Exception e) {
            System.out.println("get ncode page error:" + e);
            return null;
        }

        // The first 10 slots of the result are a header; only slot 0 (placeholder) and slot 5
        // (space-separated update dates) are filled, and episodes start at slot 10.
        final int rets_cnt_num = 10;
        final int rets_idx_update = 5;
        int rets_max = 10000;
        String[] rets = new String[rets_max];
        int ret_cnt = 0;
        String time_info = "";
        String rets_chapter;
        int top, top2, top3;
        htmlConvert hc = new htmlConvert();

        //データ取得
        int list_top = all_html_page.lastIndexOf("<section class=\"c-section c-section__top-tri\">");
        if (list_top < 0) {
            System.out.println("download list error 10");
            return null;
        }

        // Each pass reads one episode and then moves list_top to the end of that episode's date,
        // so the next pass finds the following link; the loop ends when no further link is found.
        while (list_top > 0) {
            top = all_html_page.indexOf("<a href=\"/story/c/", list_top);
            if (top < 0) {
                break;
            }
            // 18 skips `<a href="/story/c/`; the episode path runs up to the closing quote.
            top += 18;
            top2 = all_html_page.indexOf("\">", top);
            if (top2 < 0) {
                break;
            }
            String tmp_url = all_html_page.substring(top, top2);
            // top2_tmp is the next episode's link. A title or date found beyond it would belong to
            // a later episode, so the whole list is rejected with null.
            int top2_tmp = all_html_page.indexOf("<a href=\"/story/c/", top2);
            top3 = all_html_page.indexOf("<p class=\"p-works__index--episode-title\"><span>", top2);
            if (top3 < 0) {
                System.out.println("cervan get list err1");
                return null;
            }
            if ((top2_tmp > 0) && (top3 > top2_tmp)) {
                System.out.println("cervan get list err2");
                return null;
            }
            // 47 skips the title paragraph and its span tag.
            top3 += 47;
            top2 = all_html_page.indexOf("</span></p>", top3);
            if (top2 < 0) {
                System.out.println("cervan get list err3");
                break;
            }

            String tmp_title = hc.format_aozora(all_html_page.substring(top3, top2), "");
            if (tmp_title == null) {
                tmp_title = "a null";
            }
            // 11 is the length of "</span></p>". A second such closing must follow the title; its
            // content is not kept, but its position anchors the date search.
            top3 = top2 + 11;
            top2 = all_html_page.indexOf("</span></p>", top3);
            if (top2 < 0) {
                System.out.println("cervan get list err3");
                break;
            }
            //日付け
            top = all_html_page.indexOf("<p class=\"p-works__index--episode-date c-info__sub-data\">", top2);
            if (top < 0) {
                System.out.println("kakuyomu get time list err9:" + tmp_title);
                break;
            }
            if ((top2_tmp > 0) && (top > top2_tmp)) {
                System.out.println("kakuyomu get list err10");
                return null;
            }
            // 57 is the length of the episode-date p tag.
            top += 57;
            top3 = all_html_page.indexOf("</p>", top);
            if (top3 < 0) {
                System.out.println("kakuyomu get list err W");
                break;
            }

            String str_update = all_html_page.substring(top, top3);
            //直前の話以降に章見出しがあれば章タイトルとする
            top = all_html_page.lastIndexOf("<h2 class=\"p-works__index--chapter\">", top3);
            if ((top > 0) && (top > list_top)) {
                top += 36;
                top2 = all_html_page.indexOf("</h2>", top);
                if (top2 > 0) {
                    rets_chapter = hc.format_aozora(all_html_page.substring(top, top2), "");
                    if (rets_chapter == null) {
                        rets_chapter = "a null";
                    }
                } else {
                    rets_chapter = "";
                }
            } else {
                rets_chapter = "";
            }

            // An entry has the form "url title", plus NUL and the chapter title when present. For
            // example, url X, title T and chapter C give "X T\0C". download_txt splits at the
            // first space, so a title may contain spaces.
            rets[ret_cnt] = tmp_url + " " + tmp_title;
            if (rets_chapter.length() > 0) {
                rets[ret_cnt] += '\0' + rets_chapter;
            }
            // time_info starts with a space and gets one date per episode, in list order.
            time_info = time_info + " " + str_update;

            ret_cnt++;

            // The list is capped at 10000 episodes.
            if (ret_cnt >= rets_max) {
                System.out.println("ret max over:" + ret_cnt);
                break;
            }
            list_top = top3;
        }

        // The array is trimmed to the episodes found plus the 10 header slots; header slots other
        // than 0 and 5 stay null.
        String[] tmp_rets = new String[ret_cnt + rets_cnt_num];
        for (int i = 0; i < ret_cnt; i++) {
            tmp_rets[i + rets_cnt_num] = rets[i];
        }
        tmp_rets[0] = "dummy_url";
        tmp_rets[rets_idx_update] = time_info;
        System.out.println("downoad count:" + ret_cnt + " " + tmp_rets[rets_idx_update]);

        return tmp_rets;
    }

    //連続改行まとめる
    static String ret_matome(String in_str) {
        // Counts every newline and every non-overlapping blank-line pair; single newlines are the
        // total minus two per pair. For "a\n\nb\n\nc\nd": 5 newlines and 2 pairs leave 1 single,
        // and 1 <= 2, so the pairs collapse to "a\nb\nc\nd".
        int kaigyou_num = count_str(in_str, "\n");
        int wa_kaigyou_num = count_str(in_str, "\n\n");
        int hon_kaigyou_num = kaigyou_num - wa_kaigyou_num * 2;
        if (hon_kaigyou_num <= wa_kaigyou_num) {//単独改行が空行以下なら空行を詰める
            in_str = in_str.replace("\n\n", "\n");
        }
        return in_str;
    }

    //指定文字回数取得
    static int count_str(String in_str, String search_str) {
        // Counts non-overlapping matches, resuming the search just past each match.
        int top = 0;
        int top2;
        int count = 0;
        do {
            top2 = in_str.indexOf(search_str, top);
            if (top2 < 0) {
                break;
            }
            count++;
            top = top2 + search_str.length();
        } while (true);

        return count;
    }

    static String ret_matome2(String in_str) {
        if (in_str == null) {
            return in_str;
        }
        // Slot n counts runs of exactly n newlines; runs of 5 or more are counted in slot 4, and
        // slot 0 is never used.
        int[] kaigyou_nums = new int[5];//5以上はまとめる
        for (int n = 0; n < 5; n++) {
            kaigyou_nums[n] = 0;
        }
        int kaigyou_count = 0;
        int ii;
        for (ii = 0; ii < in_str.length(); ii++) {
            // A run is counted only when a non-newline character follows it, so newlines at the
            // very end of the string are ignored.
            if (in_str.charAt(ii) == '\n') {
                kaigyou_count++;
            } else if (kaigyou_count > 0) {
                if (kaigyou_count >= 5) {
                    kaigyou_count = 4;
                }
                kaigyou_nums[kaigyou_count]++;
                kaigyou_count = 0;
            }
        }
        int hon_kaigyou_num = 0;
        for (ii = 2; ii < 5; ii++) {
            hon_kaigyou_num = hon_kaigyou_num + kaigyou_nums[ii];
        }
        // Unlike ret_matome, the test is strict. For "a\nb\n\nc\n\n\nd" there are runs of 1, 2 and
        // 3, so 1 < 2 and the result is "a\nb\nc\n\nd".
        if (kaigyou_nums[1] < hon_kaigyou_num) {//単独改行が空行より少なければ空行を詰める
            in_str = in_str.replace("\n\n", "\n");
        }
        return in_str;
    }

    static String ret_matome3(String in_str) {
        // This is a single left-to-right pass, so four newlines become three, not two.
        in_str = in_str.replace("\n\n\n", "\n\n");
        return in_str;
    }

    //text置換
    static String change_cervan(String in_str) {
        //傍点
        int top = 0, top2, top3, top4;
        do {
            // Turns 《《text》》 into ［＃傍点］text［＃傍点終わり］, but only when the closing 》》 comes before the
            // next newline. For example, "x《《ab》》y" becomes "x［＃傍点］ab［＃傍点終わり］y". The next search
            // starts one character past the last 《 found.
            top = in_str.indexOf("《《", top);
            if (top < 0) {
                break;
            }
            top += 1;
            top2 = in_str.indexOf("\n", top);//行あふれたら無視
            if (top2 < 0) {
                top2 = in_str.length();
            }
            top3 = in_str.indexOf("》》", top);
            if (top3 >= 0) {
                if (top3 <= top2) {
                    String top_str = in_str.substring(0, top - 1);
                    String tmp_str = in_str.substring(top + 1, top3);
                    String end_str = in_str.substring(top3 + 2);
                    in_str = top_str + "［＃傍点］" + tmp_str + "［＃傍点終わり］" + end_str;
                }
            }

        } while (true);

        //ルビ
        int top5 = 0;
        do {
            // An ASCII | becomes a full-width ｜ only when a 《 follows on the same line and a 》
            // occurs at or after that 《. For example, "|漢字《かんじ》" becomes "｜漢字《かんじ》".
            top = in_str.indexOf("|", top5);
            if (top < 0) {
                break;
            }
            top5 = top + 1;
            top2 = in_str.indexOf("\n", top5);
            if (top2 < 0) {
                top2 = in_str.length();
            }
            top3 = in_str.indexOf("《", top5);
            if (top3 >= 0) {
                if (top3 <= top2) {
                    top4 = in_str.indexOf("》", top5);
                    if (top4 >= 0) {
                        if (top4 >= top3) {
                            //正当なルビ
                            in_str = in_str.substring(0, top) + "｜" + in_str.substring(top5);
                        }
                    }
                }
            }

        } while (true);

        return in_str;
    }

    /**
     * Downloads the entries of rets (the layout from get_download_list) starting after
     * download_num_in episodes, and returns 1 or -1. A stop request ends the loop early but still
     * returns 1.
     */
    static int download_txt(String txt_path,
                            String dounload_path,
                            String[] rets,
                            int download_num_in,
                            String homepage_header,
                            String dl_text,
                            String ncode,
                            int txt_file_length_in,
                            int dl_last,
                            Context con,
                            c_notification c_notifi) {
        final int rets_cnt_num = 10;
        String url = "";
        String rev_path_name = "";
        book_info bi = file_db_access.get_book_info(ncode, mhenv_ymo.context);
        if (bi == null) {
            System.out.println("not found bi:" + ncode);
            return -1;
        }
        // These are the values from before this download, used below to decide whether to estimate
        // a new line count.
        int first_dl_num = bi.download_num;
        int first_max_num = bi.max_num;

        // True when the stored progress was one short of the stored episode count; for example,
        // max 20 with 19 downloaded.
        boolean last_flag_before = ((first_max_num > 0) && (first_dl_num + 1 == first_max_num));

        // When resuming, the count stored in down_info replaces both the caller's start and the
        // database value, so the download continues where the last write succeeded.
        if ((download_num_in > 0) && (bi != null)) {//エラー前は前回位置から中途前回ダウンロード位置を確定
            down_info di = book_info.load_down_info(bi);
            if (di != null) {
                int tmp_dl_num = di.download_num;
                bi.download_num = tmp_dl_num;
                download_num_in = tmp_dl_num;
                file_db_access.set_download_num(ncode, tmp_dl_num, mhenv_ymo.context);
            }
        }

        // A negative start, such as the -1 stored after a write error, restarts from the first
        // episode, so the file is rewritten rather than appended.
        if (download_num_in < 0) {
            download_num_in = 0;//エラーなどは先頭から
        }
        int before_max_num = bi.max_num;
        int before_line_max = bi.line_max;
        int last_before = bi.download_num;

        int now_dlnum;
        boolean append_flag;
        String id_str;

        int ii;
        // now_dlnum is the one-based episode number. For example, a start of 3 makes ii begin at
        // 13 and shows "4/N", where N is rets.length minus 10.
        for (ii = download_num_in + rets_cnt_num; ii < rets.length; ii++) {
            if (mhenv_ymo.download_stop != 0) {
                break;
            }
            id_str = "【" + dl_text + "】";
            now_dlnum = ii - rets_cnt_num + 1;
            c_notifi.set_notifi(homepage_header + id_str, "ダウンロードしています(" + now_dlnum + "/" + (rets.length - rets_cnt_num) + ")");

            // Only the first episode (slot 10) overwrites the file; every later one, including the
            // first one of a resumed download, is appended.
            if (ii == rets_cnt_num) {
                append_flag = false;
            } else {
                append_flag = true;
            }

            get_ncode(ncode);
            // Entries are "url title" with an optional NUL and chapter title; a NUL before the
            // first space is rejected.
            int sub_midashi_pos = rets[ii].indexOf(" ");
            if (sub_midashi_pos < 0) {
                System.out.println("download error:" + rets[ii]);
                return -1;
            }
            int sub_midashi_end = rets[ii].indexOf("\0");
            String numbers_url;
            try {
                numbers_url = rets[ii].substring(0, sub_midashi_pos);
            } catch (Exception e) {
                System.out.println("page error:" + rets[ii]);
                return -1;
            }
            url = "https://cervan.jp/story/c/" + numbers_url;
            String sub_title;
            String chapter_title;
            if (sub_midashi_end < 0) {
                sub_title = rets[ii].substring(sub_midashi_pos + 1);
                chapter_title = "";
            } else {
                if (sub_midashi_pos > sub_midashi_end) {
                    System.out.println("download error2:" + rets[ii]);
                    return -1;
                }
                sub_title = rets[ii].substring(sub_midashi_pos + 1, sub_midashi_end);
                chapter_title = rets[ii].substring(sub_midashi_end + 1);
            }
            byte[] all_page = http_access.get_url_page_sub(url, http_access.ua_pc, true);
            if (all_page == null) {
                System.out.println("get error:" + url);
                return -1;
            }
            String html_page;
            try {
                html_page = new String(all_page, "utf-8");
            } catch (Exception e) {
                System.out.println("decode error:" + e);
                return -1;
            }
            if (html_page.length() < 10) {
                html_page = html_page + " ★" + html_page.length() + "文字しかダウンロードしませんでした。ダウンロードエラーが発生している可能性があります。";
            }

            int top = 0;
            int top2 = 0;

            //本文
            top = html_page.indexOf("<div class=\"c-episode__text js-viewer__text\">");
            if (top < 0) {
                System.out.println("download text format error");
                return -1;
            }
            top2 = html_page.indexOf("</div>", top);
            if (top2 < 0) {
                System.out.println("download text format error2");
                return -1;
            }
            html_page = html_decode.decode_special_char(change_cervan(html_page.substring(top, top2)));

            // The episode heading is prepended first and the chapter heading before it, so a
            // chapter heading ends up above the episode heading.
            if (sub_title.length() > 0) {
                html_page = "\n［＃センター］［＃中見出し］" + htmlConvert.change_aozora(sub_title) + "［＃中見出し終わり］\n\n" + html_page;
            }
            if (chapter_title.length() > 0) {
                html_page = "\n［＃大見出し］" + htmlConvert.change_aozora(chapter_title) + "［＃大見出し終わり］\n\n" + html_page;
            }

            if (ii == rets_cnt_num) {
                // Only the file's first episode gets the work title and the author line.
                html_page = bi.title + "\n\n［＃地から３字上げ］" + htmlConvert.change_aozora(bi.writter) + "\n\n" + html_page;
            }

            // Each episode ends with a form feed.
            String out_text = html_page + "\n\f\n\n";

            byte[] out_data;
            try {
                out_data = out_text.getBytes("utf-8");
            } catch (Exception e) {
                System.out.println("encode error:" + e);
                return -1;
            }
            // Before a new file overwrites an existing one, the old file is renamed to its base
            // name plus "_rev" and a local yyyyMMddHHmmss timestamp, when rev_up_save is set.
            if ((append_flag == false) && (mhenv_ymo.rev_up_save == true)) {
                if (sd_access.exist_file(txt_path) == 1) {
                    int p = txt_path.lastIndexOf(".txt");
                    if (p > 0) {
                        String tmp_str2 = txt_path.substring(0, p);
                        String now_time = "_rev";
                        Calendar c = Calendar.getInstance();
                        now_time += novel_access.getnum(c.get(Calendar.YEAR), 4);
                        now_time += novel_access.getnum(c.get(Calendar.MONTH) + 1, 2);
                        now_time += novel_access.getnum(c.get(Calendar.DATE), 2);
                        now_time += novel_access.getnum(c.get(Calendar.HOUR_OF_DAY), 2);
                        now_time += novel_access.getnum(c.get(Calendar.MINUTE), 2);
                        now_time += novel_access.getnum(c.get(Calendar.SECOND), 2);
                        tmp_str2 = tmp_str2 + now_time + ".txt";
                        rev_path_name = tmp_str2;
                        sd_access.change_file_name(txt_path, rev_path_name);
                    }

                }
            }

            // On a failed write, -1 is stored in both down_info and the database, so the next call
            // restarts from the first episode.
            if (novel_access.write_data(txt_path, out_data, append_flag) < 0) {
                System.out.println("sd writte error:" + txt_path);
                if (bi != null) {
                    bi.download_num = -1;
                    book_info.save_down_info(bi);
                }
                //db
                file_db_access.set_download_num(ncode, -1, mhenv_ymo.context);//エラー

                return -1;
            }

            //save
            if (bi != null) {
                // Progress is saved after each written episode, so a stop or later failure keeps
                // the last completed number.
                bi.download_num = now_dlnum;
                book_info.save_down_info(bi);
            }
            //db
            file_db_access.set_download_num(ncode, now_dlnum, mhenv_ymo.context);

        }

        //表示行数調整
        if ((dl_last == 1) || (txt_file_length_in < 0)) {
            // The record is read again because the loop has updated download_num in the database.
            book_info bi2 = file_db_access.get_book_info(ncode, mhenv_ymo.context);
            if (bi2 != null) {
                if ((before_max_num > 0) && (last_before < bi2.download_num)) {//更新時のみ
                    try {
                        if ((last_before > 0) && (bi2.line_max > 0)) {
                            if ((first_max_num < bi2.max_num) || (last_flag_before == false)) {
                                // The line count grows in proportion to the new episodes, using
                                // integer math. For example, 1000 lines over 10 episodes, going
                                // from 10 to 12 downloaded, gives 1000 + 2*1000/10 + 1 = 1201.
                                file_db_access.set_line_max(ncode, before_line_max + (((bi2.download_num - last_before)) * before_line_max / before_max_num) + 1, mhenv_ymo.context);
                                System.out.println("auto download line_max change:" + before_line_max + "→" + (before_line_max + (((bi2.download_num - last_before)) * before_line_max / before_max_num) + 1));
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("download change line error:" + before_line_max + " " + before_max_num + " " + last_before);
                    }
                } else {
                    System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0" + before_line_max + " →" + bi2.line_max);
                }
            }
        }
        // This is also called when nothing was renamed, in which case rev_path_name is empty.
        novel_access.check_rev_save(txt_path, rev_path_name);
        return 1;
    }

    //作者ページから作品リストの取得
    static String[] get_writter_search_list(String url, book_info bi_in, int agehosuu) {
        System.out.println("search writter cervan");

        // Only ids carrying this site's prefix are accepted; anything else returns null.
        if (bi_in.writter_id == null) {
            System.out.println("no support search writter name cervan 2 ");
            return null;
        }
        if (bi_in.writter_id.length() <= 0) {
            System.out.println("no support search writter name cervan 3 ");
            return null;
        }
        if (bi_in.writter_id.startsWith(novel_access.novel_ncode[20]) == false) {
            System.out.println("no support search writter name cervan 4 ");
            return null;
        }
        ArrayList sub_rets = new ArrayList();

        String all_url = "https://cervan.jp/profile/" + get_ncode(bi_in.writter_id) + "/products";
        byte[] all_page = http_access.get_url_page_sub(all_url, http_access.ua_pc, true);
        if (all_page == null) {
            System.out.println("page load error:" + all_url);
            return null;
        }
        String html_page;
        try {
            html_page = new String(all_page, "utf-8");
        } catch (Exception e) {
            System.out.println("decode error:" + e);
            return null;
        }

        // Only the HTML between the work list div and the pager is searched, so a null result
        // means one of those markers is missing.
        int top = html_page.indexOf("<div class=\"p-works__two-column\" id=\"js-work-list\">");

        if (top < 0) {
            return null;
        }

        int top2 = html_page.indexOf("<ul class=\"c-button__pager p-works__pager\">");

        if (top2 < 0) {
            return null;
        }

        html_page = html_page.substring(top, top2);

        int pt_top2;
        int cot = 0;
        do {
            // Each story link's id, after the 18-character `<a href="/story/p/`, is stored with
            // the site prefix. cot moves past each link, and the "not found" message also prints
            // at the normal end of the list.
            pt_top2 = html_page.indexOf("<a href=\"/story/p/", cot);
            if (pt_top2 < 0) {
                System.out.println("not found searchResult user");
                break;
            }
            pt_top2 = pt_top2 + 18;
            cot = html_page.indexOf("\">", pt_top2);
            if (cot < 0) {
                System.out.println("not found searchResult user error1");
                break;
            }
            String url_ncord = html_page.substring(pt_top2, cot);
            sub_rets.add(novel_access.novel_ncode[20] + url_ncord);
        } while (true);

        // Ids keep page order, duplicates included; a page with no links gives an empty array
        // rather than null.
        int rets_size = sub_rets.size();
        String[] rets2 = new String[rets_size];
        for (int ii = 0; ii < rets_size; ii++) {
            rets2[ii] = (String) sub_rets.get(ii);
        }

        return rets2;
    }
}
