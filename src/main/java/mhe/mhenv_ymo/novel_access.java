/*
 * Maps novel-site URLs and ncodes to site numbers, then sends each per-site operation to the
 * handler class for that site: synopsis, get_rensai, download page, episode list, text download,
 * author search and page URLs. The site constants index a set of parallel 23-entry tables that
 * hold names, colors, URL roots and ncode prefixes. can_download turns a URL into a site-tagged
 * ncode. Its plain-ncode fallback reads the static serv_ncode, which check_serv writes along with
 * top_site, so check_serv must run first for those URLs. set_ncode_db drives the flow: it resolves
 * or creates the book record, fetches the synopsis and episode list, and stores list bookkeeping
 * through file_db_access. The rest are file-writing helpers, string utilities and a loader for a
 * sub-index file.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Every member is static, so top_site and serv_ncode are shared by all callers in the process, and
 * one call's side effects are visible to the next.
 */
public class novel_access
{

  /**
   * Site numbers 0 through 22. Each one indexes the same slot in novel_site, site_color,
   * novel_ncode_top, novel_site_top, novel_review_top, novel_writter_top, site_on and novel_ncode,
   * and each of those tables holds exactly 23 entries. A new site must be appended to every table
   * in the same position.
   */
  static final int site_yomou = 0;
  static final int site_nijifan = 1;
  static final int site_nocturne = 2;
  static final int site_moonlight = 3;
  static final int site_hameln = 4;
  static final int site_arcadia = 5;
  static final int site_hosizora = 6;
  static final int site_akatsuki = 7;
  static final int site_novelist = 8;
  static final int site_2novelist = 9;
  static final int site_18novelist = 10;
  static final int site_iland = 11;
  static final int site_berry = 12;
  static final int site_at = 13;
  static final int site_every = 14;
  static final int site_aozora = 15;
  static final int site_midnight = 16;
  static final int site_pokecre = 17;
  static final int site_alpha = 18;
  static final int site_kakuyomu = 19;
  static final int site_cervan = 20;
  static final int site_nup = 21;
  static final int site_nday = 22;

  /**
   * Display name per site number. Entries 11 and 14 carry a marker in the name that says they are
   * excluded from support. The order must match the site constants.
   */
  static final String novel_site[] =
      {
          "小説を読もう！","にじファン","ノクターンノベルズ","ムーンライトノベルズ",
          "ハーメルン","Arcadia","星空文庫","暁",
          "novelist","2.novelist","r18.novelist","※対応除外 魔法のiらんど",
          "Berry's cafe","アットノベルズ","※対応除外 E★エブリスタ","青空文庫",
          "ミッドナイトノベルズ","ポケクリ","アルファポリス","カクヨム",
          "セルバンテス","ノベルアップ＋", "NOVEL DAYS"
      };

  /**
   * One display color per site number, built with Color.rgb. Entries 5 and 6 share a value, as do
   * entries 14 and 17.
   */
  static final int site_color[] =
      {
          Color.rgb(50,50,50),
          Color.rgb(15,80,15),
          Color.rgb(150,10,110),
          Color.rgb(5,90,170),
          Color.rgb(186,175,142),
 Color.rgb(2, 126, 247),
          Color.rgb(2, 126, 247),
          Color.rgb(32,32,50),Color.rgb(153,153,0),Color.rgb(157,108,108),
          Color.rgb(122,99,156),Color.rgb(207,14,92),Color.rgb(255,125,153),
          Color.rgb(199,172,158),Color.rgb(0,160,233),Color.rgb(0,0,102),Color.rgb(86,216,72),
          Color.rgb(0,160,233), Color.rgb(245,165,32), Color.rgb(39,146,202),
          Color.rgb(174, 145, 103), Color.rgb(12, 191, 151), Color.rgb(0,0,0)
      };
  /**
   * Root of each site's work pages. can_download strips these prefixes to reach a work id,
   * get_site_no compares their hosts, and set_ncode_db_auto passes them as the server. Entries 2,
   * 3 and 16 are identical, so the host pass in get_site_no resolves all three to site 2.
   */
  static String novel_ncode_top[] =
      {
          "https://ncode.syosetu.com/","http://ncode.syosetu.com/","https://novel18.syosetu.com/","https://novel18.syosetu.com/","http://novel.syosetu.org/",
          "http://www.mai-net.net/bbs/sst/","http://slib.net/","https://www.akatsuki-novels.com/stories/index/",
          "https://novelist.jp/","https://2.novelist.jp/","https://r18.novelist.jp/",
          "https://maho.jp/works/","https://www.berrys-cafe.jp/","http://atnovels.net/",
          "http://estar.jp/.pc/","https://www.aozora.gr.jp/cards/","https://novel18.syosetu.com/",
          "https://pkcr.jp/","https://www.alphapolis.co.jp/novel/","https://kakuyomu.jp/works/","https://cervan.jp/",
          "https://novelup.plus/story/","https://novel.daysneo.com/works/"
      };

  /**
   * Front-page root per site. get_site_no prefix-matches these before anything else,
   * get_top_site(int) returns them, and check_serv compares a URL's scheme-and-host part against
   * them.
   */
  static String novel_site_top[] =
      {
          "https://yomou.syosetu.com/","http://nizisosaku.com/","https://noc.syosetu.com/","https://mnlt.syosetu.com/","http://syosetu.org/",
          "http://www.mai-net.net/","http://slib.net/","https://www.akatsuki-novels.com/","https://novelist.jp/","https://2.novelist.jp/",
          "https://r18.novelist.jp/","https://maho.jp/","https://www.berrys-cafe.jp/","http://atnovels.net/",
          "http://estar.jp/.pc/","https://www.aozora.gr.jp/","https://mid.syosetu.com/",
          "https://pkcr.jp/","https://www.alphapolis.co.jp/","https://kakuyomu.jp/","https://cervan.jp/",
          "https://novelup.plus/", "https://novel.daysneo.com/"
      };

  /**
   * Root for review and impression pages. For an ncode without an n_ prefix, get_kansou_url and
   * get_review_url append a path to the entry at book.top_site.
   */
  static String novel_review_top[] =
      {
          "https://novelcom.syosetu.com/","http://novelcom.syosetu.com/","https://novelcom18.syosetu.com/","https://novelcom18.syosetu.com/","http://syosetu.org/",
          "http://www.mai-net.net/","http://slib.net/works/list/rating/-13/","https://www.akatsuki-novels.com/","https://novelist.jp/","https://2.novelist.jp/",
          "https://r18.novelist.jp/","https://maho.jp/users/","https://www.berrys-cafe.jp/","http://atnovels.net/",
          "http://estar.jp/.pc/","https://www.aozora.gr.jp/","https://novelcom18.syosetu.com/",
          "https://pkcr.jp/","https://www.alphapolis.co.jp/","https://kakuyomu.jp/", "https://cervan.jp/",
          "https://novelup.plus/", "https://novel.daysneo.com/works/"
      };

  /**
   * Root for author pages. get_writter_url appends writter_id and a slash to the entry for the
   * book's site.
   */
  static String novel_writter_top[] =
      {
          "https://mypage.syosetu.com/","http://mypage.syosetu.com/","https://xmypage.syosetu.com/","https://xmypage.syosetu.com/","http://syosetu.org/",
          "http://www.mai-net.net/","http://slib.net/works/list/rating/-13/","https://www.akatsuki-novels.com/","https://novelist.jp/","https://2.novelist.jp/",
          "https://r18.novelist.jp/","https://maho.jp/works/","https://www.berrys-cafe.jp/","http://atnovels.net/",
          "http://estar.jp/.pc/","https://www.aozora.gr.jp/index_pages/","https://xmypage.syosetu.com/",
          "https://pkcr.jp/","https://www.alphapolis.co.jp/","https://kakuyomu.jp/", "https://cervan.jp/",
          "https://novelup.plus/", "https://novel.daysneo.com/author/"
      };

  /**
   * One boolean per site number, kept in the same order as the site constants.
   */
  static boolean site_on[] =
      {
          true, false, false, false, true, true,
          true, true ,true ,true, false,
          false, true, false, false, true,
          false, true, true, true, true,
          true, true
      };

  /**
   * Ncode prefix per site. Sites 0 to 3 and 16 all use the bare n, so the prefix cannot tell them
   * apart. Every other entry is a distinct n_ tag, and none of those tags begins another. This is
   * why the prefix scans start at site_hameln, skip site_midnight, and can take the first match as
   * the only one.
   */
  static String novel_ncode[] =
      {
          "n","n",
          "n","n","n_hmln",
          "n_arca","n_hosi","n_aktk",
          "n_nvlst","n_2nvlst","n_18nvlst",
          "n_ilnd","n_bery","n_at",
          "n_evry","n_aozr","n",
          "n_pkcr","n_alp","n_kayu", "n_crvn",
          "n_nup", "n_nday"
      };

  /**
   * Site number left by the last check_serv call. can_download does not change it. set_ncode_db
   * passes it to novel_access_narou.set_top_site.
   */
  static int top_site = 0;
  /**
   * Server root shared across calls. It is written by check_serv and by the site_alpha branches of
   * can_download, and read by can_download's plain-ncode fallback. It keeps its earlier value
   * whenever no check_serv branch matches.
   */
  static String serv_ncode ="https://novel18.syosetu.com/";

  static String novel_site_top_akatuki_smart="https://www.akatsuki-novels.com/smart/";

  /**
   * Identifies a site from an icon or static-resource URL. The listed prefixes are tried in order
   * and the first match wins; anything else falls back to get_site_no. Returns -1 when nothing
   * matches. A null url throws on the first startsWith.
   */
  static int get_favicon_site_no(String url)
  {
    if ( url.startsWith("http://static.syosetu.com/sub/yomouview/") ) return site_yomou;
    if ( url.startsWith("http://nizisosaku.com/") ) return site_nijifan;
    if ( url.startsWith("http://static.syosetu.com/sub/nocview/") ) return site_nocturne;
    if ( url.startsWith("http://static.syosetu.com/sub/mnltview/") ) return site_moonlight;
    if ( url.startsWith("https://syosetu.org/") ) return site_hameln;
    if ( url.startsWith("http://www.mai-net.net/") ) return site_arcadia;
    if ( url.startsWith("http://slib.net/") ) return site_hosizora;
    if ( url.startsWith("https://www.akatsuki-novels.com/smart/") ) return site_akatsuki;
    if ( url.startsWith("http://novelist.jp/") ) return site_novelist;
    if ( url.startsWith("http://r18.novelist.jp/") ) return site_18novelist;
    if ( url.startsWith("http://2.novelist.jp/") ) return site_2novelist;
    if ( url.startsWith("http://novel.maho.jp/") ) return site_iland;
    if ( url.startsWith("https://novel.maho.jp/") ) return site_iland;
    if ( url.startsWith("https://www.berrys-cafe.jp/") ) return site_berry;
    if ( url.startsWith("http://estar.jp/") ) return site_every;
    if ( url.startsWith("https://estar.jp/") ) return site_every;
    if ( url.startsWith("http://www.aozora.gr.jp/") ) return site_aozora;
    if ( url.startsWith("https://www.aozora.gr.jp/") ) return site_aozora;
    if ( url.startsWith("http://static.syosetu.com/sub/mid/") ) return site_midnight;
    if ( url.startsWith("https://www.alphapolis.co.jp/") ) return site_alpha;
    if ( url.startsWith("https://cdn-static.kakuyomu.jp/") ) return site_kakuyomu;
    if ( url.startsWith("https://novelup.plus/") ) return site_nup;
    if ( url.startsWith("https://novel.daysneo.com/") ) return site_nday;
    // get_site_no already yields -1 when it finds nothing, so this test and the final return give
    // the same value as returning res directly.
    int res = get_site_no(url);
    if ( res >= 0 )
    {
      return res;
    }
    return -1;
  }

  /**
   * Returns the front page for a site number. For site_akatsuki, when mhenv_ymo.mobile_ag_f is
   * set, the entry gets an extra smart/ segment. Any number outside 0..22, including -1, returns
   * the site_yomou entry instead of throwing.
   */
  static String get_top_site(int site_no)
  {
    if ( (site_no == site_akatsuki) && (mhenv_ymo.mobile_ag_f) )
    {
      return novel_site_top[site_no] + "smart/";
    }
    if ( site_no >= 0 && site_no < novel_site_top.length )
    {
      return novel_site_top[site_no];
    }
    return novel_site_top[0];
  }

  /**
   * Writes the whole array to path and returns 1, or -1 on a null path or any exception. When add
   * is true it appends; otherwise it truncates. Missing parent directories are created first, and
   * a failed mkdirs is only logged. If the directory is still absent, the FileOutputStream open
   * throws and -1 results.
   */
  static int write_data(String path, byte[] data, boolean add)
  {
    if ( path == null ) return -1;
    try
    {
      File fl = new File(path);
      File fl_parent = fl.getParentFile();
      if ( fl_parent != null )
      {
        if ( fl_parent.exists() == false )
        {
          boolean res = fl_parent.mkdirs();
          if ( res == false )
          {
            System.out.println("mk dirs error:" + path ); 
          }
        }
      }

      FileOutputStream fop = new FileOutputStream(fl, add);
      // try-with-resources closes the buffered stream, which flushes it and closes the
      // FileOutputStream beneath. Without the close, bytes could stay in the buffer and never
      // reach the file.
      try ( BufferedOutputStream out = new BufferedOutputStream(fop) )
      {
        out.write(data);
      }
    }catch(Exception e)
    {
      System.out.println("sd write error:" + e);
      return -1;
    }
    return 1;
  }

  /**
   * Prepares directories the same way as write_data, but returns the open buffered stream so
   * write_writer can be called many times. The caller owns the stream and must hand it to
   * close_writer, because buffered bytes reach the file only on flush or close. Returns null on a
   * null path or failure.
   */
  static BufferedOutputStream open_writer(String path, boolean add)
  {
    if ( path == null ) return null;
    try
    {
      File fl = new File(path);
      File fl_parent = fl.getParentFile();
      if ( fl_parent != null )
      {
        if ( fl_parent.exists() == false )
        {
          boolean res = fl_parent.mkdirs();
          if ( res == false )
          {
            System.out.println("mk dirs error:" + path ); 
          }
        }
      }

      FileOutputStream fop = new FileOutputStream(fl, add);
      BufferedOutputStream out = new BufferedOutputStream(fop);
      return out;
    }catch(Exception e)
    {
      System.out.println("sd write open error:" + e);
    }
    return null;
  }

  /**
   * Closing flushes what write_writer buffered. Any error is caught and only logged, including the
   * NullPointerException from a null stream.
   */
  static void close_writer(BufferedOutputStream wtr)
  {
    try
    {
      wtr.close();
    }catch(Exception e)
    {
      System.out.println("sd write close error:" + e);
    }
  }

  /**
   * Writes to a stream from open_writer. Returns 1, or -1 on any exception, including a null
   * stream. The data may stay buffered until close_writer.
   */
  static int write_writer(BufferedOutputStream out, byte[] data)
  {
    try
    {
      out.write(data);
    }catch(Exception e)
    {
      System.out.println("sd write writer error:" + e);
      return -1;
    }
    return 1;
  }

  static boolean check_site_url(String url, String site_url)
  {
    String url2 = "";
    String top_site2 = "";
    if ( url.toLowerCase().startsWith("http://") )
    {
      url2 = url.substring(7);
    }else
    if ( url.toLowerCase().startsWith("https://") )
    {
      url2 = url.substring(8);
    }else
    {
      return false;
    }
    if ( site_url.toLowerCase().startsWith("http://") )
    {
      top_site2 = site_url.substring(7);
    }else
    if ( site_url.toLowerCase().startsWith("https://") )
    {
      top_site2 = site_url.substring(8);
    }else
    {
      return false;
    }
    // Both sides are cut down to the host. When there is no slash, the whole remainder is the
    // host.
    int spr = url2.indexOf("/");
    if ( spr >= 0 )
    {
      url2 = url2.substring(0, spr);
    }
    int spr2 = top_site2.indexOf("/");
    if ( spr2 >= 0 )
    {
      top_site2 = top_site2.substring(0, spr2);
    }
    if ( url2.equals(top_site2) || url2.endsWith("." + top_site2) )
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the site number for a URL, or -1. After the exact-prefix pass on novel_site_top, host
   * matches via check_site_url run over the ncode, front-page, review and writer tables in that
   * order. Within each table the lowest index wins, so a host shared by several entries always
   * resolves to the first.
   */
  static int get_site_no(String url)
  {		
    // 2.novelist.jpなどサブドメインが別サイトのものは、先にサイトのトップと一致させる
    for (int s=0;s<novel_site_top.length;s++)
    if ( url.startsWith(novel_site_top[s]) ) return s;
    for (int s=0;s<novel_ncode_top.length;s++)
    {
      if ( check_site_url(url,novel_ncode_top[s]) )
      {
        return s;
      }
    }
    for (int s=0;s<novel_site_top.length;s++)
    {
      if ( check_site_url(url,novel_site_top[s]) )
      {
        return s;
      }
    }
    for (int s=0;s<novel_review_top.length;s++)
    if ( check_site_url(url,novel_review_top[s]) )
    {
      return s;
    }
    for (int s=0;s<novel_writter_top.length;s++)
    {
      if ( check_site_url(url,novel_writter_top[s]) )
      {
        return s;
      }
    }
    return -1;
  }

  /**
   * Picks the server root for a URL and, as side effects, sets the static top_site and serv_ncode.
   * url_s is the scheme and host plus a trailing slash. The first if-else chain chooses top_site.
   * The independent ifs after it override both statics, with later ones winning, and the last few
   * adjust only serv_ncode. A null url, one shorter than 8 characters, or one with no slash after
   * the host returns a fixed root without touching either static.
   */
  static String check_serv(String url)
  {		
    if ( url == null )
    {
      return "http://ncode.syosetu.com/";
    }
    if ( url.length() >= 8 )
    {
      // Starting the search at 8 skips the scheme's slashes. For example, with an 8-character
      // scheme and a 10-character host, the slash is found at 18 and url_s is the first 19
      // characters.
      int sep1 = url.indexOf("/",8);
      if ( sep1<0 ) return "http://ncode.syosetu.com/";
      String url_s = url.substring(0,sep1+1);
      // compareTo(...) == 0 is an exact string match. The first equal root in this chain sets
      // top_site, and the remaining comparisons are skipped.
      if (( url_s.compareTo(novel_site_top[4]) == 0 ) || ( url_s.compareTo("https://syosetu.org/") == 0 )) top_site = site_hameln;
      else if ( url_s.compareTo(novel_site_top[site_nup]) == 0) top_site = site_nup;
      else if (( url_s.compareTo(novel_site_top[site_nday]) == 0) ||
    		  (url.startsWith("https://novel.daysneo.com/sp/"))) top_site = site_nday;
      else if ( url_s.compareTo(novel_site_top[20]) == 0) top_site = 20;
      else if ( url_s.compareTo(novel_site_top[13]) == 0) top_site = 13;
      else if ( url_s.compareTo(novel_site_top[19]) == 0) top_site = 19;
      else if ( ( url_s.compareTo(novel_site_top[18]) == 0) || ( url_s.compareTo("https://www.alphapolis.co.jp/") == 0 ) ) top_site = site_alpha;
      else if ( ( url_s.compareTo(novel_site_top[14]) == 0 ) ||
          ( url_s.compareTo("http://r.estar.jp") == 0 ) || ( url_s.compareTo("http://estar.jp") == 0 ) || 
          ( url_s.compareTo("https://r.estar.jp") == 0 ) || ( url_s.compareTo("https://estar.jp") == 0 ) ) top_site = site_every;
      else if ( url_s.compareTo(novel_site_top[15]) == 0 ) top_site = site_aozora;
      else if ( url_s.compareTo(novel_site_top[17]) == 0 ) top_site = 17;
      else if ( url_s.compareTo(novel_site_top[12]) == 0) top_site = site_berry;
      else if ( url_s.compareTo(novel_site_top[7]) == 0) top_site = site_akatsuki;
      else if ( url_s.compareTo(novel_site_top[11]) == 0) top_site = site_iland;
      else if ( url_s.compareTo(novel_site_top[8]) == 0) top_site = site_novelist;
      else if ( url_s.compareTo(novel_site_top[9]) == 0) top_site = site_2novelist;
      else if ( url_s.compareTo(novel_site_top[10]) == 0) top_site = site_18novelist;
      else if ( url_s.compareTo(novel_site_top[5]) == 0) top_site = site_arcadia;
      else if ( url_s.compareTo(novel_site_top[6]) == 0) top_site = site_hosizora;
      else if ( url_s.compareTo("http://noc.syosetu.com/") == 0) top_site = site_nocturne;
      else if ( url_s.compareTo("http://yomou.syosetu.com/") == 0) top_site = site_yomou;
      else if ( url_s.compareTo("http://nizisosaku.com/") == 0) top_site = site_nijifan;
      else if ( url_s.compareTo("http://mnlt.syosetu.com/") == 0) top_site = site_moonlight;
      else if ( url_s.compareTo("http://mid.syosetu.com/") == 0) top_site = site_midnight;
      else
      {
        // Hosts not named above are classified by substrings. ncsy_index is tested first, so when
        // both groups are found, site_yomou wins. When neither group is found, top_site keeps its
        // previous value.
        int nv18_index = url_s.indexOf("novel18");
        if ( nv18_index < 0 ) nv18_index = url_s.indexOf("xmypage");
        if ( nv18_index < 0 ) nv18_index = url_s.indexOf("novelcom18");
        int ncsy_index = url_s.indexOf("ncode.syosetu");
        if ( ncsy_index < 0 ) ncsy_index = url_s.indexOf("mypage");
        if ( ncsy_index < 0 ) ncsy_index = url_s.indexOf("novelcom");
        if ( ncsy_index >= 0 )
        {
          top_site = site_yomou;
        }else
        if ( nv18_index >= 0 )
        {
          top_site = site_nocturne;
        }
      }

      // From here on, each block is tested on its own. When url_s equals the site's front-page or
      // work root, serv_ncode becomes that site's novel_ncode_top entry and top_site is set again,
      // overriding whatever the chain above chose.
      if ((url_s.compareTo(novel_site_top[site_nday]) == 0) || (url_s.compareTo(novel_ncode_top[site_nday]) == 0) ||
      		(url.startsWith("https://novel.daysneo.com/sp/")))
          {
            serv_ncode = novel_ncode_top[site_nday];
            top_site = site_nday;
          }
      if ((url_s.compareTo(novel_site_top[site_nup]) == 0) || (url_s.compareTo(novel_ncode_top[site_nup]) == 0))
          {
            serv_ncode = novel_ncode_top[site_nup];
            top_site = site_nup;
          }
      if ((url_s.compareTo(novel_site_top[site_cervan]) == 0) || (url_s.compareTo(novel_ncode_top[site_cervan]) == 0))
      {
        serv_ncode = novel_ncode_top[site_cervan];
        top_site = site_cervan;
      }
      if ((url_s.compareTo(novel_site_top[site_hameln]) == 0) || (url_s.compareTo(novel_ncode_top[site_hameln]) == 0) ||
          (url_s.compareTo("https://syosetu.org/") == 0) || (url_s.compareTo("https://novel.syosetu.org/") == 0) )
      {
        serv_ncode = novel_ncode_top[site_hameln];
        top_site = site_hameln;
      }
      if ((url_s.compareTo(novel_site_top[site_alpha]) == 0) || (url_s.compareTo(novel_ncode_top[site_alpha]) == 0) ||
    		  (url_s.compareTo("https://www.alphapolis.co.jp/") == 0) )
      {
    	serv_ncode = novel_ncode_top[site_alpha];
        top_site = site_alpha;
      }
      if ((url_s.compareTo(novel_site_top[site_kakuyomu]) == 0) || (url_s.compareTo(novel_ncode_top[site_kakuyomu]) == 0))
      {
    	serv_ncode = novel_ncode_top[site_kakuyomu];
        top_site = site_kakuyomu;
      }
      if ((url_s.compareTo(novel_site_top[site_pokecre]) == 0) || (url_s.compareTo(novel_ncode_top[site_pokecre]) == 0))
      {
    	serv_ncode = novel_ncode_top[site_pokecre];
        top_site = site_pokecre;
      }
      if( (url_s.compareTo(novel_site_top[site_akatsuki]) == 0) || (url_s.compareTo(novel_ncode_top[site_akatsuki]) == 0) )
      {
        serv_ncode = novel_ncode_top[site_akatsuki];
        top_site = site_akatsuki;
      }
      if ((url_s.compareTo(novel_site_top[site_iland]) == 0) || (url_s.compareTo(novel_ncode_top[site_iland]) == 0))
      {
        serv_ncode = novel_ncode_top[site_iland];
        top_site = site_iland;
      }
      if ((url_s.compareTo(novel_site_top[site_berry]) == 0) || (url_s.compareTo(novel_ncode_top[site_berry]) == 0))
      {
        serv_ncode = novel_ncode_top[site_berry];
        top_site = site_berry;
      }
      if ((url_s.compareTo(novel_site_top[site_at]) == 0) || (url_s.compareTo(novel_ncode_top[site_at]) == 0))
      {
        serv_ncode = novel_ncode_top[site_at];
        top_site = site_at;
      }
      if ((url_s.compareTo(novel_site_top[site_every]) == 0) || (url_s.compareTo(novel_ncode_top[site_every]) == 0) ||
          (url_s.compareTo("http://r.estar.jp") == 0) || (url_s.compareTo("http://estar.jp") == 0) ||
          (url_s.compareTo("https://r.estar.jp") == 0) || (url_s.compareTo("https://estar.jp") == 0))
      {
        serv_ncode = novel_ncode_top[site_every];
        top_site = site_every;
      }
      // This test uses a prefix on the full url rather than an exact match on url_s, so it also
      // catches these hosts when url_s compares unequal.
      if ((url.startsWith("http://r.estar.jp")) || (url.startsWith("http://estar.jp")) )
      {
        serv_ncode = novel_ncode_top[site_every];
        top_site = site_every;
      }
      if ((url_s.compareTo(novel_site_top[site_aozora]) == 0) || (url_s.compareTo(novel_ncode_top[site_aozora]) == 0))
      {
        serv_ncode =novel_ncode_top[site_aozora];
        top_site = site_aozora;
      }
      if ((url_s.compareTo(novel_site_top[site_novelist]) == 0) || (url_s.compareTo(novel_ncode_top[site_novelist]) == 0))
      {
        serv_ncode = novel_ncode_top[site_novelist];
        top_site = site_novelist;
      }
      if ((url_s.compareTo(novel_site_top[site_2novelist]) == 0) || (url_s.compareTo(novel_ncode_top[site_2novelist]) == 0) )
      {
        serv_ncode = novel_ncode_top[site_2novelist];
        top_site = site_2novelist;
      }
      if ((url_s.compareTo(novel_site_top[site_18novelist]) == 0) || (url_s.compareTo(novel_ncode_top[site_18novelist]) == 0) )
      {
        serv_ncode = novel_ncode_top[site_18novelist];
        top_site = site_18novelist;
      }

      if ((url_s.compareTo(novel_site_top[site_arcadia]) == 0) || (url_s.compareTo(novel_ncode_top[site_arcadia]) == 0) )
      {
        serv_ncode = novel_ncode_top[site_arcadia];
        top_site = site_arcadia;
      }
      if ((url_s.compareTo(novel_site_top[site_hosizora]) == 0) || (url_s.compareTo(novel_ncode_top[site_hosizora]) == 0) )
      {
        serv_ncode = novel_ncode_top[site_hosizora];
        top_site = site_hosizora;
      }
      // The remaining blocks set serv_ncode to one of two fixed https roots and leave top_site as
      // chosen above. The http and https forms of each host map to the same root.
      if ((url_s.compareTo("http://noc.syosetu.com/") == 0) || (url_s.compareTo("http://novel18.syosetu.com/") == 0) ||
          ( url_s.compareTo("https://noc.syosetu.com/") == 0) || (url_s.compareTo("https://novel18.syosetu.com/") == 0) )
      {
        serv_ncode ="https://novel18.syosetu.com/";
      }
      if ((url_s.compareTo("http://yomou.syosetu.com/") == 0) || (url_s.compareTo("http://ncode.syosetu.com/") == 0) ||
          ( url_s.compareTo("https://yomou.syosetu.com/") == 0) || (url_s.compareTo("https://ncode.syosetu.com/") == 0) )
      {
        serv_ncode = "https://ncode.syosetu.com/";
      }
      if ((url_s.compareTo("http://nizisosaku.com/") == 0) || (url_s.compareTo("http://ncode.syosetu.com/") == 0))
      {
        serv_ncode = "https://ncode.syosetu.com/";
      }
      if ((url_s.compareTo("http://mnlt.syosetu.com/") == 0) || (url_s.compareTo("http://novel18.syosetu.com/") == 0) ||
          (url_s.compareTo("https://mnlt.syosetu.com/") == 0) || (url_s.compareTo("https://novel18.syosetu.com/") == 0) )
      {
        serv_ncode = "https://novel18.syosetu.com/";
      }
      if ((url_s.compareTo("http://mid.syosetu.com/") == 0) || (url_s.compareTo("http://novel18.syosetu.com/") == 0) ||
          (url_s.compareTo("https://mid.syosetu.com/") == 0) || (url_s.compareTo("https://novel18.syosetu.com/") == 0) )
      {
        serv_ncode = "https://novel18.syosetu.com/";
      }
      // When no block matched, this still returns the serv_ncode left by an earlier call.
      return serv_ncode;
    }else
    {
       return "http://ncode.syosetu.com/";
    }
  }

  /**
   * True when every character is an ASCII digit. An empty string returns true because the loop
   * never runs. A null string throws.
   */
  static boolean is_number(String num)
  {
    for (int i=0;i<num.length();i++)
    {
      if ( is_number(num.charAt(i)) == false ) return false;
    }
    return true;
  }

  /**
   * Turns a work URL into a site-tagged ncode, made of the site's novel_ncode prefix plus the work
   * id, or returns null when the URL is not recognised. Branches run in a fixed order. A branch
   * that cannot extract an id usually falls through to later ones, but the novelist, marked
   * site_akatsuki, site_arcadia, site_hameln and site_hosizora branches return null directly on a
   * bad id. The site_alpha branches also overwrite serv_ncode.
   */
  static String can_download(String url)
  {
    System.out.println("check url:"+url);
    if ( url == null)
    {
      return null;
    }
    if ((url.startsWith(novel_ncode_top[site_nday])) || (url.startsWith("https://novel.daysneo.com/sp/works/")) )
    {
      // top_pos is where the id begins. When the sp/works prefix matched, it is 35, the length of
      // that prefix; otherwise it is the length of the novel_ncode_top entry.
      int top_pos = 0;
      if ((url.startsWith("https://novel.daysneo.com/sp/works/"))) 
        {
          top_pos = 35;
        }else
        {
          top_pos = novel_ncode_top[site_nday].length();
        }
      // Only a URL with no further slash after the id and a .html suffix yields an id, taken from
      // top_pos up to .html. Anything else falls through to the later branches.
      if ( url.indexOf("/",top_pos) < 0 )
      {
        int last_sl = url.indexOf(".html",top_pos);
        if ( last_sl > 0 )
        {
          return novel_ncode[site_nday]+url.substring(top_pos,last_sl);
        }
      }
    }
      
    // The id runs from the end of the prefix to the next slash or the end of the URL. After the
    // fallback to url.length(), last_sl is never negative, so this branch returns for every URL
    // with this prefix.
    if (url.startsWith(novel_ncode_top[site_nup]))
    {
      int top_pos = novel_ncode_top[site_nup].length();
      int last_sl = url.indexOf("/",top_pos);
      if ( last_sl < 0 )
      {
        last_sl = url.length();
      }
      if ( last_sl >= 0 )
      {
        return novel_ncode[site_nup]+url.substring(top_pos,last_sl);
      }
    }
    if (url.startsWith("https://cervan.jp/story/p/"))
    {
      // 26 is the length of the story/p prefix just tested. The id runs to the next slash or to
      // the end.
      final int offset = 26;
      int last_sl = url.indexOf("/",26);
      if ( last_sl < 0)
      {
        last_sl = url.length();
      }
      return novel_ncode[site_cervan]+url.substring(offset,last_sl);
    }
    // The id ends at whichever comes first after the prefix: a slash or a #. With neither present,
    // last_sl+1 is 0, which is below the length of any URL that passed startsWith, so the whole
    // remainder becomes the id.
    if (url.startsWith(novel_ncode_top[site_kakuyomu]))
    {
      int last_sl = novel_ncode_top[site_kakuyomu].length();
      last_sl = url.indexOf("/",last_sl);
      int ancepos = url.indexOf("#",novel_ncode_top[site_kakuyomu].length());
      if ( (ancepos > 0) && ( (ancepos < last_sl) || (last_sl < 0) ) )
      {
        last_sl = ancepos;
      }
      if ( last_sl < 0 && last_sl+1 < url.length())
      {
        last_sl = url.length();
      }
      if ( last_sl >= 0 )
      {
        return novel_ncode[site_kakuyomu]+url.substring(novel_ncode_top[site_kakuyomu].length(),last_sl);
      }
    }
    //alphapolis_s:https://www.alphapolis.co.jp/novel/169237091/371510394
    int top_len = 0;
    // Novel URLs carry two path segments after the prefix, and both must be all digits. serv_ncode
    // is set to the URL up to and including the slash after the first segment. The ncode keeps
    // only the second number.
    if (url.startsWith(novel_ncode_top[site_alpha]))
    {
      top_len = novel_ncode_top[site_alpha].length();
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        int last_sl2 = url.indexOf("/",last_sl+1);
        // When no slash follows the second segment, it runs to the end, provided at least one
        // character follows the first slash. A URL that ends right after that slash leaves
        // last_sl2 at -1, so nothing is returned.
        if ( last_sl2 < 0 && (last_sl+1) < url.length())
        {
          last_sl2 = url.length();
        }
        if ( last_sl2 >= 0 )
        {
          String num_str2 = url.substring(last_sl+1,last_sl2);
          if ( is_number(num_str1) && is_number(num_str2) )
          {
            serv_ncode = url.substring(0,last_sl+1);
            return novel_ncode[site_alpha]+url.substring(last_sl+1,last_sl2);
          }
        }
      }
    } else
    if (url.startsWith("https://www.alphapolis.co.jp/manga/"))
    {
      top_len = 35;
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        int last_sl2 = url.indexOf("/",last_sl+1);
        if ( last_sl2 < 0 && (last_sl+1) < url.length())
        {
          last_sl2 = url.length();
        }
        if ( last_sl2 >= 0 )
        {
          String num_str2 = url.substring(last_sl+1,last_sl2);
          if ( ( is_number(num_str1) || ( num_str1.equals("official") ) )
               && is_number(num_str2) )
          {
            //alphapolis https://www.alphapolis.co.jp/manga/official/90000969
            //alphapolis https://www.alphapolis.co.jp/manga/100046057/00039
            serv_ncode = url.substring(0,last_sl+1);
            return novel_ncode[site_alpha]+"cm"+url.substring(last_sl+1,last_sl2);
          }
        }
      }
    }
    // 33, 31, 34 and 32 are the lengths of the http and https work/novel prefixes tested with
    // them. The id is the segment up to the next slash, and a URL with no slash after the id is
    // not matched here.
    if (url.startsWith("http://r.estar.jp/.pc/work/novel/"))
    {
      top_len = 33;
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        if ( num_str1.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str1;
        }
      }
    }
    if (url.startsWith("http://estar.jp/.pc/work/novel/"))
    {
      top_len = 31;
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        if ( num_str1.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str1;
        }
      }
    }
    // Viewer and table-of-contents URLs carry the work number in a w query parameter, found as ?w=
    // or else &w=. The value runs to the next & or the end, and is round-tripped through
    // Integer.parseInt, so 007 becomes 7. A non-numeric or overflowing value leaves num_str empty,
    // and the branch falls through.
    if ((url.startsWith("http://estar.jp/.pc/_novel_toc"))||
        (url.startsWith("http://estar.jp/.pc/_novel_view"))||
        (url.startsWith("http://estar.jp/.pc/_novel_page"))||
        (url.startsWith("http://r.estar.jp/.pc/_novel_toc"))||
        (url.startsWith("http://r.estar.jp/.pc/_novel_view"))||
        (url.startsWith("http://estar.jp/.pc/_work_viewer"))||
        (url.startsWith("http://r.estar.jp/.pc/_work_viewer"))||
        (url.startsWith("http://estar.jp/_work_viewer"))||
        (url.startsWith("http://r.estar.jp/_work_viewer"))||
        (url.startsWith("http://estar.jp/_novel_view"))||
        (url.startsWith("http://r.estar.jp/_novel_view"))||
        (url.startsWith("http://r.estar.jp/.pc/_novel_page")))
    {
      int last_sl = url.indexOf("?w=");
      if ( last_sl < 0 )
      {
        last_sl = url.indexOf("&w=");
      }
      if ( last_sl >= 0 )
      {
        last_sl += 3;
        int last_sl2 = url.indexOf("&",last_sl);
        if ( last_sl2 < 0 )
        {
          last_sl2 = url.length();
        }
        String num_str = "";
        try
        {
          num_str = ""+Integer.parseInt(url.substring(last_sl,last_sl2));
        }catch(Exception e)
        {
        }
        if ( num_str.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str;
        }
      }
    }
    if (url.startsWith("https://r.estar.jp/.pc/work/novel/"))
    {
      top_len = 34;
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        if ( num_str1.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str1;
        }
      }
    }
    if (url.startsWith("https://estar.jp/.pc/work/novel/"))
    {
      top_len = 32;
      int last_sl = url.indexOf("/",top_len);
      if ( last_sl > 0 )
      {
        String num_str1 = url.substring(top_len,last_sl);
        if ( num_str1.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str1;
        }
      }
    }
    // Same query-parameter extraction as above, for the https forms.
    if ((url.startsWith("https://estar.jp/.pc/_novel_toc"))||
        (url.startsWith("https://estar.jp/.pc/_novel_view"))||
        (url.startsWith("https://estar.jp/.pc/_novel_page"))||
        (url.startsWith("https://r.estar.jp/.pc/_novel_toc"))||
        (url.startsWith("https://r.estar.jp/.pc/_novel_view"))||
        (url.startsWith("https://estar.jp/.pc/_work_viewer"))||
        (url.startsWith("https://r.estar.jp/.pc/_work_viewer"))||
        (url.startsWith("https://estar.jp/_work_viewer"))||
        (url.startsWith("https://r.estar.jp/_work_viewer"))||
        (url.startsWith("https://estar.jp/_novel_view"))||
        (url.startsWith("https://r.estar.jp/_novel_view"))||
        (url.startsWith("https://r.estar.jp/.pc/_novel_page")))
    {
      int last_sl = url.indexOf("?w=");
      if ( last_sl < 0 )
      {
        last_sl = url.indexOf("&w=");
      }
      if ( last_sl >= 0 )
      {
        last_sl += 3;
        int last_sl2 = url.indexOf("&",last_sl);
        if ( last_sl2 < 0 )
        {
          last_sl2 = url.length();
        }
        String num_str = "";
        try
        {
          num_str = ""+Integer.parseInt(url.substring(last_sl,last_sl2));
        }catch(Exception e)
        {
        }
        if ( num_str.length() > 0 ) 
        {
          return novel_ncode[site_every]+num_str;
        }
      }
    }
    // The path between the prefix and the last .html becomes the id. For 000123/files/456_789, the
    // part from the last underscore is dropped and files/ becomes card, giving 000123/card456.
    // Slashes then become hyphens, giving 000123-card456. files/ at position 0 is not rewritten.
    if ((url.startsWith(novel_ncode_top[site_aozora])))
    {
      int last_sl = url.lastIndexOf(".html");
      if ( last_sl > 0)
      {
        String num_str = url.substring(novel_ncode_top[site_aozora].length(),last_sl);
        //files 3040811 _36392 .html
        //card   3040811/files/36391_ruby_29425.zip				
        if ( num_str.indexOf("files/") > 0 )
        {
          int file_inx = num_str.lastIndexOf("_");
          if ( file_inx > 0 )
          {
            num_str = num_str.substring(0,file_inx).replace("files/","card");
          }
        }
        num_str = num_str.replace("/","-");
        return novel_ncode[site_aozora]+num_str;
      }
    }
    // Requires m=page, or else m=novel, after position 0. It then takes the run of ASCII letters
    // and digits that follows the first id= in the whole URL; that search starts from the
    // beginning, not from the m= match.
    if ((url.startsWith(novel_ncode_top[site_at])))
    {
      int mpage = url.indexOf("m=page");
      if ( mpage < 0 )
      {
        mpage = url.indexOf("m=novel");
      }
      if ( mpage > 0 )
      {
        mpage = url.indexOf("id=");
        if ( mpage > 0 )
        {
          mpage += 3;
          int new_pos = mpage;
          for (new_pos=mpage;new_pos<url.length();new_pos++)
          {
            if ( is_alp_num(url.charAt(new_pos)) == false ) break;
          }
          if ( new_pos > mpage )
          {
            return novel_ncode[site_at]+url.substring(mpage,new_pos);
          }
        }
      }
    }
    // Accepts only a segment that ends at .html with no slash before it and that consists of ASCII
    // digits, checked inline.
    if ((url.startsWith(novel_ncode_top[site_pokecre])))
    {
      top_len = novel_ncode_top[site_pokecre].length();
      int htm_len = url.indexOf(".html",top_len);
      boolean add_f = true;
      if ( htm_len > 0 )
      {
        int all_len = url.indexOf("/",top_len);
        if ( (all_len < 0) || (all_len > htm_len) )
        {
          String num_str = url.substring(top_len,htm_len);
          for (int i=0;i<num_str.length();i++)
          {
            if ( (num_str.charAt(i) < '0') || (num_str.charAt(i) > '9') )
            {
              add_f = false;
              break;
            }
          }
          if ( add_f )
          {
            return novel_ncode[site_pokecre]+url.substring(top_len,htm_len);
          }
        }
      }
    }
    // The id follows /book/n, which is 7 characters, so the n itself is not part of the id. It
    // runs to the next slash or the end. The all > book+7 test rejects an empty id.
    if ((url.startsWith(novel_ncode_top[site_berry])))
    {
      int book = url.indexOf("/book/n");
      if ( book > 0 )
      {
        int all = url.indexOf("/",book+7);
        if ( all < 0 )
        {
          all = url.length();
        }
        if ( all > book+7 )
        {
          return novel_ncode[site_berry]+url.substring(book+7,all);
        }
      }
    }
    // The three roots have different hosts, so only one matches; site_no ends as 8, 9 or 10 and
    // the > 0 test always passes. The id is the digit run right after the prefix. No digits
    // returns null. Parsing through int drops leading zeros, and an overflowing run also returns
    // null.
    if ((url.startsWith(novel_ncode_top[site_novelist]))||
        (url.startsWith(novel_ncode_top[site_2novelist]))||
        (url.startsWith(novel_ncode_top[site_18novelist])))
    {
      int site_no = -1;
      if ( url.startsWith(novel_ncode_top[site_novelist]) ) site_no = site_novelist;
      if ( url.startsWith(novel_ncode_top[site_2novelist]) ) site_no = site_2novelist;
      if ( url.startsWith(novel_ncode_top[site_18novelist]) ) site_no = site_18novelist;
      if ( site_no > 0 )
      {
        top_len = novel_ncode_top[site_no].length();
        int i;
        for (i=top_len;i<url.length();i++)
        {
          if ( !is_number(url.charAt(i)) ) break;
        }
        if ( i == top_len )
        {
          return null;
        }
        int novel_id = 0;
        try
        {
          novel_id = Integer.parseInt(url.substring(top_len,i));
        }catch(Exception e)
        {
          return null;
        }
        return novel_ncode[site_no]+novel_id;
      }
    }
    // The id is the digit run after the last novel_id~ marker, which is 9 characters long. Without
    // a marker, this branch is skipped and later branches are tried. With a marker but no digits,
    // null is returned.
    if ((url.startsWith(novel_ncode_top[site_akatsuki]))||
        (url.startsWith("https://www.akatsuki-novels.com/stories/view/"))||
        (url.startsWith("https://www.akatsuki-novels.com/smart/stories/index/"))||
        (url.startsWith("https://www.akatsuki-novels.com/smart/stories/view/")))
    {
      if ( url.indexOf("novel_id~") > 0 )
      {
        int last_ncde = url.lastIndexOf("novel_id~");
        if ( last_ncde < 0 ) return null;
        top_len = last_ncde+9;
        int i;
        for (i=top_len;i<url.length();i++)
        {
          if ( !is_number(url.charAt(i)) ) break;
        }
        if ( i == top_len )
        {
          return null;
        }
        int novel_id = 0;
        try
        {
          novel_id = Integer.parseInt(url.substring(top_len,i));
        }catch(Exception e)
        {
          return null;
        }
        return novel_ncode[site_akatsuki]+novel_id;
      }
    }
    // Reads the digits after the last all=, which is 4 characters long. Unlike the branch above, a
    // missing marker returns null at once.
    if ((url.startsWith(novel_ncode_top[site_arcadia])))
    {
      int last_ncde = url.lastIndexOf("all=");
      if ( last_ncde < 0 ) return null;
      top_len = last_ncde+4;
      int i;
      for (i=top_len;i<url.length();i++)
      {
        if ( !is_number(url.charAt(i)) ) break;
      }
      if ( i == top_len )
      {
        return null;
      }
      int novel_id = 0;
      try
      {
        novel_id = Integer.parseInt(url.substring(top_len,i));
      }catch(Exception e)
      {
        return null;
      }
      return novel_ncode[ site_arcadia]+novel_id;
    }
    // Searching for a slash from index 13 skips the scheme's two slashes for both schemes and
    // finds the one after the host. An optional novel/ segment is skipped before the digits are
    // read.
    if ( (url.startsWith(novel_ncode_top[site_hameln]))|| (url.startsWith("https://syosetu.org/"))||
         (url.startsWith("https://novel.syosetu.org/")) )
    {
      top_len = url.indexOf("/",13);
      if ( top_len >= 0 )
      {
        top_len++;
        if ( url.substring(top_len).startsWith("novel/") ) top_len += 6;
        int i;
        for (i=top_len;i<url.length();i++)
        {
          if ( !is_number(url.charAt(i)) ) break;
        }
        if ( i == top_len )
        {
          return null;
        }
        int novel_id = 0;
        try
        {
          novel_id = Integer.parseInt(url.substring(top_len,i));
        }catch(Exception e)
        {
          return null;
        }
        return novel_ncode[site_hameln]+novel_id;
      }
    }
    // The digits must start right after the prefix. No digits returns null.
    if ((url.startsWith(novel_ncode_top[site_hosizora])))
    {
      top_len = novel_ncode_top[site_hosizora].length();
      int i;
      for (i=top_len;i<url.length();i++)
      {
        if ( !is_number(url.charAt(i)) ) break;
      }
      if ( i == top_len )
      {
        return null;
      }
      int novel_id = 0;
      try
      {
        novel_id = Integer.parseInt(url.substring(top_len,i));
      }catch(Exception e)
      {
        return null;
      }
      return novel_ncode[ site_hosizora]+novel_id;
    }
    // Plain-ncode fallback. The URL must start with serv_ncode plus n, be at least three
    // characters longer than that, not be a novelview page, and contain a slash after the n. The
    // ncode is the segment between serv_ncode and that slash; for example, serv_ncode + n12ab/3/
    // gives n12ab. It depends on the serv_ncode left by the last check_serv call or site_alpha
    // match.
    String novel_str = serv_ncode + "n";
    String sv_nvview = serv_ncode + "novelview";
    try
    {
      if ( (url.indexOf(novel_str) == 0) && (url.length() > novel_str.length() + 2) )
      {
        if ( url.indexOf(sv_nvview) != 0 )
        {
          if ( url.indexOf("/",novel_str.length()) >= 0 )
          {
            return url.substring(serv_ncode.length(),url.indexOf("/",serv_ncode.length()));
          }
        }
      }
    }catch(Exception e)
    {
      System.out.println("exception down:"+e);
    }
    return null;
  }

  /**
   * Gets the book's synopsis through the handler for its site. The handler's result is returned,
   * and set_ncode_db stores book.info_text when it is positive. top_site_set runs first, so a book
   * with a negative top_site but an n_ ncode is resolved; a bare ncode keeps its negative site and
   * gets -1. Every number from 0 to 22 has a branch. Sites 0 to 3 and site_midnight share one
   * handler, and the three novelist sites share another.
   */
  static int get_arasuji(book_info book)
  {
    top_site_set(book);
    if ( (book.top_site >= novel_access.site_yomou) && (book.top_site <= novel_access.site_moonlight) ||
        ( (book.top_site == novel_access.site_midnight) ))
    {
      return novel_access_narou.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_arcadia )
    {
      return novel_access_arcadia.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_hameln )
    {
      return novel_access_hameln.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_hosizora )
    {
      return novel_access_hosizora.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_akatsuki )
    {
      return novel_access_akatsuki.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_novelist )
    {
      return novel_access_novelist.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_2novelist )
    {
      return novel_access_novelist.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_18novelist )
    {
      return novel_access_novelist.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_iland )
    {
      return novel_access_iland.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_berry )
    {
      return novel_access_berry.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_at )
    {
      return novel_access_at.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_every )
    {
      return novel_access_every.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_aozora )
    {
      return novel_access_aozora.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_pokecre )
    {
      return novel_access_pokecre.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_alpha )
    {
      return novel_access_alpha.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_kakuyomu )
    {
      return novel_access_kakuyomu.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_cervan )
    {
      return novel_access_cervan.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_nup )
    {
      return novel_access_nup.get_arasuji(book);
    }else
    if ( book.top_site==novel_access.site_nday )
    {
      return novel_access_nday.get_arasuji(book);
    }
    System.out.println("un support site(get_arasuji):" + book.top_site);
    return -1;
  }

  /**
   * Dispatches get_rensai the same way as get_arasuji. -1 comes only from a site outside 0..22,
   * which includes a bare ncode with no stored site.
   */
  static int get_rensai(book_info book)
  {
    top_site_set(book);
    if ( (book.top_site >= novel_access.site_yomou) && (book.top_site <= novel_access.site_moonlight) ||
        ( (book.top_site == novel_access.site_midnight) ))
    {
      return novel_access_narou.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_arcadia )
    {
      return novel_access_arcadia.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_hameln )
    {
      return novel_access_hameln.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_hosizora )
    {
      return novel_access_hosizora.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_akatsuki )
    {
      return novel_access_akatsuki.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_novelist )
    {
      return novel_access_novelist.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_2novelist )
    {
      return novel_access_novelist.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_18novelist )
    {
      return novel_access_novelist.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_iland )
    {
      return novel_access_iland.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_berry )
    {
      return novel_access_berry.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_at )
    {
      return novel_access_at.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_every )
    {
      return novel_access_every.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_aozora )
    {
      return novel_access_aozora.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_pokecre )
    {
      return novel_access_pokecre.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_alpha )
    {
      return novel_access_alpha.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_kakuyomu )
    {
      return novel_access_kakuyomu.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_cervan )
    {
      return novel_access_cervan.get_rensai(book);
    }else
    if ( book.top_site==novel_access.site_nup )
    {
      return novel_access_nup.get_rensai(book);
    }
    if ( book.top_site==novel_access.site_nday )
    {
      return novel_access_nday.get_rensai(book);
    }
    System.out.println("un support site(get_rensai):" + book.top_site);
    return -1;
  }

  /**
   * Fetches the download-page data for an ncode through the site handler. A negative t_site is
   * resolved from the url argument by the String overload of get_top_site. That overload only
   * recognises n_ prefixes, so a bare ncode with t_site -1 yields null. set_ncode_db reads the
   * array as download URL, title, writer and info text at indices 0 to 3.
   */
  static String[] get_ncode_download_page(String serv, String url, int t_site)
  {
    int site_no = t_site;
    if ( site_no < 0 ) site_no = get_top_site(url);
    System.out.println("get download page site:"+site_no);
    if ( (site_no >= novel_access.site_yomou) && (site_no <= novel_access.site_moonlight) ||
        (site_no == novel_access.site_midnight) )
    {
      return novel_access_narou.get_ncode_download_page(serv, url);
    }else
    if ( site_no==novel_access.site_arcadia )
    {
      return novel_access_arcadia.get_ncode_download_page(serv, url);
    }else
      if ( site_no==novel_access.site_hameln )
      {
        return novel_access_hameln.get_ncode_download_page(serv, url);
      }else
        if ( site_no==novel_access.site_hosizora )
        {
          return novel_access_hosizora.get_ncode_download_page(serv, url);
        }else
          if ( site_no==novel_access.site_akatsuki )
          {
            return novel_access_akatsuki.get_ncode_download_page(serv, url);
          }else
            if ( site_no==novel_access.site_novelist )
            {
              return novel_access_novelist.get_ncode_download_page(serv, url);
            }else
              if ( site_no==novel_access.site_2novelist )
              {
                return novel_access_novelist.get_ncode_download_page(serv, url);
              }else
                if ( site_no==novel_access.site_18novelist )
                {
                  return novel_access_novelist.get_ncode_download_page(serv, url);
                }else
                  if ( site_no==novel_access.site_iland )
                  {
                    return novel_access_iland.get_ncode_download_page(serv, url);
                  }else
                    if ( site_no==novel_access.site_berry )
                    {
                      return novel_access_berry.get_ncode_download_page(serv, url);
                    }else
                      if ( site_no==novel_access.site_at )
                      {
                        return novel_access_at.get_ncode_download_page(serv, url);
                      }else
                        if ( site_no==novel_access.site_every )
                        {
                          return novel_access_every.get_ncode_download_page(serv, url);
                        }else
                          if ( site_no==novel_access.site_aozora )
                          {
                            return novel_access_aozora.get_ncode_download_page(serv, url);
                          }else
                            if ( site_no==novel_access.site_pokecre )
                            {
                              return novel_access_pokecre.get_ncode_download_page(serv, url);
                            }else
                              if ( site_no==novel_access.site_alpha )
                              {
                                return novel_access_alpha.get_ncode_download_page(serv, url);
                              }else
                                if ( site_no==novel_access.site_kakuyomu )
                                {
                                  return novel_access_kakuyomu.get_ncode_download_page(serv, url);
                                }else
                                  if ( site_no==novel_access.site_cervan )
                                  {
                                    return novel_access_cervan.get_ncode_download_page(serv, url);
                                  }else
                                    if ( site_no==novel_access.site_nup )
                                    {
                                      return novel_access_nup.get_ncode_download_page(serv, url);
                                    }else
                                    if ( site_no==novel_access.site_nday )
                                    {
                                    	return novel_access_nday.get_ncode_download_page(serv, url);
                                    }
    System.out.println("un support site(get_downoad_page):" + site_no);
    return null;
  }
  /**
   * Returns the episode list from the site handler, or null. Before dispatch it fills
   * book.top_site from the ncode prefix, stores a newly found site when the book is already in the
   * database, and adds a site tag when no high tag bit is set. A list of 10 or fewer entries is
   * treated as failure.
   */
  static String[] get_download_list(book_info book, String url, int t_site)
  {
    top_site_set(book);
    int site_no = book.top_site;
    // A non-negative t_site overrides the stored site for dispatch. The persistence and tag steps
    // below still read book.top_site.
    if ( t_site >= 0 ) site_no = t_site;
    if ( book != null )
    {
      if ( book.top_site < 0 )
      {
        // Only sites from site_hameln up, except site_midnight, are stored here. These are exactly
        // the sites whose ncode carries an n_ prefix.
        if ((site_no >= site_hameln) && (site_no != site_midnight))
        {
          if ( file_db_access.get_book_info(book.ncode,mhenv_ymo.context) != null)
          {
            //対応サイトを追加する
            file_db_access.set_top_site(book.ncode,site_no,mhenv_ymo.context);
          }
        }
      }
      //上位ビットのタグが無い時はサイトのタグを付ける
      if ( (book.tag_num[1] & (~0xFFFFFFFFFFFL)) == 0 )
      {
        // The mask covers bits 44 to 63 of tag_num[1]. Site tags count down from 127, so
        // site_yomou gets 127 and site_kakuyomu (19) gets 108. For the moonlight, nocturne and
        // midnight sites, book.genre picks the tag instead, and genres other than 1 to 4 get no
        // tag.
        if ( (book.top_site >= 0) && (book.top_site < novel_site.length) )
        {
          if ( (book.top_site != site_moonlight) && (book.top_site != site_nocturne) &&
              (book.top_site != site_midnight) )
          {
            tag_access.set_tag(book, 127 - book.top_site, true, false);
          }else
          {
            switch (book.genre)
            {
				case 1:
					tag_access.set_tag(book, 125, true, false);
					break;
				case 2:
				case 3:
					tag_access.set_tag(book, 124, true, false);
					break;
				case 4:
					tag_access.set_tag(book, 111, true, false);
					break;
              default:
            }
          }
        }
      }
    }
    String download1[] = null;
    if ( (site_no >= novel_access.site_yomou) && (site_no <= novel_access.site_moonlight) ||
        (site_no == novel_access.site_midnight) )
    {
      download1 = novel_access_narou.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_arcadia )
    {
      download1 = novel_access_arcadia.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_hameln )
    {
      download1 = novel_access_hameln.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_hosizora )
    {
      download1 = novel_access_hosizora.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_akatsuki )
    {
      download1 = novel_access_akatsuki.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_novelist )
    {
      download1 = novel_access_novelist.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_2novelist )
    {
      download1 = novel_access_novelist.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_18novelist )
    {
      download1 = novel_access_novelist.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_iland )
    {
      download1 = novel_access_iland.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_berry )
    {
      download1 = novel_access_berry.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_at )
    {
      download1 = novel_access_at.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_every )
    {
      download1 = novel_access_every.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_aozora )
    {
      download1 = novel_access_aozora.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_pokecre )
    {
      download1 = novel_access_pokecre.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_alpha )
    {
      download1 = novel_access_alpha.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_kakuyomu )
    {
      download1 = novel_access_kakuyomu.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_cervan )
    {
      download1 = novel_access_cervan.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_nup )
    {
      download1 = novel_access_nup.get_download_list(book, url);
    }else
    if ( site_no==novel_access.site_nday )
    {
      download1 = novel_access_nday.get_download_list(book, url);
    }else
    {
      System.out.println("un support site(get_downoad_list):" + site_no);
      return null;
    }
    if ( download1 == null )
    {
      return null;
    }
    // set_ncode_db stores length - 10 + 1 as the maximum number, so the smallest accepted list of
    // 11 entries stores 2.
    if ( download1.length <= 10 )
    {
      System.out.println("get downoad list error:"+download1.length);
      return null;
    }
    return download1;
  }

  // 下のfuncを補助
  static int download_txt(
      int site_no, String url, String url2, String download_list[], int pos,//開始
      String title,String writter, String fl, int max_len, int max_len_list,
      Context context, c_notification c_noti)
  {
    // The stop flag is checked only after the handler returns. A non-zero mhenv_ymo.download_stop
    // turns any result, even a success, into -1.
    int res = download_txt_sub(site_no, url, url2, download_list, pos,//開始
        title, writter, fl, max_len, max_len_list,
        context, c_noti);
    if ( mhenv_ymo.download_stop != 0 ) return -1;
    return res;
  }

  static int download_txt_sub(
      int t_site_no, String url, String url2, String download_list[], int pos,//開始
      String title,String writter, String fl, int max_len, int max_len_list,
      Context context, c_notification c_noti)
  {
      // Sends a text download to the site handler and returns its result, or -1 for an unknown
      // site. With a negative t_site, fl is used as an ncode both for the prefix lookup and for
      // the database lookup. A site found this way is stored only when the record has none.
      int site_no = t_site_no;
    if ( site_no < 0 )
    {
      site_no = get_top_site(fl);
      //対応サイトを追加する
      book_info book = file_db_access.get_book_info(fl,mhenv_ymo.context);
      if ( book != null )
      {
        if ( book.top_site < 0 )
        {
          // Same restriction as in get_download_list: only the n_ prefixed sites are written back.
          if ((site_no >= site_hameln) && (site_no != site_midnight))
          {
            file_db_access.set_top_site(fl,site_no,mhenv_ymo.context);
          }
        }
      }
    }
    if ( (site_no >= novel_access.site_yomou) && (site_no <= novel_access.site_moonlight) ||
        (site_no == novel_access.site_midnight) )
    {
      return novel_access_narou.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_arcadia )
    {
      return novel_access_arcadia.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_hameln )
    {
      return novel_access_hameln.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_hosizora )
    {
      return novel_access_hosizora.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_akatsuki )
    {
      return novel_access_akatsuki.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_novelist )
    {
      return novel_access_novelist.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_2novelist )
    {
      return novel_access_novelist.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_18novelist )
    {
      return novel_access_novelist.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
     if ( site_no==novel_access.site_iland )
    {
      return novel_access_iland.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_berry )
    {
      return novel_access_berry.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_at )
    {
      return novel_access_at.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_every )
    {
      return novel_access_every.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_aozora )
    {
      return novel_access_aozora.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_pokecre )
    {
      return novel_access_pokecre.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_alpha )
    {
      return novel_access_alpha.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_kakuyomu )
    {
      return novel_access_kakuyomu.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_cervan )
    {
      return novel_access_cervan.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_nup )
    {
      return novel_access_nup.download_txt(url, url2, download_list, pos,//開始
          title,writter,fl,max_len,max_len_list,
          context,c_noti);
    }else
    if ( site_no==novel_access.site_nday )
    {
    	return novel_access_nday.download_txt(url, url2, download_list, pos,//開始
    			title,writter,fl,max_len,max_len_list,
    			context,c_noti);
    }
    System.out.println("un support site(downoad_text):" + site_no);
    return -1;
  }
  /**
   * Stores site_no as the book's site when it differs from the stored one. A stored site of
   * moonlight, nocturne or midnight is left as is. A missing record is ignored.
   */
  static void check_site(String ncode, int site_no)
  {
    book_info book = file_db_access.get_book_info(ncode,mhenv_ymo.context);
    if ( book != null )
    {
      if ( book.top_site != site_no )
      {
        if ( (book.top_site != site_moonlight) && (book.top_site != site_nocturne) &&
            (book.top_site != site_midnight) )
        {
          //対応サイトを追加する
          file_db_access.set_top_site(ncode,site_no,mhenv_ymo.context);
        }
      }
    }
  }

  /**
   * Registers an ncode whose site is not yet known. An ncode starting with n_ (checked
   * case-insensitively) goes to the site whose prefix it starts with (checked case-sensitively),
   * and that result is returned even when it is -1. Otherwise the bare-n sites are tried in the
   * order yomou, nocturne, moonlight, nijifan; the first success wins and is recorded through
   * check_site. Returns -1 when every attempt fails.
   */
  static int set_ncode_db_auto(String ncode, String lst_ncode0)
  {
    if ( ncode.toLowerCase().startsWith("n_") )
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( ncode.startsWith(novel_ncode[x]) )
        {
          int re = set_ncode_db(novel_ncode_top[x], ncode, mhenv_ymo.sd_path, x, 1);
          if ( re > 0 )
          {
            check_site(ncode,x);
          }
          return re;
        }
      }
    }
    int re = set_ncode_db(novel_ncode_top[site_yomou], ncode, mhenv_ymo.sd_path, site_yomou, 1);
    if ( re > 0 )
    {
      check_site(ncode,site_yomou);
      return re;
    }
    int re12 = set_ncode_db(novel_ncode_top[site_nocturne], ncode, mhenv_ymo.sd_path, site_nocturne, 1);
    if ( re12 > 0 )
    {
      check_site(ncode,site_nocturne);
      return re12;
    }
    // The moonlight attempt uses the nocturne work root as its server, and the nijifan attempt
    // below uses the yomou root.
    int re13 = set_ncode_db(novel_ncode_top[site_nocturne], ncode, mhenv_ymo.sd_path, site_moonlight, 1);
    if ( re13 > 0 )
    {
      check_site(ncode,site_moonlight);
      return re13;
    }
    int re1 = set_ncode_db(novel_ncode_top[site_yomou], ncode, mhenv_ymo.sd_path, site_nijifan, 1);
    if ( re1 > 0 )
    {
      check_site(ncode,site_nijifan);
      return re1;
    }
    return -1;
  }

  /**
   * Makes sure the database holds a complete record for ncd, then refreshes its episode
   * bookkeeping. A record is incomplete when it is missing, when download_url is null or shorter
   * than 2 characters, or when max_num is negative. In that case the download page is fetched for
   * t_site, which must be non-negative, and a new book_info is added. Returns -1 only on failures
   * before the record exists; otherwise 1.
   */
  static int set_ncode_db(String serv, String ncd, String sd_path, int t_site, int sub_page)
  {
    System.out.println("set ncode db:"+ncd+" serv:"+serv);
    book_info book = file_db_access.get_book_info(ncd,mhenv_ymo.context);
    String download_url="";
    String title="",writter="",file_name="";
    int site_no = -1;
    if ( (book == null) || (book.download_url == null) || (book.download_url.length() < 2) ||
        (book.max_num < 0) )
    {
      site_no = t_site;
      if ( site_no < 0 )
      {
        System.out.println("■■■site no error:"+site_no);
        return -1;
      }
      String res[] = get_ncode_download_page(serv, ncd, site_no);
      if ( res == null )
      {
        System.out.println("error download check ncode");
        return -1;
      }
      title = res[1];
      writter = res[2];
      download_url = res[0];
      if ((title == null) || (writter == null) || (download_url == null) )
      {
        System.out.println("error download check ncode2");
        return -1;
      }
      // The file name is built from writer, title and ncode under sd_path with a .txt extension,
      // and is kept in the record for later downloads.
      file_name = intentserv.get_filename(writter, title, ncd, sd_path, ".txt");
      book = new book_info();
      book.title = title;
      book.top_site = site_no;
      book.writter = writter;
      book.book_url = get_ncode_page_url(site_no, ncd, serv);
      book.download_num = -1;
      book.download_url = download_url;
      book.file_name = file_name;
      book.ncode = ncd;
      book.server_url = serv;
      book.info_text = res[3];
      // Uses the static top_site left by the last check_serv call, not site_no.
      novel_access_narou.set_top_site( ncd, novel_access.top_site, book);
      file_db_access.add_key(book, mhenv_ymo.context);
    }else
    {
      download_url = book.download_url;
      title = book.title;
      writter = book.writter;
      file_name = book.file_name;
      site_no = book.top_site;
    }

    // info_text may hold the literal text null, which counts as empty, so the synopsis is fetched
    // again.
    if ( (book.info_text == null) || (book.info_text.length() <= 0) || (book.info_text.compareTo("null")==0) )
    {
      int res7 = get_arasuji(book);
      if ( res7 > 0 )
      {
        file_db_access.set_arasuji(book.ncode,book.info_text,mhenv_ymo.context);
      }else
      {
        System.out.println("get arasuji error:"+book.title);
      }
    }
    String download_list[] = get_download_list(book, download_url, site_no);
    if ( download_list == null )
    {
      System.out.println("get download list error in set ncode db -> retry");
      // One retry after a 5-second pause. If both attempts fail, the list steps are skipped, but 1
      // is still returned.
      try
      {
        Thread.sleep(5000);
      }catch(Exception e){}
      download_list = get_download_list(book, download_url, site_no);
    }
    if ( download_list != null )
    {
      // The maximum number stored is the list length minus 10 plus 1, so 25 entries store 16.
      file_db_access.set_max_num_maxline_fix(ncd, download_list.length - 10 + 1, mhenv_ymo.context);
      book_info book2 = file_db_access.get_book_info(ncd, mhenv_ymo.context);
      if ( book2 != null && book2.liststr != null )
      {
        // When the new string at index 5 does not begin with the stored liststr, download_num is
        // reset to 0. A stored string that is a prefix of the new one keeps the count.
        if ( download_list[5].indexOf(book2.liststr) != 0 )
        {
          file_db_access.set_download_num(ncd,0,mhenv_ymo.context);
        }
      }
      file_db_access.set_liststr(ncd, download_list[5], mhenv_ymo.context);
      writter_db_access.write_writter_latest_ncode(ncd, 0);
    }

    // A negative sub_page also calls set_oldest. Every call in this class passes 1.
    if ( sub_page < 0 )
    {
      file_db_access.set_oldest(ncd, mhenv_ymo.context);
    }
    return 1;
  }

  /**
   * Returns the handler's author search list, or null. site_nijifan and site_at return null. A
   * writter_id with the site_aozora prefix is searched only when site_no is site_aozora. A site
   * with no branch, including site_aozora for other ids, leaves ret null. book.writter_id must not
   * be null.
   */
  static String[] get_writter_search_list(book_info book, int site_no)
  {
    String ret[] = null;
    if ( site_no == novel_access.site_nijifan )
    {
      return null;
    }
    if ( site_no == novel_access.site_at )
    {
      return null;
    }
    System.out.println("search writte:"+site_no+" "+book.top_site+" "+book.writter_id);
    if ( book.writter_id.startsWith(novel_ncode[site_aozora]) )
	{
		if ( site_no == novel_access.site_aozora )
		{
			return novel_access_aozora.get_writter_search_list(book.writter, book, site_no);
		}else
		{
			return null;
		}
    }else
    if ( (site_no >= novel_access.site_yomou) && (site_no <= novel_access.site_moonlight) ||
        (site_no == novel_access.site_midnight) )
    {
      ret = novel_access_narou.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_arcadia )
    {
      ret = novel_access_arcadia.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_hameln )
    {
      ret = novel_access_hameln.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_hosizora )
    {
      ret = novel_access_hosizora.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_akatsuki )
    {
      ret = novel_access_akatsuki.get_writter_search_list(book.writter, book, site_no);
    }else
    if ( site_no==novel_access.site_novelist )
    {
      ret = novel_access_novelist.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_2novelist )
    {
      ret = novel_access_novelist.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_18novelist )
    {
      ret = novel_access_novelist.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_iland )
    {
      ret = novel_access_iland.get_writter_search_list(book.writter, book,site_no);
    }else
    if ( site_no==novel_access.site_berry )
    {
      ret = novel_access_berry.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_every )
    {
      ret = novel_access_every.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_pokecre )
    {
      ret = novel_access_pokecre.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_alpha )
    {
      ret = novel_access_alpha.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_kakuyomu )
    {
      ret = novel_access_kakuyomu.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_cervan )
    {
      ret = novel_access_cervan.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_nup )
    {
      ret = novel_access_nup.get_writter_search_list(book.writter,book,site_no);
    }else
    if ( site_no==novel_access.site_nday )
    {
      ret = novel_access_nday.get_writter_search_list(book.writter,book,site_no);
    }
    return ret;
  }

//ncodeからurlを生成
  static String get_ncode_page_url(int site_no, String ncode, String serv)
  {
    // An n_ ncode is routed by its prefix, not by site_no, which is only passed through to the
    // handler. An n_ ncode with no matching prefix logs and returns an empty string. A bare ncode
    // becomes serv + ncode + a slash.
    if ( ncode.toLowerCase().startsWith("n_") )
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( ncode.startsWith(novel_ncode[x]) )
        {
          switch (x)
          {
          	case site_at:
          		return novel_access_at.get_ncode_page_url(site_no,ncode,serv);
            case site_berry:
              return novel_access_berry.get_ncode_page_url(site_no,ncode,serv);
            case site_every:
              return novel_access_every.get_ncode_page_url(site_no,ncode,serv);
            case site_aozora:
              return novel_access_aozora.get_ncode_page_url(site_no,ncode,serv);
            case site_pokecre:
              return novel_access_pokecre.get_ncode_page_url(site_no,ncode,serv);
            case site_hameln:       
              return novel_access_hameln.get_ncode_page_url(site_no,ncode,serv);
            case site_arcadia:      
              return novel_access_arcadia.get_ncode_page_url(site_no,ncode,serv);
            case site_hosizora:     
              return novel_access_hosizora.get_ncode_page_url(site_no,ncode,serv);
            case site_akatsuki:     
              return novel_access_akatsuki.get_ncode_page_url(site_no,ncode,serv);
            case site_novelist:     
              return novel_access_novelist.get_ncode_page_url(site_no,ncode,serv);
            case site_2novelist:     
              return novel_access_novelist.get_ncode_page_url(site_no,ncode,serv);
            case site_18novelist:     
              return novel_access_novelist.get_ncode_page_url(site_no,ncode,serv);
            case site_iland:
              return novel_access_iland.get_ncode_page_url(site_no,ncode,serv);
            case site_alpha:
              return novel_access_alpha.get_ncode_page_url(site_no,ncode,serv);
            case site_kakuyomu:
              return novel_access_kakuyomu.get_ncode_page_url(site_no,ncode,serv);
            case site_cervan:
              return novel_access_cervan.get_ncode_page_url(site_no,ncode,serv);
            case site_nup:
              return novel_access_nup.get_ncode_page_url(site_no,ncode,serv);
            case site_nday:
            	return novel_access_nday.get_ncode_page_url(site_no,ncode,serv);
          }
        }
      }
      System.out.println("undefine site url:"+ncode+" "+site_no);
      return "";
    }
    return serv+ncode+"/";
  }
 //ncodeから感想ページurlを生成
  static String get_kansou_url(book_info book)
  {
    // Routes n_ ncodes by prefix, the same way as get_ncode_page_url. For a bare ncode, the URL is
    // the review root of book.top_site, then impression/list, then the tail of download_url from
    // its last /ncode/. top_site must be within 0..22 and download_url must contain /ncode/;
    // otherwise the array index or substring throws.
    if ( book.ncode.toLowerCase().startsWith("n_") )
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( book.ncode.startsWith(novel_ncode[x]) )
        {
          switch (x)
          {
            case site_at:
              return novel_access_at.get_kansou_url(book);
            case site_berry:
              return novel_access_berry.get_kansou_url(book);
            case site_every:
              return novel_access_every.get_kansou_url(book);
            case site_aozora:
              return novel_access_aozora.get_kansou_url(book);
            case site_pokecre:
              return novel_access_pokecre.get_kansou_url(book);
            case site_hameln:       
              return novel_access_hameln.get_kansou_url(book);
            case site_arcadia:      
              return novel_access_arcadia.get_kansou_url(book);
            case site_hosizora:     
              return novel_access_hosizora.get_kansou_url(book);
            case site_akatsuki:     
              return novel_access_akatsuki.get_kansou_url(book);
            case site_novelist:     
              return novel_access_novelist.get_kansou_url(book);
            case site_2novelist:     
              return novel_access_novelist.get_kansou_url(book);
            case site_18novelist:     
              return novel_access_novelist.get_kansou_url(book);
            case site_iland:
              return novel_access_iland.get_kansou_url(book);
            case site_alpha:
              return novel_access_alpha.get_kansou_url(book);
            case site_kakuyomu:
              return novel_access_kakuyomu.get_kansou_url(book);
            case site_cervan:
              return novel_access_cervan.get_kansou_url(book);
            case site_nup:
              return novel_access_nup.get_kansou_url(book);
            case site_nday:
            	return novel_access_nday.get_kansou_url(book);
          }
        }
      }
      System.out.println("undefine site kansou url:" + book.ncode + " "+ book.top_site);
      return "";
    }
    int netu_inx = book.download_url.lastIndexOf("/ncode/");
    return novel_review_top[book.top_site] + "impression/list" + book.download_url.substring(netu_inx);
  }

//ncodeからレビューページurlを生成
  static String get_review_url(book_info book)
  {
    // Same as get_kansou_url, with novelreview/list as the middle part.
    if ( book.ncode.toLowerCase().startsWith("n_") )
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( book.ncode.startsWith(novel_ncode[x]) )
        {
          switch (x)
          {
            case site_at:
              return novel_access_at.get_review_url(book);
            case site_berry:
              return novel_access_berry.get_review_url(book);
            case site_every:
              return novel_access_every.get_review_url(book);
            case site_aozora:
              return novel_access_aozora.get_review_url(book);
            case site_pokecre:
              return novel_access_pokecre.get_review_url(book);
            case site_hameln:       
              return novel_access_hameln.get_review_url(book);
            case site_arcadia:      
              return novel_access_arcadia.get_review_url(book);
            case site_hosizora:     
              return novel_access_hosizora.get_review_url(book);
            case site_akatsuki:     
              return novel_access_akatsuki.get_review_url(book);
            case site_novelist:     
              return novel_access_novelist.get_review_url(book);
            case site_2novelist:     
              return novel_access_novelist.get_review_url(book);
            case site_18novelist:     
              return novel_access_novelist.get_review_url(book);
            case site_iland:
              return novel_access_iland.get_review_url(book);
            case site_alpha:
              return novel_access_alpha.get_review_url(book);
            case site_kakuyomu:
              return novel_access_kakuyomu.get_review_url(book);
            case site_cervan:
              return novel_access_cervan.get_review_url(book);       
          	case site_nup:
              return novel_access_nup.get_review_url(book);
          	case site_nday:
          		return novel_access_nday.get_review_url(book);
          }
        }
      }
      System.out.println("undefine site review url:"+book.ncode+" "+ book.top_site);
      return "";
    }
    int netu_inx = book.download_url.lastIndexOf("/ncode/");
    return novel_review_top[book.top_site] + "novelreview/list" + book.download_url.substring(netu_inx);
  }

//ncodeから作者urlを生成
  static String get_writter_url(book_info book)
  {
    // Routes n_ ncodes by prefix. For a bare ncode, the author URL comes from the writer root of
    // book.top_site and the writter_id.
    if ( book.ncode.toLowerCase().startsWith("n_") )
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( book.ncode.startsWith(novel_ncode[x]) )
        {
          switch (x)
          {
            case site_at:
              return novel_access_at.get_writter_url(book);
            case site_berry:
              return novel_access_berry.get_writter_url(book);
            case site_every:
              return novel_access_every.get_writter_url(book);
            case site_aozora:
              return novel_access_aozora.get_writter_url(book);
            case site_pokecre:
              return novel_access_pokecre.get_writter_url(book);
            case site_hameln:       
              return novel_access_hameln.get_writter_url(book);
            case site_arcadia:      
              return novel_access_arcadia.get_writter_url(book);
            case site_hosizora:     
              return novel_access_hosizora.get_writter_url(book);
            case site_akatsuki:     
              return novel_access_akatsuki.get_writter_url(book);
            case site_novelist:     
              return novel_access_novelist.get_writter_url(book);
            case site_2novelist:     
              return novel_access_novelist.get_writter_url(book);
            case site_18novelist:     
              return novel_access_novelist.get_writter_url(book);
            case site_iland:
              return novel_access_iland.get_writter_url(book);
            case site_alpha:
              return novel_access_alpha.get_writter_url(book);
            case site_kakuyomu:
              return novel_access_kakuyomu.get_writter_url(book);
            case site_cervan:
              return novel_access_cervan.get_writter_url(book);
            case site_nup:
              return novel_access_nup.get_writter_url(book);
            case site_nday:
            	return novel_access_nday.get_writter_url(book);
          }
        }
      }
      System.out.println("undefine site writter url:" + book.ncode + " "+ book.top_site);
      return "";
    }
    if ((book.writter_id != null) && (book.writter_id.length() > 0))
    {
      return novel_writter_top[book.top_site]+book.writter_id+"/";
    }else //idがない時は作者名で他の本を検索する
    {
      // Without an id, other books with the same writer name are read with the most recent
      // lastread first. The first one with an id supplies both the site and the id. The name goes
      // through esc_char before it is put in the where clause. Returns an empty string when none
      // has an id.
      book_info books[] = file_db_access.get_book_info_list("where writter='"+file_db_access.esc_char(book.writter)+"' ", "lastread desc", -1,mhenv_ymo.context);

      if (( books != null ) && (books.length > 0))
      {
        for (int ld=0;ld<books.length;ld++)
        {
          if ((books[ld].writter_id != null) && (books[ld].writter_id.length() > 0))//idがある時はそのサイトを
          {
            return novel_writter_top[books[ld].top_site]+books[ld].writter_id+"/";
          }
        }
      }
      return "";
    }
  }

//books中のサイトを取得
  static void top_site_set(book_info book)
  {
    try
    {
      if ( book.top_site < 0 )
      if ( book.ncode.startsWith("n") )
      book.ncode.startsWith("n_");
    }catch(Exception e)
    {
    }
    // Sets the first site whose n_ prefix the ncode starts with, scanning from site_hameln and
    // skipping site_midnight. A book that already has a site, or that has a bare ncode, is left
    // unchanged. A null ncode or null book throws inside the try and is ignored.
    try
    {
      if ( book.top_site < 0 )
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( book.ncode.startsWith(novel_ncode[x]) )
        {
          book.top_site = x;
          return;
        }
      }
    }catch(Exception e)
    {
    }
  }

//ncodeからsiteを取得
  static int get_top_site(String ncode)
  {
    // Returns the site for an n_ ncode, or -1 for a bare ncode or an unknown prefix. A null ncode
    // also gives -1 through the caught exception.
    try
    {
      for (int x=site_hameln;x<novel_ncode.length;x++)
      {
        if ( x == site_midnight ) continue;
        if ( ncode.startsWith(novel_ncode[x]) )
        {
          return x;
        }
      }
      return -1;
    }catch(Exception e)
    {
      return -1;
    }
  }

  /**
   * Pads num_s on the left with zeros to max_s characters by taking the tail of a 13-zero prefix:
   * getnum(42,5) gives 00042. A longer number keeps only its last max_s digits, so
   * getnum(123456,3) gives 456. A max_s larger than 13 plus the digit count makes substring throw.
   */
  static String getnum(int num_s, int max_s)
  {
    String num_str = "0000000000000" + num_s;
    return num_str.substring(num_str.length() - max_s);
  }

  /**
   * ASCII letters and digits only; full-width characters return false.
   */
  static boolean is_alp_num(char c)
  {
    if ((c >= '0') && (c <= '9') ) return true;
    if ((c >= 'a') && (c <= 'z') ) return true;
    if ((c >= 'A') && (c <= 'Z') ) return true;
    return false;
  }

  /**
   * ASCII 0 to 9 only; full-width digits return false.
   */
  static boolean is_number(char c)
  {
    if ((c >= '0') && (c <= '9') ) return true;
    return false;
  }

  /**
   * Counts non-overlapping matches, resuming after each one, so \n\n appears once in \n\n\n. pat
   * must not be empty, because an empty pattern never moves the search position forward.
   */
  static int count_str(String txt, String pat)
  {
    int loc_c = 0;
    int count = 0;
    while ( true )
    {
      loc_c = txt.indexOf(pat,loc_c);
      if ( loc_c >= 0 )
      {
        count++;
        loc_c += pat.length();
      }else
      {
        break;
      }
    }
    return count;
  }

  /**
   * ret1c - 2*ret2c counts newlines that are not part of a counted pair. With 10 pairs and 3 lone
   * newlines, 23 - 20 = 3, which does not exceed 10, so every \n\n becomes \n. With 2 pairs and 9
   * lone newlines, 13 - 4 = 9 exceeds 2, and the text is returned unchanged.
   */
  static String cut_double_ret(String txt)
  {
    int ret1c = count_str(txt, "\n");
    int ret2c = count_str(txt, "\n\n");
    if ( ret1c - ret2c * 2 <= ret2c )
    {
      return txt.replaceAll("\n\n","\n");
    }else
    {
      return txt;
    }
  }

  /**
   * Removes each annotation from a full-width ［＃ to the next full-width ］, searching again from
   * the start after every removal. An opener without a closing bracket stops the loop; that opener
   * and everything after it stay in the text.
   */
  static String del_aozora(String txt)
  {
    while ( txt.indexOf("［＃") >= 0 )
    {
      int ls = txt.indexOf("［＃");
      int le = txt.indexOf("］",ls);
      if ( le < 0 )
      {
        return txt;
      }else
      {
        txt = txt.substring(0,ls) + txt.substring(le+1);
      }
    }
    return txt;
  }

  /**
   * Deletes revfile when it is close enough to infile. It does nothing when revfile is empty, when
   * mhenv_ymo.rev_up_save is off, or when rev_limit is 100 or more. The distance from
   * Levenshtein.get_lvd_onp is logged, and only a value below rev_limit deletes the file. With a
   * limit of 5, a distance of 3.2 deletes it and 7 keeps it. A negative distance is logged as an
   * error, and the file is kept.
   */
  static void check_rev_save(String infile, String revfile)
  {
    if ( revfile.length() <= 0 ) return;
    if ( mhenv_ymo.rev_up_save == false ) return;
    if ( mhenv_ymo.rev_limit >= 100.0f ) return;
    float lve = Levenshtein.get_lvd_onp(infile,revfile);
    if ( lve < 0 )
    {
      System.out.println("file distance error:"+infile);
      sd_access.log_file("filecompare error"+"\n"+infile+"\n"+revfile+"\n"+"dis:"+lve+" limit:"+mhenv_ymo.rev_limit);
      return;
    }
    System.out.println("file compare distance:" + lve + " limit:"+mhenv_ymo.rev_limit);
    sd_access.log_file("filecompare"+"\n"+infile+"\n"+revfile+"\n"+"dis:"+lve+" limit:"+mhenv_ymo.rev_limit);
    if ( lve >= mhenv_ymo.rev_limit )
    {
      return;//制限(%)を満たさない時は削除しない
    }
    File f = new File(revfile);
    f.delete();
    System.out.println("delete old rev("+lve+"):" + revfile);
    sd_access.log_file("delete old rev("+lve+"):" + revfile);
  }

  /**
   * Pads each run of ASCII digits on the left to at least 10 digits and copies other characters as
   * they are; longer runs are kept whole. For example, ab12c3456 becomes ab0000000012c0000003456.
   * Runs of up to 10 digits then compare in numeric order as strings.
   */
  static String zero_kakutyo(String txt)
  {
    //数字の時連続する数字の足りない桁を0で埋める
    int l = txt.length();
    int last_txt = 0;
    String res = "";
    for (int i=0;i<l;i++)
    {
      char c = txt.charAt(i);
      if ( (c >= '0') && (c <= '9') )
      {
        res += txt.substring(last_txt,i);
        int e = i+1;
        while ( e < l )
        {
          c = txt.charAt(e);
          if ( (c < '0') || (c > '9') )
          break;
          e++;
        }
        String repl = "0000000000"+txt.substring(i,e);
        int len = e-i;
        if ( len <= 10 ) len = 10;
        res += repl.substring(repl.length()-len);
        // i jumps to the first non-digit, and the loop's i++ moves past it. That character is not
        // lost, because it is copied later from last_txt.
        i = e;
        last_txt = i;
      }
    }
    res += txt.substring(last_txt);
    return res;
  }

  /**
   * Converts the text with htmlConvert.format_aozora, then removes leftover annotations with
   * del_aozora. A null conversion result is replaced by the fixed text a null before stripping.
   */
  static String convert_html(String txt)
  {
    htmlConvert html = new htmlConvert();

    String lines = html.format_aozora(txt, null);
    String txt2 = "a null";
    if ( lines != null ) txt2 = lines;
    return del_aozora(txt2);
  }

  /**
   * One line of a sub-index file. It holds the entry number, the length, the date text, and start,
   * which load_sub_index fills with the sum of the lengths of all earlier entries.
   */
  static class sub_index_item
  {
    int no;
    int len;
    long start;
    String date;
  }

  /**
   * Reads a UTF-8 sub-index file into index_list and returns 1. Returns -1, with the list cleared,
   * when the file is missing or any line or check fails. A usable line has at least two spaces:
   * the number comes before the first, the length sits between the first and second, and the date
   * runs from the second to the last space. Text after the last space is ignored, and lines with
   * fewer spaces are skipped.
   */
  static int load_sub_index(String path, ArrayList<sub_index_item> index_list)
  {
    BufferedReader sub_bufferedReader = null;
    InputStreamReader sub_in = null;
    InputStream sub_input = null;

    index_list.clear();
    final String sub_file = path;
    File sub_inf = new File(sub_file);
    if ( sub_inf.exists() == false )
    {
      System.out.println("sub index no exist:" + sub_file);
      return -1;
    }
    try
    {
      sub_input = new FileInputStream(sub_inf);
      sub_in = new InputStreamReader(sub_input, "utf-8");
      sub_bufferedReader = new BufferedReader(sub_in);
      String sub_line;
      while ((sub_line = sub_bufferedReader.readLine() ) != null)
      {
        int sep1 = sub_line.indexOf(" ");
        if ( sep1 < 0 ) continue;
        int sep2 = sub_line.indexOf(" ", sep1 + 1);
        if ( sep2 < 0 ) continue;
        int sep3 = sub_line.lastIndexOf(" ");
        if ( sep3 < sep2 ) continue;
        sub_index_item item = new sub_index_item();
        // A non-numeric number or length throws NumberFormatException, which the catch below turns
        // into -1.
        item.no = Integer.parseInt(sub_line.substring(0,sep1));
        item.len = Integer.parseInt(sub_line.substring(sep1+1,sep2));
        item.date = sub_line.substring(sep2+1,sep3);
        item.start = 0;
        // Inserting at position no requires the lines to arrive numbered 0, 1, 2 and so on. A
        // number beyond the current size makes add throw, which becomes -1. A duplicate shifts
        // later entries, so the position check below fails.
        index_list.add(item.no, item);
      }
      sub_bufferedReader.close();
      sub_input.close();
    }catch(Exception e)
    {
      System.out.println("sub_info read error:"+sub_file);
      e.printStackTrace();
      try
      {
        // The close calls can themselves fail, for example on a stream that was never opened; such
        // errors are ignored.
        sub_bufferedReader.close();
        sub_input.close();
      }catch(Exception e2)
      {
      }
      index_list.clear();
      return -1;
    }
    // Checks that each entry sits at its own number and accumulates the start offsets. Lengths
    // 100, 250 and 80 give starts 0, 100 and 350.
    long se = 0;
    for (int i=0;i<index_list.size();i++)
    {
      try
      {
        sub_index_item sub_inf2 = index_list.get(i);
        sub_inf2.start = se;
        if ( i != sub_inf2.no )
        {
          System.out.println("load sub_index error1");
          index_list.clear();
          return -1;
        }
        se += sub_inf2.len;
      }catch(Exception e)
      {
        System.out.println("load sub_index calc error:"+sub_file);
        e.printStackTrace();
        index_list.clear();
        return -1;
      }
    }
    return 1;
  }
}
