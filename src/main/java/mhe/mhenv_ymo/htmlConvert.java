/*
 * Converts an HTML page into plain text with ［＃…］ formatting annotations, ｜…《…》 ruby marks and
 * full-width indentation. format_aozora runs the input through html_decode.clean_html, then
 * change_tag, then change_html_decode. change_tag scans the markup one character at a time, hands
 * each tag's inner text to replace_tag, and splices the returned string, newlines and style
 * annotations into the result. Formatting lives in tag_info_c/style_c snapshots: an opening tag
 * pushes the current snapshot on tag_stack and makes a modified copy current, a closing tag pops
 * it back, and the annotations written are the difference between the two. The static tag_count
 * array and the per-instance ol_stack carry per-tag nesting counts and ordered-list counters
 * across these calls.
 */
package mhe.mhenv_ymo;

import java.util.Stack;

public class htmlConvert {
    /**
     * Snapshot of the formatting and list state in force at one point of the scan, plus what
     * replace_tag decided for the tag just read. change_tag keeps the current snapshot in
     * pre_tag_info and pushes older ones on tag_stack, so a snapshot must not change after it
     * becomes current; each tag therefore works on a fresh copy.
     */
    class tag_info_c{
      style_c style;
      // タグ情報
      int return_tag;
      /**
       * Set by replace_tag from the slashes around the tag text: 0 for <x>, 1 for </x>, 2 for
       * <x/>. change_tag pushes on 0, pops on 1 and leaves the stack alone on 2.
       */
      int return_type;          // 開始、終了、空タグ
      String tag;               // 変換文字列
      int before_cr;            // 前につける改行数
      int after_cr;             // 後につける改行数
      int kai_page;
      /**
       * Raised by one at each ol, ul or dl opening tag. While it is positive, a br re-indents at
       * the wrap position (orikaesi) rather than at the first-line indent.
       */
      int list_count;           // リスト階層
      int list_type;            // リストタイプ
      /**
       * Indent in force when the list opened, the larger of orikaesi and jisage; the list's items
       * are indented two beyond it.
       */
      int list_org;             // 元のインデント位置
      tag_info_c(){
          style = new style_c();
          return_tag = tag_undefine;
          return_type = 0;
          tag = "";
          before_cr = 0;
          after_cr = 0;
          kai_page = 0;
          list_count = 0;
          list_type = tag_undefine;
          list_org = 0;
      }
      /**
       * Copies every field of pre, but style gets its own style_c. replace_tag can then alter the
       * copy's style (for example moji_size--) without touching the snapshot already pushed on
       * tag_stack or still held in pre_tag_info.
       */
      tag_info_c(tag_info_c pre){
          style = new style_c();
          return_tag = tag_undefine;
          return_type = 0;
          tag = "";
          before_cr = 0;
          after_cr = 0;
          kai_page = 0;
          list_count = 0;
          list_type = tag_undefine;
          list_org = 0;
      
          return_tag = pre.return_tag;
          return_type = pre.return_type;
          before_cr = pre.before_cr;
          after_cr = pre.after_cr;
          kai_page = pre.kai_page;
          tag = pre.tag;
          list_count = pre.list_count;
          list_type = pre.list_type;
          list_org = pre.list_org;
          style = new style_c(pre.style);
      }
      void clear_cr(){
          after_cr = 0;
          before_cr = 0;
      }
    }
    class style_c{
      // 書式情報
      int futoji;               // 太字
      /**
       * Signed step count: each big adds one and each small or tt subtracts one, so nesting
       * accumulates; output clamps the magnitude to 5.
       */
      int moji_size;            // 文字サイズ
      int shatai;               // 斜体
      int jisage;           // 字下げ
      int orikaesi;         // 折り返し字下げ位置
      int jidume; // 字詰め
      int moji_color; // 文字色
      int back_color; // 背景色
      int bousen; // 傍線
      int tatenakayoko; // 縦中横
      /**
       * 0 means none. replace_tag sets 2 for sup and 3 for sub: a value 2 note gets ［＃改行］ just
       * before its end annotation, and a value 3 note gets it right after its opening one, so the
       * text lands on the note's first or second line.
       */
      int warityuu; // 割り注
  
      // 傍線
      static final int b_bousen = 1;
      static final int b_left_bousen = 2;
      static final int b_sasen = 3;
      static final int b_left_sasen = 4;
      static final int b_namisen = 5;
      static final int b_left_namisen = 6;
      static final int b_hasen = 7;
      static final int b_left_hasen = 8;
      static final int b_torikesisen = 9;
      static final int b_2jyuutorikesisen = 10;
      static final int b_bouten = 11;

      static final int tn_normal = 1;
      static final int tn_uetuki = 2;
      static final int tn_sitatuki = 3;
      /**
       * Annotation name for each bousen value, indexed directly by that value; entry 0 is empty
       * for no line, so any bousen set must stay within 0..11.
       */
      final String[] bousen_str = {"",
                             "傍線",
                             "左に傍線",
                             "鎖線",
                             "左に鎖線",
                             "波線",
                             "左に波線",
                             "傍線",
                             "左に傍線",
                             "破線",
                             "左に破線",
                             "傍点"};

      style_c(){
          futoji = 0;         
          moji_size = 0;
          shatai = 0;
          jisage = 0;
          orikaesi = 0;
          jidume = 0;         // 字詰め
          moji_color = 0;     // 文字色
          back_color = 0;     // 背景色
          bousen = 0;         // 傍線
          tatenakayoko = 0;   // 縦中横
          warityuu = 0;       // 割り注
      }
      style_c(style_c pre){
          futoji = pre.futoji;         // 太字
          moji_size = pre.moji_size;      // 文字サイズ
          shatai = pre.shatai;         // 斜体
          jisage = pre.jisage;     // 字下げ
          orikaesi = pre.orikaesi;      // 折り返し字下げ位置
          jidume = pre.jidume; // 字詰め
          moji_color = pre.moji_color; // 文字色
          back_color = pre.back_color; // 背景色
          bousen = pre.bousen; // 傍線
          tatenakayoko = pre.tatenakayoko; // 縦中横
          warityuu = pre.warityuu; // 割り注

      }      
    }
    /**
     * One counter per open ol, kept on ol_stack; each li opened inside that ol pops the top
     * counter, adds one and pushes it back.
     */
    class ol_stack_c{
        int count;
        ol_stack_c(){
            count = 0;
        }
    }
  
    // タグ変換種類の定義
    static final int tag_undefine = 0;
    /**
     * Each constant equals the position of its tag name in tag_list, because replace_tag uses the
     * matched array index directly as the switch value and as return_tag. A new tag must be added
     * to both at the same position.
     */
    static final int tag_p = 1;
    static final int tag_br = 2;
    static final int tag_ruby = 3;
    static final int tag_rt = 4;
    static final int tag_rp = 5;
    static final int tag_rb = 6; // ルビ位置
    static final int tag_img = 7;
    static final int tag_html = 8;
    static final int tag_span = 9; // 文字指定
    static final int tag_div = 10; // 範囲指定
    static final int tag_xml = 11;
    static final int tag_body = 12;
    static final int tag_head = 13;
    static final int tag_doctype = 14;
    static final int tag_abbr = 15; // 略語
    static final int tag_acronym = 16; // 頭字語
    static final int tag_address = 17; // 住所
    static final int tag_cite = 18; //  引用
    static final int tag_code = 19; // コード
    static final int tag_dfn = 20;  // 定義語
    static final int tag_em = 21;   // 強調
    static final int tag_kbd = 22;  // キーボード入力
    static final int tag_samp = 23;
    static final int tag_strong = 24;   // 太字
    static final int tag_var = 25;   // 変数
    static final int tag_ins = 26;  // 現在の文書に対して挿入されたテキスト
    static final int tag_del = 27;  // 現在の文書に対して削除されたテキスト
    static final int tag_pre = 28;  // 整形済み
    static final int tag_meta = 29;
    static final int tag_h1 = 30;
    static final int tag_h2 = 31;
    static final int tag_h3 = 32;
    static final int tag_h4 = 33;
    static final int tag_h5 = 34;
    static final int tag_h6 = 35;
    static final int tag_blockquote = 36;
    static final int tag_hr = 37;   // 横線
    static final int tag_b = 38;    // 太字
    static final int tag_small = 39; // 小さな文字
    static final int tag_big = 40;  // 大きな文字
    static final int tag_i = 41;    // 斜体
    static final int tag_tt = 42;   // 等幅
    static final int tag_sub = 43;  // 下つき
    static final int tag_sup = 44;  // 上つき
    static final int tag_bdo = 45;  // 文字列の方向をオーバーライド
    static final int tag_q = 46;    // 行内引用
    static final int tag_a = 47;
    static final int tag_base = 48; // ベースとなる文書を定義
    static final int tag_link = 49;
    static final int tag_style = 50; // CSSスタイル指定。
    static final int tag_script = 51; // javaスクリプト
    static final int tag_noscript = 52; 
    static final int tag_object = 53;
    static final int tag_map = 54;
    static final int tag_area = 55;
    static final int tag_param = 56;
    static final int tag_table = 57;
    static final int tag_caption = 58;
    static final int tag_tr = 59;
    static final int tag_th = 60;
    static final int tag_td = 61;
    static final int tag_thead = 62;
    static final int tag_tbody = 63;
    static final int tag_tfoot = 64;
    static final int tag_colgroup = 65;
    static final int tag_col = 66;
    static final int tag_from = 67;
    static final int tag_input = 68;
    static final int tag_textarea = 69;
    static final int tag_select = 70;
    static final int tag_option = 71;
    static final int tag_optgroup = 72;
    static final int tag_button = 73;
    static final int tag_label = 74;
    static final int tag_fieldset = 75;
    static final int tag_legend = 76;
    static final int tag_ul = 77;
    static final int tag_ol = 78;
    static final int tag_li = 79;
    static final int tag_dl = 80;
    static final int tag_dd = 81;
    static final int tag_dt = 82;

    /**
     * Lower-case tag names, matched against the tag text up to the first space or slash. The ! and
     * ? entries match declarations such as <!DOCTYPE html> after lowercasing. Index 0 is a
     * placeholder that the search skips.
     */
    static final String[] tag_list = {"undefine_tag",
                                     "p",   // paragraph
                                     "br",
                                     "ruby",  // ルビ
                                     "rt",   // ルビのテキスト
                                     "rp",  //  ルビをサポートしないブラウザのルビ表現
                                     "rb",
                                     "img",
                                     "html",
                                     "span",
                                     "div",
                                     "?xml",
                                     "body",
                                     "head",
                                     "!doctype",
                                     "abbr",
                                     "acronym",
                                     "address",
                                     "cite",
                                     "code",
                                     "dfn",
                                     "em",
                                     "kbd",
                                     "samp",
                                     "strong",
                                     "var",
                                     "ins",
                                     "del",
                                     "pre",
                                     "meta",
                                     "h1",
                                     "h2",
                                     "h3",
                                     "h4",
                                     "h5",
                                     "h6",
                                     "blockquote",
                                     "hr",
                                     "b",
                                     "small",
                                     "big",
                                     "i",
                                     "tt",
                                     "sub",
                                     "sup",
                                     "bdo",
                                     "q",
                                     "a",
                                     "base",
                                     "link",
                                     "style",
                                     "script",
                                     "noscript",
                                     "object",
                                     "map",
                                     "area",
                                     "param",
                                     "table",
                                     "caption",
                                     "tr",
                                     "th",
                                     "td",
                                     "thead",
                                     "tbody",
                                     "tfoot",
                                     "colgroup",
                                     "col",
                                     "form",
                                     "input",
                                     "textarea",
                                     "select",
                                     "option",
                                     "optgroup",
                                     "button",
                                     "label",
                                     "fieldset",
                                     "legend",
                                     "ul",
                                     "ol", 
                                     "li", 
                                     "dl", 
                                     "dd", 
                                     "dt", 
                                     };

    /**
     * Opening-minus-closing count per tag index, updated by replace_tag. It is static, so one
     * array serves all instances, and change_tag zeroes it on entry. change_tag reads the ruby
     * entry so that rt and rp are handled only inside a ruby element.
     */
    final static int[] tag_count = new int[tag_list.length];
    Stack<tag_info_c> tag_stack = new Stack<tag_info_c>();
    /**
     * Counters for nested ordered lists, pushed when an ol opens and popped when it closes.
     */
    Stack<ol_stack_c> ol_stack = new Stack<ol_stack_c>();

    /**
     * Escapes the four characters that carry meaning in the annotated text (※, 《, 》, ｜) by
     * replacing each with a ※［＃…］ description; returns null for null input.
     */
    static String change_aozora(String str){
        String res = null;

        if(str != null){
            // ※ is replaced first, so the ※ written by the three later replacements is left alone;
            // each replace is a single pass and does not rescan its own output.
            res = str.replace("※", "※［＃米印、1-2-8］").replace("《", "※［＃始め二重山括弧、1-1-52］").replace("》", "※［＃終わり二重山括弧、1-1-53］").replace("｜", "※［＃縦線、1-1-35］");

        }
        
        return  res;
    }
    /**
     * Percent-decodes a string byte by byte, using the platform default charset both to split the
     * input and to rebuild the result. A multi-byte character written as several %XX escapes is
     * therefore reassembled only when that charset matches the escapes' encoding. For example
     * "a%41b" gives "aAb", and '+' is not turned into a space.
     */
    static String decode_uri(String enc){
        byte[] buf = enc.getBytes();
        byte[] dst = new byte[buf.length];
        int pos = 0;
        byte tmp;

        
        for(int cnt = 0 ; cnt < buf.length ; cnt++, pos++){
            tmp = buf[cnt];
            if(buf[cnt] == '%'){
                // A % is decoded only when two more bytes follow and both are hex digits.
                // Otherwise the % itself is copied and scanning goes on, so "%4" at the end or
                // "%zz" stay as written.
                if((cnt + 2 < buf.length)
                   && (0 <=  get_hex(buf[cnt + 1]))
                   && (0 <=  get_hex(buf[cnt + 2]))){
                    // High nibble shifted into place plus low nibble: %E3 gives 0xE0 + 0x3 = 0xE3.
                    // cnt += 2 skips the two digits, and the loop's own increment passes the %.
                    tmp = (byte)(((get_hex(buf[cnt + 1]) << 4) & 0xF0) + 
                                                 (get_hex(buf[cnt + 2])));
                    cnt += 2;
                }
            }
            dst[pos] = tmp;
        }
        // pos counts output bytes, which never exceed the input length, so dst is always large
        // enough and only its filled part is converted.
        return new String(dst, 0, pos);
    }
    /**
     * Applies html_decode.decode_url and then html_decode.decode_special_char, in that order, to
     * the text that change_tag has already stripped of tags.
     */
    String change_html_decode(String str){
        String res = null;
        
    
        // htmlの文字デコード
        res = html_decode.decode_url(str);
        res = html_decode.decode_special_char(res);

        return res;
    }
    /**
     * Writes the decimal form of num in full-width digits, e.g. 12 gives "１２" and -3 gives "ー３".
     */
    static String get_zemkaku_num(int num){
        int pos;
        String[] zemkaku = {"０","１","２","３","４","５","６","７","８","９",};
        String res = "";
        String tmp = num + "";

        for(pos = 0 ; pos < tmp.length() ; pos++){
            int token = tmp.charAt(pos);
            if((token >= '0') && (token <= '9')){
                token -= '0';
                res += zemkaku[token];
            }else if(token == '+'){
                res += "＋";
            }else if(token == '-'){
                res += "ー";
            }
        }
        return res;
    }
    /**
     * Rebuilds the annotations for every style attribute active in info. It is written after a
     * newline so the next line carries the same formatting, or before a newline for the style
     * being left. info_ret is the tag that caused the newline and matters only through its
     * return_tag, in the indent choice.
     */
    String get_renzoku_shosiki(tag_info_c info, final int mode, tag_info_c info_ret){
        String res = "";
        int org_orikaesi = info.style.orikaesi ;
        int org_jisage = info.style.jisage ;
        // Indent choice: inside a list, a br continues the item at the wrap position, e.g.
        // orikaesi 4 gives ［＃４字下げ］. With no wrap position only jisage is used. Otherwise both are
        // written, e.g. jisage 2 and orikaesi 4 give ［＃２字下げ、折り返して４字下げ］.
        if((org_jisage != 0) || (org_orikaesi != 0)){
            // 字下げ指定。リスト中の改行では折り返し位置で字下げする
            if((info.list_count > 0) && (info_ret.return_tag == tag_br) ){
                res += "［＃" + get_zemkaku_num(info.style.orikaesi) + "字下げ］";
            }else if(org_orikaesi == 0){
                res += "［＃" + get_zemkaku_num(info.style.jisage) + "字下げ］";
            }else {
                res += "［＃" + get_zemkaku_num(info.style.jisage) + "字下げ、折り返して" + get_zemkaku_num(org_orikaesi) + "字下げ］";
            }
        }

        // 傍線種別
        if(info.style.bousen != 0){
            // The stored value indexes bousen_str, e.g. 11 gives ［＃傍点］.
            res += "［＃" + info.style.bousen_str[info.style.bousen] + "］";
        }
        
        // 太字
        if(info.style.futoji != 0){
            res += "［＃太字］";
        }

        // 斜体
        if(info.style.shatai != 0){
            res += "［＃斜体］";
        }

        // 文字サイズ
        if(info.style.moji_size != 0){
            // Magnitude is clamped to 5 in either direction: moji_size 7 gives ［＃５段階大きな文字］ and -2
            // gives ［＃２段階小さな文字］.
            int tmp = info.style.moji_size;
            if(tmp > 0){
                if(tmp > 5){
                    tmp = 5;
                }
                res += "［＃" +  get_zemkaku_num(tmp) + "段階大きな文字］";
            }else{
                tmp = -tmp;
                if(tmp > 5){
                    tmp = 5;
                }
                res += "［＃" +  get_zemkaku_num(tmp) + "段階小さな文字］";
            }
        }

        // 割り注
        switch(info.style.warityuu){
        case 0:
            break;
        // Values 1 and 2 only open the note; 3 also breaks the line at once, so the text that
        // follows sits on the note's second line.
        case 1:
            res += "［＃割り注］";
            break;
        case 2:                 
            res += "［＃割り注］";
            break;
        case 3:                 
            res += "［＃割り注］［＃改行］";
            break;
        }
        return res;
    }
    /**
     * Compares the old snapshot pre with the new one info and writes a start annotation for each
     * attribute that becomes set and an end annotation for each that becomes clear. The fixed
     * order is bold, italic, side line, size, split note. Indentation is not compared here; it
     * reaches the output only through get_renzoku_shosiki after a newline.
     */
    String get_change_tag_str(tag_info_c pre, tag_info_c info, tag_info_c taginfo){
        String res = "";

        // 太字
        if(pre.style.futoji != info.style.futoji){
            if(info.style.futoji != 0){
                res += "［＃太字］";
            }else{
                res += "［＃太字終わり］";
            }
        }
        
        // 斜体
        if(pre.style.shatai != info.style.shatai){
            if(info.style.shatai != 0){
                res += "［＃斜体］";
            }else{
                res += "［＃斜体終わり］";
            }
        }

        // 傍線
        if(pre.style.bousen != info.style.bousen){
            if(info.style.bousen != 0){
                res += "［＃" + info.style.bousen_str[info.style.bousen] + "］";
            }else{
                // The end annotation must name the line being closed, so it uses pre's value; e.g.
                // leaving a del (value 9) writes ［＃破線終わり］.
                res += "［＃" +  pre.style.bousen_str[pre.style.bousen] + "終わり］";
            }
        }

        // 文字サイズ
        if(pre.style.moji_size != info.style.moji_size){
            if(info.style.moji_size != 0){
                int tmp = info.style.moji_size;
                if(tmp > 0){
                    if(tmp > 5){
                        tmp = 5;
                    }
                    res += "［＃" +  get_zemkaku_num(tmp) + "段階大きな文字］";
                }else{
                    tmp = -tmp;
                    if(tmp > 5){
                        tmp = 5;
                    }
                    res += "［＃" +  get_zemkaku_num(tmp) + "段階小さな文字］";
                }
            }else{
                // Returning to normal size picks the end annotation by the sign of the size being
                // left, e.g. -1 gives ［＃小さな文字終わり］.
                if(pre.style.moji_size > 0){
                    res += "［＃大きな文字終わり］";
                }else{
                    res += "［＃小さな文字終わり］";
                }
            }
        }

        // 割り注
        if(pre.style.warityuu != info.style.warityuu){
            if(info.style.warityuu != 0){
                switch(info.style.warityuu){
                case 0:
                    break;
                case 1:
                    res += "［＃割り注］";
                    break;
                case 2:                 
                    res += "［＃割り注］";
                    break;
                case 3:                 
                    res += "［＃割り注］［＃改行］";
                    break;
                }
            }else{
                // A note opened as value 2 (sup) breaks the line before it closes, so <sup>x</sup>
                // yields ［＃割り注］x［＃改行］［＃割り注終わり］. A value 3 note (sub) already broke the line when
                // it opened, so it closes with the end annotation alone.
                if(pre.style.warityuu != 2){
                    res += "［＃割り注終わり］";
                }else{
                    res += "［＃改行］［＃割り注終わり］";
                }
            }
        }

        return res;
    }

    // 最後の改行以降にある字下げ指定を削除する
    StringBuffer delete_jisage(StringBuffer buf){
        // 改行以降を検索する
        int pos = buf.lastIndexOf("\n");
        // Scanning starts at the last newline, or at the start when there is none, so only
        // annotations on the final line are touched.
        if(pos < 0){
            pos = 0;
        }
        while(true){
            int pos2 = buf.indexOf("［＃", pos);
            if(pos2  < 0){
                break;
            }
            int pos3 = buf.indexOf("］", pos2);
            if(pos3  < 0){
                break;
            }
            // 字下げを含んで閉じるタグは削除する
            int pos4 = buf.indexOf("字下げ］", pos2);
            // pos3 is the first ］ after this ［＃, so the match falls inside this annotation only
            // when the annotation ends with 字下げ］. The whole annotation, e.g. ［＃２字下げ、折り返して４字下げ］, is
            // then removed, while ［＃太字］ and the like stay.
            if((pos4 >= pos2)&&(pos4 < pos3)){
                buf.delete(pos2, pos3 + 1);
            }
            pos = pos3 + 1;
        }
        return buf;
    }

    /**
     * Single pass over html_str. Plain text between tags is copied through unchanged, in pieces
     * marked by start_pos. Each tag is replaced by replace_tag's string framed by newlines and
     * style annotations, comments are dropped, and head, rt, rp and img also edit text already
     * written. uri_base is passed on to resolve image sources.
     */
    String change_tag(String html_str, String uri_base){
        int pos = 0, pos2 = 0;
        tag_info_c pre_tag_info = new tag_info_c();
        StringBuffer res =  new StringBuffer(html_str.length() + 1000);// 結果用
        char token;
        int start_pos = 0;              // コピーの始まり位置
        int flg_quote = 0;              // タグ中の二重引用符のフラグ
        int flg_comment = 0;    // コメント中フラグ
        int flg_tag_head = 0;         // タグ開始フラグ
        int tmp = 0;
        // Result offset where the current ruby base text starts; ｜ is inserted there when its rt
        // opens.
        int rb_pos = 0;// ルビの始まり位置
        // Result length when <head> opened; </head> cuts the result back to it.
        int head_pos = 0;// ヘッダの始まり位置
        // Readings opened by rt and not yet closed, so a stray </rt> writes no 》.
        int ruby_cnt = 0;// ルビ階層
        // Result length when <rp> opened; </rp> cuts the result back to it, so the fallback text
        // vanishes.
        int rp_pos = 0;

        // タグのクリア
        for(tmp = 0 ; tmp < tag_count.length ; tmp++){
            // tag_count is static and shared, so it is zeroed at the start of each conversion,
            // before replace_tag updates it.
            tag_count[tmp] = 0;
        }

        // 内容の変換
        while(pos < html_str.length()){
            token = html_str.charAt(pos);

            //コメント中(<!--...-->)
            if(flg_comment != 0){
                // Inside a comment every character is skipped until the three characters -->;
                // quotes and < have no effect there.
                if(token == '-'){
                    if((pos + 2 < html_str.length())
                       &&(html_str.charAt(pos + 1) == '-')
                       &&(html_str.charAt(pos + 2) == '>')){
                        pos += 3;
                        // コメント前の文字の出力
                        res.append(html_str.substring(start_pos, pos2));
                        start_pos = pos;
                        flg_comment = 0;
                        flg_tag_head = 0;
                        continue;
                    }
                }
                pos++;
                continue;
            }else { // コメント外
                // タグ中の二重引用符
                if( token == '"' ) {
                    // Quotes toggle only inside a tag, so a < or > inside a quoted attribute value
                    // neither starts nor ends a tag; quotes in body text are ordinary characters.
                    if(flg_tag_head != 0){
                        if(flg_quote == 0){
                            flg_quote = 1;
                        }else{
                            flg_quote = 0;
                        }
                    }
                }
                if(flg_quote == 0){
                    if(token == '<'){
                        // A second < before the closing > is only reported; pos2 keeps the first
                        // one, so the tag text still starts there.
                        if(flg_tag_head == 0){
                            pos2 = pos;
                            flg_tag_head = 1;
                        }else{
                            // エラー
                            System.out.println("html tag error <:" + html_str.substring(pos2));
                        }
                        //コメント中か否か
                        if((pos + 3 < html_str.length())
                           &&(html_str.charAt(pos + 1) == '!')
                           &&(html_str.charAt(pos + 2) == '-')
                           &&(html_str.charAt(pos + 3) == '-')){
                            // The < of <!-- has already set flg_tag_head; the comment branch
                            // clears it again at -->.
                            flg_comment = 1;                            
                        }
                    }else if(token == '>'){ 
                        // A > outside any tag is reported and otherwise stays as text, because
                        // start_pos is not moved.
                        if(flg_tag_head == 1){
                            // タグの内容を抜き出す
                            String tag_str = html_str.substring(pos2 + 1, pos);
                            // Each tag starts from a copy of the current snapshot, so it inherits
                            // the active style and list depth; replace_tag then changes only the
                            // copy.
                            tag_info_c tmp_tag_info = new tag_info_c(pre_tag_info);
                            String pre = "";
                            boolean flg_exclamation = false;

                            // !や?で始まるタグはスタックに積まない
                            if(tag_str.startsWith("!") || tag_str.startsWith("?")){
                                // Declarations such as <!DOCTYPE> and <?xml ...?> have no closing
                                // tag, so pushing them would leave the stack out of step.
                                flg_exclamation = true;
                            }
                            
                            // タグの変換
                            tag_str = replace_tag(tag_str, uri_base, tmp_tag_info);
                        
                            // 開始文字の出力
                            res.append(html_str.substring(start_pos, pos2));

                            // pタグは直前が改行なら後の改行をつけない
                            if(tmp_tag_info.return_tag == tag_p){
                                // A </p> or <p/> adds no newline when the result already ends in
                                // one, which avoids an extra blank line.
                                if(res.length() > 0){
                                    if(res.substring(res.length() - 1).endsWith("\n")){
                                        tmp_tag_info.after_cr = 0;
                                    }
                                }
                            }
                            // These tags edit text already in res, so they run before the tag's
                            // own output is appended.
                            switch(tmp_tag_info.return_tag){
                            case tag_head:// headは中身を表にださない
                                if(tmp_tag_info.return_type == 0){
                                    head_pos = res.length();
                                }else if(tmp_tag_info.return_type == 1){
                                    // Everything written since the <head> opened is discarded, so
                                    // its contents never appear.
                                    res.delete(head_pos, res.length());
                                }
                                break;
                            case tag_ruby:
                                if(tmp_tag_info.return_type == 0){
                                    rb_pos = res.length();
                                }
                                break;
                            case tag_rt:
                                if(tag_count[tag_ruby] > 0){
                                    if(tmp_tag_info.return_type == 0){
                                        try{
                                            // Marks where the base text began, e.g.
                                            // <ruby>漢<rt>かん</rt></ruby> becomes ｜漢《かん》. An
                                            // exception from the insert, such as an offset beyond
                                            // the current length, is caught and the reading is
                                            // still opened.
                                            res.insert(rb_pos, "｜");
                                        }catch(Exception e){
                                        }
                                        res.append("《");
                                        ruby_cnt++;
                                    }else if(tmp_tag_info.return_type == 1){
                                        if(ruby_cnt > 0){
                                            res.append("》");
                                            // Moving rb_pos to the end lets a second base and rt
                                            // within the same ruby get their own ｜.
                                            rb_pos = res.length();
                                            ruby_cnt--;
                                        }
                                    }
                                }
                                break;
                            case tag_rp:
                                // rpの中身は出力しない
                                if(tag_count[tag_ruby] > 0){
                                    if(tmp_tag_info.return_type == 0){
                                        rp_pos = res.length();
                                    }else if(tmp_tag_info.return_type == 1){
                                        res.delete(rp_pos, res.length());
                                    }
                                }
                                break;
                            case tag_img:
                                // 直前の空白と改行を削除する
                                if((tmp_tag_info.return_type == 0)||(tmp_tag_info.return_type == 2)){
                                    // Walks back from the end past spaces, full-width spaces, tabs
                                    // and newlines. tmp ends at the last other character, or -1
                                    // when res is all blank, and everything after it is cut,
                                    // because the image text brings its own blank lines.
                                    for(tmp = res.length() - 1 ; tmp >= 0 ; tmp--){
                                        token = res.charAt(tmp);
                                        if((token != ' ')&&(token != '　')&&(token != '\t')&&(token != '\n')){
                                            break;
                                        }
                                    }

                                    if(tmp < (res.length() - 1)){
                                        res.delete(tmp + 1, res.length());
                                    }
                                }
                                break;
                            default: 
                            }
                            
                            // 改行の出力
                            String post = "";
                            // after_cr newlines follow the tag; before_cr newlines precede it only
                            // when res already has text, so the output never starts with blank
                            // lines.
                            for(tmp = 0 ; tmp < tmp_tag_info.after_cr ; tmp++){
                                post += "\n";
                            }
                            tmp = res.length();
                            if(tmp > 0){
                                for(tmp = 0 ; tmp < tmp_tag_info.before_cr ; tmp++){
                                    pre += "\n";
                                }
                            }

                            // 変更前のタグ情報
                            tag_info_c tmp_info = new tag_info_c(pre_tag_info);
                            // Stays empty for a self-closing tag (return_type 2), which neither
                            // pushes nor pops, so the style changes it makes have no effect.
                            String change_str = "";

                            // タグありの場合は前後のフォーマット指定を行う
                            if(tmp_tag_info.return_type == 0){//タグ開始の場合
                                if(flg_exclamation == false){
                                    // The previous snapshot is saved as it is; pre_tag_info then
                                    // becomes the modified copy.
                                    tag_stack.push(pre_tag_info);// スタックへの追加
                                }
                                // タグの記載
                                change_str = get_change_tag_str(pre_tag_info, tmp_tag_info, tmp_tag_info);
                                pre_tag_info = tmp_tag_info; // 現在のタグ情報にする
                            }else if(tmp_tag_info.return_type == 1){//タグ終了の場合
                                tag_info_c in_tag_info;
                                if(tag_stack.size() > 0){
                                    // The popped snapshot is the state from before the matching
                                    // opening tag. A name mismatch is only printed, and the pop
                                    // still happens.
                                    in_tag_info = tag_stack.pop();// スタックから取り出す
                                    if(pre_tag_info.return_tag != tmp_tag_info.return_tag){
                                        // タグ対応が不正
                                        System.out.println("tag un match:" + pre_tag_info.tag + " " + tmp_tag_info.tag);
                                    }
                                }else{
                                    // タグ対応が不正
                                    System.out.println("tag not exist:" + pre_tag_info.tag);
                                    // With nothing to pop, formatting falls back to the default
                                    // snapshot.
                                    in_tag_info = new tag_info_c();
                                }
                            
                                // タグの記載
                                change_str = get_change_tag_str(pre_tag_info, in_tag_info, tmp_tag_info);
                                pre_tag_info = in_tag_info; // 開始前の状態に戻す
                            }


                            // 後ろに改行がある場合は改行後に書式を付け直す
                            if(post.length() > 0){
                                // The annotations for the now-current style are repeated after the
                                // newline, so the next line starts with the formatting still
                                // active. Example: <blockquote> sets jisage 2 with one newline
                                // before and after, producing "\n\n［＃２字下げ］".
                                post += get_renzoku_shosiki(pre_tag_info, 1, tmp_tag_info);
                            }

                            // 前に改行がある場合は変更前の書式を改行の前につける
                            if(pre.length() > 0){
                                pre = get_renzoku_shosiki(tmp_info, -1, tmp_tag_info) + pre;
                            }
                            
                            // 生成した変換後のタグを引き連れる
                            res.append(pre + change_str + tag_str + post);

                            // 開始文字の補正
                            start_pos = pos + 1;
                            
                            // Clearing the flag lets the next < start a new tag.
                            flg_tag_head = 0;
                        }else{
                            // エラー
                            System.out.println("html tag error >:" + html_str.substring(pos2));
                        }
                    }
                }
            }
            pos++;
        }
        // start_pos moves only after a tag or comment has been handled, so an input with none of
        // them comes back as the same string.
        if(start_pos == 0){
            return html_str;
        }
        // An unclosed < is reported; its text is then copied literally from start_pos.
        if(flg_tag_head == 1){
            System.out.println("html tag error <>");
            // エラー
        }

        // 文字列のコピー
        res.append(html_str.substring(start_pos));

        return res.toString();
    }
    /**
     * Parses one tag's inner text (without < and >) into res: its tag_list index, open/close/empty
     * type, surrounding newlines and style changes. It returns the text that replaces the tag.
     * Style changes go into res, a copy of the current snapshot, so on an opening tag they become
     * the new state, while on a closing tag change_tag discards them in favour of the popped
     * snapshot.
     */
    String replace_tag(String str, String url_base, tag_info_c res){
        int pos;
        String ret_str = "";
        String pre_str = str;
        int end_type = 0;

        String tag_body;
        // Heading annotation per level, h1 to h6.
        String jytuji[] = {
            "大見出し",
            "中見出し",
            "中見出し",
            "小見出し",
            "小見出し",
            "小見出し"
        };
        // Half-width spaces placed before each heading annotation, growing with the level.
        String sp[] = {
            "",
            " ",
            "  ",
            "    ",
            "      ",
            "        "
        };

        // タグの情報のクリア
        res.after_cr = 0;
        res.before_cr = 0;

        // A leading / marks a closing tag and a trailing / an empty one; if both occur, the
        // trailing one wins and end_type is 2.
        if(str.startsWith("/")){
            str = str.substring(1);
            end_type = 1;
        }
        if(str.endsWith("/")){
            str = str.substring(0, str.length() - 1);
            end_type = 2;
        }
        // コマンド種類分離
        pos = str.indexOf(" ");

        // The name ends at the first space or, when there is none, at the first slash, e.g. img
        // src="a.png" gives img and br gives br.
        if(pos < 0){
            pos = str.indexOf("/");
            if(pos < 0){
                tag_body = str;
            }else{
                tag_body = str.substring(0, pos);
            }
        }else{
            tag_body = str.substring(0, pos);
        }
        String cmd = tag_body.toLowerCase();
        
        // Linear search for the name; on a match, pos is both the tag constant and the tag_list
        // index. With no match the loop leaves pos at tag_list.length, the switch is skipped and
        // ret_str stays empty, so an unknown tag is dropped from the output.
        for(pos = 1 ; pos < tag_list.length ; pos++){
            if(cmd.equals(tag_list[pos])){
                switch(pos){
                case tag_p:
                    // 終了時に改行
                    if(end_type != 0){
                        res.after_cr = 1;
                    }
                    break;
                case tag_br:
                    // 後に改行
                    res.after_cr = 1;
                    break;
                case tag_div:
                    // 終了時に改行
                    if(end_type != 0){
                        res.after_cr = 1;
                    }
                    break;
                case tag_h1:
                case tag_h2:
                case tag_h3:
                case tag_h4:
                case tag_h5:
                case tag_h6:
                    // Level offset from h1, e.g. h3 gives 2, so <h3> writes two spaces and ［＃中見出し］
                    // after one newline, and </h3> writes ［＃中見出し終わり］ followed by two newlines. The
                    // checks keep the index inside both arrays.
                    int pos4 = pos - tag_h1; // 見出し
                    if((pos4 >= jytuji.length) || (pos4 >= sp.length)){
                        pos4 = jytuji.length - 1;
                    }

                    if(pos4 < 0){
                        pos4 = 0;
                    }

                    if(end_type == 0){//タグ開始の場合
                        // 改行&字下げ
                        res.before_cr = 1;
                        ret_str += sp[pos4] + "［＃" + jytuji[pos4] + "］";
                    }else if(end_type == 1){//タグ終了の場合
                        // 見出し等の改行は二行
                        ret_str += "［＃" + jytuji[pos4] + "終わり］";
                        res.after_cr = 2;
                    }
                    break;
                // Fixed indent of 2 whatever indent is already in force, with one newline before
                // and after; the indent reaches the output through get_renzoku_shosiki.
                case tag_blockquote:
                    // 字下げ二文字扱いとする
                    res.style.jisage = 2;
                    res.before_cr = 1;
                    res.after_cr = 1;
                    break;
                case tag_hr:
                    // Only </hr> or <hr/> produces the line of dashes; a plain <hr> yields no
                    // text.
                    if(end_type != 0){
                        // 改行して横線
                        res.style.bousen = style_c.b_left_bousen;
                        res.before_cr = 1;
                        res.after_cr = 1;
                        ret_str += "――――――――――";
                    }
                    break;
                case tag_b:
                case tag_strong:
                    // 太字
                    res.style.futoji = 1;
                    break;
                case tag_em:
                    // Only the exact attribute text class="emphasisDots" selects side dots; any
                    // other em becomes italic and bold.
                    if(str.indexOf("class=\"emphasisDots\"") < 0){
                        // 斜体に太字で青空に
                        res.style.shatai = 1;
                        res.style.futoji = 1;
                    }else{
                        // 傍点
                        res.style.bousen = style_c.b_bouten;
                    }                        
                    break;
                case tag_cite:
                case tag_address:
                case tag_dfn:
                case tag_var:
                case tag_i:
                    // 文章の参照に斜体をつける
                    res.style.shatai = 1;
                    break;
                // Each small or tt lowers the inherited size by one, so <small><small> reaches -2
                // and writes ［＃２段階小さな文字］.
                case tag_small:
                case tag_tt:
                    // 文字サイズ縮小
                    res.style.moji_size--;
                    break;
                case tag_big:
                    // 文字サイズ拡張
                    res.style.moji_size++;
                    break;
                case tag_ins:
                    res.style.bousen = 2; //左に傍線
                    break;
                case tag_del:
                    res.style.bousen = 9; //破線
                    break;
                case tag_img:
                    // 画像を参照URLに変換する
                    if((end_type == 0)||(end_type == 2)){// タグ開始またはタグ完結の場合     
                        // Finds the first "src" in the tag text and takes the characters between
                        // the next two double quotes as the path.
                        int pos2 = pre_str.indexOf("src");
                        if(pos2 >= 0){
                            pos2 = pre_str.indexOf("\"", pos2);
                            if(pos2 >= 0){
                                int pos3;
                                pos2++;
                                pos3 = pre_str.indexOf("\"", pos2);
                                if(pos3 >= 0){
                                    // The path is appended to url_base as text, percent-decoded
                                    // and passed to html_decode.get_abs_path. Without a base no
                                    // image text is written, but the surrounding newlines are
                                    // still requested.
                                    if(url_base != null){
                                        ret_str = "\n\n" +"イメージ:" + html_decode.get_abs_path(decode_uri(url_base + pre_str.substring(pos2, pos3))) + "\n\n";
                                    }
                                    res.after_cr = 1;
                                    res.before_cr = 1;
                                }
                            }
                        }
                    }
                    break;
                case tag_q:
                    // 行内引用はかぎ括弧で囲む
                    if(end_type == 0){
                        ret_str += "「";
                    }else if(end_type == 1){
                        ret_str += "」";
                    }
                    break;
                // These tags change no formatting, but they still count in tag_count and return
                // their index, which change_tag uses for head, ruby, rt and rp.
                case tag_ruby:
                case tag_rt:
                case tag_rp:
                case tag_rb:
                case tag_html:
                case tag_span:
                case tag_xml:
                case htmlConvert.tag_body:
                case tag_head:
                case tag_doctype:
                case tag_abbr:
                case tag_acronym:
                case tag_code:
                case tag_kbd:
                case tag_samp:
                case tag_pre:
                case tag_meta:
                case tag_bdo:
                case tag_a:
                case tag_base:
                case tag_link:
                case tag_style:
                case tag_script:
                case tag_noscript:
                case tag_object:
                case tag_map:
                case tag_area:
                case tag_param:
                case tag_table:
                case tag_caption:
                case tag_tr:
                case tag_th:
                case tag_td:
                case tag_thead:
                case tag_tbody:
                case tag_tfoot:
                case tag_colgroup:
                case tag_col:
                case tag_from:
                case tag_input:
                case tag_textarea:
                case tag_select:
                case tag_option:
                case tag_optgroup:
                case tag_button:
                case tag_label:
                case tag_fieldset:
                case tag_legend:
                case tag_dt:
                    // 書式の変換なし
                    break;
                case tag_sup:
                    // sup and sub open a split note; get_change_tag_str decides where values 2 and
                    // 3 place the line break.
                    res.style.warityuu = 2;
                    break;
                case tag_sub:
                    res.style.warityuu = 3;
                    break;
                case tag_ol:
                case tag_ul:
                case tag_dl:
                    if(end_type == 0){//タグ開始の場合
                        // Example: a first ul with no indent gets list_org 0 and jisage = orikaesi
                        // = 2; a list nested in it gets list_org 2 and indent 4. The closing tag
                        // does not undo this; the snapshot popped in change_tag does.
                        res.list_type = pos;
                        // インデントの初期化
                        if(res.style.orikaesi > res.style.jisage){
                            res.list_org = res.style.orikaesi;
                        }else{
                            res.list_org = res.style.jisage;
                        }
                        if(pos == tag_ol){
                            ol_stack_c tmp_ol = new ol_stack_c();
                            ol_stack.push(tmp_ol);
                        }
                        res.after_cr = 1;

                        // インデントの開始指定
                        if(res.list_type == tag_ol){
                            res.style.jisage = res.list_org + 2;
                            res.style.orikaesi = res.style.jisage;
                        }else if(res.list_type == tag_ul){
                            res.style.jisage = res.list_org + 2;
                            res.style.orikaesi = res.style.jisage;
                        }else if(res.list_type == tag_dl){
                            res.style.jisage = res.list_org + 2;
                            res.style.orikaesi = res.style.jisage;
                        }
                        // Raised on every list opening, nested ones included; the pop in
                        // change_tag restores the outer value when the list closes.
                        res.list_count++;
                    }
                    else if(end_type == 1){
                        // Only the ol counter is popped here; indent and list_count come back
                        // through the popped snapshot.
                        if((pos == tag_ol)&&(ol_stack.size() > 0)){
                            ol_stack.pop();//上の階層に戻す
                        }
                        res.after_cr = 1;
                    }
                    break;
                case tag_li:
                    // list_type comes from the inherited snapshot, so it is that of the innermost
                    // open list. Items start with a full-width space in an ol, a full-width and a
                    // half-width space in a ul, and nothing in a dl.
                    if(end_type == 0){
                        // Pops the innermost ol counter, adds one and pushes it back; if no ol is
                        // open, a new counter is created, pushed and a console message printed.
                        if(res.list_type == tag_ol){
                            ol_stack_c tmp_ol;
                            if(ol_stack.size() > 0){
                                tmp_ol = ol_stack.pop();
                            }else{
                                System.out.println("ol nest error");
                                tmp_ol = new ol_stack_c();
                            }
                            tmp_ol.count++;
                            ol_stack.push(tmp_ol);
                            ret_str += "　";
                        }else if(res.list_type == tag_ul){
                            ret_str += "　 ";
                        }
                    }else{
                        // Any li that is not an opening one, that is </li> or <li/>, ends with a
                        // newline.
                        res.after_cr = 1;
                    }

                    if((end_type == 1)&&(pos == tag_ol)&&(ol_stack.size() > 0)){
                            ol_stack.pop();//上の階層に戻す
                    }
                    break;
                case tag_dd:
                    if(end_type == 0){
                        int type = res.list_type;
                    }
                    break;
                default:
                    ret_str += "<" + pre_str + ">"; // そのものを生かす
                    break;
                }

                // Only opening and closing tags change the count; an empty tag leaves it as it is.
                if(end_type == 0){
                    tag_count[pos]++;
                }else if(end_type == 1){
                    tag_count[pos]--;
                }

                break;// 抜ける
            }
        }

        //  文章処理の確認用
        if(pos >= tag_list.length){
            // An unmatched name ends the search one past the last index, so it is reported as
            // tag_undefine (0) and logged below.
            pos = 0;
        }


        res.return_tag = pos;
        res.return_type = end_type;
        res.tag = ret_str;
        if(pos == 0){
            System.out.println("cmd:" + cmd + " ret:" + ret_str + " org:" + pre_str);
        }

        return ret_str;
    }
    /**
     * Entry point. A null page yields an error line framed by blank lines; otherwise the page is
     * cleaned by html_decode.clean_html, its tags are converted by change_tag, and character
     * decoding runs last.
     */
    String format_aozora(String html_str, String url_base){
        String res = null;

        if(html_str == null){
            res = "\n\n" +"テキスト変換エラー" + "\n\n";
        }else{
            // html変換
            res = change_html_decode(change_tag(html_decode.clean_html(html_str), url_base));
        }
        return res;
    }
    /**
     * Returns its argument unchanged.
     */
    String change_tokushu_moji(String res_str){
        return res_str;
    }

    /**
     * Value of one ASCII hex digit, 0 to 15, or -1 for any other byte; decode_uri accepts a digit
     * only when the result is at least 0.
     */
    static byte get_hex(byte c){
        if((c >= '0')&&(c <= '9')){
         return (byte)(((int)c - '0') & 0xFF);
        }
        if((c >= 'a')&&(c <= 'f')){
          return (byte)(((int)c - 'a' + 0xa) & 0xFF);
        }
        if((c >= 'A')&&(c <= 'F')){
          return (byte)(((int)c - 'A' + 0xA) & 0xFF);
        }
        return -1;
    }

}
