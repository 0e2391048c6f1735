/*
 * Shows coffer tasks as expandable RecyclerView rows. Each row shows the title, the gold reward, a
 * progress state and an icon chosen by task type. Tapping a row toggles an intro panel that can
 * hold a jump button leading to another screen. onBindViewHolder resets the row to collapsed and
 * installs a fresh click listener that keeps its own expansion flag. The expanded content is read
 * from the list at the holder's adapter position when the tap happens, not when the row was bound.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PostPublishActivity;
import com.vallelin.work.activity.invite.InviteActivity;
import com.vallelin.work.activity.job.JobFilterActivity;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.CofferTask;

import java.util.List;

public class CofferTaskAdapter extends RecyclerView.Adapter<CofferTaskAdapter.CofferTaskViewHolder> {

	private List<CofferTask> tasks;
	private Context context;

	public CofferTaskAdapter(List<CofferTask> tasks, Context context) {
		this.tasks = tasks;
		this.context = context;
	}

	public class CofferTaskViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout itemLayout;
		public ImageView picture;
		public TextView title;
		public TextView gold;
		public TextView state;
		public LinearLayout introLayout;
		public TextView intro;
		public TextView jump;
		public IconTextView more;
		/**
		 * These are the state text colors from the inflated layout, captured once per holder. The
		 * unlimited case restores them after an earlier bind of the same holder set the text
		 * orange or gray.
		 */
		public ColorStateList stateColors;

		public CofferTaskViewHolder(View v) {
			super(v);
			itemLayout = (RelativeLayout) v.findViewById(R.id.layout_item);
			picture = (ImageView) v.findViewById(R.id.iv_pic);
			title = (TextView) v.findViewById(R.id.tv_title);
			gold = (TextView) v.findViewById(R.id.tv_gold);
			state = (TextView) v.findViewById(R.id.tv_state);
			stateColors = state.getTextColors();
			introLayout = (LinearLayout) v.findViewById(R.id.layout_task_intro);
			intro = (TextView) v.findViewById(R.id.tv_task_intro);
			jump = (TextView) v.findViewById(R.id.jump);
			more = (IconTextView) v.findViewById(R.id.tv_more);
		}
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public CofferTaskAdapter.CofferTaskViewHolder onCreateViewHolder(ViewGroup parent,
	                                                                int viewType) {
		// inflate the item Layout
		View v = LayoutInflater.from(context).inflate(R.layout.item_coffer_task, parent,
				false);

		CofferTaskViewHolder holder = new CofferTaskViewHolder(v);

		return holder;
	}

	/**
	 * Replace the contents of a view (invoked by the layout manager)
	 */
	@Override
	public void onBindViewHolder(final CofferTaskAdapter.CofferTaskViewHolder holder,
	                             int position) {
		final CofferTask task = tasks.get(position);

		holder.title.setText(task.getTitle());

		holder.gold.setText(task.getGoldnum());

		// A maxnum of -1 shows "no upper limit" in the layout's original color. A num equal to
		// maxnum shows "finished" in gray. Anything else shows progress: for example, num 2 and
		// maxnum 5 fill task_status's {num} and {maxnum} placeholders with 2 and 5, shown in
		// orange.
		if (task.getMaxnum() == -1) {
			holder.state.setText(context.getString(R.string.no_upper_limit));
			holder.state.setTextColor(holder.stateColors);
		} else if (task.getMaxnum() == task.getNum()) {
			holder.state.setText(context.getString(R.string.finished));
			holder.state.setTextColor(ContextCompat.getColor(context,
					R.color.gray_999));
		} else {
			String st = context.getString(R.string.task_status).replace("{num}", String.valueOf(task.getNum()))
					.replace("{maxnum}", String.valueOf(task.getMaxnum()));
			holder.state.setText(st);
			holder.state.setTextColor(ContextCompat.getColor(context,
					R.color.orange));
		}

		if (task.getType() == 1102)
			holder.picture.setImageResource(R.drawable.coffer_task_delive_job);
		else if (task.getType() == 1103)
			holder.picture.setImageResource(R.drawable.coffer_task_share);
		else if (task.getType() == 1106)
			holder.picture.setImageResource(R.drawable.coffer_task_invite);
		else if (task.getType() == 1104
				|| task.getType() == 1107
				|| task.getType() == 1108)
			holder.picture.setImageResource(R.drawable.coffer_task_fourm);

		// Every bind starts the row collapsed, which matches the initial value of the new
		// listener's collapsed flag.
		holder.more.setText(context.getString(R.string.ico_more));
		holder.introLayout.setVisibility(View.GONE);

		// A new listener replaces the old one on each bind, so expansion state never carries over
		// from the task this holder showed before.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			// This flag belongs to this listener alone and flips on every tap, alternating between
			// the expand and collapse branches.
			boolean collapsed = true;

			@Override
			public void onClick(View v) {
				// The position is looked up when the tap happens, so it follows the holder even if
				// items moved after the bind.
				int position = holder.getAdapterPosition();
				if(collapsed){
					collapsed = false;
					holder.more.setText(context.getString(R.string.ico_pack_up));
					holder.introLayout.setVisibility(View.VISIBLE); //展开任务说明
					holder.intro.setText(tasks.get(position).getTaskIntro()); //切换任务说明

					// TextUtils.isEmpty treats both null and "" as empty. In either case the jump
					// button is hidden; otherwise it shows the jump text as its label.
					if(!TextUtils.isEmpty(tasks.get(position).getJump())){ //跳转按钮
						holder.jump.setVisibility(View.VISIBLE);
						holder.jump.setText(tasks.get(position).getJump());

						// Only types 1102, 1104 and 1106 get a jump target. The listener is cleared
						// and set again each time the item expands.
						holder.jump.setOnClickListener(null);
						if (tasks.get(position).getType() == 1102){ //跳转职位筛选
							holder.jump.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									context.startActivity(new Intent(context, JobFilterActivity.class));
								}
							});
						}


						if (tasks.get(position).getType() == 1104){ //跳转发布贴子
							holder.jump.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									context.startActivity(new Intent(context, PostPublishActivity.class));
								}
							});
						}

						if (tasks.get(position).getType() == 1106){ //邀请
							holder.jump.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									context.startActivity(new Intent(context, InviteActivity.class));
								}
							});
						}

					}else {
						holder.jump.setVisibility(View.GONE);
					}
				}else {
					// Collapsing only hides the panel and swaps the icon back. The intro and jump
					// text stay as they are and are rewritten on the next expansion.
					collapsed = true;

					holder.more.setText(context.getString(R.string.ico_more));
					holder.introLayout.setVisibility(View.GONE);
				}

			}
		});

	}

	@Override
	public int getItemCount() {
		return tasks.size();
	}

}
