/*
 * Binds a RecyclerView list of Order items into rows of the item_order_recommend layout, each
 * titled with the proxy string and the order name. onCreateViewHolder and onBindViewHolder hand
 * off to createHolder and bindOrder. bindOrder first resets every view it touches, then runs a
 * series of checks: state code, photos, pprepay and getApplyInfo3. Each later check overrides the
 * text, colours, visibility and apply click action set by the earlier ones. Each holder owns at
 * most one OrderCountdown, which writes a day/hour/minute/second countdown into the state view;
 * bindOrder cancels the old timer before reuse and starts a new one only for state 6 with a
 * positive interval.
 */
package com.vallelin.work.activity.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderRecommendAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The list is kept as given; getItemCount and bindOrder read it on each call, so the caller
     * must notify the adapter after changing it.
     */
    private List<Order> orders;

    /**
     * Looks up the row's TextViews once per inflated view, so binds don't repeat findViewById.
     * half is shown when there is no fee money and hidden when a figure goes into money.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView company;
        public TextView state;
        public TextView money;
        public TextView yuan;
        public TextView half;
        public TextView info;
        public TextView apply;
        public TextView punch;
        public TextView photo;
        /**
         * The timer currently writing into this row's state view, or null; bindOrder clears it
         * before each bind and in every later check that must not show a countdown.
         */
        public OrderCountdown countDown;

        public OrderViewHolder(View view) {
            super(view);
            company = (TextView) view.findViewById(R.id.company);
            state = (TextView) view.findViewById(R.id.state);
            money = (TextView) view.findViewById(R.id.money);
            yuan = (TextView) view.findViewById(R.id.yuan);
            half = (TextView) view.findViewById(R.id.half);
            info = (TextView) view.findViewById(R.id.info);
            apply = (TextView) view.findViewById(R.id.apply);
            punch = (TextView) view.findViewById(R.id.punch);
            photo = (TextView) view.findViewById(R.id.photo);
        }
    }

    /**
     * Created on the UI thread in bindOrder, so its callbacks run there and may set view text.
     */
    class OrderCountdown extends CountDownTimer {

        OrderViewHolder holder;

        public OrderCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Must be called before start(), because onTick and onFinish both use holder.
         */
        public void setHolder(OrderViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stops once the screen showing the list is closing, so the timer no longer holds the
            // holder and the context for the rest of its interval.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                cancel();
                return;
            }
            // Truncates to whole seconds, e.g. 90,061,500 ms gives 90061 s, which splits into 1
            // day, 1 hour, 1 minute and 1 second and prints as 1天01时01分01秒.
            long second = millisUntilFinished / 1000;

            long sec = second % 60;
            long min = second / 60 % 60;
            long hour = second / 3600 % 24;
            long day = second / 3600 / 24;

            // Days are not padded; hours, minutes and seconds are padded to two digits, each
            // followed by its unit character.
            String text = day + "天"
                    + (hour < 10 ? "0" + hour : String.valueOf(hour)) + "时"
                    + (min < 10 ? "0" + min : String.valueOf(min)) + "分"
                    + (sec < 10 ? "0" + sec : String.valueOf(sec)) + "秒";
            holder.state.setText(text);
        }

        @Override
        public void onFinish() {
            // Only the countdown text is blanked; info and the amounts stay as the bind left them.
            holder.state.setText("");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because every holder this adapter gets comes from createHolder.
        bindOrder((OrderViewHolder) viewHolder, position);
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

    public OrderRecommendAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    public OrderViewHolder createHolder(ViewGroup viewGroup, int position) {
        // Inflating against the parent without attaching gives the row the parent's layout params;
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_recommend, viewGroup, false);
        return new OrderViewHolder(view);
    }

    public void bindOrder(final OrderViewHolder holder, int position) {
        final Order order = orders.get(position);

        //停止倒计时
        if (holder.countDown != null) {
            // A recycled holder may still run a timer from the order bound before; left alone it
            // would keep overwriting this row's state with that order's countdown.
            holder.countDown.cancel();
            holder.countDown = null;
        }

        // Resets visibility and the photo listener so nothing from a previous order shows through;
        // apply reappears only for a positive pprepay, and photo only for a non-empty photo list.
        holder.apply.setVisibility(View.GONE);
        holder.punch.setVisibility(View.GONE);
        holder.half.setVisibility(View.VISIBLE);
        holder.money.setVisibility(View.GONE);
        holder.photo.setVisibility(View.GONE);
        holder.photo.setOnClickListener(null);
        //初始化
        holder.state.setText("");
        holder.info.setText("");
        // Default colours are main4 for state and amounts and gray_666 for info; the branches
        // below replace them.
        holder.state.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.half.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.money.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.main4));
        holder.info.setTextColor(ContextCompat.getColor(context, R.color.gray_666));

        final String name = context.getString(R.string.proxy) + " · " + order.getName();
        holder.company.setText(name);

        // 0.## prints at most two decimals and drops trailing zeros: 12.0 shows as 12, 12.5 as
        // 12.5, and 3.456 as 3.46.
        final DecimalFormat formatter = new DecimalFormat("0.##");
        // A positive fee swaps the half label for the figure; at zero or below, half stays visible
        // and money stays hidden.
        if(order.getFeemoney()>0){
            holder.half.setVisibility(View.GONE);
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText(formatter.format(order.getFeemoney()));
        }
        final int state = order.getState();
        final long timel = order.getInterval();
        // At most one state branch runs; other codes, and 6 with no time left, keep the defaults.
        // This branch forces the amount to 0 and shows it even without fee money.
        if(state==4 || state ==5 || state==7 || state==8){
            holder.state.setText(context.getString(R.string.cannot_apply));
            holder.info.setText(context.getString(R.string.order_not_success));
            holder.money.setText("0");
            holder.half.setVisibility(View.GONE);
            holder.money.setVisibility(View.VISIBLE);
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.half.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if(state ==0 || state ==1 || state==2){
            // Same grey styling as above, but the amount stays as the fee check left it.
            final String info = context.getString(R.string.proxy_not_entry);
            holder.state.setText(context.getString(R.string.not_entry));
            holder.info.setText(info);
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.half.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if(state ==3){
            holder.state.setText(context.getString(R.string.wait_for_entry));
            holder.info.setText(context.getString(R.string.ensure_friend_entry));
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.half.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.money.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.yuan.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        } else if(state ==6 && timel>0){
            // The interval is taken as seconds; each bind starts a fresh timer for the full
            // interval, ticking once a second.
            holder.countDown = new OrderCountdown(timel*1000, 1000);
            holder.countDown.setHolder(holder);
            holder.countDown.start();

            // Needs getJobInfo() and its company info to be non-null in state 6; the shortname
            // fills the {company} placeholder.
            String shortname = order.getJobInfo().getCompanyinfo().getShortname();
            String info = context.getString(R.string.proxy_entry).replace("{company}", shortname);
            holder.info.setText(info);
        }

        // 图片
        List<Photo> rplist = order.getRphotoList();
        // The reset above hid the button and cleared its listener, so only orders with a non-empty
        // photo list show it.
        if(rplist!=null && rplist.size()>0){
            holder.photo.setVisibility(View.VISIBLE);
            // The URLs are copied into a final list that the listener captures, so a click sends
            // the list as it was at bind time.
            final ArrayList<String> urls = new ArrayList<>();
            for (int i=0; i<rplist.size(); i++){
                urls.add(rplist.get(i).getUrl());
            }
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the URLs as imgList and copy=true to PhotoActivity; NEW_TASK lets the
                    // start work when the adapter's context is not an Activity.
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
        if( order.getPprepay()>0 ){
            // A positive pprepay overrides the state branches: it clears the state text, shows
            // apply, puts pprepay in place of the amount and cancels any timer started above so it
            // cannot refill state.
            String money = context.getString(R.string.proxy_receive);
            holder.state.setText("");
            holder.info.setText(money);
            holder.apply.setVisibility(View.VISIBLE);
            holder.half.setVisibility(View.GONE);
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText(formatter.format(order.getPprepay()));

            if (holder.countDown != null) {
                holder.countDown.cancel();
                holder.countDown = null;
            }
        }

        //审核中 被拒 已支付
        if(order.getApplyInfo3()!=null && !TextUtils.isEmpty(order.getApplyInfo3().getOrdid())){
            // Runs last, so it takes precedence over both the state branches and the pprepay
            // block; any timer is stopped before the texts change.
            if (holder.countDown != null) {
                holder.countDown.cancel();
                holder.countDown = null;
            }
            final int applyState = order.getApplyInfo3().getState();
            // Status 1 greys out apply and turns its click into a toast; whether apply is visible
            // still depends on the pprepay check.
            if( applyState==1 ){
                holder.apply.setBackgroundResource(R.drawable.shape_unable_circle);
                holder.apply.setTextColor(ContextCompat.getColor(context, R.color.white));
                String info = context.getString(R.string.checking);
                holder.state.setText(info);
                holder.info.setText(context.getString(R.string.check_for_proxy_apply));
                holder.apply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, context.getString(R.string.check_for_proxy_apply), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if(applyState==2 && !TextUtils.isEmpty(order.getApplyInfo3().getReason())){
                // With an empty reason, no status branch runs and the earlier texts remain.
                String info = context.getString(R.string.reject_reason) + order.getApplyInfo3().getReason();
                String money = context.getString(R.string.apply_reject);
                holder.state.setText(money);
                holder.info.setText(info);
                holder.info.setTextColor(ContextCompat.getColor(context, R.color.main4));
            } else if(applyState==3 && order.getApplyInfo3().getMoney()>0){
                // Only a positive paid amount turns state, amounts and info green.
                String money = context.getString(R.string.has_pay);
                holder.state.setText(money);
                holder.info.setText(context.getString(R.string.proxy_paid));
                holder.state.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.half.setTextColor(ContextCompat.getColor(context, R.color.green));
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
        return orders.size();
    }

}
