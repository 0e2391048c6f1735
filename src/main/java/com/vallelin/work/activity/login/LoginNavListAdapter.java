/*
 * Feeds a list widget from three parallel arrays. The icon array fixes the row count, and each row
 * shows an icon glyph as text in its matching color, next to a label. getView reuses rows through
 * a ViewHolder kept in each row's tag. getItem builds a fresh model of icon and text for a
 * position.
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

public class LoginNavListAdapter extends BaseAdapter {
    /**
     * Layout inflated for each new row; it must contain iv_other_pic and tv_other_text, both as
     * TextViews.
     */
    private int mResource;
    /**
     * mIconColorList and mTextList must have at least as many entries as this array, which alone
     * sets getCount.
     */
    private int[] mIconList;
    private int[] mIconColorList;
    private String[] mTextList;
    private Context mContext;
    /**
     * Holds only the holder of the row currently being bound and is overwritten on every getView
     * call.
     */
    private ViewHolder mHolder;

    public class ViewHolder {
        public TextView image;
        public TextView text;
    }

    public class LoginNavModel {
        private int image;
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImage(int image) {
            this.image = image;
        }

        public int getImage() {
            return image;
        }
    }

    public LoginNavListAdapter(int resource, int[] imageList, int[] iconColorList, String[] textList, Context context) {
        mResource = resource;
        mIconList = imageList;
        mIconColorList = iconColorList;
        mTextList = textList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mIconList.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // A new model is built on every call, and it carries no color.
        LoginNavModel loginNavModel = new LoginNavModel();
        loginNavModel.setImage(mIconList[position]);
        loginNavModel.setText(mTextList[position]);
        return loginNavModel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(mResource, null);
            mHolder.image = (TextView) convertView.findViewById(R.id.iv_other_pic);
            mHolder.text = (TextView) convertView.findViewById(R.id.tv_other_text);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // setText(int) treats the value as a string resource id, so mIconList holds string ids.
        // The color entries are color resource ids resolved through ContextCompat.
        mHolder.image.setText(mIconList[position]);
        mHolder.image.setTextColor(ContextCompat.getColor(mContext, mIconColorList[position]));
        mHolder.text.setText(mTextList[position]);
        return convertView;
    }

}
