/*
 * Renders notification rows from a list of Notice objects in one layout: sender avatar, staff
 * flag, nickname, raw time text, a message line, an image and a body excerpt. onBindViewHolder
 * forwards to bindNotice, which chooses plain or emoji-styled text according to the notice's cate
 * and the content's otype. Tapping the avatar opens the sender's profile. Tapping the row opens a
 * detail screen chosen by otype, or shows a hint dialog when the notice is marked deleted.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.ask.AnswerDetailActivity;
import com.vallelin.work.activity.ask.QuestionDetailActivity;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.remark.CompanyRemarkDetailActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.activity.video.VideoDetailActivity;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.model.Notice;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

/**
 * 消息列表适配器
 *
 */
public class NoticeAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Notice> notices;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindNotice ((NoticeHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public NoticeAdapter(Context context, List<Notice> noticeList) {
        this.context = context;
        notices = noticeList;
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    public static class NoticeHolder extends RecyclerView.ViewHolder {
        public TextView nickText;
        public NetworkImageView avatarView;
        public RelativeLayout staffFlagLayout;
        public TextView timeText;
        public TextView contentText;
        public NetworkImageView imageView;
        public TextView bodyText;


        public NoticeHolder(View itemView) {
            super(itemView);

            nickText = (TextView) itemView.findViewById(R.id.nick);
            avatarView = (NetworkImageView) itemView.findViewById(R.id.icon);
            staffFlagLayout = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
            timeText = (TextView) itemView.findViewById(R.id.time);
            contentText = (TextView) itemView.findViewById(R.id.content);
            imageView = (NetworkImageView) itemView.findViewById(R.id.img);
            bodyText = (TextView) itemView.findViewById(R.id.body);

        }
    }

    /**
     * Inflates with the adapter's context rather than the parent's; the view type is ignored
     * because every row uses item_notice_echo.
     */
    public NoticeHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notice_echo, viewGroup, false);
        return new NoticeHolder(view);
    }

    public void bindNotice(NoticeHolder holder, int position) {
        final Notice notice = notices.get(position);

        // Default and error images are reset on each bind, so recycled rows never keep another
        // sender's picture.
        holder.avatarView.setDefaultImageResId(R.drawable.user_default);
        holder.avatarView.setErrorImageResId(R.drawable.user_default);


        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        //显示头像
        if(notice.getUserInfo().getIcon().equals("0")){
            // An icon of "0" passes an empty URL so the view shows the default avatar instead of
            // loading iconurl.
            holder.avatarView.setImageUrl("", imageLoader);
        }
        else{
            holder.avatarView.setImageUrl(notice.getUserInfo().getIconurl(), imageLoader);
        }

        //员工标识
        if(notice.getUserInfo().getType() == 2){
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        }
        else{
            holder.staffFlagLayout.setVisibility(View.GONE);
        }

        holder.nickText.setText(notice.getUserInfo().getNick());
        // ctime is shown exactly as stored, with no reformatting.
        holder.timeText.setText(notice.getCtime());

        // For cate 17 or 10 the content goes in as plain text, with no emoji rendering and no
        // reply prefix.
        if(notice.getCate() == 17 || notice.getCate() == 10){
            holder.contentText.setText(notice.getContent().getContent());
        }
        else{
            String prefix = "";
            String content = notice.getContent().getContent();
            // A touid that is non-empty and parses to a positive number marks a reply, and the
            // reply_notice string is put before the content. A non-numeric touid throws
            // NumberFormatException.
            if(!TextUtils.isEmpty(notice.getContent().getTouid())){
                if(Integer.parseInt(notice.getContent().getTouid()) > 0){
                    prefix = context.getString(R.string.reply_notice);
                    content = prefix + content;
                }
            }

            SpannableStringBuilder span = EmojiHelper.showEmojiText(content, context, holder.contentText);
            TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(context, R.style.text_gray);
            // The gray style covers exactly the prefix, from 0 to prefix.length(). With no prefix
            // that range is empty, so the whole content keeps its normal look.
            span.setSpan(appearanceSpan, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(span);
        }

        //留言为空
        if(TextUtils.isEmpty(notice.getContent().getContent())){
            // Visibility follows the raw content, not the prefixed text, so a reply whose own
            // content is empty is still hidden.
            holder.contentText.setVisibility(View.GONE);
        }
        else{
            holder.contentText.setVisibility(View.VISIBLE);
        }

        //显示图片
        holder.imageView.setDefaultImageResId(R.drawable.logo_rectangle);
        // The rectangle logo shows while the image loads, when it fails, and when imgurl is empty.
        holder.imageView.setErrorImageResId(R.drawable.logo_rectangle);

        holder.imageView.setImageUrl(notice.getContent().getImgurl(), imageLoader);

        //留言（小号)

        CharSequence body;
        //去掉图片标签和多余空行，最多300字
        if(TextUtils.equals(notice.getContent().getOtype(), "5")){

            // For otype "5" the body becomes plain text. Image tags are removed first so the blank
            // lines around them can merge. Then runs of newlines collapse to one, leading and
            // trailing newlines are dropped, and the result is cut to 300 characters. For example
            // "a\n\n<img src='x'>\nb" becomes "a\nb".
            String temp = notice.getContent().getBody().replaceAll("<img src='(.+?)'>", "");
            temp = temp.replaceAll("(\\n)+", "\n");
            temp = temp.replaceAll("^(\\n)+", "");
            temp = temp.replaceAll("(\\n)+$", "");
            if(temp.length() > 300){
                temp = temp.substring(0, 300);
            }
            body = temp;

        }
        else{
            // Every other otype renders the body with emoji and no length limit.
            body = EmojiHelper.showEmojiText(notice.getContent().getBody(), context, holder.bodyText);
        }

        holder.bodyText.setText(body);


        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile of the notice's sender, not of the current user.
                String uid = notice.getUserInfo().getUid();

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", uid);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        //点击查看详情
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //内容已删除
                if(notice.isDel()){
                    // Deleted content never navigates; the dialog explains instead.
                    showDeleteDialog();
                    return;
                }

                // An empty otype stops here, before any intent is built.
                String otype = notice.getContent().getOtype();
                if(TextUtils.isEmpty(otype)){
                    return;
                }
                String oid = notice.getContent().getOid();
                Intent intent = null;

                // Each of "4" to "8" opens its detail screen with oid under that screen's own
                // extra key, for example "6" opens PostDetailActivity with postid. Any other value
                // leaves intent null, so the tap does nothing.
                switch (otype){
                    case "5":
                        intent = new Intent(view.getContext(), AnswerDetailActivity.class);
                        intent.putExtra("answerid", oid);
                        break;
                    case "6":
                        intent = new Intent(view.getContext(), PostDetailActivity.class);
                        intent.putExtra("postid", oid);
                        break;
                    case "7":
                        intent = new Intent(view.getContext(), CompanyRemarkDetailActivity.class);
                        intent.putExtra("remarkid", oid);
                        break;
                    case "4":
                        intent = new Intent(view.getContext(), QuestionDetailActivity.class);
                        intent.putExtra("questionid", oid);
                        break;
                    case "8":
                        intent = new Intent(view.getContext(), VideoDetailActivity.class);
                        intent.putExtra("vpostid", oid);
                        break;
                }

                if(intent != null){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                }
            }
        });

    }

    /**
     * A new dialog is built on the adapter's context each time, showing the notice_content_delete
     * string.
     */
    private void showDeleteDialog() {
        String content = context.getString(R.string.notice_content_delete);
        HintDialog hintDialog = new HintDialog(context, content);
        hintDialog.show();
    }

}
