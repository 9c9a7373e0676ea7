/*
 * Shows a list of revision entries and computes each entry's diff value on a background thread.
 * set_rev_list stops any running worker, copies the entries and starts diff_rev_th, which writes
 * diff into the shared entry objects and triggers a redraw after each one. getView formats the
 * date and diff of each row. The volatile flags are the only link between the caller and the
 * worker.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class rev_text_process extends BaseAdapter {

	mhenv_ymo.rev_file_c rev_list[];
	String org_filename;

	/**
	 * exe_thread stays true while a worker runs; thread_stop_f asks the worker to quit before its
	 * next entry.
	 */
	volatile boolean exe_thread=false;
	volatile boolean thread_stop_f=false;

	public rev_text_process(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * Raises the stop flag and polls every 100 ms, giving up after 51 polls (about 5.1 s) so the
	 * caller cannot wait forever.
	 */
	void thread_stop() {
		thread_stop_f = true;
		int i = 0;
		while (exe_thread) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			i++;
			if (i > 50) {
				break;
			}
		}
	}

	void start_thread(){
		thread_stop_f=false;
		exe_thread=true;
		new diff_rev_th().start();
	}

	class diff_rev_th extends Thread{
		public void run(){
			for(int i=0;i<rev_list.length;i++){
				if(thread_stop_f)break;
				try{
					float lvd_val=Levenshtein.get_lvd_onp(
							rev_list[i].org_path+rev_list[i].org_name, org_filename);
					// Any negative result becomes -1, which getView shows as question marks.
					if(lvd_val<0.0f){
						rev_list[i].diff=-1.0f;
					}else{
						rev_list[i].diff=lvd_val;
					}
					mhenv_ymo.mhe_2.lv_rev_invalidate();
				}catch(Exception e){
					System.out.println("rev thread error:");
					e.printStackTrace();
				}
			}
			// Cleared even after a stop request, which is what lets thread_stop return early.
			exe_thread=false;
		}
	}

	void set_rev_list(mhenv_ymo.rev_file_c inlist[], String org_filename) {
		if (exe_thread) {
			thread_stop();
		}
		this.org_filename = org_filename;
		if (inlist == null) {
			rev_list = new mhenv_ymo.rev_file_c[0];
			return;
		}
		// Only the array is new; its entries are the caller's objects, so the worker's diff values
		// show up there too.
		rev_list = new mhenv_ymo.rev_file_c[inlist.length];
		for (int i = 0; i < rev_list.length; i++) {
			rev_list[i] = inlist[i];
		}
		start_thread();
	}

	class ViewHolder {
		TextView rev_tv;
		TextView rev_p_tv;
		LinearLayout rev_lil;
	}

	public int getCount() {
		return rev_list.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	private LayoutInflater mInflater;

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rev_list, null);
			holder = new ViewHolder();
			holder.rev_lil = (LinearLayout) convertView
					.findViewById(R.id.rev_list_all_ll);
			holder.rev_tv = (TextView) convertView.findViewById(R.id.rev_text);
			holder.rev_p_tv = (TextView) convertView
					.findViewById(R.id.rev_p_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.rev_lil.setBackgroundResource(R.xml.selector);
		holder.rev_tv.setTextColor(Color.BLACK);
		holder.rev_p_tv.setTextColor(Color.BLACK);

		// A 14-character stamp is shown as yyyy/MM/dd HH:mm, and its last two characters are
		// dropped; any other length is shown unchanged.
		if (rev_list[position].date.length() != 14) {
			holder.rev_tv.setText(rev_list[position].date);
		} else {
			holder.rev_tv.setText(rev_list[position].date.substring(0, 4) + "/"
					+ rev_list[position].date.substring(4, 6) + "/"
					+ rev_list[position].date.substring(6, 8) + " "
					+ rev_list[position].date.substring(8, 10) + ":"
					+ rev_list[position].date.substring(10, 12));
		}
		// A value at or below -100 shows dashes. Any other negative, such as the worker's -1,
		// shows question marks. Anything else is rounded to a whole number with the pattern's
		// suffix.
		if(rev_list[position].diff<=-100.0f){
			holder.rev_p_tv.setText("---");
		}else if(rev_list[position].diff<0.0f){
			holder.rev_p_tv.setText("???");
		}else{
			DecimalFormat df = new DecimalFormat( "##0行" );
			holder.rev_p_tv.setText( df.format(rev_list[position].diff) );
		}
		return convertView;
	}
}
