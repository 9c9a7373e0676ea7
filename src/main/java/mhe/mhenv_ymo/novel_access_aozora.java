/*
 * Reads book and author data from an Aozora Bunko card page and turns it into book_info fields,
 * catalogue links and a zip download that other classes drive. Full codes carry the prefix in
 * novel_access.novel_ncode[15]; get_ncode strips it to get a path under the site, and the list
 * builders add it back. get_sakuhin_info is the single page parser: the info, list and
 * download-page helpers all call it and repackage what it fills in. download_txt then fetches the
 * zip link that get_download_list stores, records progress in file_db_access and down_info, and
 * may rescale the saved reading position.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class novel_access_aozora {

    /**
     * Drops as many leading characters as the prefix in novel_access.novel_ncode[15] has, then
     * turns every hyphen into a slash, so a prefixed "000148-card789" becomes "000148/card789".
     * Any exception, such as a null or too-short input, is logged and yields null.
     */
    static String get_ncode(String n_full_code) {

        try {
            int len = novel_access.novel_ncode[15].length();
            String ret = n_full_code.substring(len);
            ret = ret.replaceAll("-", "/");
            return ret;
        } catch (Exception e) {
            System.out.println("ncode change error:" + n_full_code);
        }

        return null;
    }

    // link先ん開く用
    static String get_ncode_page_url(int serv, String ncode, String n_api) {
        String url = "https://www.aozora.gr.jp/cards/";
        String code = get_ncode(ncode);
        url += code + ".html";
        return url;
    }

    /**
     * Keeps the text after the last "card", pads it on the left with six zeros and takes the last
     * six characters. For example, "000148/card789" gives "789", then "000000789", then "000789".
     * A number longer than six digits keeps only its last six.
     */
    static String get_review_url(book_info bi) {
        String code = get_ncode(bi.ncode);

        String cc = code;
        int pos = cc.lastIndexOf("card");
        if (pos >= 0) {
            cc = cc.substring(pos + 4);
        }

        cc = "000000" + cc;
        pos = cc.length();

        String url = "https://booklog.jp/item/7/" + cc.substring(pos - 6);

        return url;
    }

    /**
     * Builds the same six-digit booklog link as get_review_url, by the same steps.
     */
    static String get_kansou_url(book_info bi) {
        String code = get_ncode(bi.ncode);
        String cc = code;
        int pos = cc.lastIndexOf("card");
        if (pos >= 0) {
            cc = cc.substring(pos + 4);
        }

        cc = "000000" + cc;
        pos = cc.length();

        String url = "https://booklog.jp/item/7/" + cc.substring(pos - 6);

        return url;
    }

    /**
     * writter_id holds the prefix plus the person number that get_sakuhin_info stored, so
     * stripping the prefix leaves just the number for the person page.
     */
    static String get_writter_url(book_info bi) {
        String code = get_ncode(bi.writter_id);
        String url = "https://www.aozora.gr.jp/index_pages/person" + code + ".html";
        return url;
    }

    /**
     * Fills bi from the card page and returns 1, or returns -1 at the first marker it can't find.
     * Fields set before the failure point stay changed. A failed fetch leaves dd null, and
     * decoding it throws inside the try, which also gives -1.
     */
    static int get_sakuhin_info(book_info bi) {
        System.out.println("get sakuhin info:" + bi.ncode);
        String code = get_ncode(bi.ncode);
        String url = "https://www.aozora.gr.jp/cards/" + code + ".html";


        byte[] dd = http_access.get_url_page_sub(url, null, true);
        String page1 = "";
        try {
            page1 = new String(dd, "UTF-8");
        } catch (Exception e) {
            System.out.println("get ncode page error:" + e);
            return -1;
        }

        int pos1 = page1.indexOf("作品名：");
        if (pos1 < 0) {
            System.out.println("not found title");
            return -1;
        }
        // The title sits inside the first font element after the label: skip to that tag's closing
        // '>' and cut up to "</font>".
        int pos_end1 = page1.indexOf("<font", pos1);
        if (pos_end1 < 0) {
            System.out.println("not found title2");
            return -1;
        }
        pos_end1 = page1.indexOf(">", pos_end1);
        if (pos_end1 < 0) {
            System.out.println("not found title2");
            return -1;
        }


        pos1 = pos_end1 + 1;

        pos_end1 = page1.indexOf("</font>", pos1);
        if (pos_end1 < 0) {
            System.out.println("not found title20");
            return -1;
        }

        bi.title = page1.substring(pos1, pos_end1);
        int title_end = pos_end1;

        // 副題があったら
        pos1 = page1.indexOf("副題：</td><td>", pos_end1);
        if (pos1 > 0) {
            // 12 is the length of the marker "副題：</td><td>" (3 + 5 + 4 characters), so pos1 lands
            // on the subtitle text.
            pos1 += 6 + 6;
            pos_end1 = page1.indexOf("</td>", pos1);

            if (pos_end1 >= 0) {
                bi.title += " " + page1.substring(pos1, pos_end1);
            }
        }

        // The search starts from title_end rather than from the subtitle end, so a missing
        // subtitle does not affect where the author search begins.
        pos1 = page1.indexOf("著者名：", title_end);
        if (pos1 < 0) {
            System.out.println("not found writter");
            return -1;
        }
        pos1 = page1.indexOf("<a href=\"", pos1 + 4);
        if (pos1 < 0) {
            System.out.println("not found writter");
            return -1;
        }
        pos1 += 9;

        pos1 = page1.indexOf("/person", pos1);
        if (pos1 < 0) {
            System.out.println("not found writter");
            return -1;
        }
        // 7 is the length of "/person", and the id runs up to ".html\">". That marker is also 7
        // characters long, which is why the name starts at pos_end1 + 7.
        pos1 += 7;

        pos_end1 = page1.indexOf(".html\">", pos1);
        if (pos_end1 < 0) {
            System.out.println("not found writter2");
            return -1;
        }

        bi.writter_id = novel_access.novel_ncode[15] + page1.substring(pos1, pos_end1);

        pos1 = pos_end1 + 7;
        pos_end1 = page1.indexOf("</a>", pos1);
        if (pos_end1 < 0) {
            System.out.println("not found writter2");
            return -1;
        }

        bi.writter = page1.substring(pos1, pos_end1);

        // あらすじ
        pos1 = pos_end1;
        pos1 = page1.indexOf("<h2>作品データ</h2>", pos1);
        if (pos1 < 0) {
            System.out.println("not found arasuji");
            return -1;
        }
        pos1 += "<h2>作品データ</h2>".length();
        int pos_end2 = page1.indexOf("<h2>工作員データ</h2>", pos1);
        if (pos_end2 < 0) {
            System.out.println("not found arasuji2");
            return -1;
        }

        // Everything between the two h2 headings becomes the description. It goes through
        // format_aozora and del_aozora, and the literal "a null" stands in when formatting returns
        // null.
        String info_txt = page1.substring(pos1, pos_end2);
        htmlConvert HC = new htmlConvert();

        info_txt = HC.format_aozora(info_txt, null);

        if (info_txt == null) info_txt = "a null";
        info_txt = novel_access.del_aozora(info_txt);

        bi.info_text = info_txt;
        bi.novel_type = 2;
        bi.novel_end = 0;

        pos1 = page1.indexOf("ファイルのダウンロード", pos_end2);
        if (pos1 < 0) {
            System.out.println("not found kousinbi");
            return -1;
        }
        pos1 += "ファイルのダウンロード".length();
        // Only the first ".zip" after the download heading counts. The href is taken from the
        // quote just before it through the extension, and it is resolved against the directory of
        // the card URL.
        pos_end1 = page1.indexOf(".zip", pos1);
        if (pos_end1 > 0) {
            pos1 = page1.lastIndexOf("\"", pos_end1);
            pos_end1 += 4;

            if (pos1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            pos1 += 1;
            int slash = url.lastIndexOf("/");
            if (slash < 0) slash = 0;
            bi.tmp_str = html_decode.get_abs_path(url.substring(0, slash + 1) + page1.substring(pos1, pos_end1));

            // ファイルサイズ(byte)
            pos1 = page1.indexOf("<td>", pos1);
            if (pos1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            pos1 = page1.indexOf("<td>", pos1 + 4);
            if (pos1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }

            pos1 += 4;
            pos_end1 = page1.indexOf("</td>", pos1);
            if (pos_end1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            try {
                bi.novel_length = Integer.parseInt(page1.substring(pos1, pos_end1));

            } catch (Exception eeee) {
                System.out.println("get length error:" + page1.substring(pos1, pos_end1));
                return -1;
            }

            // 更新日
            pos1 = page1.indexOf("<td>", pos1);
            if (pos1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            pos1 = page1.indexOf("<td>", pos1 + 4);
            if (pos1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            pos1 += 4;
            pos_end1 = page1.indexOf("</td>", pos1);
            if (pos_end1 < 0) {
                System.out.println("not found kousinbi");
                return -1;
            }
            String date = page1.substring(pos1, pos_end1);
            try {
                System.out.println("date:" + date);
                // Fixed offsets expect a form like "2004-03-15": year 2004, month index 2
                // (Calendar months start at 0), day 15. The result is local midnight with
                // milliseconds cleared.
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(5, 7)) - 1;
                int day = Integer.parseInt(date.substring(8, 10));

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MILLISECOND, 0);

                cal.set(year, month, day, 0, 0, 0);

                bi.novel_update = cal.getTimeInMillis();
            } catch (Exception od) {
                System.out.println("get update error 10:" + date + " " + od);
                return -1;
            }

            bi.all_point = 0;

        } else {
            System.out.println("not found text ruby");
            return -1;
        }

        return 1;
    }

    static int get_arasuji(book_info bi) {
        return get_sakuhin_info(bi);
    }

    /**
     * Same as get_sakuhin_info, but on success it also sets genre 15 and passes it to
     * tag_access.set_tag.
     */
    static int get_rensai(book_info bi) {

        int rc = get_sakuhin_info(bi);

        if (rc > 0) {
            bi.genre = 15;
            tag_access.set_tag(bi, bi.genre, true, false);
        }

        return rc;
    }

    /**
     * url is only logged. The array holds a placeholder, the title, the author, the description
     * and the prefixed author id, in that order, or null if parsing fails.
     */
    static String[] get_ncode_download_page(String url, String n_f_code) {
        System.out.println("get ncode downoad page serv:" + url + " " + n_f_code);

        book_info bi = new book_info();
        bi.ncode = n_f_code;
        int rc = get_sakuhin_info(bi);
        if (rc < 0) {
            System.out.println("get ncode downoad page error:" + n_f_code);
            return null;
        }

        String[] ret = new String[5];

        ret[0] = "dummy_url";
        ret[1] = bi.title;
        ret[2] = bi.writter;
        ret[3] = bi.info_text;
        ret[4] = bi.writter_id;

        return ret;
    }

    /**
     * Returns 11 slots, the layout download_txt expects. Slots 0 and 10 hold the zip URL, slot 5
     * holds "0 " plus the update time in milliseconds, and the rest stay null.
     */
    static String[] get_download_list(book_info bi, String url) {

        System.out.println("get downoad list :" + bi.ncode);

        get_ncode(bi.ncode);

        int rc = get_sakuhin_info(bi);

        if (rc < 0) {
            System.out.println("get ncode downoad page error:" + bi.ncode);
            return null;
        }

        String[] ret = new String[10 + 1];
        ret[10] = bi.tmp_str;

        ret[0] = bi.tmp_str;

        ret[5] = "0" + " " + bi.novel_update;

        return ret;
    }

    // 青空 ルビ有りファイル
    static int download_txt(String url, String n_full_code, String[] urls, int start_point, String title, String write, String n_api, int save_point, int is_end_dl, Context ctx, c_notification cnf) {

        if (!url.endsWith(".zip")) {
            // zipでは無い場合zipに
            int pos = url.lastIndexOf(".");
            if (pos < 0) pos = url.length();
            url = url.substring(0, pos);
            url += ".zip";
            file_db_access.set_file_name(n_api, url, mhenv_ymo.context);
        }

        int is_lasi = 0;
        book_info bi = file_db_access.get_book_info(n_api, mhenv_ymo.context);
        if (bi == null) {
            System.out.println("not found bi:" + n_api);
            return -1;
        }
        int dl_point = bi.download_num;
        int zero_point = bi.max_num;

        // is_lasi marks that the stored download count was exactly one short of a positive max_num
        // before this run.
        if (zero_point > 0 && dl_point + 1 == zero_point) {
            is_lasi = 1;
        }

        int now_point = start_point;
        down_info dlay = null;

        // 途中から
        if (start_point > 0 && bi != null) {
            // パラメータを読む
            dlay = book_info.load_down_info(bi);
            if (dlay != null) {
                bi.download_num = dlay.download_num;
                now_point = dlay.download_num;
                file_db_access.set_download_num(n_api, now_point, mhenv_ymo.context);
            }
        }

        // 未初期化
        if (now_point < 0) now_point = 0;

        int start_line_max = bi.max_num; // 実際のダウンロード数
        int read_end_point = bi.line_max; // 実際の読了位置
        int start_download_num = bi.download_num; // ダウンロード前ポインタ

        // Download slots start at index 10, and the counter shown to the user is cnt - 9. With
        // get_download_list's 11 slots and now_point 0, the loop runs once. Setting
        // mhenv_ymo.download_stop to a nonzero value ends it early.
        for (int cnt = 10 + now_point; cnt < urls.length && mhenv_ymo.download_stop == 0; cnt++) {

            cnf.set_notifi(title + "【" + write + "】", "ダウンロードしています(" + (cnt - 10 + 1) + "/" + (urls.length - 10) + ")");
            // add_mode is false only for slot 10, the first slot, and true for every later one.
            boolean add_mode = cnt != (10);

            get_ncode(n_api);

            // Each pass fetches urls[0], the zip link, whatever the slot.
            byte[] dat = http_access.get_url_page(urls[0]);

            if (dat == null) {
                System.out.println("get error:" + urls[0]);
                System.out.println("retry error");
                return -1;
            } else {
                int rc = novel_access.write_data(url, dat, add_mode);

                if (rc < 0) {
                    System.out.println("sd writte error:" + url);

                    // パラメータを座標保存
                    if (bi != null) {
                        // On a write failure, both progress stores get -1 so a later run sees the
                        // failure.
                        bi.download_num = -1;
                        book_info.save_down_info(bi);
                    }
                    file_db_access.set_download_num(n_api, -1, mhenv_ymo.context);

                    return -1;
                } else {
                    if (bi != null) {
                        bi.download_num = cnt - 10 + 1;
                        book_info.save_down_info(bi);
                    }
                    file_db_access.set_download_num(n_api, cnt - 10 + 1, mhenv_ymo.context);
                }
            }
        }

        // The reading-position update runs only at the end of a download or when save_point is
        // negative. It re-reads the book so the newly saved download_num is used.
        if (is_end_dl == 1 || save_point < 0) {

            bi = file_db_access.get_book_info(n_api, mhenv_ymo.context);

            if (bi != null) {
                // Nothing is rescaled when there was no earlier total or no new item arrived. This
                // branch also keeps start_line_max positive for the division below.
                if (start_line_max <= 0 || start_download_num >= bi.download_num) {
                    System.out.println("max_line add err\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0" + read_end_point + " →" + bi.line_max);
                } else {
                    // ダウンロード時に読了位置を修正する
                    try {
                        if (start_download_num > 0 && bi.line_max > 0 && (zero_point < bi.max_num || is_lasi == 0)) {
                            // 途中読み地点から前で
                            int line_max_before_dl = bi.download_num - start_download_num;
                            int line_max_before_dl_num = start_line_max;
                            // The old position grows in proportion to the new downloads. With 1
                            // new item, read_end_point 300 and start_line_max 3, set_pos is
                            // 1*300/3 + 300 + 1 = 401.
                            int set_pos = (line_max_before_dl * read_end_point) / line_max_before_dl_num + read_end_point + 1;
                            file_db_access.set_line_max(n_api, set_pos, mhenv_ymo.context);
                            System.out.println("auto download line_max change:" + read_end_point + "→" + set_pos);
                        }
                    } catch (Exception ji) {
                        System.out.println("download change line error:" + read_end_point + " " + start_line_max + " " + start_download_num);
                    }
                }
            }
        }
        return 1;
    }

    // 作者名から作者のnovel idをいっぱい取る
    static int get_writter_list(String url, ArrayList<String> writter_ncodes) {
        byte[] page_bytes = http_access.get_url_page_sub(url, http_access.ua_pc, true);
        if (page_bytes == null) {
            System.out.println("page load error:" + url);
            return -1;
        }

        String page_str = null;
        try {
            page_str = new String(page_bytes, "utf-8");

        } catch (Exception e) {
            System.out.println("decode error:" + e);
            return -1;
        }

        int pos = 0;
        while (true) {
            int tmp = page_str.indexOf("<a href=\"../cards/", pos);
            if (tmp < 0) {
                break;
            }
            pos = tmp + "<a href=\"../cards/".length();

            int last = page_str.indexOf(".html", pos);
            if (last < 0) {
                break;
            }
            String code = page_str.substring(pos, last);
            code = code.replaceAll("/", "-");
            code = novel_access.novel_ncode[15] + code;

            writter_ncodes.add(code);

            // Continuing from the ".html" end stops the same link from matching twice.
            pos = last;
        }

        return 1;
    }

    // 作者内検索
    static String[] get_writter_search_list(String writter_name, book_info bi, int max) {
        ArrayList<String> writter_ncodes = new ArrayList<>();

        String url = "https://www.aozora.gr.jp/index_pages/person_all.html";

        byte[] page_bytes = http_access.get_url_page_sub(url, http_access.ua_pc, true);
        if (page_bytes == null) {
            System.out.println("page load error:" + url);
            return null;
        }

        String page_str = null;
        try {
            page_str = new String(page_bytes, "utf-8");

        } catch (Exception e) {
            System.out.println("decode error:" + e);
            return null;
        }

        int pos = 0;
        String url2 = null;
        do {
            pos = page_str.indexOf(writter_name, pos);
            if (pos < 0) {
                break;
            }

            // <a href="number1131.html">有島生馬</a>
            // <a href="gojuon.html#sakuhin_list_1">や</a>

            int end = page_str.indexOf("</a>", pos);
            if (end < 0) {
                pos = pos + writter_name.length();
                continue;
            }

            // The anchor text is taken from the nearest "\">" before the closing tag, so the name
            // has to be the whole link text and not part of a longer one.
            int st = page_str.lastIndexOf("\">", end);
            if (st < 0) {
                pos = pos + writter_name.length();
                continue;
            }
            
            String check_name = page_str.substring(st + 2, end).trim();

            // あい下にもあい…があるので、上部の名前と一致しないとけない
            if (!writter_name.equals(check_name)) {
                pos = pos + writter_name.length();
                continue;
            }

            int url_st = page_str.lastIndexOf("href=\"", st);
            if (url_st < 0) {
                pos = pos + writter_name.length();
                continue;
            }
            url_st += "href=\"".length();

            url2 = page_str.substring(url_st, st);

            // Only hrefs containing "#sakuhin_list_1" are accepted. Any other match moves the
            // search past this occurrence of the name.
            if (url2.indexOf("#sakuhin_list_1") < 0) {
                pos = pos + writter_name.length();
                continue;
            }

            System.out.println("search found " + writter_name + " " + url2);

            url2 = "https://www.aozora.gr.jp/index_pages/" + url2;

            // The collector's status is ignored and the loop ends after the first accepted match,
            // so a failed fetch still leads to an empty result.
            get_writter_list(url2, writter_ncodes);

            break;
        } while (true);


        String[] ret = new String[writter_ncodes.size()];
        for (int ii = 0; ii < ret.length; ii++) {
            ret[ii] = writter_ncodes.get(ii);
        }

        return ret;
    }
}
