/*
 * Binds a RecyclerView list of Recommend items into rows of the item_order_recommend layout, each
 * titled with the recommend string and the item's name. bindRecommend resets the row and returns
 * early when the Recommend has no Order. Otherwise it applies the state-code, photo, rprepay and
 * getApplyInfo2 checks in that order, with later checks overriding earlier ones. Each holder's
 * RecommendCountdown writes a day/hour/minute/second countdown into the state view. The deadlines
 * map, shared by all binds, fixes each Order's countdown end at its first bind, so scrolling a row
 * away and back does not restart the count.
 */
package com.vallelin.work.activity.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.Photo;
import com.vallelin.work.model.Recommend;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Recommend> recommends;
    /**
     * Keyed by object identity, not equals: a rebind of the same Order instance finds its end,
     * while a different instance with equal fields gets its own. Values are
     * SystemClock.elapsedRealtime() millis, which keep counting through sleep and do not move when
     * the wall clock changes.
     */
    private final Map<Order, Long> deadlines = new IdentityHashMap<>();

    /**
     * Looks up the row's views once per inflated view. countDown is the timer now writing into
     * this row's state, or null; bindRecommend keeps at most one per holder.
     */
    public class RecommendViewHolder extends RecyclerView.ViewHolder {
        public TextView company;
        public TextView state;
        public TextView money;
        public TextView yuan;
        public TextView info;
        public TextView apply;
        public TextView punch;
        public TextView photo;
        public RecommendCountdown countDown;

        public RecommendViewHolder(View view) {
            super(view);
            company = (TextView) view.findViewById(R.id.company);
            state = (TextView) view.findViewById(R.id.state);
            money = (TextView) view.findViewById(R.id.money);
            yuan = (TextView) view.findViewById(R.id.yuan);
            info = (TextView) view.findViewById(R.id.info);
            apply = (TextView) view.findViewById(R.id.apply);
            punch = (TextView) view.findViewById(R.id.punch);
            photo = (TextView) view.findViewById(R.id.photo);
        }
    }

    /**
     * Created on the UI thread in bindRecommend, so its callbacks run there and may set view text.
     * setHolder must be called before start(), since both callbacks use holder.
     */
    class RecommendCountdown extends CountDownTimer {

        RecommendViewHolder holder;

        public RecommendCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setHolder(RecommendViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stops once the screen showing the list is closing, so the timer no longer holds the
            // holder, its views and the context until it ends.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                cancel();
                return;
            }
            // Truncates to whole seconds, e.g. 3,725,900 ms gives 3725 s, which is 0 days, 1 hour,
            // 2 minutes and 5 seconds and prints as 0天01时02分05秒.
            long second = millisUntilFinished / 1000;

            long sec = second % 60;
            long min = second / 60 % 60;
            long hour = second / 3600 % 24;
            long day = second / 3600 / 24;

            // Days are unpadded; hours, minutes and seconds are padded to two digits.
            String text = day + "天"
                    + (hour < 10 ? "0" + hour : String.valueOf(hour)) + "时"
                    + (min < 10 ? "0" + min : String.valueOf(min)) + "分"
                    + (sec < 10 ? "0" + sec : String.valueOf(sec)) + "秒";
            holder.state.setText(text);
        }

        @Override
        public void onFinish() {
                // Only the countdown text is cleared; info and the amount stay as bound.
                holder.state.setText("");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because every holder this adapter gets comes from createHolder.
        bindRecommend((RecommendViewHolder) viewHolder, position);
    }

    @Override
    public long getItemId(int position) {
        // Keeps the base implementation, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The second argument is RecyclerView's view type; every row uses the same layout, so it
        // is ignored.
        return createHolder(viewGroup, position);
    }

    public RecommendAdapter(Context context, List<Recommend> recommends) {
        this.context = context;
        this.recommends = recommends;
    }

    public RecommendViewHolder createHolder(ViewGroup viewGroup, int position) {
        // Inflating against the parent without attaching gives the row the parent's layout params;
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_recommend, viewGroup, false);
        return new RecommendViewHolder(view);
    }

    public void bindRecommend(final RecommendViewHolder holder, int position) {
        // getOrder() may be null; that case ends the bind early below.
        final Recommend recommend = recommends.get(position);
        final Order order = recommend.getOrder();

        //停止倒计时
        if (holder.countDown != null) {
            // A recycled holder may still run the previous item's timer, which would otherwise
            // keep overwriting this row's state.
            holder.countDown.cancel();
            holder.countDown = null;
        }

        // Resets visibility and the photo listener so a recycled row shows nothing from its
        // previous item.
        holder.apply.setVisibility(View.GONE);
        holder.punch.setVisibility(View.GONE);
        holder.photo.setVisibility(View.GONE);
        holder.photo.setOnClickListener(null);
        //初始化
        holder.state.setText("");
        holder.info.setText("");
        // Default colours are main4 for state and amount and gray_666 for info; later branches
        // replace them.
        holder.state.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.money.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.info.setTextColor(ContextCompat.getColor(context, R.color.gray_666));

        String name = context.getString(R.string.recommend) + " · " + recommend.getName();
        holder.company.setText(name);

        //未投递
        if (order == null) {
            // With no Order the row shows a grey 0 and the not-delivered texts, then stops; the
            // resets above already hid photo and apply, and no timer is started.
            holder.money.setText("0");
            String info = context.getString(R.string.not_deliver);
            holder.state.setText(info);
            holder.info.setText(context.getString(R.string.friend_not_deliver));
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            return;
        }

        final DecimalFormat formatter = new DecimalFormat("0.##");
        // The amount is the order money, replaced by the fee money when that is positive; 0.##
        // shows 12.0 as 12 and 12.5 as 12.5.
        holder.money.setText(formatter.format(order.getMoney()));
        if(order.getFeemoney()>0){
            holder.money.setText(formatter.format(order.getFeemoney()));
        }
        final int state = order.getState();
        final long timel = order.getInterval();
        // At most one state branch runs, and each of the first three greys out the amount; other
        // codes, and 6 without time left, keep the defaults and an empty state.
        if (state == 4 || state == 5 || state == 7 || state==8) {
            holder.state.setText(context.getString(R.string.cannot_apply));
            holder.info.setText(context.getString(R.string.not_satisfy));
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if (state == 0 || state == 1 || state == 2) {
            final String info = context.getString(R.string.friend_not_entry);
            holder.state.setText(context.getString(R.string.not_entry));
            holder.info.setText(info);
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if (state == 3) {
            holder.state.setText(context.getString(R.string.wait_for_entry));
            holder.info.setText(context.getString(R.string.ensure_friend_entry));
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if (state == 6 && timel>0) {
            // The interval is in seconds. The timer runs only for state 6 with time left. It counts
            // down to the end set at the order's first bind, so a rebind keeps the time left, and
            // once that end has passed the timer finishes at once.
            Long end = deadlines.get(order);
            // For example, a first bind at elapsed 1,000,000 ms with interval 120 stores
            // 1,120,000; a rebind at 1,050,000 starts a 70,000 ms timer.
            if (end == null) {
                end = SystemClock.elapsedRealtime() + timel * 1000;
                deadlines.put(order, end);
            }
            holder.countDown = new RecommendCountdown(end - SystemClock.elapsedRealtime(), 1000);
            holder.countDown.setHolder(holder);
            holder.countDown.start();

            // Needs getJobInfo() and its company info to be non-null. The shortname is appended to
            // the friend_entry text, then any {money} in the result gets the formatted order
            // money, not the fee money.
            String money = context.getString(R.string.friend_entry) + order.getJobInfo().getCompanyinfo().getShortname();
            String info = money.replace("{money}", formatter.format(order.getMoney()));
            holder.info.setText(info);
        }

        // 图片
        List<Photo> rplist = order.getRphotoList();
        // The reset above hid the button and cleared its listener, so only orders with a non-empty
        // photo list show it.
        if(rplist!=null && rplist.size()>0){
            holder.photo.setVisibility(View.VISIBLE);
            // The URLs are copied into a final list the listener captures, so a click sends them
            // as they were at bind time.
            final ArrayList<String> urls = new ArrayList<>();
            for (int i=0; i<rplist.size(); i++){
                urls.add(rplist.get(i).getUrl());
            }
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NEW_TASK lets the start work when the adapter's context is not an Activity.
                    Intent intent=new Intent(context,PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList",urls);
                    intent.putExtra("copy", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }

        //初始化
        holder.apply.setBackgroundResource(R.drawable.shape_main_circle);
        // The apply button's default look, and a click that opens MyReceiveActivity, are set on
        // every bind; the checks below may replace them.
        holder.apply.setTextColor(ContextCompat.getColor(context, R.color.main2));
        holder.apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyReceiveActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        //待领取
        if (order.getRprepay() > 0) {
            // A positive rprepay clears the state text, shows apply and stops any countdown so the
            // timer cannot refill state; the amount stays the money or fee money set above.
            String money = context.getString(R.string.recommend_receive);
            holder.state.setText("");
            holder.info.setText(money);
            holder.apply.setVisibility(View.VISIBLE);

            if (holder.countDown != null) {
                holder.countDown.cancel();
                holder.countDown = null;
            }
        }

        //审核中 被拒 已支付
        if(order.getApplyInfo2() != null && !TextUtils.isEmpty(order.getApplyInfo2().getOrdid())){
            // Runs last, so it overrides the state branches and the rprepay block; any timer is
            // stopped first.
            if (holder.countDown != null) {
                holder.countDown.cancel();
                holder.countDown = null;
            }
            final int applyState = order.getApplyInfo2().getState();
            // Status 1 greys out apply and turns its click into a toast; whether apply is visible
            // still depends on the rprepay check.
            if (applyState==1) {
                holder.apply.setBackgroundResource(R.drawable.shape_unable_circle);
                holder.apply.setTextColor(ContextCompat.getColor(context, R.color.white));
                String info = context.getString(R.string.checking);
                holder.state.setText(info);
                holder.info.setText(context.getString(R.string.check_for_recommend_apply));
                holder.apply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, context.getString(R.string.check_for_recommend_apply), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (applyState == 2 && !TextUtils.isEmpty(order.getApplyInfo2().getReason())) {
                // With an empty reason, no status branch runs and the earlier texts remain.
                String info = context.getString(R.string.reject_reason) + order.getApplyInfo2().getReason();
                String money = context.getString(R.string.apply_reject);
                holder.state.setText(money);
                holder.info.setTextColor(ContextCompat.getColor(context, R.color.main4));
                holder.info.setText(info);
            } else if (applyState == 3 && order.getApplyInfo2().getMoney() > 0) {
                // Only a positive paid amount turns state, amount and info green.
                String money = context.getString(R.string.has_pay);
                holder.state.setText(money);
                holder.info.setText(context.getString(R.string.recommend_paid));
                holder.state.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.money.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.info.setTextColor(ContextCompat.getColor(context, R.color.green));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list's current size, so the row count follows the list passed to the
        // constructor.
        return recommends.size();
    }

}
