/*
 * Renders a chat conversation in a RecyclerView from a list of message maps, using an outgoing or
 * incoming row layout depending on each message's "type" entry. Each row gets a time label, an
 * avatar loaded by URL through the shared Volley ImageLoader, and content passed through
 * EmojiManager. The time label is shown only on the first row, when a message falls on a different
 * day from the previous one, or when it comes more than ten minutes later. Its wording depends on
 * whether the message is from today, an earlier day this year, or another year, judged against
 * values captured when the adapter is built. Tapping an avatar opens UserInfoActivity for own
 * messages and ProfileActivity with the partner uid for received ones.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DialogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor keeps the caller's list itself. Every map is read for "time" (a "yyyy-MM-dd
     * HH:mm:ss" string), "type" (an Integer), "iconurl" and "content".
     */
    private ArrayList<HashMap<String, Object>> mMessageList;

    private Context mContext;

    /**
     * Partner uid, put as the "uid" extra whenever an incoming avatar is tapped; it is the same
     * for every incoming row.
     */
    private String mTouid;

    /**
     * Also compared with each message's "type" entry in getItemViewType. Any value other than 0 is
     * treated as TYPE_OTHER.
     */
    private static final int TYPE_ME = 0;

    private static final int TYPE_OTHER = 1;

    /**
     * dateFormat parses the stored time strings. yearFormat and dayFormat turn dates into keys
     * that are compared as strings.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat yearFormat;
    SimpleDateFormat dayFormat;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat monthDayFormat;
    SimpleDateFormat timeFormat;
    /**
     * today and thisYear are set once in initTimeFormat from the clock at construction and are not
     * recomputed afterwards.
     */
    String today;
    String thisYear;

    public DialogueAdapter(Context context, ArrayList<HashMap<String, Object>> list, String touid) {
        mMessageList = list;
        mContext = context;
        mTouid = touid;
        initTimeFormat();
    }

    /**
     * 初始化消息时间格式化
     */
    private void initTimeFormat() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        yearFormat = new SimpleDateFormat("yyyy", Locale.CHINA);
        dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Labels: dateTimeFormat is for other years, monthDayFormat for an earlier day of this
        // year, and timeFormat for today.
        dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

        today = dayFormat.format(new Date());
        thisYear = yearFormat.format(new Date());
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The null result is never returned, because getItemViewType yields only TYPE_ME or
        // TYPE_OTHER.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_to, parent, false);
            holder = new MeViewHolder(view);
        }
        else if (viewType == TYPE_OTHER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_from, parent, false);
            holder = new OtherViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        final HashMap<String, Object> message = mMessageList.get(position);
        String currTime = (String) message.get("time");
        // Stays false if either time string fails to parse, which hides the label. Example:
        // previous 10:00:00 and current 10:10:00 on the same day differ by exactly 600000 ms, so
        // the label is hidden; at 10:10:01 it shows.
        boolean showTime = false;
        if (position==0) {
            showTime = true;
        } else {
            HashMap<String, Object> lastMessage = mMessageList.get(position-1);
            String lastTime = (String) lastMessage.get("time");
            try {
                Date last = dateFormat.parse(lastTime);
                Date curr = dateFormat.parse(currTime);
                String lastDay = dayFormat.format(last);
                String currDay = dayFormat.format(curr);
                // A message just after midnight shows its time even if it is only one minute after
                // the previous one, because the day keys differ.
                if (currDay.equals(lastDay) && // 与上一条信息在同一天
                        (curr.getTime() - last.getTime()) <= 600 * 1000 ) { // 与上一条信息时间不超过10min则不显示时间
                    showTime = false;
                } else {
                    showTime = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 发送信息
        if (holder instanceof  MeViewHolder && type == TYPE_ME) {
            MeViewHolder me = (MeViewHolder) holder;
            // Falls back to the raw stored string if parsing fails. Otherwise today gives "HH:mm",
            // an earlier day this year gives "MM月dd日 HH:mm", and any other year gives the full
            // year form.
            String timeStr = currTime;
            try {
                // 时间显示方式
                Date curr = dateFormat.parse(currTime);
                String currDay = dayFormat.format(curr);
                if (!currDay.equals(today)) {
                    String currYear = yearFormat.format(curr);
                    if (!currYear.equals(thisYear)) {
                        timeStr = dateTimeFormat.format(curr);
                    } else {
                        timeStr = monthDayFormat.format(curr);
                    }
                } else {
                    timeStr = timeFormat.format(curr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            me.time.setText(timeStr);
            if (showTime) {
                me.time.setVisibility(View.VISIBLE);
            } else {
                me.time.setVisibility(View.GONE);
            }

            //如果头像为空，则显示默认头像
            me.icon.setDefaultImageResId(R.drawable.user_default);
            me.icon.setDefaultImageResId(R.drawable.user_default);
            // A single loader from the MyImageLoader singleton, so avatars share its request queue
            // and cache.
            ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();

            // 头像
            me.icon.setImageUrl((String) message.get("iconurl"), mImageLoader);
            me.content.setText(EmojiManager.convertEmoji((String) message.get("content"), mContext, me.content));

            //头像onClick监听
            me.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, UserInfoActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
        // 收到信息
        else if (holder instanceof OtherViewHolder && type == TYPE_OTHER) {
            OtherViewHolder other = (OtherViewHolder) holder;
            // Same time-label wording as the outgoing branch above.
            String timeStr = currTime;
            try {
                Date curr = dateFormat.parse(currTime);
                String currDay = dayFormat.format(curr);
                if (!currDay.equals(today)) {
                    String currYear = yearFormat.format(curr);
                    if (!currYear.equals(thisYear)) {
                        timeStr = dateTimeFormat.format(curr);
                    } else {
                        timeStr = monthDayFormat.format(curr);
                    }
                } else {
                    timeStr = timeFormat.format(curr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            other.time.setText(timeStr);
            if (showTime) {
                other.time.setVisibility(View.VISIBLE);
            } else {
                other.time.setVisibility(View.GONE);
            }

            //如果头像为空，则显示默认头像
            other.icon.setDefaultImageResId(R.drawable.user_default);
            other.icon.setDefaultImageResId(R.drawable.user_default);
            ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();

            // 头像
            other.icon.setImageUrl((String) message.get("iconurl"), mImageLoader);
            other.content.setText(EmojiManager.convertEmoji((String) message.get("content"), mContext, other.content));

            // Opens the conversation partner's profile, keyed by mTouid rather than by anything in
            // the message map.
            other.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("uid",mTouid);
                    mContext.startActivity(intent);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        HashMap<String, Object> message = mMessageList.get(position);
        // Each message must hold an Integer under "type". A missing entry throws a
        // NullPointerException at intValue.
        int type = ((Integer)message.get("type")).intValue();
        if (type == TYPE_ME) {
            return TYPE_ME;
        }
        else {
            return TYPE_OTHER;
        }
    }

    /**
     * Holds the views of an outgoing row (item_message_to). It shares R.id.time with
     * OtherViewHolder but uses its own image and text ids.
     */
    public class MeViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView icon;
        public TextView content;
        public TextView time;

        public MeViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.time);
            icon = (CircleImageView) view.findViewById(R.id.image_me);
            content = (TextView) view.findViewById(R.id.text_me);
        }
    }

    /**
     * Holds the views of an incoming row (item_message_from).
     */
    public class OtherViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView icon;
        public TextView content;
        public TextView time;

        public OtherViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.time);
            icon = (CircleImageView) view.findViewById(R.id.image_other);
            content = (TextView) view.findViewById(R.id.text_other);
        }
    }

}
