/*
 * Binds a list of answers to a RecyclerView, showing each answer's author, first embedded image,
 * shortened text, like count and comment count. A tap on the like button updates the row and its
 * model at once and posts a like request. A long press by the answer's author opens a confirm
 * dialog that posts a delete request. Both requests report back through the shared AnswerHandler,
 * which sends message code 0 to handleLikeResponse and code 1 to handleDeleteResponse. The
 * question given to setQuestion is passed along with the answer when a row is tapped.
 */
package com.vallelin.work.activity.ask;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.SquareNetImageView;
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {
    private Context context;
    private List<Answer> answers;
    /**
     * Shared by both requests this adapter posts; the code passed to postForm picks which response
     * method runs.
     */
    private AnswerHandler handler = new AnswerHandler(this);
    private Question question;
    /**
     * Supplies the current uid, both as a request parameter and for the author check on long
     * press.
     */
    private UserPrefs userPrefs;

    public AnswerAdapter(Context ctx, List<Answer> l) {
        context = ctx;
        answers = l;
        userPrefs = UserPrefs.getInstance(ctx, "user");
    }

    public void setQuestion(Question q) {
        question = q;
    }

    /**
     * Caches the row's child views once per inflated row so binding doesn't repeat findViewById.
     */
    public static class AnswerViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iconView;
        public TextView nameView, answerView;
        public TextView likeNumView, likeIconView, commentNumView;
        public RelativeLayout staffFlagView;
        public LinearLayout photoLayout, likeLayout, commentLayout;
        public SquareNetImageView photoView;

        public AnswerViewHolder(View v) {
            super(v);
            iconView = (CircleImageView) v.findViewById(R.id.icon);
            staffFlagView = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            nameView = (TextView) v.findViewById(R.id.name);
            answerView = (TextView) v.findViewById(R.id.answer);
            photoLayout = (LinearLayout) v.findViewById(R.id.layout_photo);
            photoView = (SquareNetImageView) v.findViewById(R.id.photo);
            commentLayout = (LinearLayout) v.findViewById(R.id.comment);
            commentNumView = (TextView) v.findViewById(R.id.comment_num);
            likeLayout = (LinearLayout) v.findViewById(R.id.like);
            likeIconView = (TextView) v.findViewById(R.id.like_icon);
            likeNumView = (TextView) v.findViewById(R.id.like_num);
        }
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer, parent, false);
        AnswerViewHolder vh = new AnswerViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final AnswerViewHolder vh, final int position) {
        // Holders are recycled, so each branch below sets a view's state both ways; otherwise a
        // row could keep the image, flag or colours of the answer it showed before.
        final Answer answer = answers.get(position);
        final ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        vh.iconView.setDefaultImageResId(R.drawable.user_default);
        vh.iconView.setErrorImageResId(R.drawable.user_default);
        vh.iconView.setImageUrl(answer.getUserInfo().getIconurl(), imageLoader);

        if (answer.getUserInfo().getType() == 2)
            vh.staffFlagView.setVisibility(View.VISIBLE);
        else
            vh.staffFlagView.setVisibility(View.GONE);
        vh.nameView.setText(answer.getUserInfo().getNick());

        vh.photoView.setDefaultImageResId(R.color.gray_eee);
        vh.photoView.setErrorImageResId(R.color.gray_eee);
        // Only the first img tag becomes the photo. The URL is the text between the first and last
        // single quote of the match, e.g. <img src='a.jpg'> gives a.jpg.
        String regex = "<img src='(.+?)'>";
        String body = answer.getBody();
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(body);
        if (m.find()) {
            String imageTag = m.group();
            String url = imageTag.substring(imageTag.indexOf("'") + 1, imageTag.lastIndexOf("'"));
            vh.photoView.setImageUrl(url, imageLoader);
            vh.photoLayout.setVisibility(View.VISIBLE);
        } else {
            // An empty URL clears any image left over from the row's previous answer.
            vh.photoView.setImageUrl("", imageLoader);
            vh.photoLayout.setVisibility(View.GONE);
        }
        // replaceAll resets the matcher and strips every img tag, not only the first. The next
        // three steps collapse newline runs and trim them from both ends, so "\n\nhi\n\n\nyo\n"
        // becomes "hi\nyo".
        String text = m.replaceAll("");
        text = text.replaceAll("(\\n)+", "\n");
        text = text.replaceAll("^(\\n)+", "");
        text = text.replaceAll("(\\n)+$", "");

        SpannableStringBuilder builder;
        // Text over 140 characters is cut to 140, followed by "..." and the all_text label. The
        // span starts at shortStr.length(), which is 143, so only the label gets the item_comment
        // style.
        if (text.length() > 140) {
            String shortStr = text.substring(0, 140) + "...";
            String showStr = shortStr + context.getString(R.string.all_text);
            builder = new SpannableStringBuilder(showStr);
            builder.setSpan(new TextAppearanceSpan(context, R.style.item_comment),
                    shortStr.length(), showStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder = new SpannableStringBuilder(text);
        }
        vh.answerView.setText(builder);

        //回答-赞数
        if (answer.getLikenum() > 0) {
            vh.likeNumView.setVisibility(View.VISIBLE);
            vh.likeNumView.setText(String.valueOf(answer.getLikenum()));
        } else {
            // INVISIBLE rather than GONE keeps the count's space, so the like button keeps its
            // size at zero.
            vh.likeNumView.setVisibility(View.INVISIBLE);
            vh.likeNumView.setText("");
        }
        // An isLike value of "1" marks an answer the current user has already liked.
        if (answer.getIsLike().equals("1")) {
            vh.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
            vh.likeIconView.setText(context.getString(R.string.ico_collect_selected));
            vh.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
            vh.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        } else {
            vh.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
            vh.likeIconView.setText(context.getString(R.string.ico_collect));
            vh.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            vh.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        }
        // A like is sent only while isLike isn't "1". likeAnswer sets it to "1", so later taps on
        // the same answer do nothing.
        vh.likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (!answer.getIsLike().equals("1")) {
                    likeAnswer(vh, position);
                }
            }
        });
        //回答-评论数
        if (answer.getCommentnum() > 0) {
            vh.commentNumView.setVisibility(View.VISIBLE);
            vh.commentNumView.setText(String.valueOf(answer.getCommentnum()));
        } else {
            vh.commentNumView.setVisibility(View.INVISIBLE);
            vh.commentNumView.setText("");
        }

        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the answer's author is offered deletion; only then is the long press consumed.
                if (answer.getUid().equals(userPrefs.getUid())) {
                    showDeleteConfirm(answer.getAnswerid());
                    return true;
                }
                return false;
            }
        });
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, AnswerDetailActivity.class);
                intent.putExtra("question", question);
                intent.putExtra("answer", answer);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    /**
     * Returns the default id from the base adapter; no stable ids are assigned.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Posts the like with request code 0 and, without waiting for the reply, increments the stored
     * count, marks the model liked and restyles the row. For example, a count of 4 shows 5 at
     * once. Because the model is changed too, a later rebind keeps the liked look.
     * handleLikeResponse does not alter the row afterwards.
     */
    private void likeAnswer(AnswerViewHolder vh, int pos) {
        String url = ApiUrls.buildApiUrl("/like/like.php", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", answers.get(pos).getAnswerid());
        params.put("otype", "5");

        RequestManager.getInstance().postForm(url, 0, handler, params);

        //立刻生效
        vh.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        int likeNum = answers.get(pos).getLikenum();
        ++likeNum;
        answers.get(pos).setLikenum(likeNum);
        answers.get(pos).setIsLike("1");
        vh.likeNumView.setText(String.valueOf(likeNum));
        vh.likeNumView.setVisibility(View.VISIBLE);
        vh.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        vh.likeIconView.setText(context.getString(R.string.ico_collect_selected));
        vh.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.main4));

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.like);
        vh.likeIconView.startAnimation(animation);
    }

    /**
     * Ignores the "error" result. When the JSON's ret is 0 it shows the has_liked toast; a parse
     * failure is printed and otherwise dropped.
     */
    private void handleLikeResponse(String response) {
        if ("error".equals(response))
            return;

        String hintStr = context.getString(R.string.has_liked);
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getInt("ret") == 0) {
                Toast.makeText(context, hintStr, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delete request is posted only if the user confirms the dialog.
     */
    private void showDeleteConfirm(final String answerId) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.confirm_answer_delete));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deleteAnswer(answerId);
            }
        });
        dialog.show();
    }

    /**
     * Posts with request code 1, so the reply is routed to handleDeleteResponse.
     */
    private void deleteAnswer(String answerId) {
        String url = ApiUrls.buildApiUrl("/ask/answer_del.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("answerid", answerId);

        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * A ret of 1 counts as success: the answerid echoed by the server goes out as a local
     * ANSWER_DELETE broadcast, and answers itself is not modified here. Any other ret shows the
     * server's reason field as a toast.
     */
    private void handleDeleteResponse(String response) {
        if ("error".equals(response))
            return;

        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
            if (obj.optInt("ret") == 1) {
                Intent i = new Intent();
                i.setAction("ANSWER_DELETE");
                i.putExtra("answerid", obj.optString("answerid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                Toast.makeText(context, obj.optString("reason"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the adapter weakly so pending replies don't keep it alive; messages that arrive after
     * it is collected are dropped. msg.obj is cast to String, so it must carry the response text.
     */
    private static class AnswerHandler extends Handler {
        private final WeakReference<AnswerAdapter> mAdapter;

        public AnswerHandler(AnswerAdapter adapter) {
            mAdapter = new WeakReference<AnswerAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mAdapter.get() == null)
                return;

            switch (msg.what) {
                case 0: //like answer
                    String json1 = (String) msg.obj;
                    mAdapter.get().handleLikeResponse(json1);
                    break;
                case 1: //delete answer
                    String json2 = (String) msg.obj;
                    mAdapter.get().handleDeleteResponse(json2);
                    break;
                default:
                    break;
            }
        }
    }
}
