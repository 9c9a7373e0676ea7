/*
 * Lists the reading history as time slots from the start of 2015 up to the current slot, one slot
 * per row, sized as years, months, days, hours or 10-minute steps by log_range. set_time_range
 * fixes start_date, end_date, time_width and the row count. get_position_range turns a row index
 * into a millisecond range, and every other method works from that range. getView draws a bar
 * chart of the history entries that overlap the slot and lists their titles, and a tap on a row
 * asks mhe_2.change_log_view to switch to the next finer unit. listup_title pages one slot's
 * titles into book_list and latest_ad.DATA; tmp_pr, pos_r, hm_hist and hm_event are overwritten by
 * each call that uses them.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LogAdapter extends BaseAdapter {
	/**
	 * Holds a row's views together with its own bitmap and canvas, so a recycled row redraws into
	 * the bitmap it already has instead of allocating a new one.
	 */
	class ViewHolder {
		TextView log_date;
		ImageView hist_img;
		Canvas hist_canvas;
		Bitmap hist_bmp;
		TextView log_title;
	}
	/**
	 * Default sizes; the constructor replaces both from the screen size.
	 */
	int hist_bmp_width=100;
	int hist_bmp_height=200;
	/**
	 * Shared by all adapters; listup_title clears it and refills it on each call.
	 */
	static ArrayList<book_info> book_list = new ArrayList<book_info>();

	private LayoutInflater mInflater;
	int max_pos_count;
	long time_width;
	int log_range;
	position_range tmp_pr = new position_range();
	position_range pos_r = new position_range();
	Paint hp = new Paint();
	int list_height;
	int now_date_pos;
	/**
	 * Static cache from key to book title, filled lazily in getView so later rows skip the
	 * file_db_access lookup.
	 */
	static HashMap<String, String> cacsh_ncode = new HashMap<String, String>();
	
	long start_date;
	long end_date;


	public LogAdapter(Context context,int range) {
		mInflater = LayoutInflater.from(context);
		// Takes the longer screen side so the row height is the same in either orientation, e.g.
		// 1920x1080 gives 1920/7 = 274 px rows and a 137x274 bitmap.
		list_height=(mhenv_ymo.mhe_2.screen_wy<mhenv_ymo.mhe_2.screen_wx)?(mhenv_ymo.mhe_2.screen_wx):(mhenv_ymo.mhe_2.screen_wy);
		list_height/=7;
		hist_bmp_height= list_height;
		hist_bmp_width = list_height/2;

		set_time_range(range);
	}

	/**
	 * Sets end_date to the start of the slot after the one holding now, and start_date to local
	 * midnight on 1 January 2015. log_range is stored first because get_position_range and
	 * get_time_position read it.
	 */
	void set_time_range(int range)
	{
		Calendar cal = Calendar.getInstance();
		long now_ms=cal.getTimeInMillis();
		// Type 0=Year 1=Month 2=Day 3=Hour 4=Minute
		log_range=range;
		switch(range){
			case 0:
		// Year
				cal.add(Calendar.YEAR,1);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH,1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				end_date=cal.getTimeInMillis();
				cal.set(2015,0,1,0,0,0);
				cal.set(Calendar.MILLISECOND, 0);
				start_date=cal.getTimeInMillis();
				// Nominal year of 365 days; the integer division still counts whole years, e.g.
				// from 2015 to the start of 2017 is 731 days, and 731/365 gives 2 rows, 2015 and
				// 2016.
				time_width=1000L*3600*24*365;
				max_pos_count = (int)((end_date-start_date)/time_width);
				now_date_pos=(int)((now_ms-start_date)/time_width);
				break;
			case 1:
		// Month
				cal.add(Calendar.MONTH,1);
				cal.set(Calendar.DAY_OF_MONTH,1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				end_date=cal.getTimeInMillis();
				cal.set(2015,0,1,0,0,0);
				cal.set(Calendar.MILLISECOND, 0);
				start_date=cal.getTimeInMillis();
				// Months differ in length, so the row count comes from get_time_position, which
				// needs start_date and time_width to be set already. E.g. on 15 March 2015
				// end_date is 1 April, and that date falls in slot 3, so there are 3 rows: January
				// to March.
				time_width=1000L*3600*24*31;
				max_pos_count = get_time_position(end_date);
				now_date_pos=(int)((now_ms-start_date)/time_width);
				break;
			case 2:
		// Day
				cal.add(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				end_date=cal.getTimeInMillis();
				cal.set(2015,0,1,0,0,0);
				cal.set(Calendar.MILLISECOND, 0);
				start_date=cal.getTimeInMillis();

				// 86,400,000 ms fits in an int, so this int product does not overflow before it is
				// widened to long.
				time_width=1000*3600*24;
				max_pos_count = (int)((end_date-start_date)/time_width);
				now_date_pos=(int)((now_ms-start_date)/time_width);
				break;
			case 3:
			// Hour
				cal.add(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				end_date=cal.getTimeInMillis();
				cal.set(2015,0,1,0,0,0);
				cal.set(Calendar.MILLISECOND, 0);
				start_date=cal.getTimeInMillis();

				time_width=1000*3600;
				max_pos_count = (int)((end_date-start_date)/time_width);
				now_date_pos=(int)((now_ms-start_date)/time_width);
				break;
			case 4:
			// Minute, in 10 minute steps
				cal.add(Calendar.MINUTE, 10);
				cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)/10*10);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0); 
				end_date=cal.getTimeInMillis();
				cal.set(2015,0,1,0,0,0);
				cal.set(Calendar.MILLISECOND, 0);
				start_date=cal.getTimeInMillis();

				time_width=1000*60*10;
				max_pos_count = (int)((end_date-start_date)/time_width);
				now_date_pos=(int)((now_ms-start_date)/time_width);
				break;
			default:break;
		}
		// Covers a remainder left by the division above: if slot max_pos_count still starts before
		// end_date, it is counted. When the slots divide exactly, it starts at end_date and
		// nothing is added.
		position_range pr=new position_range();
		get_position_range(pr,max_pos_count);
		// if the range after the last one still starts before end_date, include it
		if(pr.start<end_date)
		{
			max_pos_count++;
		}
	}
	@Override
	public int getCount() {
		return max_pos_count; 
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Half-open range in epoch milliseconds: start is inside the slot and end is the next slot's
	 * start.
	 */
	class position_range
	{
		long start;
		long end;
	}

	/**
	 * The LinkedHashMap keeps keys in first-seen order for the title list, with the start time of
	 * the first overlapping span. hm_event is overwritten on each put, so it keeps the last
	 * matching event time for each key.
	 */
	LinkedHashMap<String, Long> hm_hist=new LinkedHashMap<String, Long>();
	HashMap<String, Long> hm_event=new HashMap<String, Long>();

	/**
	 * Years and months step through Calendar so their lengths are exact. The other units step by a
	 * fixed width, and the long time_width makes position*time_width a long product.
	 */
	void get_position_range(position_range pr,int position)
	{
		switch(log_range){
		case 0:
			// Year
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start_date);
			cal.add(Calendar.YEAR,position);
			cal.set(Calendar.MONTH,0);
			cal.set(Calendar.DAY_OF_MONTH,1);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			pr.start=cal.getTimeInMillis();
			cal.add(Calendar.YEAR,1);

			pr.end=cal.getTimeInMillis();
			break;
		case 1:
		// Month
			cal = Calendar.getInstance();
			cal.setTimeInMillis(start_date);
			cal.add(Calendar.MONTH,position);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			pr.start=cal.getTimeInMillis();
			cal.add(Calendar.MONTH,1);
			pr.end=cal.getTimeInMillis();
			break;
		case 2:
		// Day
		case 3:
		// Hour
		case 4:
		// Minute
			// fixed width ranges
			pr.start=start_date+position*time_width;
			pr.end=pr.start+time_width;
		default:break;
		}
	}

	/**
	 * Builds a row label that shows only the units that change at this slot's start. A value of -1
	 * marks a unit to leave out. E.g. in hour mode, 1 March 2016 00:00 shows month, day and hour
	 * but not the year, while 05:00 on any day shows only the hour.
	 */
	String get_date_str(position_range pr,int pos)
	{
		int y;
		int mon;
		int day;
		int hour;
		int minute;
		String date_str="";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(pr.start);
		y=cal.get(Calendar.YEAR);
		mon=cal.get(Calendar.MONTH);
		day=cal.get(Calendar.DAY_OF_MONTH);
		hour=cal.get(Calendar.HOUR_OF_DAY);
		minute=cal.get(Calendar.MINUTE);

		switch(log_range)
		{
		case 0:
			minute=-1;
			mon=-1;
			day=-1;
			hour=-1;
			break;
		case 1:
			// The year appears only on January rows, so it shows where a new year begins.
			if(mon!=0)
			{
				y=-1;
			}
			day=-1;
			hour=-1;
			minute=-1;
			break;
		case 2:
			// Day
			minute=-1;
			if(day==1)
			{
				if(mon!=0){
					y=-1;
				}
			}
			else
			{
				y=-1;
				mon=-1;
			}
			hour=-1;
			break;
		case 3:
			// hour
			if(hour==0)
			{
				minute=-1;
				if(day==1)
				{
					if(mon!=0){
						y=-1;
					}
				}
				else
				{
					y=-1;
					mon=-1;
				}
			}
			else
			{
				y=-1;
				mon=-1;
				day=-1;
				minute=-1;
			}
			break;
		case 4:
			if(minute==0)
			{
				if(hour==0)
				{
					if(day==1)
					{
						if(mon!=0){
							y=-1;
						}
					}
					else
					{
						y=-1;
						mon=-1;
					}
				}
				else
				{
					y=-1;
					mon=-1;
					day=-1;
				}
			}
			else
			{
				y=-1;
				mon=-1;
				day=-1;
				hour=-1;
			}
			break;
		default:
			y=-1;
			mon=-1;
			day=-1;
			hour=-1;
			minute=-1;
			break;
		}
				

		// Units are added in order year, month, day (followed by a line break), hour, minute, each
		// with its suffix. Calendar months count from 0, hence mon+1.
		if(y>=0) date_str+=y+"\u5e74";
		if(mon>=0) date_str+=(mon+1)+"\u6708";
		if(day>=0) date_str+=day+"\u65e5\n";
		if(hour>=0) date_str+=hour+"\u6642";
		if(minute>=0) date_str+=minute+"\u5206";
		return date_str;
	}

	/**
	 * Gives the coarser units that the row labels omit, e.g. year and month in day mode. It
	 * overwrites tmp_pr. Year mode and any unknown mode give an empty string.
	 */
	String get_date_str_full(int pos)
	{
		get_position_range(tmp_pr, pos);
		String date_str="";
		int y;
		int mon;
		int day;
		int hour;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tmp_pr.start);
		y=cal.get(Calendar.YEAR);
		mon=cal.get(Calendar.MONTH);
		day=cal.get(Calendar.DAY_OF_MONTH);
		hour=cal.get(Calendar.HOUR_OF_DAY);
		switch(log_range)
		{
		case 0:return "";	
		case 1:
			date_str=y+"\u5e74";
			break;
		case 2:
			date_str=y+"\u5e74"+
				(mon+1)+"\u6708";
			break;
		case 3:
			date_str=y+"\u5e74"+
				(mon+1)+"\u6708"+
				day+"\u65e5";
			break;
		case 4:
			date_str=y+"\u5e74"+
				(mon+1)+"\u6708"+
				day+"\u65e5"+" "+hour+"\u6642";
			break;
		}
		return date_str;
	}

	/**
	 * Goes one unit finer and passes the row's start time, so the new view can be placed at that
	 * slot. Nothing happens at the minute level.
	 */
	void zoom_range(int pos)
	{
		int next_r=log_range;
		if(next_r>=4) return;
		next_r++;
		if(next_r>4)next_r=4;
		position_range pr=new position_range();
		get_position_range(pr, pos);
		long set_time=pr.start;
		mhenv_ymo.mhe_2.change_log_view(next_r,set_time);
	}

	/**
	 * Goes one unit coarser at the row's start time. Nothing happens at the year level.
	 */
	void dis_zoom_range(int pos)
	{
		int next_r=log_range;
		if(next_r<=0) return;
		next_r--;
		if(next_r<0)next_r=0;
		position_range pr=new position_range();
		get_position_range(pr, pos);
		long set_time=pr.start;
		mhenv_ymo.mhe_2.change_log_view(next_r,set_time);
	}

	/**
	 * Estimates the slot from the nominal width, then walks it back or forward until tmp_pr
	 * contains time_val. E.g. in month mode, 1 March 2015 is 59 days in; 59/31 gives 1, February,
	 * whose end is not after the time, so the result becomes 2.
	 */
	int get_time_position(long time_val)
	{
		int pos=(int)((time_val-start_date)/time_width);
		// 月と年は幅が一定でないので補正
		get_position_range(tmp_pr, pos);
		while(tmp_pr.start>time_val) get_position_range(tmp_pr, --pos);
		while(tmp_pr.end<=time_val) get_position_range(tmp_pr, ++pos);
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position<0||position>=max_pos_count)
		{
			System.out.println("log position error.  pos:"+position+" "+max_pos_count);
		}


		// Loads the history from sd_path on first use, or again when the list has become null.
		if( (!mhenv_ymo.load_log_f) || mhenv_ymo.ymo_log_list.hist==null)
		{
			mhenv_ymo.ymo_log_list.load_hist(mhenv_ymo.sd_path);
			mhenv_ymo.load_log_f=true;
		}

		int i,j,k;
		book_info bi;
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.log_list, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,list_height));
			holder = new ViewHolder();
			holder.log_date = (TextView) convertView.findViewById(R.id.log_date);
			holder.log_date.setLayoutParams(new LinearLayout.LayoutParams(list_height*2/3,LinearLayout.LayoutParams.MATCH_PARENT));
			holder.log_date.setTextColor(Color.BLACK);
			holder.log_date.setOnClickListener(new View.OnClickListener() {
				// zoom into the clicked range
				@Override
				public void onClick(View v1) {
					int pos=(int)v1.getTag();
					zoom_range(pos);
				}
			});
			holder.log_title= (TextView) convertView.findViewById(R.id.log_title);
			holder.log_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			holder.log_title.setTextColor(Color.BLACK);
			holder.hist_img= (ImageView) convertView.findViewById(R.id.hist_img);
			holder.hist_bmp=Bitmap.createBitmap(hist_bmp_width, hist_bmp_height, Bitmap.Config.ARGB_8888);
			holder.hist_img.setImageBitmap(holder.hist_bmp);
			holder.hist_canvas=new Canvas(holder.hist_bmp);
			holder.hist_img.setOnClickListener(new View.OnClickListener() {
			// zoom into the clicked range
				@Override
				public void onClick(View v1) {
					int pos=(int)v1.getTag();
					zoom_range(pos);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The click listeners are made only when a row is first inflated, so they read the
		// position from the tag, which is reset here each time the row is bound.
		holder.log_date.setTag(Integer.valueOf(position));
		holder.hist_img.setTag(Integer.valueOf(position));
		holder.log_title.setTag(Integer.valueOf(position));

		// A left strip 2*ev_width wide holds the event circles, and bars fill the rest. E.g. a
		// height of 274 gives ev_width 10 and a 20 px strip.
		int ev_width=hist_bmp_height/25;
		hp.setStrokeWidth(1);
		hp.setColor(Color.rgb(230,230,230));
		hp.setStyle(Paint.Style.FILL);
		holder.hist_canvas.drawRect(0, 0, (ev_width*2), hist_bmp_height, hp);
		hp.setColor(Color.LTGRAY);
		hp.setStyle(Paint.Style.FILL);
		holder.hist_canvas.drawRect((ev_width*2), 0, hist_bmp_width, hist_bmp_height, hp);
		get_position_range(pos_r, position);
		long pos_start=pos_r.start;
		long pos_end=pos_r.end;
		String date_str=get_date_str(pos_r, position);
		boolean selected_view_f;
		long long_t;

		holder.log_date.setText(date_str);
		holder.log_title.setText("");
		hm_hist.clear();
		hm_event.clear();

		// A non-empty log_view_ncode selects one key, and that key's entries are drawn in red.
		boolean force_sel_f=(mhenv_ymo.mhe_2.log_view_ncode.length()>0)?true:false;
		String force_sel_ncode=mhenv_ymo.mhe_2.log_view_ncode;

		// drawing hist
		for(i=0;i<mhenv_ymo.ymo_log_list.hist.size();i++){
			ymo_log.hist_item hi=mhenv_ymo.ymo_log_list.hist.get(i);
			if(hi.event==1){
				// Drawing hist
				if(hi.time1>=pos_end||hi.time2<pos_start) continue;
				selected_view_f=force_sel_f&&force_sel_ncode.equals(hi.ncode);
				if(!hm_hist.containsKey(hi.ncode))
				{
					hm_hist.put(hi.ncode, hi.time1);
				}
				
				// Maps time to a y value: height*(t-start)/time_width, clamped to the bitmap. For
				// months and years time_width is nominal, so a 28-day February fills only
				// 274*28/31 = 247 px.
				long_t=hist_bmp_height*(hi.time1-pos_start)/time_width;
				if(long_t<0) long_t=0;
				k=(int)long_t;
				long_t=hist_bmp_height*(hi.time2-pos_start)/time_width;
				if(long_t>hist_bmp_height)	long_t=hist_bmp_height;
				j=(int)long_t;
				hp.setStrokeWidth(1);
				hp.setColor(Color.BLUE);
				hp.setStyle(Paint.Style.FILL);
				if(selected_view_f)hp.setColor(Color.RED);
				holder.hist_canvas.drawRect((ev_width*2), k, hist_bmp_width, j, hp);
				if(k>2)
				{
					hp.setColor(Color.rgb(0, 0, 255));
					hp.setStyle(Paint.Style.STROKE);
					holder.hist_canvas.drawRect((ev_width*2), k, hist_bmp_width, k, hp);
				}
			}
			else if(hi.event==2)
			{
				// Events are instants, so time1 must lie inside the slot. Only events with data1
				// == 2 are drawn and listed.
				if(hi.time1>=pos_end||hi.time1<pos_start) continue;
				// Drawing event
				switch((int)hi.data1){
				case 2:
					selected_view_f=(force_sel_f)&&force_sel_ncode.equals(hi.ncode);
					hm_event.put(hi.ncode, hi.time1);
					// Lifts the circle by its radius and keeps its centre at least one radius from
					// the top, so the circle is not cut off at the edge.
					long_t=((hist_bmp_height*(hi.time1-pos_start))/time_width)-ev_width;
					if(long_t<ev_width) long_t=ev_width;
					k=(int)long_t;
					hp.setStyle(Paint.Style.FILL);
					hp.setColor(Color.rgb(20,188,20));
					if(selected_view_f) hp.setColor(Color.RED);
					holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
					hp.setStrokeWidth(2);
					hp.setColor(Color.rgb(20,255,20));
					hp.setStyle(Paint.Style.STROKE);
					holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
					break;
				default:break;
				}
			}
		}
		// redraw all entries without highlight
		for(i=0;i<mhenv_ymo.ymo_log_list.hist.size();i++){
			ymo_log.hist_item hi=mhenv_ymo.ymo_log_list.hist.get(i);
			if(hi.event==1){
				if(hi.time1>=pos_end||hi.time2<pos_start) continue;
				if(!hm_hist.containsKey(hi.ncode))
				{
					hm_hist.put(hi.ncode, hi.time1);
				}
				
				long_t=hist_bmp_height*(hi.time1-pos_start)/time_width;
				if(long_t<0) long_t=0;
				k=(int)long_t;
				long_t=hist_bmp_height*(hi.time2-pos_start)/time_width;
				if(long_t>hist_bmp_height)	long_t=hist_bmp_height;
				j=(int)long_t;
				hp.setStrokeWidth(1);
				hp.setColor(Color.BLUE);
				hp.setStyle(Paint.Style.FILL);
				holder.hist_canvas.drawRect((ev_width*2), k, hist_bmp_width, j, hp);
			}
			else if(hi.event==2)
			{
				if(hi.time1>=pos_end||hi.time1<pos_start) continue;
				switch((int)hi.data1){
				case 2:
					hm_event.put(hi.ncode, hi.time1);
					long_t=((hist_bmp_height*(hi.time1-pos_start))/time_width)-ev_width;
					if(long_t<ev_width) long_t=ev_width;
					k=(int)long_t;
					hp.setColor(Color.rgb(20,188,20));
					hp.setStyle(Paint.Style.FILL);
					holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
					hp.setStrokeWidth(2);
					hp.setColor(Color.rgb(20,255,20));
					hp.setStyle(Paint.Style.STROKE);
					holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
					break;
				default:break;
				}
			}
		}
		// highlight the selected title
		if(force_sel_f)
		{
			// Runs after the plain redraw, so the selected key's bars and circles end up on top
			// whatever their order in the list.
			for(i=0;i<mhenv_ymo.ymo_log_list.hist.size();i++){
				ymo_log.hist_item hi=mhenv_ymo.ymo_log_list.hist.get(i);
				if(hi.event==1){
					// Drawing hist
					if(hi.time1>=pos_end||hi.time2<pos_start) continue;
					selected_view_f=force_sel_f&&force_sel_ncode.equals(hi.ncode);
					if(!selected_view_f) continue;
					long_t=hist_bmp_height*(hi.time1-pos_start)/time_width;
					if(long_t<0) long_t=0;
					k=(int)long_t;
					long_t=hist_bmp_height*(hi.time2-pos_start)/time_width;
					if(long_t>hist_bmp_height)	long_t=hist_bmp_height;
					// Adding one keeps the highlight at least 1 px tall when time1 and time2 map
					// to the same y value.
					j=(int)long_t+1;
					hp.setStrokeWidth(1);
					hp.setStyle(Paint.Style.FILL);
					hp.setColor(Color.RED);
					holder.hist_canvas.drawRect((ev_width*2), k, hist_bmp_width, j, hp);
					if(selected_view_f)
					{
						hp.setStrokeWidth(3);
						hp.setStyle(Paint.Style.STROKE);
						hp.setColor(Color.rgb(255, 20, 20));
						holder.hist_canvas.drawRect((ev_width*2), k, hist_bmp_width, j, hp);
					}
				}
				else if(hi.event==2)
				{
					if(hi.time1>=pos_end||hi.time1<pos_start) continue;
					// Drawing event
					if(!force_sel_ncode.equals(hi.ncode)) continue;
					switch((int)hi.data1){
					case 2:
						long_t=((hist_bmp_height*(hi.time1-pos_start))/time_width)-ev_width;
						if(long_t<ev_width) long_t=ev_width;
						k=(int)long_t;
						hp.setStyle(Paint.Style.FILL);
						hp.setColor(Color.RED);
						holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
						hp.setStrokeWidth(2);
						hp.setColor(Color.rgb(20,255,20));
						hp.setStyle(Paint.Style.STROKE);
						holder.hist_canvas.drawCircle(ev_width+1, k, ev_width, hp);
						break;
					default:break;
					}
				}
			}
		}
		String title_t="";
		int count=0;
		// Lists at most 11 events: the check runs before count is incremented, so counts 0 through
		// 10 are written.
		for(String key:hm_event.keySet())
		{
			if(count>10)break;
			String name=cacsh_ncode.get(key);
			if(name==null)
			{
				bi=file_db_access.get_book_info(key, mhenv_ymo.mhe_2);
				if(bi!=null)
				{
					name=bi.title;
					cacsh_ncode.put(key, name);
				}
				else
				{
					// An unknown key is shown as is and is not cached, so it is looked up again on
					// the next draw.
					name=key;
				}
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(hm_event.get(key));
			date_str=new SimpleDateFormat("yy/M/d H:m").format(cal.getTime());
			title_t+="【読了 "+date_str+"】"+name+"\n";
			count++;
		}
		// Every overlapping span is listed in first-seen order, with no limit on the number of
		// lines.
		for(String key:hm_hist.keySet())
		{
			String name=cacsh_ncode.get(key);
			if(name!=null)
			{
				key=name;
			}
			else 
			{
				bi=file_db_access.get_book_info(key, mhenv_ymo.mhe_2);
				if(bi!=null)
				{
					cacsh_ncode.put(key, bi.title);
					key=bi.title;
				}
			}
			
			title_t+=key+"\n";
		}
		holder.log_title.setText(title_t);
		
		return convertView;
	}
	
	/**
	 * Uses the same overlap filters as getView but draws nothing. It leaves pos_r set to the slot,
	 * which listup_title then reads.
	 */
	void get_pos_ncode(int pos)
	{
		get_position_range(pos_r, pos);
		long pos_start=pos_r.start;
		long pos_end=pos_r.end;
		hm_hist.clear();
		hm_event.clear();
		
		ymo_log.hist_item hi;
		for(int i=0;i<mhenv_ymo.ymo_log_list.hist.size();i++){
			hi=mhenv_ymo.ymo_log_list.hist.get(i);
			if(hi.event==1){
				if(hi.time1>=pos_end||hi.time2<pos_start) continue;
				if(!hm_hist.containsKey(hi.ncode))
				{
					hm_hist.put(hi.ncode, hi.time1);
				}
			}
			else if(hi.event==2)
			{
				if(hi.time1>=pos_end||hi.time1<pos_start) continue;
				switch((int)hi.data1){
				case 2:
					hm_event.put(hi.ncode, hi.time1);
					break;
				default:break;
				}
			}
		}
	}

	long listup_start;
	long listup_end;
	int last_page=0;

	/**
	 * Returns how many books were added. one_page_lines is a divisor here, so it must be positive.
	 */
	int listup_title(int pos,int page,int one_page_lines)
	{
		int i;
		book_info bi;

		get_pos_ncode(pos);
		listup_start=pos_r.start;
		listup_end=pos_r.end;
		
		// E.g. page 1 with 10 lines takes keys 10 to 19. last_page is rounded up, so 23 keys give
		// 3 pages.
		int lower_limit=page*one_page_lines;
		int upper_limit=(page+1)*one_page_lines;
		last_page=(hm_hist.size()+one_page_lines-1)/one_page_lines;
		int count=0;
		book_list.clear();

		for(String key:hm_hist.keySet())
		{
			if(count>=upper_limit) break;
			if(count>=lower_limit)
			{
				bi=file_db_access.get_book_info(key, mhenv_ymo.mhe_2);
				if(bi!=null)
				{
					System.out.println("count:"+count+" ncode:"+bi.ncode);
					if(count>=lower_limit)
					{
						System.out.println("add ncode:"+bi.ncode);
						book_list.add(bi);
					}
				}
			}
			// count moves on for every key, even one whose lookup fails, so such a key leaves a
			// page with fewer books, not a shifted one.
			count++;
		}

		// A new array replaces latest_ad.DATA on every call and matches book_list's order.
		mhenv_ymo.mhe_2.latest_ad.DATA = new book_info[book_list.size()];
		for(i=0;i<book_list.size();i++)
		{
			mhenv_ymo.mhe_2.latest_ad.DATA[i]=book_list.get(i);
		}
		
		return book_list.size();
	}
}
