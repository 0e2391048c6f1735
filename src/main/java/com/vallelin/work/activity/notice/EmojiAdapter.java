/*
 * Supplies emoji cells for an AdapterView from a list of names, showing for each name the drawable
 * resource called emoji_ followed by that name. Each cell keeps its inflated ImageView in a small
 * holder stored as the view's tag, so recycled cells skip the lookup.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallelin.work.R;

import java.util.ArrayList;

public class EmojiAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> emojiNames;

    public EmojiAdapter(Context context, ArrayList<String> emojiNames) {
        this.context = context;
        this.emojiNames = emojiNames;
    }

    @Override
    public int getCount() {
        return emojiNames.size();
    }

    @Override
    public Object getItem(int position) {
        return emojiNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiHolder holder;
        View view;

        // The first use of a view inflates item_emoji and attaches the holder; a recycled
        // convertView hands the holder back through its tag instead.
        if (convertView == null) {
            holder = new EmojiHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_emoji, null);
            holder.emojiImage = (ImageView) view.findViewById(R.id.iv_emoji);
            view.setTag(holder);

        } else {
            holder = (EmojiHolder) convertView.getTag();
            view = convertView;
        }
        //占位图片
        if(TextUtils.isEmpty(emojiNames.get(position))){
            // An empty name gives a blank cell, which the code marks as a placeholder.
            holder.emojiImage.setImageDrawable(null);
        }
        else{
            // The name is kept on the ImageView as its tag so it can be read back from the cell.
            // getIdentifier resolves emoji_ plus the name at runtime and returns 0 when no such
            // drawable exists.
            holder.emojiImage.setTag(emojiNames.get(position));
            int resId = context.getResources().getIdentifier("emoji_" + emojiNames.get(position), "drawable", context.getPackageName());
            holder.emojiImage.setImageResource(resId);
        }


        return view;
    }

    class EmojiHolder {
        public ImageView emojiImage;
    }
}
