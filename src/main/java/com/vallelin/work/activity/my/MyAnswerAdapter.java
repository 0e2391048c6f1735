/*
 * Binds a list of Answer objects into item_my_answer rows for a RecyclerView, one row per list
 * element. onCreateViewHolder inflates a row and caches its views in AnswerViewHolder.
 * onBindViewHolder fills them from the answer at that position: it pulls the first embedded image
 * out of the body, trims the text to 140 characters and wires the like, question and row taps. A
 * like is applied at once to both the shared answers list and the row's views, then sent to the
 * server through a Handler held by the adapter. The caller's list is used directly, so it must not
 * change without the matching notify call.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.ask.AnswerDetailActivity;
import com.vallelin.work.activity.ask.QuestionDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.SquareNetImageView;
import com.vallelin.work.model.Answer;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyAnswerAdapter extends RecyclerView.Adapter {
    /**
     * Handler given to the like request posted in likeAnswer; it holds the adapter only through a
     * weak reference.
     */
    private AdapterHandler handler = new AdapterHandler(this);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAnswerViewHolder is the only factory and returns an
        // AnswerViewHolder for every view type.
        bindViewHolder((AnswerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAnswerViewHolder(parent, viewType);
    }

    /**
     * Caches the row's child views once per inflated row, so each rebind avoids findViewById
     * lookups. The fields are public so bindViewHolder and likeAnswer can update them directly.
     */
    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public RelativeLayout staffFlagLayout;
        public TextView nickText;
        public TextView answerText;

        public LinearLayout photoLayout;
        public SquareNetImageView photoImage;

        public TextView timeText;
        public LinearLayout commentLayout;
        public TextView commentNumText;

        public LinearLayout likeLayout;
        public IconTextView likeIcon;
        public TextView likeNumText;

        public TextView questionText;
        public LinearLayout questionLayout;

        public AnswerViewHolder(View v) {
            super(v);
            avatar = (CircleImageView) v.findViewById(R.id.icon);
            staffFlagLayout = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            nickText = (TextView) v.findViewById(R.id.name);
            answerText = (TextView) v.findViewById(R.id.answer);

            photoLayout = (LinearLayout) v.findViewById(R.id.layout_photo);
            photoImage = (SquareNetImageView) v.findViewById(R.id.photo);

            timeText = (TextView) v.findViewById(R.id.time);
            commentLayout = (LinearLayout) v.findViewById(R.id.comment);
            commentNumText = (TextView) v.findViewById(R.id.comment_num);

            likeLayout = (LinearLayout) v.findViewById(R.id.like);
            likeIcon = (IconTextView) v.findViewById(R.id.like_icon);
            likeNumText = (TextView) v.findViewById(R.id.like_num);

            questionText = (TextView) v.findViewById(R.id.question);
            questionLayout = (LinearLayout) v.findViewById(R.id.layout_question);
        } // end constructor
    }

    private Context context;
    private List<Answer> answers;

    /**
     * Stores the list by reference; getItemCount and every bind read it live, and likeAnswer
     * writes like state back into its elements.
     */
    public MyAnswerAdapter(Context context, List<Answer> answers){
        this.context = context;
        this.answers = answers;
    } // end constructor

    public AnswerViewHolder createAnswerViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout params of the row's root are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_answer, parent, false);
        return new AnswerViewHolder(v);
    }

    public void bindViewHolder(final AnswerViewHolder holder, final int position){
        // The final position is captured by the click listeners below, so a tap uses the index the
        // row had when it was last bound.
        final Answer answer = answers.get(position);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Default and error images are set before the URL, so the avatar shows user_default while
        // loading and when the load fails.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        holder.avatar.setImageUrl(answer.getUserInfo().getIconurl(), imageLoader);
        // A user type of 2 shows the staff flag and any other value hides it, which also resets a
        // recycled row.
        if (answer.getUserInfo().getType() == 2) {
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlagLayout.setVisibility(View.GONE);
        }
        holder.nickText.setText(answer.getUserInfo().getNick());

        holder.photoImage.setDefaultImageResId(R.color.gray_eee);
        holder.photoImage.setErrorImageResId(R.color.gray_eee);
        // Finds the first tag of the exact form <img src='...'> with single quotes; tags with
        // double quotes or extra attributes are not matched and stay in the text.
        Matcher matcher = Pattern.compile("<img src='(.+?)'>").matcher(answer.getBody());
        if (matcher.find()) {
            final String orgStr = matcher.group();
            // Takes the text between the first and last single quote of the match; for example,
            // <img src='a.jpg'> gives a.jpg.
            final String img_url = orgStr.substring(orgStr.indexOf("'") + 1, orgStr.lastIndexOf("'"));
            holder.photoImage.setImageUrl(img_url, imageLoader);
            holder.photoLayout.setVisibility(View.VISIBLE);
        } else {
            // An empty URL replaces whatever image a recycled holder showed for an earlier row.
            holder.photoImage.setImageUrl("", imageLoader);
            holder.photoLayout.setVisibility(View.GONE);
        } // end if

        // replaceAll resets the matcher and removes every matching tag, not only the first. Runs
        // of newlines then shrink to one and leading and trailing newlines are dropped, so
        // "\n\nhi\n\n\nthere\n" becomes "hi\nthere".
        String text = matcher.replaceAll("").replaceAll("(\\n)+", "\n").replaceAll("^(\\n)+", "").replaceAll("(\\n)+$", "");
        SpannableStringBuilder spannableString = null;
        // Text over 140 characters keeps its first 140, gets "..." and the all_text label
        // appended, and only the label is styled with item_comment. For 200 characters the span
        // starts at index 143 and runs to the end; text of exactly 140 is shown whole.
        if (text.length() > 140) {
            String shortText = text.substring(0, 140) + "...";
            text = shortText + context.getString(R.string.all_text);
            spannableString = new SpannableStringBuilder(text);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.item_comment), shortText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString = new SpannableStringBuilder(text);
        } // end if

        holder.answerText.setText(spannableString);

        // Keeps the first ten characters of mtime after the create_at prefix; an mtime shorter
        // than ten characters throws StringIndexOutOfBoundsException.
        String time = context.getString(R.string.create_at) + answer.getMtime().substring(0, 10);
        holder.timeText.setText(time);

        holder.likeNumText.setText(String.valueOf(answer.getLikenum()));
        // isLike is compared with the string "1"; TextUtils.equals tolerates null, which counts as
        // not liked.
        if (TextUtils.equals(answer.getIsLike(), "1")) {
            holder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
            holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
            holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));
        } else {
            holder.likeIcon.setText(context.getString(R.string.ico_collect));
            holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } // end if
        // The listener acts only when the answer is not yet liked. Because likeAnswer sets isLike
        // to "1" synchronously, a second tap on the same row sends nothing.
        holder.likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (!TextUtils.equals(answer.getIsLike(), "1")) {
                    likeAnswer(holder, position);
                } // end if
            }
        });

        holder.commentNumText.setText(String.valueOf(answer.getCommentnum()));
        holder.questionText.setText(answer.getQuestionInfo().getQuestion());

        holder.questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When del is 1 the question_delete toast is shown and no screen opens; the row
                // click below applies the same check.
                if (answer.getQuestionInfo().getDel() == 1) {
                    Toast.makeText(context, context.getString(R.string.question_delete), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, QuestionDetailActivity.class);
                    intent.putExtra("questionid", answer.getQuestionInfo().getQuestionid());
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer.getQuestionInfo().getDel() == 1) {
                    Toast.makeText(context, context.getString(R.string.question_delete), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, AnswerDetailActivity.class);
                    // Both the question info and the whole answer travel as extras, so both types
                    // must be accepted by an Intent putExtra overload.
                    intent.putExtra("question", answer.getQuestionInfo());
                    intent.putExtra("answer", answer);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount(){
        return answers.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Sends the like with the answer's id, then updates the model and the row without waiting for
     * the reply. For example, a likenum of 4 becomes 5 in both the list element and likeNumText,
     * and isLike becomes "1" so a later rebind shows the selected icon.
     */
    private void likeAnswer(final AnswerViewHolder holder, final int position) {
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", UserPrefs.getInstance(context, "user").getUid());
        param.put("oid", answers.get(position).getAnswerid());
        param.put("otype", "5");
        RequestManager.getInstance().postForm(url, 1, handler, param);

        holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
        int num = answers.get(position).getLikenum();
        answers.get(position).setLikenum(++num);
        answers.get(position).setIsLike("1");
        holder.likeNumText.setText(String.valueOf(num));
        holder.likeNumText.setVisibility(View.VISIBLE);
        holder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
        holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));
        // 点赞动画
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.like);
        holder.likeIcon.startAnimation(animation);
    }

    /**
     * Static, so it holds no implicit reference to the adapter; the WeakReference lets the adapter
     * be collected while messages are pending, and handleMessage returns early once it has been.
     */
    private static class AdapterHandler extends Handler {
        private final WeakReference<MyAnswerAdapter> activityRef;
        public AdapterHandler(MyAnswerAdapter adapter) {
            activityRef = new WeakReference<MyAnswerAdapter>(adapter);
        } // end constructor

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            } // end if
            switch (msg.what) {

            } // end switch
        }
    }
}
