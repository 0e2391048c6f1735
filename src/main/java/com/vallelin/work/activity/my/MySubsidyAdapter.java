/*
 * Binds subsidy orders into item_subsidy cards. Only the first row can show an active state. If
 * its order is unapplied and still within its punch days, it shows a punch button and a tap opens
 * PunchDialog. If its order is unapplied and has an interval, a TimeCount shows the time left and
 * keeps the apply button disabled until the countdown finishes. Every other row shows its apply
 * status, and when none is set, an enabled apply button that opens BankInfoActivity. mDeadlines
 * fixes each countdown's end per Order object, so that end survives rebinds of the same object.
 */
package com.vallelin.work.activity.my;

import android.app.Activity;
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
import com.vallelin.work.custom.PunchDialog;
import com.vallelin.work.model.Order;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MySubsidyAdapter extends RecyclerView.Adapter<MySubsidyAdapter.ViewHolder> {

    private Context mContext;
    private List<Order> mOrderList;
    /**
     * Keyed by object identity rather than equals. An Order object replaced by the activity's
     * refresh therefore gets a new deadline at its next bind.
     */
    private final Map<Order, Long> mDeadlines = new IdentityHashMap<>();

    public MySubsidyAdapter(Context context, List<Order> orderList) {
        mContext = context;
        mOrderList = orderList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_subsidy, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MySubsidyAdapter.ViewHolder holder, int position) {
        final Order order = mOrderList.get(position);

        String company_str = mContext.getString(R.string.subsidy) +" · "+ order.getCompanyname();
        holder.company.setText(company_str);
        holder.money.setText(String.valueOf(order.getMoney()));

        int apply = order.getApply();
        // Cancels the countdown left on a recycled holder, so the old timer stops writing into a
        // view now bound to another order, and restores the apply button it had disabled.
        if (null!=holder.timeCount) {
            holder.timeCount.cancel();
            holder.timeCount.onFinish();
            holder.timeCount = null;
        }

        // Both buttons are hidden first, so each branch below shows only the ones it needs.
        holder.punch.setVisibility(View.GONE);
        holder.apply.setVisibility(View.GONE);
        // For example, with day 5 and punchday 2, the state reads the punched count 2 and the
        // remaining count 3, separated by full-width spaces.
        if (position==0 && order.getDay()>0 && order.getPunchday()<order.getDay() && apply==0) {
            //需要打卡
            String punch_str = mContext.getString(R.string.punch_day).replace("{day}", String.valueOf(order.getPunchday()));
            punch_str += "　　";
            punch_str += mContext.getString(R.string.need_punch_day).replace("{day}", String.valueOf(order.getDay()-order.getPunchday()));
            holder.state.setText(punch_str);

            String subsidy_info = mContext.getString(R.string.has_deliver)+order.getCompanyname()+"，"+order.getSubsidydesc();
            holder.info.setText(subsidy_info);

            if (order.isPunch()) {
                //今日已打卡
                holder.punch.setText(mContext.getString(R.string.has_punched_today));
                holder.punch.setBackgroundResource(R.drawable.button_unable);
            } else {
                //今日未打卡
                holder.punch.setText(mContext.getString(R.string.punch_in));
                holder.punch.setBackgroundResource(R.drawable.button_selector_main);
            }
            holder.punch.setVisibility(View.VISIBLE);

        }else if (position==0 && order.getInterval()>0 && apply==0) {
            // The interval is in seconds, and CountDownTimer takes milliseconds. The timer ticks
            // once per second. It counts down to the end set at the order's first bind, so a rebind
            // keeps the time left, and once that end has passed the timer finishes at once.
            Long deadline = mDeadlines.get(order);
            if (deadline == null) {
                deadline = SystemClock.elapsedRealtime() + order.getInterval() * 1000;
                mDeadlines.put(order, deadline);
            }
            holder.timeCount = new TimeCount(deadline - SystemClock.elapsedRealtime(), 1000);
            holder.timeCount.setHolder(holder);
            holder.timeCount.start();

            String subsidy_info = mContext.getString(R.string.has_deliver)+order.getCompanyname()+"，"+order.getSubsidydesc();
            holder.info.setText(subsidy_info);

            holder.apply.setVisibility(View.VISIBLE);

        }else {
            // Apply values 1, 2 and 3 select the matching status texts. Any other value, including
            // 0 on rows after the first, shows the apply button.
            if (apply==1) {
                holder.state.setText(mContext.getString(R.string.has_apply));
                holder.info.setText(mContext.getString(R.string.check_for_subsidy_apply));
            }else if (apply==2) {
                holder.state.setText(mContext.getString(R.string.wait_for_pay));
                holder.info.setText(mContext.getString(R.string.subsidy_apply_pass));
            }else if (apply==3) {
                holder.state.setText(mContext.getString(R.string.has_pay));
                holder.info.setText(mContext.getString(R.string.subsidy_paid));
            }else {
                holder.state.setText("");
                holder.info.setText(mContext.getString(R.string.subsidy_receive));
                holder.apply.setVisibility(View.VISIBLE);
            }
        }

        // The state colour is set on every bind, whichever branch ran.
        holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.light));
        // The apply listener is set on every bind, even when the button is hidden. It opens
        // BankInfoActivity with the order id and type 1.
        holder.apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, BankInfoActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                intent.putExtra("type", 1);
                mContext.startActivity(intent);
            }
        });

        // Only the first row of an unapplied order with a punch period opens the punch dialog.
        // Other rows clear the listener, so a recycled view does not keep a stale one.
        if (position==0 && order.getDay()>0 && apply==0) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //打开打卡提示框
                    PunchDialog punchDialog = new PunchDialog(mContext, order);
                    punchDialog.show();
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mOrderList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView company;
        public TextView state;
        public TextView money;
        public TextView info;
        public TextView apply;
        public TextView punch;
        /**
         * The countdown currently writing into this holder. It is null when the row has none.
         */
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

    /**
     * Drives the countdown text and the apply button of one holder. setHolder must be called
     * before start, because both callbacks dereference holder.
     */
    class TimeCount extends CountDownTimer {
        ViewHolder holder;

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        public void setHolder(ViewHolder thisHolder) {
            holder = thisHolder;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stops once the screen showing the list is closing, so the timer no longer holds the
            // holder and the context for the rest of its interval.
            if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                cancel();
                return;
            }
            // The apply button is disabled again on every tick, so it stays unusable for the whole
            // countdown.
            holder.apply.setBackgroundResource(R.drawable.button_unable);
            holder.apply.setClickable(false);
            holder.apply.setEnabled(false);
            holder.apply.setTextColor(ContextCompat.getColor(mContext, R.color.white));

            // The remaining time is truncated to whole seconds and split into days, hours, minutes
            // and seconds. For example, 90061 s gives 1 day, 1 h, 1 min and 1 s, shown as
            // "1天01时01分01秒". Hours, minutes and seconds are padded to two digits, and days are not
            // padded.
            long time = millisUntilFinished/1000;
            long s = time % 60;
            long m = time / 60 % 60;
            long h = time / 3600 % 24;
            long d = time / 3600 / 24;

            String h_str, m_str, s_str;
            if (h<10) {
                h_str = "0" + h;
            } else {
                h_str = String.valueOf(h);
            }
            if (m<10) {
                m_str = "0" + m;
            } else {
                m_str = String.valueOf(m);
            }
            if (s<10) {
                s_str = "0" + s;
            } else {
                s_str = String.valueOf(s);
            }
            String txt = d +"天"+ h_str + "时" + m_str + "分" + s_str + "秒";

            holder.state.setText(txt);

        }

        @Override
        public void onFinish() {
            // Runs when the countdown ends, and is also called directly by onBindViewHolder after
            // a cancel. It clears the text and restores the apply button's enabled state and look.
            holder.state.setText("");
            holder.apply.setClickable(true);
            holder.apply.setEnabled(true);
            holder.apply.setBackgroundResource(R.drawable.button_selector_main);
            holder.apply.setTextColor(ContextCompat.getColor(mContext, R.color.main2));
        }

    }
}
