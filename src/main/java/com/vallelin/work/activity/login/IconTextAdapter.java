/*
 * Feeds a list view with rows built from three parallel arrays, where the icon, color and text at
 * one index describe one row. getView inflates the given layout only when there is no row to
 * recycle, caches its two TextViews in a ViewHolder stored as the view's tag, then fills them for
 * the position. getItem builds an IconTextItem from the icon and text alone.
 */
package com.vallelin.work.activity.login;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallelin.work.R;

public class IconTextAdapter extends BaseAdapter {

    private int layoutRes;
    private Context context;
    private int[] icons;
    private int[] colors;
    private String[] texts;

    public IconTextAdapter(int layoutRes, int[] icons, int[] colors, String[] texts, Context context) {
        this.layoutRes = layoutRes;
        this.icons = icons;
        this.colors = colors;
        this.texts = texts;
        this.context = context;
    }
    @Override
    public int getCount() {
        // The row count comes from icons alone, so colors and texts must each hold at least this
        // many entries or getView throws ArrayIndexOutOfBoundsException.
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        // A fresh item is built on every call, and it carries no color.
        IconTextItem item = new IconTextItem();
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
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated and
        // tagged with a new holder. Otherwise the holder stored in the tag is reused instead of
        // searching the views again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);
            holder.iconView = (TextView)convertView.findViewById(R.id.iv_other_pic);
            holder.textView = (TextView) convertView.findViewById(R.id.tv_other_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // setText(int) treats the icon value as a string resource id. The color value is a color
        // resource id that ContextCompat resolves.
        holder.iconView.setText(icons[position]);
        holder.iconView.setTextColor(ContextCompat.getColor(context, colors[position]));
        holder.textView.setText(texts[position]);
        return convertView;
    }

    public static class ViewHolder {
        public TextView iconView;
        public TextView textView;
    }

    public static class IconTextItem {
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
