/*
 * Backs the navigation drawer list as a flat, typed row list and handles the tag maintenance
 * dialogs opened from it. set_tag_list rebuilds the rows from global state: in mode 2 it shows
 * novel sites, and in any other mode it shows filters followed by tags. getView then renders each
 * row by its type. Separator rows carry a button whose view id is set to the row's num, and the
 * shared click listener branches on that id. The static methods show the rename, delete and add
 * dialogs, write changes through tag_access and file_db_access, and then ask mhenv_ymo.mhe_2 to
 * rebuild its tag list.
 */
package mhe.mhenv_ymo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class tag_navigation extends BaseAdapter {
	/**
	 * One list row. The meaning of num depends on type: the filter index, the position in
	 * tag_select_name, the site index (-1 for the search row), or, for separators, the id given to
	 * the row's button.
	 */
	class tag_item_c {
		int num;
		String name;
		int type;
		static final int type_filter=0;
		static final int type_tag=1;

		static final int type_sep=3;
		static final int type_site=4;
		static final int type_sep2=5;
		static final int type_menu_sep=6;
	};
	/**
	 * Text size in pixels, 1.2 times a default TextView's size. Row padding is a quarter of it, so
	 * 48px text gives 12px of padding above and below.
	 */
	float textsize;
	ArrayList<tag_item_c> tag_list_array=new ArrayList<tag_item_c>();
	/**
	 * Index of the "all tags" row, so the first tag row comes after the filter block.
	 */
	int tag_start=0;
	class ViewHolder {
		LinearLayout tag_lil;
		TextView tag_imgbt;
		TextView indent_tv;
		int tag_num;
	};
	private LayoutInflater mInflater;
	public tag_navigation(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	/**
	 * Appends a menu row without clearing. set_tag_list clears the list, so a menu row added
	 * before it is lost. Its num equals type_menu_sep, which makes a click on its button open the
	 * options menu.
	 */
	void add_menu(){
		tag_item_c tmp_data=new tag_item_c();
		tmp_data.type=tag_item_c.type_menu_sep;
		tmp_data.num=tag_item_c.type_menu_sep;
		tmp_data.name="メニュー　";
		tag_list_array.add(tmp_data);

	}
	/**
	 * Rebuilds every row from scratch. Mode 2 gives a site header, a search row and each enabled
	 * site. Any other mode gives a filter header, filter_max filters, a tag header and then the
	 * tags.
	 */
	void set_tag_list(int mode){
		textsize=(new TextView(mhenv_ymo.mhe_2)).getTextSize()*1.2f;
		tag_list_array.clear();
		tag_item_c tmp_data;
		if(mode==2) {
			tmp_data = new tag_item_c();
			tmp_data.type = tag_item_c.type_sep2;
			tmp_data.num = 0;
			tmp_data.name = "小説サイト";
			tag_list_array.add(tmp_data);

			tmp_data = new tag_item_c();
			tmp_data.type = tag_item_c.type_site;
			tmp_data.num = -1;
			tmp_data.name = "小説検索";
			tag_list_array.add(tmp_data);
			// Sites whose site_on flag is false are skipped, so row positions do not match site
			// indexes. The site index is kept in num instead.
			for (int i = 0; i < novel_access.novel_site.length; i++) {
				if(!novel_access.site_on[i]) continue;
				tmp_data = new tag_item_c();
				tmp_data.type = tag_item_c.type_site;
				tmp_data.num = i;
				tmp_data.name = novel_access.novel_site[i];
				tag_list_array.add(tmp_data);
			}
		}
		else {
			tmp_data = new tag_item_c();
			tmp_data.type = tag_item_c.type_sep;
			tmp_data.num = 0;
			// The header's num 0 equals type_filter, so its button opens the filter dialog in
			// getView's listener.
			tmp_data.name = "Filter　";
			tag_list_array.add(tmp_data);
			for (int i = 0; i < mhenv_ymo.filter_max; i++) {
				tmp_data = new tag_item_c();
				tmp_data.type = tag_item_c.type_filter;
				tmp_data.num = i;
				tmp_data.name = mhenv_ymo.filter_list[i].name;
				tag_list_array.add(tmp_data);
			}

			tmp_data = new tag_item_c();
			tmp_data.type = tag_item_c.type_sep;
			// num 1 equals type_tag, so this header's button opens add_tag.
			tmp_data.num = 1;
			tmp_data.name = "タグ　";
			tag_list_array.add(tmp_data);
			// With no tag names loaded, only the tag header is shown. Entry 0 is always labelled
			// "all tags" in place of its stored name.
			if (tag_access.tag_select_name != null) {
				for (int i = 0; i < tag_access.tag_select_name.length; i++) {
					tmp_data = new tag_item_c();
					tmp_data.type = tag_item_c.type_tag;
					if (i == 0) {
						tag_start = tag_list_array.size();
						tmp_data.num = i;
						tmp_data.name = "すべてのタグ";
						tag_list_array.add(tmp_data);
					} else {
						tmp_data.num = i;
						tmp_data.name = tag_access.tag_select_name[i];
						tag_list_array.add(tmp_data);
					}
				}
			}
		}

	}
	public int getCount() {
		return (tag_list_array==null)?0:tag_list_array.size();
	}
	/**
	 * Returns the position itself, not the row object.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Only type_sep headers are disabled. type_sep2 and menu rows stay clickable.
	 */
	public boolean isEnabled(int position){
		if(tag_list_array.get(position).type==tag_item_c.type_sep) return false;
		return true;
	}
	/**
	 * Tag numbers up to 18 and above 100 cannot be edited and only show a toast with their name,
	 * with tag 0 named "all tags". Any other number opens a rename/delete/cancel dialog.
	 */
	static void tag_long_tap(final int num){
		if(num<=18 || num>100) {
			String tag_item_name = tag_access.tag_name[num];
			if (num == 0) tag_item_name = "すべてのタグ";
			Toast.makeText(mhenv_ymo.context, "このタグ（"
							+ tag_item_name
							+ "）は変更できません"
					, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(mhenv_ymo.mhe_2)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("タグ編集")
				.setMessage(tag_access.tag_name[num])
				.setPositiveButton("名前変更", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						change_name_tag(num);
					}
				})
				.setNeutralButton("削除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tag_delete_ok(num);
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

	}
	/**
	 * Removes the tag key, then clears its bit from every book. Tags 18 and below skip the book
	 * update.
	 */
	static void tag_delete_chain(int tag_no){
		System.out.println("delete tag:"+tag_no+" "+tag_access.tag_name[tag_no]);
		tag_access.del_key(tag_no,mhenv_ymo.context);
		if(tag_no>18) {
			// Each book stores tag bits in 64-bit words tag_numN. For example, tag 70 maps to word
			// 1 and mask 1<<6 = 64.
			int i=tag_no/64;
			long j=(1L<<(tag_no%64));
			book_info [] bi_array=file_db_access.get_book_info_list("where ((tag_num"+i+" & "+(j)+") <> 0)", "lastread desc",-1,mhenv_ymo.context);
			if(bi_array!=null) {
				for(int k=0;k<bi_array.length;k++){
					System.out.println("delete tag "+bi_array[k].title+" "+bi_array[k].tag_num[0]+" "+tag_no);
					// Books whose tag_num array is too short for this word are left untouched.
					if(i<bi_array[k].tag_num.length){
						bi_array[k].tag_num[i] &= ~j;
						System.out.println("change tag "+bi_array[k].title+" "+bi_array[k].tag_num[0]+" "+tag_no);
						// Only words 0 and 1 are written back to the database.
						if(i==0){file_db_access.set_tag_num0(bi_array[k].ncode,bi_array[k].tag_num[0],false,mhenv_ymo.context);}
						else if(i==1) file_db_access.set_tag_num1(bi_array[k].ncode, bi_array[k].tag_num[1],false,mhenv_ymo.context);
					}
				}
			}
		}
	}
	static void tag_delete(final int tag_no) {
		// When syncing is on, the tag's record is queued for deletion under the key
		// "n0000tag_<no>". This is read before tag_delete_chain runs.
		if(mhenv_ymo.sync_flag && mhenv_ymo.mhe_exist_f!=0){
			book_info bi=tag_access.get_tag_bi(tag_no,mhenv_ymo.context);
			if(bi!=null){
				bi.ncode="n0000tag_"+tag_no;
				mhenv_ymo.add_delete_list(bi);
			}
			else System.out.println("delete tag no exist:"+tag_no);
		}

		// Delete first, then reload the tags, then refresh the UI, so the rebuilt list no longer
		// shows the tag.
		tag_delete_chain(tag_no);
		tag_access.get_tag_list(mhenv_ymo.context);
		mhenv_ymo.mhe_2.change_tag_f=true;
		mhenv_ymo.mhe_2.set_tag_list();
		mhenv_ymo.mhe_2.set_select_tag_long();
	}

	/**
	 * Confirmation dialog. The positive button does nothing and the negative button performs the
	 * delete.
	 */
	static void tag_delete_ok(final int num) {
		new AlertDialog.Builder(mhenv_ymo.mhe_2)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("タグ削除")
				.setMessage(tag_access.tag_name[num])
				.setPositiveButton("中止", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton("実行", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tag_delete(num);
					}
				})
				.show();

	}
	static void change_name_tag(final int num){
		final EditText editView = new EditText(mhenv_ymo.mhe_2);
		editView.setText(tag_access.tag_name[num]);
		editView.setMaxLines(1);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(mhenv_ymo.mhe_2)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("タグ名変更")
				.setView(editView)

				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tmp_str=editView.getText().toString();
						// Input is cut to 20 characters. An empty name leaves the tag unchanged.
						if(tmp_str.length()>20) tmp_str=tmp_str.substring(0,20);
						if(tmp_str.length()<=0) return;
						tag_access.set_name(num,tmp_str,mhenv_ymo.context);
						tag_access.get_tag_list(mhenv_ymo.context);
						mhenv_ymo.mhe_2.change_tag_f=true;
						mhenv_ymo.mhe_2.set_tag_list();
						mhenv_ymo.mhe_2.set_select_tag_long();
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}
	static void add_tag(){
		// No more tags can be added once tag_select_name holds 80 entries.
		if(tag_access.tag_select_name.length>=80) {
			Toast.makeText(mhenv_ymo.context, "これ以上タグは追加できません"
					, Toast.LENGTH_LONG).show();
			return;
		}
		final EditText editView = new EditText(mhenv_ymo.mhe_2);
		editView.setText("新規"+tag_access.tag_select_name.length);
		editView.setMaxLines(1);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(mhenv_ymo.mhe_2)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("新規タグ追加")
				.setView(editView)

				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tmp_str=editView.getText().toString();
						if(tmp_str.length()<=0) return;
						// The new tag takes the next index, which is the current count of
						// selectable tags. An empty name adds nothing.
						tag_access.add_tag(tmp_str,tag_access.tag_select_name.length,0,mhenv_ymo.context);
						mhenv_ymo.mhe_2.change_tag_f=true;
						mhenv_ymo.mhe_2.set_tag_list();
						mhenv_ymo.mhe_2.set_select_tag_long();
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}
	/**
	 * A failure from openOptionsMenu is caught and only logged.
	 */
	static void menu_list_show(){
		try {
			mhenv_ymo.mhe_2.openOptionsMenu();
		} catch (Exception e) {
			System.out.println("show menu error:" + e);
		}
	}
	/**
	 * Reuses the recycled view and its ViewHolder, then resets visibility, padding, text and
	 * background for every row type. This matters because a recycled view may still hold another
	 * type's settings.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		tag_item_c tmp_data=tag_list_array.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.tag_navigation_list, null);
			holder = new ViewHolder();
			holder.tag_lil = (LinearLayout) convertView
					.findViewById(R.id.tag_nav_lil);
			holder.tag_imgbt=(TextView)convertView.findViewById(R.id.tag_nav_imgbt);
			holder.indent_tv=(TextView) convertView.findViewById(R.id.tag_sel_name);
			// The listener is attached once per inflated view. It reads the button's id at click
			// time, so it follows whatever row the view currently shows.
			holder.tag_imgbt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int num=view.getId();
					if(num==tag_item_c.type_filter){
						new AlertDialog.Builder(mhenv_ymo.mhe_2)
								.setTitle("Filter編集")
								.setPositiveButton("追加",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mhenv_ymo.mhe_2.add_filter();
									}
								})
								.setNeutralButton("初期化", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mhenv_ymo.mhe_2.init_filter_val();
									}
								})
								.setNegativeButton("中止", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
					else if(num==tag_item_c.type_tag){
						add_tag();
					}
					else if(num==tag_item_c.type_menu_sep){
						menu_list_show();
					}
				}
			});
			holder.indent_tv.setTextColor(Color.BLACK);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.indent_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		if(tmp_data.type==tag_item_c.type_sep || tmp_data.type==tag_item_c.type_sep2 || tmp_data.type==tag_item_c.type_menu_sep){
			holder.indent_tv.setPadding(0,0,0,0);
			holder.indent_tv.setVisibility(View.VISIBLE);
			holder.indent_tv.setText(tmp_data.name);
			if(tmp_data.type==tag_item_c.type_sep || tmp_data.type==tag_item_c.type_menu_sep) holder.tag_imgbt.setVisibility(View.VISIBLE);
			else holder.tag_imgbt.setVisibility(View.GONE);
			holder.tag_lil.setBackgroundColor(Color.LTGRAY);
			// The separator's num becomes the button id, and the listener above compares that id
			// with the type constants.
			holder.tag_imgbt.setId(tmp_data.num);
			if(tmp_data.type==tag_item_c.type_menu_sep){
				holder.indent_tv.setPadding(0,(int)(textsize*0.25),0,(int)(textsize*0.25));
				holder.tag_imgbt.setBackgroundResource(R.xml.menu_selector);
			}
			else holder.tag_imgbt.setBackgroundResource(R.xml.mainte_selector);
		}
		else if(tmp_data.type==tag_item_c.type_tag){
			holder.indent_tv.setPadding(0,(int)(textsize*0.25),0,(int)(textsize*0.25));
			holder.tag_lil.setBackgroundResource(R.xml.selector);
			holder.tag_imgbt.setVisibility(View.GONE);
			holder.indent_tv.setVisibility(View.VISIBLE);
			// tag_select_num maps the row's list index to a tag number. tag_checked and
			// now_tag_sel are keyed by that tag number.
			if(tag_access.tag_checked[tag_access.tag_select_num[tmp_data.num]]==0){
				holder.indent_tv.setText("　"+tmp_data.name);
				holder.tag_lil.setBackgroundResource(R.xml.selector);
			}
			else{
				// The currently selected tag is shown in brackets. Other checked tags get a "＆"
				// prefix, and unchecked tags are indented by a full-width space.
				if(mhenv_ymo.now_tag_sel==tag_access.tag_select_num[tmp_data.num]) holder.indent_tv.setText("【"+tmp_data.name+"】");
				else holder.indent_tv.setText("＆"+tmp_data.name);
				holder.tag_lil.setBackgroundResource(R.xml.filter_sel_selector);
			}
			int num=tag_access.tag_checked[tag_access.tag_select_num[tmp_data.num]];
		}
		else if(tmp_data.type==tag_item_c.type_site){
			holder.tag_imgbt.setVisibility(View.GONE);
			holder.indent_tv.setPadding(0,(int)(textsize*0.25),0,(int)(textsize*0.25));
			holder.indent_tv.setVisibility(View.VISIBLE);
			// The top site is highlighted in brackets, the same way as the current filter below.
			if(novel_access.top_site==tmp_data.num){
				holder.tag_lil.setBackgroundResource(R.xml.filter_sel_selector);
				holder.indent_tv.setText("【"+tmp_data.name+"】");
			}
			else{
				holder.tag_lil.setBackgroundResource(R.xml.selector);
				holder.indent_tv.setText("　"+tmp_data.name);
			}
		}
		else if(tmp_data.type==tag_item_c.type_filter){
			holder.tag_imgbt.setVisibility(View.GONE);
			holder.indent_tv.setPadding(0,(int)(textsize*0.25),0,(int)(textsize*0.25));
			holder.indent_tv.setVisibility(View.VISIBLE);
			if(mhenv_ymo.now_filter==tmp_data.num){
				holder.tag_lil.setBackgroundResource(R.xml.filter_sel_selector);
				holder.indent_tv.setText("【"+tmp_data.name+"】");
			}
			else {
				holder.tag_lil.setBackgroundResource(R.xml.selector);
				holder.indent_tv.setText("　" + tmp_data.name);
			}
		}

		return convertView;
	}
}
