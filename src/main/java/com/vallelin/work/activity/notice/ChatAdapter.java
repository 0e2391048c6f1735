/*
 * Binds a chat transcript, held as a list of string-keyed maps, to a RecyclerView, using one row
 * layout for messages whose "type" is 0 and another for every other type. getItemViewType picks
 * the layout, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills in the
 * time label, avatar, emoji-rendered text and staff flag. initFormats builds the date formats and
 * the today and this-year strings once, in the constructor, and every bind shares them. The two
 * flag setters only change state that binding reads, so rows already on screen show a change only
 * after they are bound again.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map is read for "time" (text in yyyy-MM-dd HH:mm:ss form), "type" (an Integer),
     * "iconurl" and "content". The adapter keeps the caller's list reference, so changes to that
     * list need the usual notify calls before they show.
     */
    private ArrayList<HashMap<String, Object>> messages;
    private Context context;
    /**
     * These control the layout_staff_flag view on received and sent rows respectively; each flag
     * applies to every row on its side, never to a single message.
     */
    private boolean showOtherFlag = false;
    private boolean showMeFlag = false;
    /**
     * Sent as the "uid" extra when the avatar of any received message is tapped.
     */
    private String uid;

    public ChatAdapter(Context context, ArrayList<HashMap<String, Object>> messages, String uid) {
        this.messages = messages;
        this.context = context;
        this.uid = uid;

        // Must run before any bind, because onBindViewHolder parses and formats with the fields
        // set here.
        initFormats();
    }

    public void setShowOtherFlag(boolean show) {
        showOtherFlag = show;
    }

    public void setShowMeFlag(boolean show) {
        showMeFlag = show;
    }

    /**
     * Holds the views of a received row from item_message_from; SentHolder mirrors it but looks up
     * image_me and text_me.
     */
    public static class ReceivedHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public CircleImageView avatarView;
        public RelativeLayout staffFlagLayout;
        public TextView contentText;

        public ReceivedHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.time);
            avatarView = (CircleImageView) view.findViewById(R.id.image_other);
            staffFlagLayout = (RelativeLayout) view.findViewById(R.id.layout_staff_flag);
            contentText = (TextView) view.findViewById(R.id.text_other);
        }

    }

    public static class SentHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public CircleImageView avatarView;
        public RelativeLayout staffFlagLayout;
        public TextView contentText;

        public SentHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.time);
            avatarView = (CircleImageView) view.findViewById(R.id.image_me);
            staffFlagLayout = (RelativeLayout) view.findViewById(R.id.layout_staff_flag);
            contentText = (TextView) view.findViewById(R.id.text_me);
        }

    }

    /**
     * fullFormat parses the stored "time" string, dayFormat and yearFormat give keys for same-day
     * and same-year comparisons, and the remaining three produce the visible label.
     */
    SimpleDateFormat fullFormat;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat timeFormat;
    SimpleDateFormat dayFormat;
    SimpleDateFormat yearFormat;
    SimpleDateFormat monthDayFormat;

    /**
     * Captured once in initFormats, so labels are judged against the day and year in force when
     * the adapter was built, not when a row is bound.
     */
    String today;
    String thisYear;

    private void initFormats(){
        fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        yearFormat = new SimpleDateFormat("yyyy", Locale.CHINA);
        dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

        today = dayFormat.format(new Date());
        thisYear = yearFormat.format(new Date());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // getItemViewType returns 0 only for messages whose "type" is 0, and those get the sent
        // layout; every other value gets the received one.
        if(viewType == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_to, parent, false);
            holder = new SentHolder(view);
        }
        else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_from, parent, false);
            holder = new ReceivedHolder(view);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        final HashMap<String, Object> message = messages.get(position);
        //显示时间
        boolean showDate = false;
        String date = (String)message.get("time");
        // The first message always shows its time. A later one shows it when its calendar day
        // differs from the previous message's or the gap is over ten minutes: previous 09:00:00
        // and current 09:11:00 gives 660000 ms, over 600000, so it shows, while 09:10:00 is
        // exactly 600000 and stays hidden.
        if(position != 0){
            String lastDate = (String)messages.get(position-1).get("time");

            try{
                Date lastDateParsed = fullFormat.parse(lastDate);
                Date dateParsed = fullFormat.parse(date);


                String formattedDate = dayFormat.format(lastDateParsed);
                if(!dayFormat.format(dateParsed).equals(formattedDate)){
                    showDate = true;
                }
                else{
                    // A negative gap, from a message stamped earlier than the one before it, never
                    // passes the limit, so on the same day no time is shown.
                    long diff = dateParsed.getTime() - lastDateParsed.getTime();
                    if(diff > DateUtils.MINUTE_IN_MILLIS * 10){
                        showDate = true;
                    }
                }

            }catch (Exception e){
                // Either string failing to parse skips the assignments above, leaving showDate
                // false so the time is hidden.
                e.printStackTrace();
            }
        }
        else{
            showDate = true;
        }

        // Both the holder class and the view type must agree before the cast; a holder of the
        // wrong kind is left unbound.
        if(holder instanceof SentHolder && viewType == 0) {
            SentHolder messageHolder = (SentHolder)holder;
            //显示时间

            try{
                // The label depends on age: the same day as today gives HH:mm such as 14:05, the
                // same year gives MM月dd日 HH:mm, and anything older includes the year. If parsing
                // fails, the raw stored string is shown unchanged.
                java.util.Date dateParsed = fullFormat.parse(date);
                String formattedDate = dayFormat.format(dateParsed);
                //今天
                if(formattedDate.equals(today)){
                    formattedDate = timeFormat.format(dateParsed);
                }
                //同一年
                else if(yearFormat.format(dateParsed).equals(thisYear)){
                    formattedDate = monthDayFormat.format(dateParsed);
                }
                else{
                    formattedDate = dateTimeFormat.format(dateParsed);
                }
                date = formattedDate;

            }catch (Exception e){
                e.printStackTrace();
            }

            messageHolder.timeText.setText(date);

            // Visibility is set in both branches because holders are recycled and would otherwise
            // keep the previous row's state.
            if(showDate){
                messageHolder.timeText.setVisibility(View.VISIBLE);
            }
            else{
                messageHolder.timeText.setVisibility(View.GONE);
            }
            //显示头像
            messageHolder.avatarView.setDefaultImageResId(R.drawable.user_default);
            messageHolder.avatarView.setDefaultImageResId(R.drawable.user_default);


            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

            //显示头像
            String avatar = (String)message.get("iconurl");
            // The avatar URL loads through the shared Volley image loader, and user_default shows
            // until it arrives.
            messageHolder.avatarView.setImageUrl(avatar, imageLoader);
            //显示消息内容
            String content = (String)message.get("content");
            // EmojiHelper turns the raw content into styled text for this particular TextView,
            // which is why the holder's own view is passed in.
            SpannableStringBuilder span = EmojiHelper.showEmojiText(content, context, messageHolder.contentText);
            messageHolder.contentText.setText(span);
            // The listener is replaced on every bind. A sent avatar opens UserInfoActivity with no
            // extras, and FLAG_ACTIVITY_NEW_TASK lets the start work when the context is not an
            // Activity.
            messageHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UserInfoActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            if(showMeFlag){
                messageHolder.staffFlagLayout.setVisibility(View.VISIBLE);
            }
            else{
                messageHolder.staffFlagLayout.setVisibility(View.GONE);
            }

        }
        else if(holder instanceof ReceivedHolder && viewType == 1){
            ReceivedHolder messageHolder = (ReceivedHolder)holder;
            //显示时间
            try{
                java.util.Date dateParsed = fullFormat.parse(date);
                String formattedDate = dayFormat.format(dateParsed);
                //今天
                if(formattedDate.equals(today)){
                    formattedDate = timeFormat.format(dateParsed);
                }
                //同一年
                else if(yearFormat.format(dateParsed).equals(thisYear)){
                    formattedDate = monthDayFormat.format(dateParsed);
                }
                else{
                    formattedDate = dateTimeFormat.format(dateParsed);
                }
                date = formattedDate;

            }catch (Exception e){
                e.printStackTrace();
            }
            messageHolder.timeText.setText(date);
            if(showDate){
                messageHolder.timeText.setVisibility(View.VISIBLE);
            }
            else{
                messageHolder.timeText.setVisibility(View.GONE);
            }

            //显示头像
            messageHolder.avatarView.setDefaultImageResId(R.drawable.user_default);
            messageHolder.avatarView.setDefaultImageResId(R.drawable.user_default);

            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

            String avatar = (String)message.get("iconurl");
            messageHolder.avatarView.setImageUrl(avatar, imageLoader);
            //显示消息内容
            String content = (String)message.get("content");
            SpannableStringBuilder span = EmojiHelper.showEmojiText(content, context, messageHolder.contentText);
            messageHolder.contentText.setText(span);

            // Received avatars open ProfileActivity for the adapter-wide uid, so the same profile
            // opens for every received row.
            messageHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            if(showOtherFlag){
                messageHolder.staffFlagLayout.setVisibility(View.VISIBLE);
            }
            else{
                messageHolder.staffFlagLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The cast unboxes the stored value, so "type" must be an Integer, and a missing key
        // throws NullPointerException. Any value other than 0 maps to view type 1.
        int type = (int)messages.get(position).get("type");
        if(type == 0){
            return 0;
        }
        else{
            return 1;
        }
    }


}
