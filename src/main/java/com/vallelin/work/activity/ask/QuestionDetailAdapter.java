/*
 * Binds a list of answers to rows, each showing the author's avatar and nick, the first embedded
 * image found in the answer body, and a text preview with image tags removed. Previews longer than
 * 100 characters are cut and followed by a styled all_text label. Tapping a row opens
 * AnswerDetailActivity with that answer and the question last stored through setQuestionInfo.
 */
package com.vallelin.work.activity.ask;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.SquareImageView;
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionDetailAdapter extends RecyclerView.Adapter<QuestionDetailAdapter.ViewHolder>{
	private Context mContext;
	private List<Answer> mAnswerList;
	
	/**
	 * Passed on every row click; null until setQuestionInfo is called.
	 */
	private Question mQuestionInfo;
	
	public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;
        public TextView answer;
        public LinearLayout photoLayout;
        public SquareImageView photo;
        
        public ViewHolder(View view) {
            super(view);
            icon = (CircleImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            answer = (TextView) view.findViewById(R.id.answer);
            photoLayout = (LinearLayout) view.findViewById(R.id.layout_photo);
            photo = (SquareImageView) view.findViewById(R.id.photo);
        }
    }
	
	public QuestionDetailAdapter(Context context,List<Answer> answerList) {
		mContext = context;
		mAnswerList = answerList;
	}
	
	public void setQuestionInfo(Question questionInfo) {
		this.mQuestionInfo = questionInfo;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Answer answer = mAnswerList.get(position);
		ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
		holder.icon.setDefaultImageResId(R.drawable.user_default);
		holder.icon.setErrorImageResId(R.drawable.user_default);
		holder.icon.setImageUrl(answer.getUserInfo().getIconurl(), mImageLoader);
		holder.name.setText(answer.getUserInfo().getNick());
		
		// Gray placeholder while the photo loads or when loading fails.
		holder.photo.setDefaultImageResId(R.color.gray_eee);
		holder.photo.setErrorImageResId(R.color.gray_eee);
		
		// Lazy match on single-quoted img tags only; tags written with double quotes are not
		// matched and stay in the text.
		Pattern p = Pattern.compile("<img src='(.+?)'>");
		Matcher m=p.matcher(answer.getBody());
		if(m.find()) {
			String imgStr = m.group();
			int index = imgStr.indexOf("'");
			int lastIndex = imgStr.lastIndexOf("'");
			// Takes the text between the first and last quote: for <img src='a.jpg'>, index 9 and
			// lastIndex 15 give a.jpg.
			String url = imgStr.substring(index+1, lastIndex);
			holder.photo.setImageUrl(url, mImageLoader);
			holder.photoLayout.setVisibility(View.VISIBLE);
		} else {
			// An empty URL replaces any photo URL left from the row's previous binding, and the
			// photo area is hidden.
			holder.photo.setImageUrl("", mImageLoader);
			holder.photoLayout.setVisibility(View.GONE);
		}
		// replaceAll resets the matcher and removes every img tag, not only the first one found
		// above; trailing newlines are then trimmed.
		String content = m.replaceAll("");
		content = content.replaceAll("(\\n)+$", "");
		// Example: a 150-char preview keeps chars 0 to 99 plus "...", 103 chars in all, and the
		// style span covers only the appended all_text label, from 103 to the end.
		if(content.length() > 100) {
			String answerStr = content.substring(0, 100)+"...";
			String str = answerStr + mContext.getString(R.string.all_text);
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			ssb.setSpan(new TextAppearanceSpan(mContext, R.style.item_comment), answerStr.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.answer.setText(ssb);
		} else {
			holder.answer.setText(content);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AnswerDetailActivity.class);
				intent.putExtra("question", mQuestionInfo);
				intent.putExtra("answer", answer);
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mAnswerList.size();
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
}
