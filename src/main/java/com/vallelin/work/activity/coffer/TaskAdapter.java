/*
 * Shows a list of coffer tasks: each row gets a title, a gold amount, a status line, an icon and
 * an intro panel that expands when the row is tapped. Each bind resets the row to its collapsed
 * state and attaches a click listener with its own expanded flag. The listener fills the intro
 * text and an optional jump link when the row expands. For some type codes the link opens another
 * activity. All rows read from the same task list and context given to the constructor.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.content.res.ColorStateList;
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

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    /**
     * Kept by reference; getItemCount and every bind read this same list, so changes to it show
     * only after the adapter is notified.
     */
    private List<CofferTask> mTaskList;
    /**
     * Used for inflating rows, reading strings and colours, and starting the jump activities.
     */
    private Context mContext;

    public TaskAdapter(List<CofferTask> taskList, Context context) {
        mTaskList = taskList;
        mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layoutItem;
        public ImageView ivPic;
        public TextView tvTitle, tvGold, tvStatus, tvTaskIntro,tvJump;
        public LinearLayout layoutTaskIntro;
        public IconTextView tvMore;
        private ColorStateList defaultStatusColors;

        public ViewHolder(View itemView) {
            super(itemView);
            layoutItem = (RelativeLayout) itemView.findViewById(R.id.layout_item);
            ivPic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvGold = (TextView) itemView.findViewById(R.id.tv_gold);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_state);
            // Captured before any bind changes the colour, so a recycled holder can restore the
            // layout's original status colour in the no-limit branch after showing gray or orange.
            defaultStatusColors = tvStatus.getTextColors();
            layoutTaskIntro = (LinearLayout) itemView.findViewById(R.id.layout_task_intro);
            tvTaskIntro = (TextView) itemView.findViewById(R.id.tv_task_intro);
            tvJump = (TextView) itemView.findViewById(R.id.jump);
            tvMore = (IconTextView) itemView.findViewById(R.id.tv_more);
        }
    }

    @Override
    public TaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_coffer_task, parent, false);
        return new TaskAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TaskAdapter.ViewHolder holder, int position) {

        final CofferTask task = mTaskList.get(position);
        holder.tvTitle.setText(task.getTitle());
        holder.tvGold.setText(task.getGoldnum());
        // A maxnum of -1 means no limit, so no count is shown.
        if (task.getMaxnum() == -1) {
            holder.tvStatus.setText(mContext.getString(R.string.no_upper_limit));
            holder.tvStatus.setTextColor(holder.defaultStatusColors);
        } else if (task.getMaxnum() == task.getNum()) {
            holder.tvStatus.setText(mContext.getString(R.string.finished));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
        } else {
            String str = mContext.getString(R.string.task_status);
            str = str.replace("{num}", String.valueOf(task.getNum()));
            str = str.replace("{maxnum}", String.valueOf(task.getMaxnum()));
            holder.tvStatus.setText(str);
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
        }

        // Type codes not listed here set no image, so the view keeps whatever it last showed.
        if (task.getType() == 1102) {
            holder.ivPic.setImageResource(R.drawable.coffer_task_delive_job);
        } else if (task.getType() == 1103) {
            holder.ivPic.setImageResource(R.drawable.coffer_task_share);
        } else if (task.getType() == 1106) {
            holder.ivPic.setImageResource(R.drawable.coffer_task_invite);
        } else if (task.getType() == 1104 || task.getType() == 1107 || task.getType() == 1108) {
            holder.ivPic.setImageResource(R.drawable.coffer_task_fourm);
        }

        holder.tvMore.setText(mContext.getString(R.string.ico_more));
        // Every bind collapses the intro, because the holder may come from a row that was
        // expanded.
        holder.layoutTaskIntro.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // Starts true to match the collapsed state just set; each bind makes a new listener,
            // so the flag belongs to that bind only.
            boolean flag = true;

            @Override
            public void onClick(View v) {
                // Reads the holder's current position rather than the bind-time one, so the text
                // comes from the item the row shows now.
                int position = holder.getAdapterPosition();
                if (flag) {
                    flag = false;
                    holder.tvMore.setText(mContext.getString(R.string.ico_pack_up));
                    holder.layoutTaskIntro.setVisibility(View.VISIBLE);
                    holder.tvTaskIntro.setText(mTaskList.get(position).getTaskIntro());
                    if (!TextUtils.isEmpty(mTaskList.get(position).getJump())) {
                        holder.tvJump.setVisibility(View.VISIBLE);
                        holder.tvJump.setText(mTaskList.get(position).getJump());
                        // Clears any listener left from an earlier expansion, so a type without a
                        // target gets a link that does nothing when tapped.
                        holder.tvJump.setOnClickListener(null);
                        if (mTaskList.get(position).getType()==1102) {
                            holder.tvJump.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContext.startActivity(new Intent(mContext, JobFilterActivity.class));
                                }
                            });
                        }
                        if (mTaskList.get(position).getType()==1104) {
                            holder.tvJump.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContext.startActivity(new Intent(mContext, PostPublishActivity.class));
                                }
                            });
                        }
                        if (mTaskList.get(position).getType()==1106) {
                            holder.tvJump.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContext.startActivity(new Intent(mContext, InviteActivity.class));
                                }
                            });
                        }
                    } else {
                        holder.tvJump.setVisibility(View.GONE);
                    }
                } else {
                    // The second tap collapses the row; the intro text stays set but hidden until
                    // the next expansion overwrites it.
                    flag = true;
                    holder.tvMore.setText(mContext.getString(R.string.ico_more));
                    holder.layoutTaskIntro.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTaskList.size();
    }

}
