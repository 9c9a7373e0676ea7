/*
 * Holds list-filter settings as boolean flags and small integers, and turns them into a SQL where
 * clause over book rows and a separate clause for author rows. get_search_where builds its
 * conditions group by group and ANDs the groups: a type group, a state group, two pair groups, an
 * update-date window, genres, a text search and tag bitmasks. It reads tag state and escaping
 * helpers from other classes. set_where_txt stores the search input and caches both clauses in
 * where_txt and where_txt_writter. get_writter_search_sql separately builds an OR clause that
 * matches an author by name and by every writter_id found for that name.
 */
package mhe.mhenv_ymo;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;

public class filter{
	String name = "Filter";
	/**
	 * Each of these four flags adds one OR-ed condition on novel_type, novel_end or novel_update.
	 * If all four are false, the type group drops out.
	 */
	boolean tanpen = true;
	boolean rensai = true;
	boolean kanketu = true;
	boolean fumei = true;
	
	/**
	 * The state values are: dokushotyu 1, dokuryou 2, atode 3, mou 4, dokushotyu_check 5, missetei
	 * 0. They are OR-ed together inside one group.
	 */
	boolean dokushotyu = true;
	boolean dokushotyu_check = true;
	boolean dokuryou = true;
	boolean atode = true;
	boolean mou = true;
	boolean missetei = true;
	
	/**
	 * Each pair adds a condition only when exactly one of its two flags is true; both true or both
	 * false leave rows unrestricted.
	 */
	boolean kousin_ari = true;
	boolean kousin_nasi = true;
	boolean kidoku_totyu = true;
	boolean kidoku_end = true;
	
	/**
	 * 0 adds no date condition. 1 to 6 select a "newer than" window from tlimit, and 7 selects
	 * "older than". Any other value adds nothing.
	 */
	int kousin_time = 0;//更新日限定
	
	int genre_sel = 0;
	/**
	 * Index i of this array becomes "(genre = i)" when it is true and genre_sel is 1.
	 */
	boolean genre_list[] = new boolean[book_info.genre_txt.length + book_info.new_genre_txt.length];
	
	String search_word = "";
	boolean search_f = false;
	
	String where_txt = "";
	String where_txt_writter = "";
	
	/**
	 * Windows in milliseconds, indexed by kousin_time. Index 1 is overwritten on each
	 * get_search_where call, and because the array is static the new value is shared by all
	 * instances.
	 */
	static long tlimit[] ={
		0,				   //limit
		0 * 24 * 60 * 60 * 1000,//最新話限定
		7 * 24 * 60 * 60 * 1000,//1週間
		14 * 24 * 60 * 60 * 1000,//2週間
		30L * 24 * 60 * 60 * 1000,//1ヶ月
		90L * 24 * 60 * 60 * 1000,//3ヶ月
		180L * 24 * 60 * 60 * 1000,//半年
		180L * 24 * 60 * 60 * 1000,//半年以上前
	};
	
	filter(){
		for(int i = 0;i < genre_list.length;i++){
			genre_list[i] = true;
		}
		// The cached strings are snapshots; changing a flag later has no effect on them until
		// set_where_txt runs again.
		set_where_txt(false, "");
	}
	String get_search_where(){
		String query_list[] = new String[200];
		String query_txt = "";
		int count = 0;
		String query_txt_s = "";
		for(int i = 0;i < query_list.length;i++){
			query_list[i] = "";
		}

		// Example: with only tanpen and fumei set, this group becomes "((novel_type = 2) or
		// (novel_update <= 0))".
		if(tanpen){
			query_list[0] = new String("(novel_type = 2)");
			count++;
		}
		if(rensai){
			query_list[count] = new String("((novel_type = 1) and (novel_end = 1))");
			count++;
		}
		if(kanketu){
			query_list[count] = new String("((novel_type = 1) and (novel_end = 0))");
			count++;
		}
		if(fumei){
			query_list[count] = new String("(novel_update <= 0)");
			count++;
		}
		for(int i = 0;i < count;i++){
			if(i == 0){
				query_txt = query_list[i];
			}
			else{
				query_txt = query_txt + " or " + query_list[i];
			}
		}
		if(query_txt.length() > 0)query_txt = "(" + query_txt + ")";
		// count and the list are reset so the state group starts at index 0 and leaves no entries
		// from the type group behind.
		count = 0;
		
		query_list[0] = "";
		query_list[1] = "";
		query_list[2] = "";
		query_list[3] = "";
		query_list[4] = "";
		for(int i = 0;i < query_list.length;i++){
			query_list[i] = "";
		}

		if(dokushotyu){
			query_list[count] = new String("(state = 1)");
			count++;
		}
		if(dokuryou){
			query_list[count] = new String("(state = 2)");
			count++;
		}
		if(atode){
			query_list[count] = new String("(state = 3)");
			count++;
		}
		if(mou){
			query_list[count] = new String("(state = 4)");
			count++;
		}
		if(dokushotyu_check){
			query_list[count] = new String("(state = 5)");
			count++;
		}
		if(missetei){
			query_list[count] = new String("(state = 0)");
			count++;
		}
		query_txt_s = "";
		for(int i = 0;i < count;i++){
			if(i == 0){
				query_txt_s = query_list[i];
			}
			else{
				query_txt_s = query_txt_s + " or " + query_list[i];
			}
		}
		if(query_txt_s.length() > 0){
			query_txt_s = "(" + query_txt_s + ")";
			if(query_txt.length() > 0){
				query_txt = query_txt + " and " + query_txt_s;
			}
			else{
				query_txt = query_txt_s;
			}
		}
		query_txt_s = "";
		if((kousin_ari == true) && (kousin_nasi == false)){
			//更新あり
			query_txt_s = new String("(download_num <> (max_num-1))");
		}
		if((kousin_ari == false) && (kousin_nasi == true)){
			//更新なし
			query_txt_s = new String("(download_num = (max_num-1))");
		}
		// When nothing has been built yet, query_txt_s replaces query_txt even if it is empty,
		// which keeps the result free of a leading " and ".
		if(query_txt.length() > 0){
			if(query_txt_s.length() > 0){
				query_txt = query_txt + " and " + query_txt_s;
			}
		}
		else{
			query_txt = query_txt_s;
		}

		query_txt_s = "";
		if((kidoku_totyu == true) && (kidoku_end == false)){
			//読書途中
			query_txt_s = new String("(kidoku_line < line_max)");
		}
		// line_max > 0 keeps rows with no lines out of this case, since 0 >= 0 alone would match
		// them.
		if((kidoku_totyu == false) && (kidoku_end == true)){
			//読了
			query_txt_s = new String("((kidoku_line >= line_max) and (line_max > 0))");
		}
		if(query_txt.length() > 0){
			if(query_txt_s.length() > 0){
				query_txt = query_txt + " and " + query_txt_s;
			}
		}
		else{
			query_txt = query_txt_s;
		}

		if(kousin_time != 0){
			// new_text_date is in days; for example, 3 gives 3 * 86400000 = 259200000 ms.
			tlimit[1] = mhenv_ymo.new_text_date * 60L * 60 * 24 * 1000;
			Calendar cl = Calendar.getInstance();
			long time = cl.getTimeInMillis();
			query_txt_s = "";
			if((kousin_time > 0) && (kousin_time <= 6)){
				// Example: kousin_time 2 gives "(novel_update > T)", where T is the current time
				// minus 604800000 ms.
				query_txt_s = new String("(novel_update > " + (time - tlimit[kousin_time]) + ")");
			}
			else if(kousin_time == 7){
				// Index 7 uses the same 180-day span as index 6, but with "<", so it selects older
				// rows.
				query_txt_s = new String("(novel_update < " + (time - tlimit[kousin_time]) + ")");
			}
			if(query_txt_s.length() > 0){
				if(query_txt.length() > 0){
					query_txt = query_txt + " and " + query_txt_s;
				}
				else{
					query_txt = query_txt_s;
				}
			}
		}
		if(genre_sel == 1){
			for(int i = 0;i < query_list.length;i++){
				query_list[i] = "";
			}
			count = 0;
			for(int i = 0;i < genre_list.length;i++){
				if(genre_list[i] == true){
					query_list[count] = new String("(genre = " + i + ")");
					count++;
				}
			}
			query_txt_s = "";
			// If every genre is true or none is, no genre condition is added. Example: only 0 and
			// 3 true gives "((genre = 0) or (genre = 3))".
			if((count > 0) && (count < genre_list.length)){
				for(int i = 0;i < count;i++){
					if(i == 0){
						query_txt_s = query_list[i];
					}
					else{
						query_txt_s = query_txt_s + " or " + query_list[i];
					}
				}
				if(query_txt_s.length() > 0){
					query_txt_s = "(" + query_txt_s + ")";
					if(query_txt.length() > 0){
						query_txt = query_txt + " and " + query_txt_s;
					}
					else{
						query_txt = query_txt_s;
					}
				}
			}
		}
		if(search_f == true){
			if((search_word != null)&&(search_word.length() > 0)){
				// The escaped word is matched as a substring of the title, writter and info_text
				// columns, OR-ed together.
				query_txt_s = "((title like '%" + file_db_access.esc_char(search_word) + "%') or " +
						"(writter like '%" + file_db_access.esc_char(search_word) + "%') or " +
						"(info_text like '%" + file_db_access.esc_char(search_word) + "%'))";
				query_txt = (query_txt.length() > 0) ? query_txt + " and " + query_txt_s : query_txt_s;
			}
		}
		boolean f = false;
		// The loop starts at 1, so it only detects whether any tag other than tag 0 is checked.
		for(int i = 1;i < tag_access.tag_name.length;i++){
			if(tag_access.tag_checked[i] != 0){
				f = true;
				break;
			}
		}
		//タグ0が未選択、またはタグ0以外が選択されている場合はタグで絞り込む
		if((tag_access.tag_checked[0] == 0) || f){
			query_txt_s = "";
			long mask[] = tag_access.get_mask();
			// Clearing the lowest bit of the first mask word keeps that bit out of every tag
			// condition.
			mask[0] = mask[0] & 0xFFFFFFFFFFFFFFFEL;
			query_txt_s = "";
			long m = 0;
			for(int i = 0;i < mask.length;i++){
				m = m | mask[i];
				if(mask[i] != 0){
					// A row must have every bit of the word set. Example: mask[1] = 6 gives "and
					// ((tag_num1 & 6) = 6 )".
					query_txt_s = query_txt_s +
						"and ((tag_num" + i + " & " + mask[i] + ") = " + mask[i] + " )";
				}
			}
			// If no mask bit is left, the clause instead requires every tag_num column to be 0.
			if(m == 0){
				//タグ0(タグなし)の場合
				query_txt_s = "";
				for(int i = 0;i < mask.length;i++){
					query_txt_s = query_txt_s + "and (tag_num" + i + " = 0 )";
				}
			}
			if(query_txt_s.length() > 0){
				// Earlier conditions are wrapped in parentheses before the tag text is appended.
				// When there were none, substring(3) removes the leading "and".
				query_txt = (query_txt.length() > 0) ? "(" + query_txt + ")" + query_txt_s : query_txt_s.substring(3);
			}
		}
		return query_txt;
	}
	
	/**
	 * Only the text search applies to author rows, and it matches the writter column alone.
	 */
	String get_search_where_writter(){
		String query_txt = "";
		if(search_f == true){
			if((search_word != null)&&(search_word.length() > 0)){
				query_txt = "(writter like '%" + writter_db_access.esc_char(search_word) + "%')";
			}
		}
		return query_txt;
	}
	
	void set_where_txt(boolean search_f,String txt){
		this.search_f = search_f;
		search_word = txt;
		where_txt_writter = get_search_where_writter();
		where_txt = get_search_where();
	}

	//作者のWhere文を作成する
	//同じ作者名の作品の作者名と、作者DBのwritter_idを条件に加える
	String get_writter_search_sql(String writter,Context context){
		// The HashMaps act as sets that drop duplicate names and ids. Their iteration order is not
		// fixed, so the order of the OR terms can vary.
		HashMap<String,String> writter_map = new HashMap<String, String>();
		HashMap<String,String> writter_id_map = new HashMap<String, String>();
		String sql = "where writter='"+file_db_access.esc_char(writter)+"'";
		// Book rows that match the exact name supply the author names, and writter rows supply the
		// ids.
		book_info check_list[] = file_db_access.get_book_info_list(sql , "lastread desc", 0,context);
		String sql_add = "";
		if(check_list != null){
			for(int j = 0;j < check_list.length;j++){
				if((check_list[j].writter == null)||(check_list[j].writter.length() <= 0))continue;
				writter_map.put(check_list[j].writter,"");
			}
		}
		book_info []writ_list = writter_db_access.get_writter_info_list("writter = '"+writter_db_access.esc_char(writter)+"'", "writter_id desc", -1,context);
		if(writ_list != null){
			for(int i = 0;i < writ_list.length;i++){
				if((writ_list[i].writter_id != null)&&(writ_list[i].writter_id.length() > 0)){
					writter_id_map.put(writ_list[i].writter_id,"");
				}
			}
		}
		String c = "";
		for(String name : writter_map.keySet()){
			System.out.println("name:"+name);
			sql_add = sql_add + c + "(writter = '"+file_db_access.esc_char(name)+"')";
			c = " OR ";
		}
		for(String id : writter_id_map.keySet()){
			// When no name was collected, the plain name condition is put first so that the ids
			// are added to it rather than replacing it. Example: name A with ids 10 and 11 gives
			// "writter='A' OR (writter_id = '10') OR (writter_id = '11')".
			if(sql_add.length() <= 0){
				sql_add = "writter='"+file_db_access.esc_char(writter)+"'";
				c = " OR ";
			}
			System.out.println("id:"+id);
			sql_add = sql_add + c + "(writter_id = '"+file_db_access.esc_char(id)+"')";
			c = " OR ";
		}
		if(sql_add.length() > 0){
			return sql_add;
		}
		// If neither lookup produced anything, the result is the single name condition. Like every
		// result here, it has no "where" prefix.
		return "writter='"+file_db_access.esc_char(writter)+"'";
	}
}
