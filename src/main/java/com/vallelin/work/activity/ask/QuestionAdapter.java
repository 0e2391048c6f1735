/*
 * Binds Question items into RecyclerView rows showing the question text, its photos, the answer
 * count and, in new-answer mode, a new-answer badge. Photo layout depends on how many photos a
 * question has: none hides both photo views, one or two shows only the first as one sized image,
 * and three or more go to the PhotoListView. A row tap always opens QuestionDetailActivity, and in
 * new-answer mode it first sends a local NEW_ANSWER_CLICK broadcast with the question id.
 * setNewAnswerMode affects later binds only, so rows already on screen keep their state until
 * rebound.
 */
package com.vallelin.work.activity.ask;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter {
    private List<Question> questions;
    private Context context;
    /**
     * Read both while binding, for the badge, and at tap time, for the broadcast, so changing it
     * also changes taps on rows already shown.
     */
    private boolean newAnswerMode = false;
    private DisplayMetrics displayMetrics;

    public QuestionAdapter(Context context, List<Question> questions) {
        this.context = context;
        this.questions = questions;
        // Screen metrics are read once and reused to size the single-photo view on every bind.
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public void setNewAnswerMode(boolean flag) {
        newAnswerMode = flag;
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        public TextView questionView;
        public PhotoListView photoListView;
        public TextView answerNumView;
        public TextView newAnswerNumView;
        public NetworkImageView photoView;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.question);
            photoListView = (PhotoListView) itemView.findViewById(R.id.photo_list);
            answerNumView = (TextView) itemView.findViewById(R.id.answer_num);
            newAnswerNumView = (TextView) itemView.findViewById(R.id.new_answer_num);
            photoView = (NetworkImageView) itemView.findViewById(R.id.photo);
        }
    }

    public QuestionViewHolder createQuestionViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false);
        return new QuestionViewHolder(itemView);
    }

    public void bindViewHolder(QuestionViewHolder holder, int position) {
        final Question question = questions.get(position);
        holder.questionView.setText(question.getQuestion());

        if (question.getPhotoList().size() == 0) {
            holder.photoListView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
        } else if (question.getPhotoList().size() <= 2) {
            float density = displayMetrics.density;
            // Width is a third of the screen after the list's padding and two 5dp gaps; the cast
            // applies before the doubling. With 1080px, density 3 and 30px padding per side:
            // 5*3+0.5 truncates to 15, doubled to 30, and (1080-60-30)/3 = 330.
            int w = (displayMetrics.widthPixels - holder.photoListView.getPaddingLeft() - holder.photoListView.getPaddingRight() - (int) (5.0f * density + 0.5f) * 2) / 3;
            // Height is three quarters of the width, truncated, so 330 gives 247.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, (int) (w * 0.75));
            params.rightMargin = holder.photoListView.getPaddingRight();
            holder.photoView.setLayoutParams(params);
            holder.photoView.setDefaultImageResId(R.color.gray_eee);
            holder.photoView.setErrorImageResId(R.color.gray_eee);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            holder.photoView.setImageUrl(question.getPhotoList().get(0).getUrl(), imageLoader);
            holder.photoListView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);
        } else {
            holder.photoListView.setSquare(false);
            holder.photoListView.setPhotoList(question.getPhotoList());
            holder.photoListView.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.GONE);
        }

        String answerNumStr;
        // A zero count shows the no-answer text; otherwise the number is prefixed to the answer
        // label, giving for example "4" followed by that label.
        if (question.getAnswernum() == 0) {
            answerNumStr = context.getString(R.string.no_answer);
        } else {
            answerNumStr = question.getAnswernum() + context.getString(R.string.answer);
        }
        holder.answerNumView.setText(answerNumStr);

        // Both branches set visibility because rows are recycled; the badge needs the mode on and
        // a positive new-answer count.
        if (newAnswerMode && question.getNewanswernum() > 0) {
            holder.newAnswerNumView.setVisibility(View.VISIBLE);
        } else {
            holder.newAnswerNumView.setVisibility(View.GONE);
        }
        // The text is filled in even when the badge is hidden, replacing the {num} placeholder
        // with the count.
        String newAnswerNumStr = context.getString(R.string.new_answer_num).replace("{num}", String.valueOf(question.getNewanswernum()));
        holder.newAnswerNumView.setText(newAnswerNumStr);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newAnswerMode) {
                    Intent intent = new Intent();
                    intent.setAction("NEW_ANSWER_CLICK");
                    intent.putExtra("questionid", question.getQuestionid());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                Intent intent = new Intent(context, QuestionDetailActivity.class);
                intent.putExtra("questionid", question.getQuestionid());
                // The context may not be an Activity, which requires FLAG_ACTIVITY_NEW_TASK to
                // start one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((QuestionViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQuestionViewHolder(parent, viewType);
    }
}
