/*
 * Binds Recommend entries into item_subsidy rows, showing the recommended friend's name, the
 * order's money and a state/info pair chosen from the order state and its reward-application flag.
 * For state 6 with a positive interval, a deadline is fixed the first time that Order is bound and
 * kept in an identity map, so a later rebind resumes the same countdown instead of restarting it.
 * The inner TimeCount timer writes a day/hour/minute/second clock into the state text on each tick
 * and keeps the apply button disabled until it finishes. Every bind stops a timer left on a
 * recycled holder before the row is reused.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.user.BankInfoActivity;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.Recommend;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MyRecommendAdapter extends RecyclerView.Adapter<MyRecommendAdapter.ViewHolder> {

    private List<Recommend> mRecommendList;
    private Context mContext;
    /**
     * Keyed by object identity, so two orders that compare equal still get separate deadlines, and
     * a deadline lasts as long as the same Order instance is bound again.
     */
    private final Map<Order, Long> mDeadlines = new IdentityHashMap<>();

    public MyRecommendAdapter(Context context, List<Recommend> recommendList) {
        mContext = context;
        mRecommendList = recommendList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView company, state, money, info, apply, punch;
        public TimeCount timeCount;

        public ViewHolder(View view) {
            super(view);
            company = (TextView) view.findViewById(R.id.company);
            state = (TextView) view.findViewById(R.id.state);
            money = (TextView) view.findViewById(R.id.money);
            info = (TextView) view.findViewById(R.id.info);
            apply = (TextView) view.findViewById(R.id.apply);
            punch = (TextView) view.findViewById(R.id.punch);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_subsidy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Recommend recommend = mRecommendList.get(position);
        final Order order = recommend.getOrder();
        // cancel stops further ticks but does not call onFinish, so onFinish is called by hand to
        // clear the clock and restore the apply button before the holder shows another order.
        if (holder.timeCount != null) {
            holder.timeCount.cancel();
            holder.timeCount.onFinish();
            holder.timeCount = null;
        }
        // Both buttons start hidden on every bind; only some state branches show apply again, and
        // punch is never made visible in this adapter.
        holder.apply.setVisibility(View.GONE);
        holder.punch.setVisibility(View.GONE);
        String text = mContext.getString(R.string.recommend) + " · " + recommend.getName();
        holder.company.setText(text);
        // A recommendation without an order means the friend has not delivered yet, so money shows
        // zero.
        if (order == null) {
            holder.money.setText("0");
            holder.state.setText(mContext.getString(R.string.not_deliver));
            holder.info.setText(mContext.getString(R.string.friend_not_deliver));
            holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
        } else {
            holder.money.setText(String.valueOf(order.getMoney()));
            int status = order.getState();
            int rapply = order.getRapply();
            long limit = order.getInterval();
            // States 4, 5 and 7 show cannot-apply in red, 0 to 2 not entered, 3 waiting for entry,
            // 6 the reward flow, and any other value falls back to cannot-apply in the light
            // color.
            if (status == 4 || status == 5 || status == 7) {
                holder.state.setText(mContext.getString(R.string.cannot_apply));
                holder.info.setText(mContext.getString(R.string.not_satisfy));
                holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if (status == 0 || status == 1 || status == 2) {
                String friend = mContext.getString(R.string.friend_not_entry);
                holder.state.setText(mContext.getString(R.string.not_entry));
                holder.info.setText(friend);
                holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
            } else if (status == 3) {
                holder.state.setText(mContext.getString(R.string.wait_for_entry));
                holder.info.setText(mContext.getString(R.string.ensure_entry));
                holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
            } else if (status == 6) {
                long remaining = 0;
                // The interval is in seconds and is turned into milliseconds against
                // elapsedRealtime, which is unaffected by wall-clock changes. For example an
                // interval of 90 first bound at 10,000 ms gives a deadline of 100,000; rebinding
                // at 40,000 leaves 60,000 ms, shown as 0天00时01分00秒.
                if (limit > 0) {
                    Long deadline = mDeadlines.get(order);
                    if (deadline == null) {
                        deadline = SystemClock.elapsedRealtime() + limit * 1000;
                        mDeadlines.put(order, deadline);
                    }
                    remaining = deadline - SystemClock.elapsedRealtime();
                }
                // While time remains the apply button is shown but each tick keeps it disabled; a
                // zero or negative interval skips straight to the application-flag branch.
                if (remaining > 0) {
                    holder.timeCount = new TimeCount(remaining, 1000);
                    holder.timeCount.setHolder(holder);
                    holder.timeCount.start();
                    String friend = mContext.getString(R.string.friend_entry) + order.getCompanyname() +
                            "\n" + mContext.getString(R.string.recommend_money);
                    // The recommend_money text carries a {money} placeholder that is filled with
                    // the order's money.
                    friend = friend.replace("{money}", String.valueOf(order.getMoney()));
                    holder.info.setText(friend);
                    holder.apply.setVisibility(View.VISIBLE);
                } else {
                    // After the countdown, rapply 1 means applied, 2 approved and waiting for
                    // payment, 3 paid, and any other value shows the apply button with an empty
                    // state.
                    if (rapply == 1) {
                        holder.state.setText(mContext.getString(R.string.has_apply));
                        holder.info.setText(mContext.getString(R.string.check_for_recommend_apply));
                    } else if (rapply == 2) {
                        holder.state.setText(mContext.getString(R.string.wait_for_pay));
                        holder.info.setText(mContext.getString(R.string.recommend_apply_pass));
                    } else if (rapply == 3) {
                        holder.state.setText(mContext.getString(R.string.has_pay));
                        holder.info.setText(mContext.getString(R.string.recommend_paid));
                    } else {
                        holder.state.setText("");
                        holder.info.setText(mContext.getString(R.string.recommend_receive));
                        holder.apply.setVisibility(View.VISIBLE);
                    }
                    holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
                }
            } else {
                holder.state.setText(mContext.getString(R.string.cannot_apply));
                holder.info.setText(mContext.getString(R.string.not_satisfy));
                holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
            }

            // The listener is set for every row with an order, even when the apply button stays
            // hidden.
            holder.apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BankInfoActivity.class);
                    intent.putExtra("ordid", order.getOrdid());
                    intent.putExtra("type", 2);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mRecommendList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * An inner rather than static class, so the tick and finish handlers can read mContext;
     * setHolder must be called before start because both handlers dereference holder.
     */
    class TimeCount extends CountDownTimer {
        ViewHolder holder;

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        /**
         * The disabled look is reapplied on each tick. For 90,061,000 ms remaining: sec 90061,
         * second 1, minute 1501 % 60 = 1, hour 25 % 24 = 1, day 25 / 24 = 1, giving 1天01时01分01秒;
         * only day is not zero-padded.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            holder.apply.setBackgroundResource(R.drawable.button_unable);
            holder.apply.setClickable(false);
            holder.apply.setEnabled(false);
            holder.apply.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            long sec = millisUntilFinished / 1000;
            long second = sec % 60;
            long minute = (sec / 60) % 60;
            long hour = (sec / 3600) % 24;
            long day = (sec / 3600) / 24;
            String clock;
            String hh, mm, ss;
            if (hour < 10) {
                hh = "0" + hour;
            } else {
                hh = String.valueOf(hour);
            }
            if (minute < 10) {
                mm = "0" + minute;
            } else {
                mm = String.valueOf(minute);
            }
            if (second < 10) {
                ss = "0" + second;
            } else {
                ss = String.valueOf(second);
            }
            clock = day + "天" + hh + "时" + mm + "分" + ss + "秒";
            holder.state.setText(clock);
        }

        /**
         * Restores the enabled button and clears the clock; the text for the application flag
         * appears only when the row is bound again.
         */
        @Override
        public void onFinish() {
            holder.state.setText("");
            holder.apply.setClickable(true);
            holder.apply.setEnabled(true);
            holder.apply.setBackgroundResource(R.drawable.button_selector_main);
            holder.apply.setTextColor(ContextCompat.getColor(mContext, R.color.main2));
        }
    }
}
