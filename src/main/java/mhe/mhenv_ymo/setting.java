/*
 * Holds the app's preference screen and the static routines that move settings between the default
 * SharedPreferences and static fields on mhenv_ymo, http_access and novel_access_novelist.
 * onCreate builds the screen from an XML resource and attaches listeners that keep summaries and
 * enabled states in step with edits, reading static mhenv_ymo fields for the first values it
 * shows. load_setting copies stored values into those static fields, rebuilds the list filters
 * either from presets in init_filter or from per-index keys, writes the presets back when it
 * rebuilt them, and finally schedules the update-check alarm. The save_setting_* and
 * load_setting_* helpers each open the default preferences and write or read one key, and
 * save_setting_filter writes one filter under the same keys load_setting reads.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class setting extends PreferenceActivity {
	/**
	 * Version of the preset filter layout: load_setting rebuilds the filters whenever the stored
	 * "ymo_filter_ver" is lower, so a stored 1 or a missing key (read as -1) against 2 triggers
	 * init_filter, and init_filter stamps this value into mhenv_ymo.filter_ver.
	 */
	static final int now_filter_ver = 2;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// The first summary comes from the static mhenv_ymo.alarm_check_f rather than the
		// checkbox's own state, so it shows whatever that field held when the screen opened.
		final CheckBoxPreference al = (CheckBoxPreference)findPreference("mhe_alarm_check_f");
		al.setSummary(get_alarm_time(mhenv_ymo.alarm_check_f));
		al.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newval){
				// The listener runs before the new value is stored, so the summary is rebuilt from
				// the pending Boolean; returning true accepts the change.
				al.setSummary(get_alarm_time((Boolean)newval));
				return true;
			}
		});
		
		// These casts need the XML to declare the keys with the custom types move_dir_dialog and
		// sync_set_dialog, or a ClassCastException ends onCreate.
		move_dir_dialog mdd = (move_dir_dialog)findPreference("mhenv_ymo_move_dir_dialog"); 
		mdd.setSummary("("+ mhenv_ymo.sd_path + ")");
		
		sync_set_dialog ssd = (sync_set_dialog)findPreference("mhenv_ymo_sync_set_dialog_tmp"); 
		// Only a value of exactly 0 disables the sync dialog; any other value enables it with the
		// shorter summary.
		if (mhenv_ymo.mhe_exist_f == 0){
			ssd.setSummary("端末間での読書履歴同期（MHE Novel Viewer有償版のインストール時のみ使用可能）");
			ssd.setEnabled(false);
		}
		else{
			ssd.setEnabled(true);
			ssd.setSummary("端末間での読書履歴同期");
		}
		
		final ListPreference lp = (ListPreference)findPreference("mhe_rev_limit_gyou");
		// A limit of 0 or less means every update is kept; a limit of 5 gives the summary with
		// "5行以上".
		if (mhenv_ymo.rev_limit <= 0){
			lp.setSummary("　　全て残す");
		}
		else{
			lp.setSummary("　　更新行が" +
			(int)mhenv_ymo.rev_limit + "行以上を残す");
		}
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newval){
				ListPreference lp = (ListPreference)pref;
				// ListPreference hands its value over as a String, so it is parsed here; "0" gives
				// the keep-all text and "10" gives "更新行が10行以上を残す", while a non-numeric entry value
				// would throw NumberFormatException.
				int val = Integer.parseInt((String)newval);
				if (val <= 0){
					lp.setSummary("　　全て残す");
				}
				else{
					lp.setSummary("　　更新行が" + val + "行以上を残す");
				}
				return true;
			}
		});	
		final CheckBoxPreference rs = (CheckBoxPreference)findPreference("mhe_rev_save_f");
		// The limit list is usable only while saving updates is on: the starting state comes from
		// the stored checkbox, and the listener below toggles it with the pending value because
		// the new value is not yet stored when it runs.
		lp.setEnabled(rs.isChecked());
		rs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newval){
				lp.setEnabled((Boolean)newval);
				return true;
			}
		});	
	}

	/**
	 * Builds the alarm checkbox summary: a fixed explanation followed by the next check time,
	 * taken from the long "next_check_time" in milliseconds (default -1). Dashes are shown when f
	 * is false or no time is stored. Calendar.MONTH is zero-based, so month index 2 prints as 3;
	 * the hour is printed unpadded and the minute padded to two digits, so 9 hours and 7 minutes
	 * print as "9:07".
	 */
	String get_alarm_time(boolean f){
		String ret = "";
		
		Calendar cal = Calendar.getInstance();
		long next = load_setting_long(setting.this, "next_check_time", -1);
		// The calendar is set even for -1, but it is read only in the branch where next is not
		// negative.
		cal.setTimeInMillis(next);
		
		ret += "読書状態が「読書中(自動更新)」、指定作者の作品を定期的に自動で更新確認する\n次回確認時間(";
		if (f == false ||  next < 0){
			ret += "--/-- --:--)";
		}
		else{
			ret += (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +  cal.get(Calendar.HOUR_OF_DAY) + ":" +  String.format("%02d", cal.get(Calendar.MINUTE)) + ")";
		
		}
		
		return ret;
	}
	
	
	/**
	 * Overwrites slots 0 through 6 of mhenv_ymo.filter_list with seven preset filters, then sets
	 * filter_max to 7 and filter_ver to now_filter_ver. Nothing is written to preferences here;
	 * load_setting saves the presets afterwards. Every preset selects all genres and uses
	 * genre_sel 0.
	 */
	static void init_filter(){
		System.out.println("init filter");
		// Preset 0 sets every flag to true with kousin_time 0.
		mhenv_ymo.filter_list[0] = new filter();
		mhenv_ymo.filter_list[0].name = "全て";
		mhenv_ymo.filter_list[0].tanpen = true;
		mhenv_ymo.filter_list[0].rensai = true;
		mhenv_ymo.filter_list[0].kanketu = true;
		mhenv_ymo.filter_list[0].fumei = true;
		mhenv_ymo.filter_list[0].dokushotyu = true;
		mhenv_ymo.filter_list[0].dokushotyu_check = true;
		mhenv_ymo.filter_list[0].dokuryou = true;
		mhenv_ymo.filter_list[0].atode = true;
		mhenv_ymo.filter_list[0].mou = true;
		mhenv_ymo.filter_list[0].missetei = true;
		mhenv_ymo.filter_list[0].kousin_ari = true;
		mhenv_ymo.filter_list[0].kousin_nasi = true;
		mhenv_ymo.filter_list[0].kidoku_totyu = true;
		mhenv_ymo.filter_list[0].kidoku_end = true;
		mhenv_ymo.filter_list[0].kousin_time = 0;
		mhenv_ymo.filter_list[0].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[0].genre_list.length;j++){
			mhenv_ymo.filter_list[0].genre_list[j] = true;
		}
		// Preset 1 matches preset 0 except that mou and kousin_nasi are false.
		mhenv_ymo.filter_list[1] = new filter();
		mhenv_ymo.filter_list[1].name = "更新有り";
		mhenv_ymo.filter_list[1].tanpen = true;
		mhenv_ymo.filter_list[1].rensai = true;
		mhenv_ymo.filter_list[1].kanketu = true;
		mhenv_ymo.filter_list[1].fumei = true;
		mhenv_ymo.filter_list[1].dokushotyu = true;
		mhenv_ymo.filter_list[1].dokushotyu_check = true;
		mhenv_ymo.filter_list[1].dokuryou = true;
		mhenv_ymo.filter_list[1].atode = true;
		mhenv_ymo.filter_list[1].mou = false;
		mhenv_ymo.filter_list[1].missetei = true;
		mhenv_ymo.filter_list[1].kousin_ari = true;
		mhenv_ymo.filter_list[1].kousin_nasi = false;
		mhenv_ymo.filter_list[1].kidoku_totyu = true;
		mhenv_ymo.filter_list[1].kidoku_end = true;
		mhenv_ymo.filter_list[1].kousin_time = 0;
		mhenv_ymo.filter_list[1].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[1].genre_list.length;j++){
			mhenv_ymo.filter_list[1].genre_list[j] = true;
		}
		// Preset 2 matches preset 0 except that dokuryou and mou are false.
		mhenv_ymo.filter_list[2] = new filter();
		mhenv_ymo.filter_list[2].name = "読書中";
		mhenv_ymo.filter_list[2].tanpen = true;
		mhenv_ymo.filter_list[2].rensai = true;
		mhenv_ymo.filter_list[2].kanketu = true;
		mhenv_ymo.filter_list[2].fumei = true;
		mhenv_ymo.filter_list[2].dokushotyu = true;
		mhenv_ymo.filter_list[2].dokushotyu_check = true;
		mhenv_ymo.filter_list[2].dokuryou = false;
		mhenv_ymo.filter_list[2].atode = true;
		mhenv_ymo.filter_list[2].mou = false;
		mhenv_ymo.filter_list[2].missetei = true;
		mhenv_ymo.filter_list[2].kousin_ari = true;
		mhenv_ymo.filter_list[2].kousin_nasi = true;
		mhenv_ymo.filter_list[2].kidoku_totyu = true;
		mhenv_ymo.filter_list[2].kidoku_end = true;
		mhenv_ymo.filter_list[2].kousin_time = 0;
		mhenv_ymo.filter_list[2].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[2].genre_list.length;j++){
			mhenv_ymo.filter_list[2].genre_list[j] = true;
		}
		// Preset 3 clears dokushotyu, dokushotyu_check, atode, mou and missetei, and keeps
		// dokuryou.
		mhenv_ymo.filter_list[3] = new filter();
		mhenv_ymo.filter_list[3].name = "読了";
		mhenv_ymo.filter_list[3].tanpen = true;
		mhenv_ymo.filter_list[3].rensai = true;
		mhenv_ymo.filter_list[3].kanketu = true;
		mhenv_ymo.filter_list[3].fumei = true;
		mhenv_ymo.filter_list[3].dokushotyu = false;
		mhenv_ymo.filter_list[3].dokushotyu_check = false;
		mhenv_ymo.filter_list[3].dokuryou = true;
		mhenv_ymo.filter_list[3].atode = false;
		mhenv_ymo.filter_list[3].mou = false;
		mhenv_ymo.filter_list[3].missetei = false;
		mhenv_ymo.filter_list[3].kousin_ari = true;
		mhenv_ymo.filter_list[3].kousin_nasi = true;
		mhenv_ymo.filter_list[3].kidoku_totyu = true;
		mhenv_ymo.filter_list[3].kidoku_end = true;
		mhenv_ymo.filter_list[3].kousin_time = 0;
		mhenv_ymo.filter_list[3].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[3].genre_list.length;j++){
			mhenv_ymo.filter_list[3].genre_list[j] = true;
		}
		// Preset 4 keeps atode as the only true flag among dokushotyu, dokushotyu_check, dokuryou,
		// atode, mou and missetei.
		mhenv_ymo.filter_list[4] = new filter();
		mhenv_ymo.filter_list[4].name = "後で読む";
		mhenv_ymo.filter_list[4].tanpen = true;
		mhenv_ymo.filter_list[4].rensai = true;
		mhenv_ymo.filter_list[4].kanketu = true;
		mhenv_ymo.filter_list[4].fumei = true;
		mhenv_ymo.filter_list[4].dokushotyu = false;
		mhenv_ymo.filter_list[4].dokushotyu_check = false;
		mhenv_ymo.filter_list[4].dokuryou = false;
		mhenv_ymo.filter_list[4].atode = true;
		mhenv_ymo.filter_list[4].mou = false;
		mhenv_ymo.filter_list[4].missetei = false;
		mhenv_ymo.filter_list[4].kousin_ari = true;
		mhenv_ymo.filter_list[4].kousin_nasi = true;
		mhenv_ymo.filter_list[4].kidoku_totyu = true;
		mhenv_ymo.filter_list[4].kidoku_end = true;
		mhenv_ymo.filter_list[4].kousin_time = 0;
		mhenv_ymo.filter_list[4].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[4].genre_list.length;j++){
			mhenv_ymo.filter_list[4].genre_list[j] = true;
		}
		// Preset 5 sets every flag like preset 0 and differs only in kousin_time 1.
		mhenv_ymo.filter_list[5] = new filter();
		mhenv_ymo.filter_list[5].name = "新着";
		mhenv_ymo.filter_list[5].tanpen = true;
		mhenv_ymo.filter_list[5].rensai = true;
		mhenv_ymo.filter_list[5].kanketu = true;
		mhenv_ymo.filter_list[5].fumei = true;
		mhenv_ymo.filter_list[5].dokushotyu = true;
		mhenv_ymo.filter_list[5].dokushotyu_check = true;
		mhenv_ymo.filter_list[5].dokuryou = true;
		mhenv_ymo.filter_list[5].atode = true;
		mhenv_ymo.filter_list[5].mou = true;
		mhenv_ymo.filter_list[5].missetei = true;
		mhenv_ymo.filter_list[5].kousin_ari = true;
		mhenv_ymo.filter_list[5].kousin_nasi = true;
		mhenv_ymo.filter_list[5].kidoku_totyu = true;
		mhenv_ymo.filter_list[5].kidoku_end = true;
		mhenv_ymo.filter_list[5].kousin_time = 1;
		mhenv_ymo.filter_list[5].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[5].genre_list.length;j++){
			mhenv_ymo.filter_list[5].genre_list[j] = true;
		}
		// Preset 6 keeps dokushotyu_check as the only true flag among dokushotyu,
		// dokushotyu_check, dokuryou, atode, mou and missetei.
		mhenv_ymo.filter_list[6] = new filter();
		mhenv_ymo.filter_list[6].name = "自動更新作品";
		mhenv_ymo.filter_list[6].tanpen = true;
		mhenv_ymo.filter_list[6].rensai = true;
		mhenv_ymo.filter_list[6].kanketu = true;
		mhenv_ymo.filter_list[6].fumei = true;
		mhenv_ymo.filter_list[6].dokushotyu = false;
		mhenv_ymo.filter_list[6].dokushotyu_check = true;
		mhenv_ymo.filter_list[6].dokuryou = false;
		mhenv_ymo.filter_list[6].atode = false;
		mhenv_ymo.filter_list[6].mou = false;
		mhenv_ymo.filter_list[6].missetei = false;
		mhenv_ymo.filter_list[6].kousin_ari = true;
		mhenv_ymo.filter_list[6].kousin_nasi = true;
		mhenv_ymo.filter_list[6].kidoku_totyu = true;
		mhenv_ymo.filter_list[6].kidoku_end = true;
		mhenv_ymo.filter_list[6].kousin_time = 0;
		mhenv_ymo.filter_list[6].genre_sel = 0;
		for(int j=0; j<mhenv_ymo.filter_list[6].genre_list.length;j++){
			mhenv_ymo.filter_list[6].genre_list[j] = true;
		}
		// filter_max counts the slots filled above; slots past index 6 are left as they were.
		mhenv_ymo.filter_max = 7;
		mhenv_ymo.filter_ver = now_filter_ver;
	}
	
	/**
	 * Copies stored settings into static fields, sets up the filter list and the current filter,
	 * and then schedules the update-check alarm with alarm_kind_param. Filters must be in place
	 * before now_filter is range-checked and before n_filter is picked from the list.
	 */
	static void load_setting(Context context,int alarm_kind_param){
		tag_access.get_tag_list(context);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		http_access.cacsh_f = preferences.getBoolean("mhe_http_cacsh_f", false);
		// Unlike its neighbours, open_check_f is not read from preferences; each load resets it to
		// false.
		mhenv_ymo.open_check_f = false;
		mhenv_ymo.rev_up_save = preferences.getBoolean("mhe_rev_save_f", true);
		// List preferences store their values as Strings, so each is parsed; a stored value that
		// is not a number throws NumberFormatException and stops the rest of the load.
		mhenv_ymo.rev_limit = Integer.parseInt(preferences.getString("mhe_rev_limit_gyou", "0"));
		mhenv_ymo.maegaki_mode = Integer.parseInt(preferences.getString("maegaki_mode", "1"));
		mhenv_ymo.auto_check_f = preferences.getBoolean("mhe_auto_check_f", true);
		mhenv_ymo.mobile_ag_f = preferences.getBoolean("mhe_mobile_ag_f", false);
	    mhenv_ymo.user_ag_type = Integer.parseInt(preferences.getString("user_ag_type", "0"));
		mhenv_ymo.alarm_check_f = preferences.getBoolean("mhe_alarm_check_f", false);
		mhenv_ymo.start_site = Integer.parseInt(preferences.getString("mhe_start_site", "-1"));
		mhenv_ymo.exe_mhenv_f = preferences.getBoolean("mhe_exe_mhenv_f", false);
		mhenv_ymo.auto_download_f = preferences.getBoolean("mhe_auto_download_f", true);
		mhenv_ymo.kousin_lastread_f  = preferences.getBoolean("mhe_kousin_lastread_f", true);

		mhenv_ymo.iland_del_ret_f = preferences.getBoolean("ymo_iland_del_ret", true);
		mhenv_ymo.kakuyomu_del_ret_f = preferences.getBoolean("kakuyomu_del_ret_f", true);
		mhenv_ymo.now_filter = preferences.getInt("now_filter", 0);
		// A missing "filter_max" reads as 0, which sends the filter setup below into init_filter.
		mhenv_ymo.filter_max = preferences.getInt("filter_max", 0);
		
		mhenv_ymo.ymo_ver = preferences.getInt("ymo_ver", 0);
		mhenv_ymo.new_text_date = Integer.parseInt(preferences.getString("new_text_date", "7"));
		mhenv_ymo.sort_wasu_f = preferences.getBoolean("mhe_sort_wasu_f", true);
		mhenv_ymo.back_tag_init_f  = preferences.getBoolean("mhe_back_tag_init_f", true);

		mhenv_ymo.user_id  = preferences.getString("user_id", "");
		mhenv_ymo.pass_wd  = preferences.getString("pass_wd", "");
		mhenv_ymo.sync_auto  = preferences.getBoolean("sync_auto", false);
		mhenv_ymo.sync_flag  = preferences.getBoolean("sync_flag", false);
		// "YMO_EXE2:" is chosen only when both sync_flag and sync_auto are true; any other mix
		// gives "YMO_EXE:".
		if (mhenv_ymo.sync_flag == true && mhenv_ymo.sync_auto == true){
			mhenv_ymo.mhe_intent_str = "YMO_EXE2:";
		}
		else{
			mhenv_ymo.mhe_intent_str = "YMO_EXE:";	
		}
		
		mhenv_ymo.search_on_f = preferences.getBoolean("search_on_f", false);
		// One stored word per slot of the existing search_word array, under keys like
		// "search_word:0"; a missing key leaves an empty string.
		for(int i = 0;i<mhenv_ymo.search_word.length;i++){
			mhenv_ymo.search_word[i] = preferences.getString("search_word:"+i, "");
		}
		
		mhenv_ymo.now_tag_sel = preferences.getInt("now_tag_sel", 0);
		// hameln_wait is stored as a String and parsed as a long, defaulting to 200.
		mhenv_ymo.hameln_wait = Long.parseLong(preferences.getString("hameln_wait", "200"));
		
		novel_access_novelist.nlist_us = preferences.getString("ymo_nvid", "");
		novel_access_novelist.nlist_pw = preferences.getString("ymo_nvps", "");
		novel_access_novelist.nlist_usef = preferences.getBoolean("ymo_nvus", false);
		novel_access_novelist.novelist_hyousi = preferences.getBoolean("ymo_novelist_hyousi", true);
		// use_login is reset to false on every load instead of being read from storage.
		novel_access_novelist.use_login = false;
		
		// A missing version reads as -1, below now_filter_ver, so a first run always rebuilds the
		// presets.
		mhenv_ymo.filter_ver = preferences.getInt("ymo_filter_ver", -1);
		boolean set_flt_f = false;
		// Presets are rebuilt when no filter count is stored or the stored layout is older;
		// otherwise the stored filters are read back.
		if(mhenv_ymo.filter_max <= 0|| mhenv_ymo.filter_ver < now_filter_ver){
			set_flt_f = true;
			init_filter();
		}
		else{
			System.out.println("load filter:" + mhenv_ymo.filter_max);
			
			// Each field is read from a key ending in the filter index, with missing keys falling
			// back to true, 0 or "No Name". Genre keys put the genre index first and the filter
			// index after a space, so genre 3 of filter 2 is "fl_genru_list3 2".
			for (int i=0;i<mhenv_ymo.filter_max;i++){
				mhenv_ymo.filter_list[i] = new filter();
				mhenv_ymo.filter_list[i].name = preferences.getString("fl_name" + i,"No Name");
				mhenv_ymo.filter_list[i].atode = preferences.getBoolean("fl_atode" + i,true);
				mhenv_ymo.filter_list[i].dokuryou = preferences.getBoolean("fl_dokuryou" + i,true);
				mhenv_ymo.filter_list[i].dokushotyu = preferences.getBoolean("fl_dokushotyu" + i,true);
				mhenv_ymo.filter_list[i].dokushotyu_check = preferences.getBoolean("fl_dokushotyu_check" + i,true);
				mhenv_ymo.filter_list[i].fumei = preferences.getBoolean("fl_fumei" + i,true);
				mhenv_ymo.filter_list[i].kanketu = preferences.getBoolean("fl_kanketu" + i,true);
				mhenv_ymo.filter_list[i].kidoku_end = preferences.getBoolean("fl_kidoku_end" + i,true);
				mhenv_ymo.filter_list[i].kidoku_totyu = preferences.getBoolean("fl_kidoku_totyu" + i,true);
				mhenv_ymo.filter_list[i].kousin_ari = preferences.getBoolean("fl_kousin_ari" + i,true);
				mhenv_ymo.filter_list[i].kousin_nasi = preferences.getBoolean("fl_kousin_nasi" + i,true);
				mhenv_ymo.filter_list[i].missetei = preferences.getBoolean("fl_missetei" + i,true);
				mhenv_ymo.filter_list[i].mou = preferences.getBoolean("fl_mou" + i,true);
				mhenv_ymo.filter_list[i].rensai = preferences.getBoolean("fl_rensai" + i,true);
				mhenv_ymo.filter_list[i].tanpen = preferences.getBoolean("fl_tanpen" + i,true);
				mhenv_ymo.filter_list[i].kousin_time = preferences.getInt("fl_kousin_time" + i,0);
				mhenv_ymo.filter_list[i].genre_sel = preferences.getInt("fl_genru_sel" + i,0);
				for(int j=0; j<mhenv_ymo.filter_list[i].genre_list.length;j++){
					mhenv_ymo.filter_list[i].genre_list[j] = preferences.getBoolean("fl_genru_list"+ j +" " +i,true);
				}
			}
		}
		
		// A saved selection past the end of the list falls back to the first filter; with
		// filter_max 7 a stored now_filter of 7 becomes 0.
		if (mhenv_ymo.now_filter >= mhenv_ymo.filter_max){
			mhenv_ymo.now_filter = 0;
		}
		// The rebuilt presets, their count and the layout version are written back so the next
		// load reads them through the stored-filter branch instead of rebuilding again.
		if (set_flt_f == true){
			System.out.println("save filter setting");
			for (int i=0;i<mhenv_ymo.filter_max;i++){
				save_setting_filter(context,i,mhenv_ymo.filter_list[i]);
			}
			save_setting_int(context,"filter_max",mhenv_ymo.filter_max);
			save_setting_int(context,"ymo_filter_ver",mhenv_ymo.filter_ver);
		}
		// n_filter refers to the same object as the list entry, so changes through either are seen
		// by both.
		mhenv_ymo.n_filter = mhenv_ymo.filter_list[mhenv_ymo.now_filter];
		mhenv_ymo.n_filter.set_where_txt(false, "");
		// Failures while scheduling the alarm are caught and printed, so load_setting still
		// returns normally with every field above already set.
		try{
			mhenv_ymo.set_alarm_check_kousin(context, alarm_kind_param);
		}catch(Exception e){
			System.out.println("alarm set error");
			e.printStackTrace();
		}
	}
	
	/**
	 * The save_setting_* helpers each open the default preferences, put one key and commit it
	 * synchronously; the boolean that commit returns is ignored.
	 */
	public static void save_setting_string(Context context,String key,String val){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = preferences.edit();
		ed.putString(key, val);
		ed.commit();
	}
	public static void save_setting_int(Context context,String key,int val){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = preferences.edit();
		ed.putInt(key, val);
		ed.commit();
	}
	public static void save_setting_long(Context context,String key,long val){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = preferences.edit();
		ed.putLong(key, val);
		ed.commit();
	}
	public static void save_setting_boolean(Context context,String key,boolean val){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = preferences.edit();
		ed.putBoolean(key, val);
		ed.commit();
	}
	/**
	 * The load_setting_* helpers return the given default when the key is absent; a key stored
	 * with a different type makes the typed getter throw ClassCastException.
	 */
	public static String load_setting_string(Context context,String key,String def_str){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(key, def_str);
	}
	
	public static int load_setting_int(Context context,String key,int def_v){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(key, def_v);
	}
	public static long load_setting_long(Context context,String key,long def_v){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong(key, def_v);
	}
	public static boolean load_setting_boolean(Context context,String key,boolean def_f){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, def_f);
	}
	
	/**
	 * Writes every field of fi under keys ending in index, the same keys load_setting reads, in a
	 * single commit. The genre loop takes its length from the filter_list slot at index and its
	 * values from fi; load_setting passes filter_list[i] itself, so there both are the same array.
	 */
	public static void save_setting_filter(Context context,int index,filter fi){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ez = preferences.edit();
		
		ez.putString("fl_name" + index,fi.name);
		ez.putBoolean("fl_atode" + index,fi.atode);
		ez.putBoolean("fl_dokuryou" + index,fi.dokuryou);
		ez.putBoolean("fl_dokushotyu" + index,fi.dokushotyu);
		ez.putBoolean("fl_dokushotyu_check" + index,fi.dokushotyu_check);
		ez.putBoolean("fl_fumei" + index,fi.fumei);
		ez.putBoolean("fl_kanketu" + index,fi.kanketu);
		ez.putBoolean("fl_kidoku_end" + index,fi.kidoku_end);
		ez.putBoolean("fl_kidoku_totyu" + index,fi.kidoku_totyu);
		ez.putBoolean("fl_kousin_ari" + index,fi.kousin_ari);
		ez.putBoolean("fl_kousin_nasi" + index,fi.kousin_nasi);
		ez.putBoolean("fl_missetei" + index,fi.missetei);
		ez.putBoolean("fl_mou" + index,fi.mou);
		ez.putBoolean("fl_rensai" + index,fi.rensai);
		ez.putBoolean("fl_tanpen" + index,fi.tanpen);
		ez.putInt("fl_kousin_time" + index,fi.kousin_time);
		// The genre selection is stored as "fl_genru_sel", the same spelling load_setting reads,
		// so the two must change together.
		ez.putInt("fl_genru_sel" + index,fi.genre_sel);
		for(int j=0; j<mhenv_ymo.filter_list[index].genre_list.length;j++){
			ez.putBoolean("fl_genru_list"+ j +" " +index,fi.genre_list[j]);
		}
		
		ez.commit();
	}
	
}
