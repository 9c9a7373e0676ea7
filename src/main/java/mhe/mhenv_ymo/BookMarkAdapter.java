/*
 * Shows the static BookMark.list in a list view, inflating book_mark_list rows and reusing them
 * through a ViewHolder tag. Each row shows the bookmark name. URL entries also show a favicon,
 * decoded once from favicon_str and then kept on the BookMark; folders show the archive icon.
 * Positions outside the list are logged, and their row is not filled from the list.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BookMarkAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
	
    public BookMarkAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()  {
    	// A list that has not been loaded yet counts as empty.
    	if(BookMark.list==null){
    		return 0;
    	}else{    		
    		return BookMark.list.length;
    	}
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the BookMark entry.
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }
 
    class ViewHolder {
    	TextView name;
    	BookMark bm;
    	ImageView favicon_img;
    	LinearLayout all_ll;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// View を再利用する可能性があるので毎回最初に持ってくる
    	ViewHolder holder;
    	// This check only logs, and it reads BookMark.list.length, so it expects a non-null list.
    	// The range checks below are what keep a bad position from indexing the list.
    	if(position<0 || position>=BookMark.list.length){
    		System.out.println("bookmark length error:adapter"+position+" "+BookMark.list.length);
    	}

        if (convertView == null) {
		// convertView が null の場合作る
                // 毎回LayoutInflater#inflateしてるとすごい非効率・・・
                convertView = mInflater.inflate(R.layout.book_mark_list, null);

                // hold layouts to avoid repeated findViewById calls
                holder = new ViewHolder();
                holder.all_ll = (LinearLayout)convertView.findViewById(R.id.book_mark_list_all);
                holder.name = (TextView)convertView.findViewById(R.id.book_mark_list);
                holder.favicon_img = (ImageView)convertView.findViewById(R.id.bm_favicon_img);
                if(position>=0 && position<BookMark.list.length)
                holder.bm = BookMark.list[position];

                convertView.setTag(holder);
        } else {
        	// 前使っていたのをまた使う
                holder = (ViewHolder)convertView.getTag();
                if(position>=0 && position<BookMark.list.length)
                holder.bm = BookMark.list[position];
        }

	// holderに各要素を入れる
		if(position>=0 && position<BookMark.list.length){
			if(BookMark.list[position].BookMarkType==0){
				// The bitmap is decoded the first time and stored on the entry, so later redraws
				// of the same entry reuse it.
				if(BookMark.list[position].favicon==null)
					BookMark.list[position].favicon=BookMark_db_access.get_favicon_bmp(BookMark.list[position].favicon_str);
				holder.favicon_img.setImageBitmap(BookMark.list[position].favicon);
				holder.favicon_img.invalidate();
			}else{
				holder.favicon_img.setImageResource(R.drawable.ic_menu_archive);
			}
		}

		if(holder.bm!=null){
			holder.name.setText(holder.bm.BookMarkName);
    	}else{
    		// Reached when a new row gets a position out of range; a reused row keeps the bookmark
    		// it showed before.
    		holder.name.setText("error:"+position+"("+BookMark.list.length+")");
    	}
        return convertView;
    }
}
