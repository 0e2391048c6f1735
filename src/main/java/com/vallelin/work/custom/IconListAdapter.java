/*
 * BaseAdapter for a list of icon and text rows drawn from two parallel arrays. Rows are inflated
 * from a layout given by the caller, which must contain icon and text views. getView reuses
 * recycled rows by keeping a ViewHolder in each row's tag. getItem builds a new IconItem from the
 * arrays on each call.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;

public class IconListAdapter extends BaseAdapter{

	private int layoutRes;
	private int[] icons;
	private String[] texts;
	private Context context;
	
	public IconListAdapter(int layoutRes,int[] icons,String[] texts,Context context){
		this.layoutRes = layoutRes;
		this.icons = icons;
		this.texts = texts;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// The count follows icons, so texts must be at least as long.
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		IconItem item = new IconItem();
		item.setIconRes(icons[position]);
		item.setText(texts[position]);
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflating with a null parent means the root layout parameters of layoutRes are not
			// applied.
			rowView = inflater.inflate(layoutRes,null);
			viewHolder.iconView = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.textView = (TextView) rowView.findViewById(R.id.text);
			rowView.setTag(viewHolder);
		}else{
			// A recycled row already carries its holder, so only the content is rebound below.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.iconView.setImageResource(icons[position]);
		viewHolder.textView.setText(texts[position]);
		
		return rowView;
	}
	
	public class ViewHolder{
		public TextView textView;
		public ImageView iconView;
	}
	
	public class IconItem{
		private int iconRes;
		private String text;
		
		public void setText(String text) {
			this.text = text;
		}
		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}
	}
	
}
