/*
 * Wraps HttpURLConnection in static helpers that fetch a URL into a byte array or stream it to a
 * file, and one helper that hands a download job to a service through an Intent. The byte-array
 * fetchers build a cache key from the request parts and return a fresh hit from the shared
 * in-memory cache. Otherwise they read the whole body in 1024-byte chunks, store it through
 * save_cacsh_page and return it. The cookie fetchers send a cookie map as a Cookie header and
 * write each received Set-Cookie pair back into it, which carries a session across calls. Fetch
 * failures return null or -1 and record a stage-tagged message in errmes.
 */
package mhe.mhenv_ymo;

import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// url アクセス

public class http_access {

    /**
     * Holds the text of the last failure from any fetcher; it is overwritten on each failure and
     * not cleared by a successful call here. The prefix marks the stage: e1 or e4 is a URL that
     * could not be parsed, e5 is a target file that could not be opened, and e3 or e7 is a failed
     * request or transfer.
     */
    static String errmes = "";
    /**
     * User-agent text for callers to pass as the user_agent argument; none of the methods here
     * read this field directly.
     */
    static String ua_pc = "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Geckoja" ;

    /**
     * Read timeout in milliseconds, applied through setReadTimeout. It bounds each wait for data,
     * not the whole transfer.
     */
    static int timeout = 30000;

    /**
     * Class-wide cache switch. Inside the fetchers a parameter with the same name shadows it, so
     * each call's own argument decides whether the cache is used.
     */
    static boolean cacsh_f = true;    // ＜＝＝切り替え
    /**
     * Age in milliseconds after which a cached body is no longer returned; get_cacsh_page compares
     * the stored time with the current time minus this value.
     */
    static final long  cache_max_time = 30000;    // キャッシュ有効期間msec
    /**
     * Entry count at which save_cacsh_page evicts the oldest entries before adding a new one, so
     * after each save the map holds at most this many entries.
     */
    static final int cache_max = 5;
    /**
     * A body of this many bytes or more is not cached at all.
     */
    static final long cache_max_size = 1000000;
    /**
     * Maps the text key each fetcher builds to an http_cache_item that carries the body and its
     * save time in milliseconds. Every read and write here locks on this map.
     */
    static HashMap<String, http_cache_item> http_cache = new HashMap<String, http_cache_item>();

    /**
     * Cookie jar for get_url_page_cookie. Its pairs are sent with each request, and Set-Cookie
     * values from responses overwrite entries with the same name.
     */
    static HashMap<String, String> novelist_cookie = new HashMap<>();

    /**
     * Drops every character below 0x20, such as tabs and line breaks, then copies the text in
     * runs, skipping everything from each '<' through the next '>'. Example: "a<b>c\nd" first
     * becomes "a<b>cd", then "acd". An unclosed tag, as in "x<y", drops everything from the '<'
     * onward and gives "x".
     */
    static String del_kakko(String src) {

        // 制御文字とtagを除去 src->stdata->kandata
        String kandata = "";
        String stdata = "";
        for(int i=0;i< src.length(); i++) {
            if (src.charAt(i) >= 0x20) stdata = stdata.concat(src.substring(i,i+1));
        }

        // f is the state: 0 copies text up to the next '<', and 1 skips ahead to the next '>'. p1
        // marks where copying resumes, and p2 holds the last bracket found.
        int f = 0;
        int p1 = 0,p2 = 0;
        while (true) {
            if (f == 0) {
                p2 = stdata.indexOf("<",p1);
                if (p2 <0) {
                    // With no tag left, the remainder from p1 is appended and the loop ends.
                    kandata = kandata.concat(stdata.substring(p1));
                    break;
                }
                kandata = kandata.concat(stdata.substring(p1,p2));

                f = 1;
            } else if (f==1) {
                // The search starts at the '<' itself. p1 then moves just past the '>', so the
                // next copy run begins after the tag.
                p2 = stdata.indexOf(">", p2);
                // With no closing '>', the rest of the text counts as inside a tag and is
                // discarded.
                if (p2 <0) break;
                p1 = p2 + 1;
                f = 0;
            }

            if (p2 < 0) break;
            if (p1 < 0) break;
        }

        return kandata;
    }

    // 古いキャッシュを削除
    static void del_old_cache() {
        // Once the cache holds cache_max or more entries, removes the one entry with the smallest
        // save time; below that size it does nothing. When save times tie, the strict comparison
        // keeps the first entry met in the map's iteration order.
        if (http_cache == null) return;
        // save_cacsh_page calls this while it already holds the lock on http_cache. Java monitors
        // are reentrant, so this nested synchronized block does not block.
        synchronized (http_cache) {
            if (http_cache.size() >= cache_max) {
                String minkey = null;
                http_cache_item http_cache_item_min = null;
                for (String urlkey : http_cache.keySet()) {
                    http_cache_item item = http_cache.get(urlkey);
                    if (http_cache_item_min == null) {
                        http_cache_item_min = item;
                        minkey = urlkey;
                    }
                    if (http_cache_item_min.date > item.date) {
                        http_cache_item_min = item;
                        minkey = urlkey;
                    }
                }
                if (minkey != null) http_cache.remove(minkey);
            }
        }
        return;
    }

    //キャッシュヒットすればkeyに対するデータが返る。
    static byte[] get_cacsh_page(String key, boolean f) {
        // Returns the stored body only when caching is on for this call, the key exists and the
        // entry is younger than cache_max_time. A stale entry is left in place and goes only when
        // eviction picks it.
        if (f==false) return null;
        if (http_cache == null) return null;
        byte[] data = null;
        long time = 0;
        // Only the map lookup is locked; the age check runs on the copied fields after the lock is
        // released.
        synchronized (http_cache) {
            http_cache_item http_cache_item = http_cache.get(key);
            if (http_cache_item == null) return null;
            data = http_cache_item.data;
            time = http_cache_item.date;
        }
        // Example: an entry saved at 1000000 ms and checked at 1031000 ms gives 1000000 < 1001000,
        // so it has expired and null is returned. Checked at 1020000 ms, the limit is 990000 and
        // the entry is still served.
        if (time < Calendar.getInstance().getTimeInMillis() - cache_max_time) return null;
        System.out.println("cache hit：" + key);
        // This is the same array that was stored, so changing it changes the cached copy for later
        // callers.
        return data;
    }

    // DLした内容をキャッシュに保存
    static void save_cacsh_page(String key, byte[] data, boolean f) {
        // Nothing is stored when caching is off for the call, when the body is null, or when it is
        // 1000000 bytes or larger.
        if (f==false) return;
        if (data == null) return;
        if (data.length >= cache_max_size) return;
        int cnt = 0;
        long time = Calendar.getInstance().getTimeInMillis();
        synchronized (http_cache) {
            // An existing entry for the key is reused with its time and body replaced, so saving a
            // key again refreshes its age.
            http_cache_item http_cache_item = http_cache.get(key);
            if (http_cache_item == null) http_cache_item = new http_cache_item();
            http_cache_item.date = time;
            http_cache_item.data = data;
            // Evicts oldest entries until there is room. Each del_old_cache call removes one entry
            // while the size is at least cache_max, so the loop ends. With five entries stored,
            // one eviction brings the size to four, and the put makes it five again.
            while (true) {
                if (http_cache.size() < cache_max) break;
                del_old_cache();
            }
            http_cache.put(key, http_cache_item);
            cnt = http_cache.size();
        }
        System.out.println("add cache http. cache size:" + cnt);
    }

    // url アクセス　ヘッダ　なし
    // https対応版
    static byte[] get_url_page(String urlstr) {
        // Plain GET with no User-Agent header and caching on. Because a null string concatenates
        // as "null", the cache key becomes the URL followed by " null".
        return get_url_page_sub(urlstr,null, true);
    }

    // https対応--httpsURLConnection--
    static byte[] get_url_page_sub(String urlstr, String user_agent, boolean cacsh_f) {

        // Sends a GET without following redirects, so a 3xx reply's own body is read and cached
        // instead of the target's.
        HttpURLConnection con = null;

        // The key joins the URL and the user agent with a space, so the same URL fetched with a
        // different agent is cached separately.
        String url_key = urlstr + " " + user_agent;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url = null;
        try {
            // A malformed URL fails here, before any connection is made, and is reported as e1.
            url = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;

            return null;
        }
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");

            if (user_agent != null && user_agent.length() > 0) {
                con.setRequestProperty("User-Agent", user_agent);
            }
            con.connect();
            // The call makes the response headers be read, but its result is not kept; the body is
            // read to the end of the stream whatever length the server gives.
            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                // read returns -1 at the end of the stream, which ends the loop.
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            // Only a complete body is cached; any exception skips this step, and the method
            // returns null.
            save_cacsh_page(url_key,kandata,cacsh_f);
            return kandata;
        } catch (Exception e) {
            // Errors while closing are swallowed, so the original failure is the one that gets
            // logged and stored.
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error:" + e);
            e.printStackTrace();
            errmes = "e3:" + e;
            return null;
        }
    }

    /**
     * Follows up to five 301, 302 or 303 redirects by hand. The connection follows redirects
     * itself but does not switch between http and https, so the status check only sees redirects
     * it did not take. After five hops, the next 3xx reply's own body is read and returned. The
     * cache key stays the original URL, so a later call hits the cache without walking the chain
     * again.
     */
    static byte[] get_url_page_sub_redirect(String urlstr, String user_agent, boolean cacsh_f) {

        HttpURLConnection con = null;

        String url_key = urlstr + " " + user_agent;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        System.out.println("get urlredirect:" + urlstr);

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        byte[] buf = new byte[1024];
        int limit = 5;
        int count = 0;

        while (true) {
            String headloc = null;
            int code = -1;
            try {
                URL url = new URL(urlstr);
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(timeout);
                con.setRequestMethod("GET");
                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");

                if (user_agent != null && user_agent.length() > 0) {
                    con.setRequestProperty("User-Agent", user_agent);
                }
                con.connect();
                headloc = con.getHeaderField("location");
                // urlstr now holds the location header, or null when there is none. The next pass
                // opens it, and the error log below prints it.
                urlstr = headloc;
                code = con.getResponseCode();
                System.out.println(count + " redirect location:" + headloc);
                System.out.println(count + " respons code:" + code);

                // Example: a 302 with a location raises count to 1 and loops. The sixth such reply
                // makes count 6, which exceeds limit, so that reply's body is read and cached.
                if ((code == 302 || code == 301 || code == 303) && (headloc != null && headloc.length() > 0)) {
                    count++;
                    if (count <= limit) {
                        continue;
                    }
                    System.out.println("redirect count over:" + count);
                }

                con.getContentLength();
                System.out.println("size:" + con.getContentLength());
                bis = new BufferedInputStream(con.getInputStream());
                bao = new ByteArrayOutputStream();
                while (true) {
                    int size = bis.read(buf);
                    if (size <= 0) break;
                    bao.write(buf, 0, size);
                }
                kandata = bao.toByteArray();
                bao.close();
                bis.close();
                con.disconnect();
                save_cacsh_page(url_key,kandata,cacsh_f);
                return kandata;
            } catch (Exception e) {
                try {
                    if (bao != null) bao.close();
                    if (bis != null) bis.close();
                    if (con != null) con.disconnect();
                } catch (Exception e2) {
                }
                System.out.println("http error:" + urlstr + " " + e);
                e.printStackTrace();
                errmes = "e3:" + e;
                return null;
            }
        }
    }

    // ヘッダない版
    // エラー応答でも本文を返す

    static byte[] get_url_page_error_respons(String urlstr, String user_agent, boolean cacsh_f) {

        // Builds the same key format as get_url_page_sub and get_url_page_sub_redirect, so the
        // three methods can serve each other's cached bodies for the same URL and agent.
        String url_key = urlstr + " " + user_agent;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);

        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");

            if (user_agent != null && user_agent.length() > 0) {
                con.setRequestProperty("User-Agent", user_agent);
            }

            con.connect();

            con.getContentLength();

            // エラー応答でも本文を返す
            InputStream is = null;
            // getInputStream throws for status 400 and above. getErrorStream then supplies the
            // error body, which is cached like a normal one.
            try {
                is = con.getInputStream();
            } catch (Exception e) {
                // getErrorStream can return null when there is no error body. The read below then
                // fails, and the outer catch returns null.
                try {
                    is = con.getErrorStream();
                } catch (Exception e1) {
                    if (con != null) {
                        try {
                            con.disconnect();
                        } catch (Exception e2) {
                        }
                    }
                    System.out.println("http error xxx:" + e1);
                    e1.printStackTrace();
                    errmes = "e3:" + e;
                    return null;
                }
            }
            bis = new BufferedInputStream(is);
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            save_cacsh_page(url_key,kandata,cacsh_f);

            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error:" + e);
            e.printStackTrace();
            errmes = "e3:" + e;
            return null;
        }
    }

    /**
     * POSTs the map as name=value pairs joined by '&' and lets the connection follow redirects.
     * Names and values are written as given, so callers must pass them already URL-encoded. Pair
     * order follows HashMap iteration: {a=1, b=2} can give "a=1&b=2" or "b=2&a=1".
     */
    static byte[] get_url_page_post(String urlstr, HashMap<String, String> data, String user_agent, boolean cacsh_f) {

        String data_string = "";
        if (data != null) {
            // The form map is locked while it is read, so another thread that locks the same map
            // cannot change it mid-iteration.
            synchronized (data) {
                if (data.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (count > 0) data_string += "&";
                        data_string += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }
        // The form data is part of the cache key, so different bodies posted to the same URL are
        // cached apart.
        String url_key = urlstr + " " + user_agent + " " + data_string;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            // setDoOutput(true) has to come before getOutputStream, which otherwise throws.
            con.setDoOutput(true);
            con.setInstanceFollowRedirects(true);
            if (user_agent != null && user_agent.length() > 0) {
                con.setRequestProperty("User-Agent", user_agent);
            }
            // PrintStream encodes the text with the platform default charset. The body is written
            // and closed in full before the reply is read.
            PrintStream out = new PrintStream(con.getOutputStream());
            out.print(data_string);
            out.close();
            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            save_cacsh_page(url_key,kandata,cacsh_f);
            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error:" + e);
            errmes = "e3:" + e;
            return null;
        }
    }

    /**
     * Sends a request with any method using the shared novelist_cookie jar. It does not follow
     * redirects, sends a fixed Referer header and sends no User-Agent. Cookies are joined as
     * name=value with ';' and no space. The cache key includes method, cookies and data, so a
     * response cached before a cookie changed is not reused afterwards.
     */
    static byte[] get_url_page_cookie(String urlstr, String method, HashMap<String, String> data, boolean cacsh_f) {

        System.out.println("\n\n\n\nurl:" + urlstr);

        String cookiestr = "";
        if (novelist_cookie != null) {
            synchronized (novelist_cookie) {
                if (novelist_cookie.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : novelist_cookie.entrySet()) {
                        if (count > 0) cookiestr += ";";
                        cookiestr += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        String data_string = "";
        if (data != null) {
            synchronized (data) {
                if (data.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (count > 0) data_string += "&";
                        data_string += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        // Example: URL U, method GET, one cookie s=1 and no data give the key "U GET s=1 " with a
        // trailing space.
        String url_key = urlstr + " " + method + " " + cookiestr + " " + data_string;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod(method);
            con.setInstanceFollowRedirects(false);

            if (data_string.length() > 0) {
                con.setDoOutput(true);
            } else {
                con.setDoOutput(false);
            }

            con.setRequestProperty("Referer", "https://novelist.jp/");
            if (cookiestr.length() > 0) con.setRequestProperty("Cookie", cookiestr);

            // The body has to be written before getHeaderFields below, because reading the headers
            // completes the request.
            if (data_string.length() > 0) {
                PrintStream out = new PrintStream(con.getOutputStream());
                out.print(data_string);
                out.close();
            }

            // getHeaderFields connects if needed and returns all headers. The status line sits
            // under a null key, which the key != null test skips.
            Map<String, List<String>> submap = con.getHeaderFields();
            for (String key : submap.keySet()) for (String headstr : submap.get(key)) {
                // Name and value are cut around the first '='. From just before it, the scan walks
                // left over check_moji characters to find where the name starts; from just after
                // it, the scan walks right to the first other character. Example: "SID=ab12;
                // Path=/" gives SID=ab12, and " tok=x.y" gives tok=x because '.' stops the value.
                if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                    int p = headstr.indexOf("=");
                    // An '=' at index 0, with no name before it, makes the header be skipped.
                    if (p > 0) {
                        p--;
                        while (true) {
                            if (check_moji(headstr.charAt(p)) <= 0) break;
                            p--;
                            // When p reaches -1 the name starts at index 0, which is why the
                            // substring starts at p + 1.
                            if (p < 0) break;
                        }
                        String name = headstr.substring(p + 1, headstr.indexOf("="));
                        p = headstr.indexOf("=");
                        p++;
                        int p3 = p;
                        while (true) {
                            // An '=' at the very end, or a value that starts with a stop
                            // character, yields an empty value, which is still stored.
                            if (p3 >= headstr.length() || check_moji(headstr.charAt(p3)) <= 0) break;
                            p3++;
                            if (p3 >= headstr.length()) break;
                        }
                        String val = headstr.substring(p, p3);
                        if (novelist_cookie != null) {
                            synchronized (novelist_cookie) {
                                // A later header with the same name overwrites the value stored
                                // earlier.
                                novelist_cookie.put(name, val);
                            }
                        }
                    }
                }
            }

            // getInputStream throws for status 400 and above, so an error reply returns null and
            // sets errmes. Cookies already stored above are kept.
            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            save_cacsh_page(url_key,kandata,cacsh_f);
            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error:" + e);
            errmes = "e3:" + e;
            return null;
        }
    }

    /**
     * Follows the same flow as get_url_page_cookie but uses a caller-owned cookie map and an
     * optional User-Agent; the agent also becomes part of the cache key. The caller's map is
     * locked while it is read and again while Set-Cookie values go into it, so other threads using
     * it should lock the same object.
     */
    static byte[] get_url_page_cookie_type2(String urlstr, String method, HashMap<String, String> data, HashMap<String, String> hashcookie, String user_agent, boolean cacsh_f) {

        System.out.println("\n\n\n\nurl:" + urlstr);

        String cookiestr = "";
        if (hashcookie != null) {
            synchronized (hashcookie) {
                if (hashcookie.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : hashcookie.entrySet()) {
                        if (count > 0) {
                            cookiestr += ";";
                        }
                        cookiestr += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        String data_string = "";
        if (data != null) {
            synchronized (data) {
                if (data.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (count > 0) {
                            data_string += "&";
                        }
                        data_string += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        String url_key = urlstr + " " + method + " " + user_agent + " " + cookiestr + " " + data_string;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);

            con.setRequestMethod(method);
            if (user_agent != null && user_agent.length() > 0) {
                con.setRequestProperty("User-Agent", user_agent);
            }

            con.setInstanceFollowRedirects(false);

            if (data_string.length() > 0) {
                con.setDoOutput(true);
            } else {
                con.setDoOutput(false);
            }

            con.setRequestProperty("Referer", "https://novelist.jp/");
            if (cookiestr.length() > 0) {
                con.setRequestProperty("Cookie", cookiestr);
            }

            if (data_string.length() > 0) {
                PrintStream out = new PrintStream(con.getOutputStream());
                out.print(data_string);
                out.close();
            }

            // getResponseCode completes the request. The body above must already be written, and
            // the header map read next belongs to this response.
            System.out.println("url response:" + con.getResponseCode());
            {
                Map<String, List<String>> submap = con.getHeaderFields();
                for (String key : submap.keySet()) for (String head : submap.get(key)) {
                    if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                        int p = head.indexOf("=");
                        if (p > 0) {
                            p--;
                            while (true) {
                                if (check_moji(head.charAt(p)) <= 0) break;
                                p--;
                                if (p < 0) break;
                            }
                            String name = head.substring(p + 1, head.indexOf("="));
                            p = head.indexOf("=");
                            p++;
                            int p3 = p;
                            while (true) {
                                if (p3 >= head.length() || check_moji(head.charAt(p3)) <= 0) break;
                                p3++;
                                if (p3 >= head.length()) break;
                            }
                            String val = head.substring(p, p3);
                            if (hashcookie != null) {
                                synchronized (hashcookie) {
                                    hashcookie.put(name, val);
                                }
                            }
                        }
                    }
                }
            }

            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            save_cacsh_page(url_key,kandata,cacsh_f);
            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error cookie:" + e);
            e.printStackTrace();
            errmes = "e3:" + e;
            return null;
        }
    }

    /**
     * Works like get_url_page_cookie_type2 but follows one redirect by hand. Any response whose
     * location header is longer than one character counts as a redirect, whatever its status. The
     * target is fetched with GET and no body, using the cookie string built before the first
     * request, and Set-Cookie lines from both responses are stored.
     */
    static byte[] get_url_page_cookie_type3(String urlstr, String method, HashMap<String, String> data, HashMap<String, String> hashcookie, String user_agent, boolean cacsh_f) {

        System.out.println("\n\n\n\nurl:" + urlstr);

        String cookiestr = "";
        if (hashcookie != null) {
            synchronized (hashcookie) {
                if (hashcookie.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : hashcookie.entrySet()) {
                        if (count > 0) {
                            cookiestr += ";";
                        }
                        cookiestr += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        String data_string = "";
        if (data != null) {
            synchronized (data) {
                if (data.size() > 0) {
                    int count = 0;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (count > 0) {
                            data_string += "&";
                        }
                        data_string += entry.getKey() + "=" + entry.getValue();
                        count++;
                    }
                }
            }
        }

        String url_key = urlstr + " " + method + " " + user_agent + " " + cookiestr + " " + data_string;

        byte[] kandata = get_cacsh_page(url_key,cacsh_f);
        if (kandata != null) return kandata;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();

            con.setRequestMethod(method);
            if (user_agent != null && user_agent.length() > 0) {
                con.setRequestProperty("User-Agent", user_agent);
            }

            con.setReadTimeout(timeout);

            con.setInstanceFollowRedirects(false);

            if (data_string.length() > 0) {
                con.setDoOutput(true);
            } else {
                con.setDoOutput(false);
            }

            con.setRequestProperty("Referer", "https://novelist.jp/");
            if (cookiestr.length() > 0) {
                con.setRequestProperty("Cookie", cookiestr);
            }

            if (data_string.length() > 0) {
                PrintStream out = new PrintStream(con.getOutputStream());
                out.print(data_string);
                out.close();
            }

            System.out.println("url response:" + con.getResponseCode());
            // Keeps the first response's headers so their Set-Cookie lines can still be applied
            // after con is replaced by the second request. It stays null when no redirect happens.
            Map<String, List<String>> first_head = null;// リダイレクト元の応答のヘッダ（Cookie を読む）
            {
                // リダイレクト対応
                String newurl = con.getHeaderField("location");
                System.out.println("redirect location:" + newurl);
                if (newurl != null && newurl.length() > 1) {
                    first_head = con.getHeaderFields();
                    con.disconnect();
                    // A location starting with '.' gets the request URL, up to and including its
                    // last '/', put in front of it. Example: a request URL ending in /a/b.php with
                    // location ./c.php gives a URL ending in /a/./c.php.
                    if (newurl.charAt(0) == '.') {
                        // 相対パス
                        int p = urlstr.lastIndexOf("/");
                        if (p > 0) {
                            p++;
                            String s1 = "";
                            try {
                                s1 = urlstr.substring(0, p);
                            } catch (Exception e2) {
                            }
                            s1 = s1 + newurl;
                            newurl = s1;
                        }
                    }
                    // リダイレクト先に GET で接続する（POST データは再送しない）
                    try {
                        // Clearing data_string turns the redirect into a GET with no body; the
                        // cache key built earlier still includes the original data.
                        data_string = "";
                        // new URL(url1, newurl) resolves the location against the first URL, so
                        // root-relative paths such as /x and absolute URLs work as well.
                        con = (HttpURLConnection) new URL(url1, newurl).openConnection();
                        con.setRequestMethod("GET");
                        if (user_agent != null && user_agent.length() > 0) {
                            con.setRequestProperty("User-Agent", user_agent);
                        }
                        con.setReadTimeout(timeout);
                        con.setInstanceFollowRedirects(false);
                        if (data_string.length() > 0) {
                            con.setDoOutput(true);
                        } else {
                            con.setDoOutput(false);
                        }
                        con.setRequestProperty("Referer", "https://novelist.jp/");
                        if (cookiestr.length() > 0) {
                            con.setRequestProperty("Cookie", cookiestr);
                        }
                        if (data_string.length() > 0) {
                            PrintStream out = new PrintStream(con.getOutputStream());
                            out.print(data_string);
                            out.close();
                        }
                    } catch (Exception e2) {
                        System.out.println("redirect location abort");
                        // Rethrown so the outer catch closes the connection and returns null.
                        throw e2;
                    }
                    System.out.println("redirect url response:" + con.getResponseCode());
                }
            }
            // Arrays.asList accepts the null first element, and the null check skips it when no
            // redirect happened. The first response's cookies are stored first, then the final
            // response's cookies overwrite any with the same name.
            for (Map<String, List<String>> submap : Arrays.asList(first_head, con.getHeaderFields())) if (submap != null) {
                for (String key : submap.keySet()) for (String head : submap.get(key)) {
                    if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                        int p = head.indexOf("=");
                        if (p > 0) {
                            p--;
                            while (true) {
                                if (check_moji(head.charAt(p)) <= 0) break;
                                p--;
                                if (p < 0) break;
                            }
                            String name = head.substring(p + 1, head.indexOf("="));
                            p = head.indexOf("=");
                            p++;
                            int p3 = p;
                            while (true) {
                                if (p3 >= head.length() || check_moji(head.charAt(p3)) <= 0) break;
                                p3++;
                                if (p3 >= head.length()) break;
                            }
                            String val = head.substring(p, p3);
                            if (hashcookie != null) {
                                synchronized (hashcookie) {
                                    hashcookie.put(name, val);
                                }
                            }
                        }
                    }
                }
            }
            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            save_cacsh_page(url_key,kandata,cacsh_f);
            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error cookie:" + e);
            e.printStackTrace();
            errmes = "e3:" + e;
            return null;
        }
    }

    // キャッシュしない
    static byte[] get_url_page_nocacsh(String urlstr) {

        // Sends a GET straight into memory without reading or writing the cache and without a
        // User-Agent header; otherwise it behaves like get_url_page_sub.
        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;

        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e1:" + e1;
            return null;
        }
        byte[] kandata;
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
            con.connect();
            con.getContentLength();
            bis = new BufferedInputStream(con.getInputStream());
            bao = new ByteArrayOutputStream();
            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bao.write(buf, 0, size);
            }
            kandata = bao.toByteArray();
            bao.close();
            bis.close();
            con.disconnect();
            return kandata;
        } catch (Exception e) {
            try {
                if (bao != null) bao.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error");
            errmes = "e3:" + e;
            return null;
        }
    }


    // URLの結果(byte[])をsdカードにそのまま保存 保存成功(1) 失敗(-1)
    // 一度に全部読み込まずに順次保存していく byte[]保存はメモリ破綻する場合も
    static int get_url_page_to_sd(String urlstr, String sd_path, boolean tuika_f) {

        // Streams the body of a GET into the file at sd_path one chunk at a time, so a large body
        // is never held in memory whole. tuika_f true appends to an existing file, and false
        // truncates it. Returns 1 on success and -1 on failure.
        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e4:" + e1;
            return -1;
        }
        byte[] buf = new byte[1024];
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        HttpURLConnection con = null;
        try {
            // 保存先
            File f = new File(sd_path);
            File parentdir = f.getParentFile();
            if (parentdir != null && parentdir.exists() == false) {
                // A failed mkdirs is only logged. If the directory really is missing, opening the
                // file below fails and returns -1 with e5.
                if (parentdir.mkdirs() == false) {
                    System.out.println("directory cant create:" + sd_path);
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(f, tuika_f));
        } catch (Exception e2) {
            System.out.println("sd write error:" + e2);
            errmes = "e5:" + e2;
            return -1;
        }

        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setReadTimeout(timeout);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
            con.connect();
            con.getContentLength();
            System.out.println("size:" + con.getContentLength());
            bis = new BufferedInputStream(con.getInputStream());

            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bos.write(buf, 0, size);
            }
            // bos.close flushes the buffered data, so the file is complete only after this call.
            bos.close();
            bis.close();
            con.disconnect();
            return 1;
        } catch (Exception e) {
            try {
                // bos cannot be null here, because opening it was the only way out of the first
                // try block without returning.
                bos.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error");
            errmes = "e7:" + e;
            return -1;
        }
    }

    //同上 リダイレクトに対応
    static int get_url_page_to_sd_location(String urlstr, String sd_path) {

        // Works like get_url_page_to_sd, always truncating, but follows one location header by
        // hand. Any response whose location is longer than one character is treated as a redirect.
        // A location starting with '.' gets the request URL up to its last '/' put in front, and
        // the result is resolved against the first URL. If the second request fails, the outer
        // catch closes the file and returns -1.
        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error:" + urlstr);
            errmes = "e4:" + e1;
            return -1;
        }
        byte[] buf = new byte[1024];
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        HttpURLConnection con = null;
        try {
            // 保存先
            File f = new File(sd_path);
            File parentdir = f.getParentFile();
            if (parentdir != null) {
                if (parentdir.exists() == false) {
                    if (parentdir.mkdirs() == false) {
                        System.out.println("directory cant create:" + sd_path);
                    }
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception e2) {
            System.out.println("sd write error:" + e2);
            errmes = "e5:" + e2;
            return -1;
        }
        try {
            con = (HttpURLConnection) url1.openConnection();
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
            con.connect();
            // リダイレクト対応
            String newurl = con.getHeaderField("location");
            System.out.println("redirect location:" + newurl);
            if (newurl != null && newurl.length() > 1) {
                con.disconnect();
                if (newurl.charAt(0) == '.') {
                    // 相対パス
                    int p = urlstr.lastIndexOf("/");
                    if (p > 0) {
                        p++;
                        String s1 = "";
                        try {
                            s1 = urlstr.substring(0, p);
                        } catch (Exception e) {
                        }
                        s1 = s1 + newurl;
                        newurl = s1;
                    }
                }
                try {
                    url1 = new URL(url1, newurl);
                    con = (HttpURLConnection) url1.openConnection();
                    con.setRequestMethod("GET");
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
                    con.connect();
                } catch (Exception e) {
                    System.out.println("redirect location abort");
                    // Rethrown so the outer catch closes the file and the connection and returns
                    // -1.
                    throw e;
                }
            }

            System.out.println("size:" + con.getContentLength());
            bis = new BufferedInputStream(con.getInputStream());

            while (true) {
                int size = bis.read(buf);
                if (size <= 0) break;
                bos.write(buf, 0, size);
            }
            bos.close();
            bis.close();
            con.disconnect();
            return 1;
        } catch (Exception e) {
            try {
                bos.close();
                if (bis != null) bis.close();
                if (con != null) con.disconnect();
            } catch (Exception e2) {
            }
            System.out.println("http error:" + urlstr);
            e.printStackTrace();
            errmes = "e7:" + e;
            return -1;
        }
    }

    //同上 リダイレクトに対応
    static int get_url_page_to_sd_location_redirect(String urlstr, String sd_path) {

        // Streams to sd_path like get_url_page_to_sd_location but follows up to five 301, 302 or
        // 303 hops, each opened from the raw location text. The connection follows same-protocol
        // redirects itself, so the loop sees only the ones it does not take. After five hops, the
        // sixth redirect reply's own body is written to the file.
        URL url1 = null;
        try {
            url1 = new URL(urlstr);
        } catch (Exception e1) {
            System.out.println("url cant open error");
            errmes = "e4:" + e1;
            return -1;
        }
        byte[] buf = new byte[1024];
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        HttpURLConnection con = null;
        try {
            // 保存先
            File f = new File(sd_path);
            File parentdir = f.getParentFile();
            if (parentdir != null && parentdir.exists() == false) {
                if (parentdir.mkdirs() == false) {
                    System.out.println("directory cant create:" + sd_path);
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception e2) {
            System.out.println("sd write error:" + e2);
            errmes = "e5:" + e2;
            return -1;
        }

        int limit = 5;
        int count = 0;
        // cururl moves forward with each hop while urlstr keeps the starting URL, which is what
        // the error log prints.
        String cururl = urlstr;
        while (true) {
            String newurl = null;
            try {
                url1 = new URL(cururl);
                con = (HttpURLConnection) url1.openConnection();
                con.setReadTimeout(timeout);
                con.setRequestMethod("GET");
                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
                con.connect();
                // リダイレクト対応
                newurl = con.getHeaderField("location");
                int rescode = con.getResponseCode();
                System.out.println(count + " redirect location:" + newurl);
                System.out.println(count + " respons code:" + rescode);
                if (rescode == 302 || rescode == 301 || rescode == 303) {
                    if (newurl != null && newurl.length() > 0) {
                        count++;
                        if (count <= limit) {
                            cururl = newurl;
                            continue;
                        }
                        System.out.println("redirect count over:" + count);
                    }
                }
                con.getContentLength();
                System.out.println("size:" + con.getContentLength());
                // bis is assigned only on the final pass, so the file receives only that last
                // body; earlier redirect replies are never read into it.
                bis = new BufferedInputStream(con.getInputStream());

                while (true) {
                    int size = bis.read(buf);
                    if (size <= 0) break;
                    bos.write(buf, 0, size);
                }
                bos.close();
                bis.close();
                con.disconnect();
                return 1;
            } catch (Exception e) {
                try {
                    bos.close();
                    if (bis != null) bis.close();
                    if (con != null) con.disconnect();
                } catch (Exception e2) {
                }
                System.out.println("http error:" + urlstr);
                e.printStackTrace();
                errmes = "e7:" + e;
                return -1;
            }
        }
    }

    //////////////////////////// 小説のダウンロード開始
    static void download_txt_ncode(String send_serv,String sendfn,int top_site,int exe_mhe_flag,int change_max_line_f,int mes_out,long set_lastaccess) {

        // Resets mhenv_ymo.download_stop to 0, claims sendfn in intentserv.download_fn_list, then
        // starts intentserv with the request passed as Intent extras. The check and the claim
        // happen under one lock, so two calls for the same sendfn cannot both start; the second
        // shows a toast and returns. A mes_out above zero also shows a start toast.
        mhenv_ymo.download_stop = 0;

        // ダウンロード中でなければ登録
        synchronized (intentserv.download_fn_list) {
            if (intentserv.download_fn_list.containsKey(sendfn)) {
                mhenv_ymo.show_toast(sendfn + "はダウンロード中です",Toast.LENGTH_LONG);
                return;
            }
            // The entry stays in the list after a successful start, so later calls for the same
            // sendfn are refused until it is removed.
            intentserv.download_fn_list.put(sendfn,"");
        }

        if (mes_out > 0) mhenv_ymo.show_toast("ダウンロードを開始しました",Toast.LENGTH_SHORT);
        // Each argument travels as an extra; change_max_line_f goes under the key
        // change_max_line_flag, and sendfn goes under ncode.
        Intent intent = new Intent(mhenv_ymo.context, intentserv.class);
        intent.putExtra("action", "download");
        intent.putExtra("serv", send_serv);
        intent.putExtra("ncode", sendfn);
        intent.putExtra("sd_path", mhenv_ymo.sd_path);
        intent.putExtra("top_site", top_site);
        intent.putExtra("exe_mhe_flag", exe_mhe_flag);
        intent.putExtra("change_max_line_flag", change_max_line_f);
        intent.putExtra("mes_out", mes_out);
        intent.putExtra("set_lastaccess", set_lastaccess);
        try {
            // startForegroundService is used when c_notification.isOreoOrLater() is true. On
            // Android 8.0 and later, a service started this way must call startForeground soon
            // after, or the system stops it.
            if (c_notification.isOreoOrLater()) {
                mhenv_ymo.context.startForegroundService(intent);
                System.out.println("startForeGround");
            } else {
                mhenv_ymo.context.startService(intent);
                System.out.println("startService");
            }
        } catch (Exception e) {
            System.out.print("intent error:" + e);
            e.printStackTrace();
            check_intentserv.apend_file(mhenv_ymo.sd_path + "mhenv/check.txt","intent error:" + e);

            // エラー対応 遅れじゃなくすぐ消す
            synchronized (intentserv.download_fn_list) {
                // A failed start releases the claim at once, so a later call for the same sendfn
                // is accepted.
                intentserv.download_fn_list.remove(sendfn);
            }
        }
    }

    // 文字数値記号チェック
    static int check_moji(char ch) {
        // Returns 1 for ASCII digits, ASCII letters and % - _ * +, and -1 for everything else,
        // including non-ASCII letters. The cookie parsers stop at the first -1 character, so this
        // set decides which characters a cookie name or value can contain; '.', '/', ';' and '='
        // all end a value.
        if (ch >= '0' && ch <= '9') return 1;
        if (ch >= 'a' && ch <= 'z') return 1;
        if (ch >= 'A' && ch <= 'Z') return 1;
        if (ch == '%' || ch == '-' || ch == '_' || ch == '*' || ch == '+' ) return 1; // + urlencode対応
        return -1;
    }

}
