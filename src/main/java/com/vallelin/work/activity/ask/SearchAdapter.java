/*
 * Shows search results as one list, with all tags first and then all questions, told apart by
 * position alone. Tag rows open QuestionTagActivity with the tag id. Question rows show the
 * question text followed by a gray answer-count label and open QuestionDetailActivity with the
 * question id. getItemViewType drives both holder creation and binding, and every position rests
 * on tags.size().
 */
package com.vallelin.work.activity.ask;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.AskTag;
import com.vallelin.work.model.Question;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_TAG = 0;
    private final int TYPE_QUESTION = 1;
    private Context context;
    private List<AskTag> tags;
    private List<Question> questions;

    public SearchAdapter(Context ctx, List<AskTag> tags, List<Question> questions) {
        this.context = ctx;
        this.tags = tags;
        this.questions = questions;
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public TagViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
        }
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public TextView questionView;

        public QuestionViewHolder(View v) {
            super(v);
            questionView = (TextView) v.findViewById(R.id.question);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TAG) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_search_tag, parent, false);
            TagViewHolder vh = new TagViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_search, parent, false);
            QuestionViewHolder vh = new QuestionViewHolder(v);
            return vh;
        }
    }

    @Override
    public int getItemViewType(int pos) {
        // With 3 tags and 5 questions, positions 0–2 are tags and 3–7 are questions.
        if (pos < tags.size()) {
            return TYPE_TAG;
        } else {
            return TYPE_QUESTION;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_TAG) {
            TagViewHolder vh = (TagViewHolder) holder;
            final AskTag tag = tags.get(position);
            vh.nameView.setText(tag.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, QuestionTagActivity.class);
                    // The numeric tag id is sent as a String extra.
                    intent.putExtra("tagid", String.valueOf(tag.getTagid()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
        if (getItemViewType(position) == TYPE_QUESTION) {
            // Returns without binding if the holder is not a QuestionViewHolder.
            if (!(holder instanceof QuestionViewHolder)) {
                return;
            }
            QuestionViewHolder vh = (QuestionViewHolder) holder;
            // Subtracts the tag rows, so position 4 with 3 tags binds questions.get(1).
            final Question question = questions.get(position - tags.size());
            String answerStr;
            // Zero answers shows no_answer; otherwise the {num} placeholder in answer_num2 is
            // replaced with the count.
            if (question.getAnswernum() == 0)
                answerStr = context.getString(R.string.no_answer);
            else
                answerStr = context.getString(R.string.answer_num2).replace("{num}", String.valueOf(question.getAnswernum()));
            String itemStr = question.getQuestion() + "\t" + answerStr;
            SpannableStringBuilder builder = new SpannableStringBuilder(itemStr);
            // The span covers only the trailing answerStr, so the question text and the tab
            // separator keep the default style.
            builder.setSpan(new TextAppearanceSpan(context, R.style.item_gray), itemStr.length()
                            - answerStr.length(), itemStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.questionView.setText(builder);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, QuestionDetailActivity.class);
                    intent.putExtra("questionid", question.getQuestionid());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Tag rows plus question rows, matching the split used in getItemViewType.
        return tags.size() + questions.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
