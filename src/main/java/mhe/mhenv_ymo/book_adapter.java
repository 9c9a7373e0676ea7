/*
 * Binds an array of book_info records to ListView rows, drawing each record as a novel row or an
 * author row depending on its type. getView inflates the row layout only when there is no view to
 * recycle, caches the child views in a ViewHolder stored as the view's tag, and then passes the
 * holder to sakuhin_adp or writter_adp. Progress images, bookmark images and per-site favicons
 * live in static arrays that init_bitmap fills once; it reads mhenv_ymo.context, so that field
 * must be set first. Rows are recycled between both kinds, so each binder sets the visibility of
 * every view whose use differs between the two kinds.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

////////////////////////////////////////////////////////////////
////小説リストへの描画部分
////////////////////////////////////////////////////////////////
public class book_adapter extends BaseAdapter {
    /**
     * init_bitmap sets this to 1 on its first call, so later calls return at once. The flag is set
     * before any image is decoded, so an exception partway through is not followed by a second
     * attempt.
     */
    static int load_f = 0;//画像読みこみ済みフラグ

    /**
     * Indexed directly by book_info.fav, so that value must be 0 to 5; for example, fav 3 shows
     * three filled stars followed by two empty ones.
     */
    public static String[] favs = {"☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★"};

    /**
     * init_bitmap fills indices 0 to 11, which matches the 0 to 11 range that get_per_pos returns.
     */
    public static Bitmap[] per_img = new Bitmap[13];//進捗
    /**
     * Indexed the same way as per_img, but by the current-position value rather than the read
     * value.
     */
    public static Bitmap[] it_img = new Bitmap[13];//現在地

    //お気に入りアイコン用BitmapList
    static public Bitmap[] favicon_bmp = new Bitmap[novel_access.novel_ncode.length];

    /**
     * Rows shown by the list. A null array counts as zero rows, and a null element is skipped in
     * getView, leaving the recycled view as it was.
     */
    book_info[] DATA;
    //ListViewに表示するリスト（小説名一覧）
    private LayoutInflater mInflater;
    //XMLレイアウトを使用してスクリーン表示するためのクラス

    public book_adapter(Context context) {//コンストラクタの作成
        //小説リストを表示している画面のContextを取得しておく
        mInflater = LayoutInflater.from(context);
    }

    //行の総数
    public int getCount() {
        if (DATA == null)
            return 0;
        return DATA.length;
    }

    //行選択
    public Object getItem(int position) {
        // Returns the position itself rather than the record, so a caller gets an Integer and
        // looks up DATA on its own.
        return position;
    }

    //行のID取得
    public long getItemId(int position) {
        return position;
    }


    //画像読み込み
    static void init_bitmap() {
        if (load_f == 1) return;
        load_f = 1;

        // Resources are read through the shared static context, which must already be set when the
        // first novel row is bound.
        Context context = mhenv_ymo.context;

        try {
            // For each site index i, faviconB{i}.png is preferred and faviconS{i}.png is the
            // fallback; when neither exists, the slot stays null and the row later receives a null
            // bitmap.
            for (int i = 0; i < novel_access.novel_ncode.length; i++) {
                try {
                    File fp = new File(mhenv_ymo.sd_path + "mhenv/.yomou/favicon/faviconB" + i + ".png");
                    if (fp.exists() == false) {
                        fp = new File(mhenv_ymo.sd_path + "mhenv/.yomou/favicon/faviconS" + i + ".png");
                        if (fp.exists() == false) {
                            favicon_bmp[i] = null;
                            continue;
                        }
                    }

                    FileInputStream in = new FileInputStream(fp);
                    // BitmapFactory.decodeStream returns null for data it cannot decode, so a slot
                    // can be null even when the file exists.
                    favicon_bmp[i] = BitmapFactory.decodeStream(in);
                    in.close();

                } catch (Exception e) {
                    // A read or decode failure affects only this site's slot, which stays null
                    // while the loop moves on to the next site.
                    favicon_bmp[i] = null;
                    continue;
                }
            }
        } catch (Exception e) {
        }

        // Resources are decoded in step order, so index k holds the k-th step image, and
        // sakuhin_adp picks one by the value that get_per_pos returns.
        per_img[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p00);
        per_img[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p04);
        per_img[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p08);
        per_img[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p12);
        per_img[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p16);
        per_img[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p20);
        per_img[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p24);
        per_img[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p28);
        per_img[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p32);
        per_img[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p36);
        per_img[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p40);
        per_img[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p44);

        it_img[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i00);
        it_img[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i04);
        it_img[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i08);
        it_img[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i12);
        it_img[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i16);
        it_img[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i20);
        it_img[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i24);
        it_img[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i28);
        it_img[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i32);
        it_img[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i36);
        it_img[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i40);
        it_img[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i44);
    }


    //表示する画面
    class ViewHolder {
        //lineごとの表示項目

        ImageView per;//進捗状況
        ImageView nowline;//現在地(しおり)
        TextView title;//小説のタイトル
        TextView writter;//作者の名前
        TextView fav;//自分の感想
        TextView down;//ダウンロード数
        TextView genre;//ジャンル
        TextView rensai;//連載かどうか
        TextView new_text;//新着
        TextView[] tag_tv = new TextView[3];//タグ
        LinearLayout ly;//行レイアウト
        LinearLayout all_ll;
        TextView site;//作品のサイト
        ImageView favicon;
        TextView info_text;
        TextView state;

        //背景切り替え用
        int back_ground_res_no = -1;
        /**
         * These hold the resource id last applied to each background and start at -1, so the first
         * set always runs. Comparing against them skips repeated setBackgroundResource calls on
         * recycled rows.
         */
        int rensai_back_ground_res_no = -1;
        int new_text_back_ground_res_no = -1;
    }

    /**
     * Applies the background only when it differs from the cached id, then records the new id.
     * Every background change to holder.rensai must go through here, or the cache no longer
     * matches the view.
     */
    void set_reansai_back_ground(ViewHolder holder, int no) {
        if (holder.rensai_back_ground_res_no != no) {
            holder.rensai.setBackgroundResource(no);
            holder.rensai_back_ground_res_no = no;
        }
    }

    /**
     * Uses the same caching as set_reansai_back_ground, for the new-arrival label.
     */
    void set_new_text_back_ground(ViewHolder holder, int no) {
        if (holder.new_text_back_ground_res_no != no) {
            holder.new_text.setBackgroundResource(no);
            holder.new_text_back_ground_res_no = no;
        }
    }


    //ListViewの１つのLineを扱う
    //表示するものを決める
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;      //行内の各セルのViewを保持するためのクラス
        // A null convertView means there is no row to recycle, so the layout is inflated and all
        // child lookups and fixed styling are done once here; later calls reuse them through the
        // tag.
        if (convertView == null) {//はじめの時
            //設定画面のレイアウトファイルから読み込み
            convertView = mInflater.inflate(R.layout.book_list, null);
            holder = new ViewHolder();

            //View(1行)内の各セルのIDを取得
            holder.all_ll = (LinearLayout) convertView.findViewById(R.id.list_all_ll);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.site = (TextView) convertView.findViewById(R.id.site);

            holder.favicon = (ImageView) convertView.findViewById(R.id.favicon);
            holder.favicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams pm = holder.favicon.getLayoutParams();
            // The favicon becomes a square 1.5 times the site label's text size, truncated to int;
            // a 20px text size gives 30x30px and a 15px one gives 22x22px.
            pm.width = (int) ((holder.site.getTextSize()) * 1.5f);
            pm.height = (int) ((holder.site.getTextSize()) * 1.5f);
            holder.favicon.setLayoutParams(pm);
            holder.favicon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.writter = (TextView) convertView.findViewById(R.id.writter);
            holder.fav = (TextView) convertView.findViewById(R.id.fav);
            holder.down = (TextView) convertView.findViewById(R.id.down);
            holder.per = (ImageView) convertView.findViewById(R.id.ex_list_kidoku);
            holder.nowline = (ImageView) convertView.findViewById(R.id.ex_list_nowline);
            holder.info_text = (TextView) convertView.findViewById(R.id.info_text);

            holder.ly = (LinearLayout) convertView.findViewById(R.id.xxx);
            holder.state = (TextView) convertView.findViewById(R.id.state);

            holder.rensai = (TextView) convertView.findViewById(R.id.rensai);
            holder.rensai.setGravity(Gravity.CENTER);
            // Set through the helper so that the holder's cached id matches the initial
            // background.
            set_reansai_back_ground(holder, R.drawable.rensai);
            holder.rensai.setPadding(0, 0, 0, 0);

            holder.new_text = (TextView) convertView.findViewById(R.id.new_text);
            holder.new_text.setGravity(Gravity.CENTER);
            set_new_text_back_ground(holder, R.drawable.rensai);
            holder.new_text.setPadding(0, 0, 0, 0);

            holder.tag_tv[0] = (TextView) convertView.findViewById(R.id.tag1);
            holder.tag_tv[1] = (TextView) convertView.findViewById(R.id.tag2);
            holder.tag_tv[2] = (TextView) convertView.findViewById(R.id.tag3);

            holder.genre = (TextView) convertView.findViewById(R.id.genre);
            holder.genre.setTextColor(Color.BLACK);

            // These colors are applied only at inflate time. The binders overwrite the title and
            // down colors on every bind, and others only in some cases.
            holder.title.setTextColor(mhenv_ymo.moji_col);
            holder.writter.setTextColor(mhenv_ymo.writter_col);
            holder.fav.setTextColor(mhenv_ymo.star_col);
            holder.fav.setGravity(Gravity.CENTER_VERTICAL);
            holder.down.setTextColor(mhenv_ymo.moji_col);
            holder.site.setTextColor(mhenv_ymo.writter_col);
            holder.site.setGravity(Gravity.CENTER_VERTICAL);
            holder.info_text.setTextColor(mhenv_ymo.writter_col);

            //ViewHolderをViewにセット
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();//ViewHolderを取得
        }

        try {
            // Type 0 selects the novel layout; any other value is drawn as an author row.
            if (DATA != null && DATA[position] != null) {
                if (DATA[position].type == 0)//小説
                    sakuhin_adp(position, convertView, parent, holder);
                else
                    writter_adp(position, convertView, parent, holder);
            }

        } catch (Exception e) {
            // A failure while binding is logged, and the partly bound view is still returned, so
            // one bad record does not stop the list from drawing.
            System.out.println("data:" + DATA.length + " pos:" + position);
            System.out.println("■■List Adapter error:");
            e.printStackTrace();
        }

        return convertView;
    }

    //既読行/全行から進捗画像の位置(0～11)を求める
    int get_per_pos(int kidoku_line, int all_line) {
        int per_pos;    //進捗状況
        // A missing or non-positive line count gives step 0, which also avoids a division by zero.
        if (all_line <= 0)//最大行未取得
            return 0;

        if (all_line - 20 <= 0) {//20行以下
            per_pos = (kidoku_line + 1) * 11 / all_line;

        } else {//20行超
            if (kidoku_line < 10) return 0;
            if (kidoku_line >= all_line - 10) return 11;
            per_pos = (kidoku_line + 1) * 10 / all_line + 1;
        }

        //OutOfIndexException対策
        if (per_pos < 0) per_pos = 0;
        // The clamp keeps the result a valid index into per_img and it_img; for example, a read
        // line of -5 out of 10 gives -4*11/10 = -4, which becomes 0.
        if (per_pos > 11) per_pos = 11;

        return per_pos;
    }

    //小説リストを表示する処理
    void sakuhin_adp(int position, View convertView, ViewGroup parent, ViewHolder holder) {
        // Bitmaps are loaded on the first novel row that is bound; later calls return immediately.
        init_bitmap();
        // Read once so that the three-month check and the new-arrival check below use the same
        // moment.
        long now = Calendar.getInstance().getTimeInMillis();

        //初期化
        holder.info_text.setVisibility(View.VISIBLE);
        // Views that writter_adp hides are made visible again, because this view may have shown an
        // author row before.
        holder.per.setVisibility(View.VISIBLE);
        holder.nowline.setVisibility(View.VISIBLE);

        holder.site.setVisibility(View.VISIBLE);
        holder.favicon.setVisibility(View.VISIBLE);
        holder.rensai.setVisibility(View.VISIBLE);

        // Overrides the inflate-time title color and the blue used for author rows.
        holder.title.setTextColor(Color.BLACK);

        //tag
        for (int i = 0, j = 0; i < holder.tag_tv.length; i++) {
            // i walks the three tag slots and j walks the record's tags, and unused slots are
            // hidden. An exception, such as a tag id outside tag_access.tag_name, is logged and
            // stops the loop, leaving the later slots as the recycled view had them.
            try {
                if (j < DATA[position].tag_list.length) {
                    holder.tag_tv[i].setVisibility(View.VISIBLE);
                    holder.tag_tv[i].setBackgroundResource(R.drawable.tag_back);

                    String out = tag_access.tag_name[DATA[position].tag_list[j]];
                    // An empty name shows as 不明, and a longer name is cut to its first two
                    // characters.
                    if (out.length() <= 0) out = "不明";
                    if (out.length() > 2)
                        out = out.substring(0, 2);
                    holder.tag_tv[i].setText(out);
                    holder.tag_tv[i].setTextColor(Color.BLACK);
                    j++;
                } else {
                    holder.tag_tv[i].setVisibility(View.GONE);
                }
            } catch (Exception e) {
                System.out.println("tag error:" + DATA[position].title + " " + e);
                break;
            }
        }


        //背景色切り替え
        if (holder.back_ground_res_no != R.xml.selector) {
            // The background is reset only when another one was applied, such as the new-arrival
            // background from an earlier bind of this view.
            convertView.setBackgroundResource(R.xml.selector);
            holder.back_ground_res_no = R.xml.selector;
        }

        //クリック時の動作を設定
        final int pos2 = position;
        // Each tappable child forwards its tap to the ListView as an item click, so a tap anywhere
        // on the row reaches the list's item listener. The listeners are reattached on every bind
        // so that they capture this row's position, and parent must be a ListView for the cast to
        // work.
        holder.ly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.fav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.site.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.favicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.rensai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.genre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });
        holder.state.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, pos2 + 1, 101L);
            }
        });

        //テキスト変動情報
        if (DATA[position].tmp_info == 1) {
            // This placeholder is used when the summary is null, empty or the literal text null.
            String txt = "【あらすじ未取得】";
            if (DATA[position].info_text != null && DATA[position].info_text.length() > 0 && !DATA[position].info_text.equals("null"))
                txt = DATA[position].info_text;

            // A non-null prefix from mhenv_ymo.get_info_txt is placed before the summary.
            String out = mhenv_ymo.get_info_txt(DATA[position]);
            if (out != null) txt = out + txt;
            holder.info_text.setText(txt);
            holder.info_text.setVisibility(View.VISIBLE);

        } else {
            holder.info_text.setVisibility(View.GONE);
        }

        //進捗状況の描画
        int per_pos = get_per_pos(DATA[position].kidoku_line, DATA[position].line_max);
        // per shows read progress and nowline shows the current position; both use the same
        // mapping against line_max.
        holder.per.setImageBitmap(per_img[per_pos]);

        int it_pos = get_per_pos(DATA[position].now_line, DATA[position].line_max);
        holder.nowline.setImageBitmap(it_img[it_pos]);

        //サイトの表示
        if (DATA[position].top_site >= 0 && DATA[position].top_site < novel_access.novel_ncode.length) {
            // top_site is checked against novel_ncode.length, which is the length favicon_bmp was
            // created with, before it is used as an index.
            holder.site.setText(novel_access.novel_site[DATA[position].top_site] + "   ");

            try {
                holder.favicon.setImageBitmap(favicon_bmp[DATA[position].top_site]);
            } catch (Exception e) {
            }
        } else {
            // Without a valid site, the label is blanked and the favicon hidden; it was made
            // visible at the start of this method.
            holder.site.setText("");
            holder.favicon.setVisibility(View.GONE);

        }
        // The color has its own bounds check against site_color, so an index that is valid for one
        // array but not the other still lets the rest of the row draw.
        if (DATA[position].top_site >= 0 && DATA[position].top_site < novel_access.site_color.length) {
            holder.site.setTextColor(novel_access.site_color[DATA[position].top_site]);
        }

        //タイトル
        holder.title.setText(DATA[position].title);

        //作者
        holder.writter.setText(" 作者:" + DATA[position].writter);

        // The author name is tinted blue-gray only when the record's auto_check_flag is 1 and the
        // app-wide alarm_check_f is on; otherwise it is gray.
        if (DATA[position].auto_check_flag == 1 && mhenv_ymo.alarm_check_f) {
            holder.writter.setTextColor(Color.rgb(128, 128, 190));
        } else {
            holder.writter.setTextColor(Color.GRAY);
        }

        //星
        holder.fav.setText(favs[DATA[position].fav]);


        //ダウンロード状況
        int view_down = DATA[position].download_num;
        // Negative counts show as 0. The text is padded with 19 spaces and only the last 10
        // characters are kept, which right-aligns it; download_num 3 and max_num 10 give seven
        // spaces followed by 3/9.
        if (view_down < 0) view_down = 0;
        String s = "                   " + view_down + "/" + (DATA[position].max_num - 1);
        String ss = s.substring(s.length() - 10);
        holder.down.setText(ss);
        // An unknown total (negative max_num) replaces the text with 0/??: the 25-character string
        // cut at 15 leaves four spaces, then 0/??, then two spaces.
        if (DATA[position].max_num < 0) {
            s = "                   " + "0" + "/" + "??" + "  ";
            ss = s.substring(15);
            holder.down.setText(ss);
        }
        // The row counts as complete when download_num + 1 reaches max_num, which matches the
        // max_num - 1 shown as the total; an unknown total never counts as complete.
        if (DATA[position].download_num + 1 >= DATA[position].max_num && DATA[position].max_num >= 0)
            holder.down.setTextColor(mhenv_ymo.end_col);
        else
            holder.down.setTextColor(mhenv_ymo.mada_col);


        //ジャンル
        holder.genre.setText("");
        String te = book_info.get_genre_name(DATA[position]);
        if (te.length() > 0) {
            holder.genre.setText(te + "  ");
            holder.genre.setVisibility(View.VISIBLE);
        } else {
            holder.genre.setVisibility(View.GONE);
        }

        //連載アイコン
        if (DATA[position].novel_update > 1) {
            // With a known update time, novel_end 1 draws 連載 and any other value draws 完結, or 短編
            // when novel_type is 2; update values of 1 or less draw 不明.
            if (DATA[position].novel_end == 1) {
                holder.rensai.setText("連載");
                holder.rensai.setTextColor(Color.RED);
                // The int product 3*30*24*3600 = 7,776,000 fits before the final 1000L widens it,
                // giving 7,776,000,000 ms (90 days); an update older than that switches to the
                // tyuudan background.
                if (DATA[position].novel_update + 3 * 30 * 24 * 3600 * 1000L < now)//最終更新より３か月経過
                    set_reansai_back_ground(holder, R.drawable.tyuudan);
                else
                    set_reansai_back_ground(holder, R.drawable.rensai);
            } else {
                set_reansai_back_ground(holder, R.drawable.kanketu);
                if (DATA[position].novel_type == 2) {
                    holder.rensai.setText("短編");
                    holder.rensai.setTextColor(Color.WHITE);
                } else {
                    holder.rensai.setText("完結");
                    holder.rensai.setTextColor(Color.YELLOW);
                }
            }
        } else {
            holder.rensai.setText("不明");
            holder.rensai.setTextColor(Color.RED);
            set_reansai_back_ground(holder, R.drawable.tyuudan);
        }

        //削除済
        if (DATA[position].flag != -1 && (DATA[position].flag & 1) != 0) {
            // Applied after the status icon so that it replaces that background; -1 is excluded
            // because it has every bit set.
            set_reansai_back_ground(holder, R.drawable.delete);
        }

        //状態
        if (DATA[position].state == 0)
            holder.state.setVisibility(View.GONE);
        else if (DATA[position].state <= 0 || DATA[position].state >= book_info.state_txt.length)
            holder.state.setVisibility(View.GONE);
        else {
            // This branch is reached only for states 1 to state_txt.length - 1, and state 5 is
            // drawn gray while alarm_check_f is off.
            if (DATA[position].state == 5 && mhenv_ymo.alarm_check_f == false)
                holder.state.setTextColor(Color.GRAY);
            else
                holder.state.setTextColor(Color.BLACK);

            holder.state.setText(book_info.state_txt[DATA[position].state]);
            holder.state.setVisibility(View.VISIBLE);
        }


        //ncodeのみのとき
        if (DATA[position].download_url == null || DATA[position].download_url.length() <= 0) {
            // Without a download URL, the title and author texts set above are overwritten with
            // the uppercased code and a sync notice, so this block must stay after them.
            String tit = "Nコード:" + DATA[position].ncode.toUpperCase();
            holder.title.setText(tit);
            holder.writter.setText("同期が不完全か、作品が削除されています");
        }

        //新着
        if (now - DATA[position].novel_update < mhenv_ymo.new_text_date * 3600L * 24 * 1000 && DATA[position].state != 4 && (DATA[position].download_num + 1 < DATA[position].max_num || DATA[position].max_num < 0 || per_pos < 11)) {
            // Shown when the last update is within new_text_date days (each day is 86,400,000 ms),
            // the state is not 4, and the downloads are incomplete, the total is unknown or read
            // progress is below the last step. The row background also switches to
            // new_text_selector.
            holder.new_text.setVisibility(View.VISIBLE);
            holder.new_text.setText("新着");
            holder.new_text.setTextColor(Color.WHITE);
            set_new_text_back_ground(holder, R.drawable.sintyaku);
            if (holder.back_ground_res_no != R.xml.new_text_selector) {
                convertView.setBackgroundResource(R.xml.new_text_selector);
                holder.back_ground_res_no = R.xml.new_text_selector;
            }
        } else {
            // The row background stays at the selector that was applied earlier in this call.
            holder.new_text.setVisibility(View.GONE);
        }

    }


    //作者リスト 表示処理
    void writter_adp(int position, View convertView, ViewGroup parent, ViewHolder holder) {

        // Hides every novel-only view, because this view may have shown a novel before.
        for (int i = 0; i < holder.tag_tv.length; i++) {
            holder.tag_tv[i].setVisibility(View.GONE);//tag
        }
        holder.info_text.setVisibility(View.GONE);
        holder.per.setVisibility(View.GONE);//進捗状況
        holder.nowline.setVisibility(View.GONE);//現在地
        holder.genre.setVisibility(View.GONE);
        holder.rensai.setVisibility(View.GONE);
        holder.new_text.setVisibility(View.GONE);
        holder.state.setVisibility(View.GONE);
        holder.favicon.setVisibility(View.GONE);

        //背景色切り替え
        if (holder.back_ground_res_no != R.xml.selector) {
            convertView.setBackgroundResource(R.xml.selector);
            holder.back_ground_res_no = R.xml.selector;
        }

        // Author rows leave the author line empty and show the name in the title, in blue.
        holder.writter.setText("");

        //作者表示
        holder.title.setTextColor(Color.BLUE);
        holder.title.setText(DATA[position].writter);

        //お気に入り星の数
        holder.fav.setText(favs[DATA[position].fav]);

        //ダウンロード数
        int down_num = DATA[position].download_num;
        if (down_num < 0) {
            down_num = 0;
        }
        // Uses the same right-aligned 10-character field as novel rows, but the total is max_num
        // itself; 4 and 12 give six spaces followed by 4/12.
        String s = "                   " + down_num + "/" + DATA[position].max_num;
        String ss = s.substring(s.length() - 10);
        holder.down.setText(ss);

        //max_numが未取得(負)のときは0/??と表示する
        if (DATA[position].max_num < 0) {
            s = "                   " + "0" + "/" + "??" + "  ";
            ss = s.substring(15);
            holder.down.setText(ss);
        }

        //ダウンロード済/全部
        if (DATA[position].download_num >= DATA[position].max_num && DATA[position].max_num >= 0) {
            // Here the row counts as complete when download_num itself reaches max_num, unlike the
            // download_num + 1 test for novel rows.
            holder.down.setTextColor(mhenv_ymo.end_col);//全部そろったときの色

        } else {
            holder.down.setTextColor(mhenv_ymo.mada_col);
        }

        // State 1 shows 自動更新 in the site label, gray while alarm_check_f is off; any other state
        // blanks the label.
        if (DATA[position].state == 1) {
            if (mhenv_ymo.alarm_check_f == false)
                holder.site.setTextColor(Color.GRAY);
            else
                holder.site.setTextColor(Color.BLACK);
            holder.site.setText("自動更新");
        } else {
            holder.site.setText("");
        }
    }
}
