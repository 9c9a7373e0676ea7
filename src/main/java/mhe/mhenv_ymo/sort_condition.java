/*
 * Holds the available sort options and the one currently chosen, and keeps each option's page and
 * direction in persistent settings. The constructor builds one sort_item per row of sort_str and
 * loads its page and sequence. It then restores now_sort and falls back to the first option if the
 * stored index is out of range. Callers read get_where and get_sort to build a query for the
 * current option.
 */
package mhe.mhenv_ymo;

import java.util.ArrayList;

public class sort_condition {
	/**
	 * Each row holds a display label, a where clause, and the descending and ascending order-by
	 * clauses, in that order.
	 */
	static String sort_str[][] = { { "お気に入り", "where (fav > 0)", "fav desc",
			"fav asc" }, { "更新日", "where (novel_update > 0)", "novel_update desc",
			"novel_update asc" }, { "ポイント", "where (all_point > 0)", "all_point desc",
			"all_point asc" }, { "文字数", "where (novel_length > 0)", "novel_length desc",
			"novel_length asc" }, { "最終読書日", "where (lastread > 0)", "lastread desc",
			"lastread asc" }, { "総読書時間", "where (total_time > 0)", "total_time desc",
			"total_time asc" }, { "読書回数", "where (open_count > 0)", "open_count desc",
			"open_count asc" }, { "作品名", "where (length(download_url) > 0)",
			"title desc", "title asc" } };
	
	ArrayList<sort_item> sort_list=null;
	
	int now_sort = 0;

	sort_condition(){
		sort_list=new ArrayList<sort_item>();
		int page;
		int sequnce;
		for(int i=0;i<sort_str.length;i++){
			page=setting.load_setting_int(mhenv_ymo.context, "sort_item"+i+"page", 0);
			// Only the last option, ordered by title, defaults to ascending; the others default to
			// descending.
			if(i==7){
				sequnce=setting.load_setting_int(mhenv_ymo.context, "sort_item"+i+"seq", 1);
			}else{
				sequnce=setting.load_setting_int(mhenv_ymo.context, "sort_item"+i+"seq", 0);
			}
			add_sort_list(sort_str[i][0],sort_str[i][1],sort_str[i][2],sort_str[i][3],page,sequnce);
		}
		get_now_sort();
		if(now_sort>=sort_list.size() || now_sort<0){
			System.out.println("sort error list size:"+sort_list.size()+" "+now_sort);
			set_now_sort(0);
		}
	}

	void add_sort_list(String name,String where,String sort_desc,String sort_asc,
			int page,int sequnce){
		sort_item new_item=new sort_item();
		new_item.name=name;
		new_item.where=where;
		new_item.sort[0]=sort_desc;
		new_item.sort[1]=sort_asc;
		new_item.page=page;
		new_item.sequnce=sequnce;
		sort_list.add(new_item);
	}
	
	class sort_item {
		String name = "";
		String where = "";
		String sort[] = new String[2];
		int page = 0;
		int sequnce=0;	//0 desc 1 asc
	}

	int get_item_max() {
		return (sort_list.size());
	}

	String get_item_name(int num) {
		return (sort_list.get(num).name);
	}

	String get_where() {
		return (sort_list.get(now_sort).where);
	}

	String get_sort() {
		// The sequence picks the clause: for example, with now_sort 2 and sequence 0 this returns
		// all_point desc.
		return (sort_list.get(now_sort).sort[sort_list.get(now_sort).sequnce]);
	}

	int get_seq() {
		return (sort_list.get(now_sort).sequnce);
	}

	int get_seq(int num) {
		return (sort_list.get(num).sequnce);
	}

	String get_seq_str() {
		if(sort_list.get(now_sort).sequnce==0)return("▽");
		else return("△");
	}

	String get_name() {
		return (sort_list.get(now_sort).name);
	}

	int get_page() {
		return (sort_list.get(now_sort).page);
	}

	/**
	 * Page changes apply to the current option and are saved at once under its own key, with no
	 * range limit here.
	 */
	void inc_page() {
		int page = sort_list.get(now_sort).page;
		page++;
		sort_list.get(now_sort).page = page;
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + now_sort
				+ "page", page);
	}

	void dec_page() {
		int page = sort_list.get(now_sort).page;
		page--;
		sort_list.get(now_sort).page = page;
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + now_sort
				+ "page", page);
	}
	
	/**
	 * Writes only the settings and leaves sort_list alone, so the change takes effect when a new
	 * sort_condition is built.
	 */
	void set_sort_condition(int num,int page,int sequnce){
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + num
				+ "page", page);
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + num
				+ "seq", sequnce);
	}

	void set_page(int num) {
		sort_list.get(now_sort).page = num;
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + now_sort
				+ "page", num);

	}

	void set_seq(int num) {
		sort_list.get(now_sort).sequnce = num;
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + now_sort
				+ "seq", num);
	}

	void set_seq(int seq_num,int num){
		sort_list.get(seq_num).sequnce = num;
		setting.save_setting_int(mhenv_ymo.context, "sort_item" + seq_num
				+ "seq", num);
	}
	
	/**
	 * Reloads now_sort from the settings and overwrites the field.
	 */
	int get_now_sort() {
		now_sort = setting.load_setting_int(mhenv_ymo.context, "now_sort", 0);
		return (now_sort);
	}

	/**
	 * Stores the index without a range check; the constructor checks the range only when it runs.
	 */
	void set_now_sort(int num) {
		now_sort = num;
		setting.save_setting_int(mhenv_ymo.context, "now_sort", now_sort);
	}

}
