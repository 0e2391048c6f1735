/*
 * Binds OOOrder records to order cards and lets the user claim an order's payout. Each card's
 * receive button is wired from money, mstate, exmoney and exstate: a base payout is claimed first,
 * then an extra payout, and otherwise the button is shown as received or disabled. A claim needs a
 * bound account (or the user is offered the bind screen), then a confirmation dialog, then a form
 * post whose reply returns through OoOrderHandler by message code to a result method. That method
 * closes the progress dialog, clears the paying flag and broadcasts the new state for the host
 * screen to apply. The paying flag and progress dialog are shared by all rows, so while one claim
 * is in flight, taps on any row's button are ignored.
 */
package com.vallelin.work.activity.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.OOOrder;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OoOrderAdapter extends RecyclerView.Adapter<OoOrderAdapter.OoOrderViewHolder> {

    private Context context;
    private List<OOOrder> orders;
    private UserPrefs userPrefs;

    /**
     * Set when a pay or extra-pay request is sent and cleared when its reply is handled; both
     * receive listeners return early while it is true.
     */
    private boolean paying = false;
    /**
     * Cleared when a lottery reply is handled.
     */
    private boolean lotteryPending = false;
    private OoOrderHandler handler = new OoOrderHandler(this);
    
    /**
     * Holds the open progress dialog; dismissProgress sets it to null, so calling it again does
     * nothing.
     */
    private UploadProgressDialog progressDialog;

    public OoOrderAdapter(Context context, List<OOOrder> orders) {
        this.context = context;
        this.orders = orders;
        userPrefs = UserPrefs.getInstance(context, "user");
    }

    @Override
    public OoOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_oo_order, parent, false);
        return new OoOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OoOrderViewHolder holder, int position) {
        final OOOrder order = orders.get(position);

        holder.company.setText(order.getCompany());

        holder.timeText.setText(order.getDay());
        
        // A nonzero sole value shows the badge; 0 hides it.
        if (order.getSole() != 0) {
            holder.sole.setVisibility(View.VISIBLE);
        } else {
            holder.sole.setVisibility(View.GONE);
        }

        holder.price.setText(order.getPrice());

        holder.duty.setText(order.getDuty());

        // The old listener is removed first because holders are recycled; only the two claimable
        // branches attach a new one, so received or disabled buttons do nothing when tapped.
        holder.receiveButton.setOnClickListener(null);

        // Shown amount: money alone, but when exmoney is above 0 either exmoney alone (exstate 0)
        // or the sum; e.g. money 50 and exmoney 10 show 10, or 60 once exstate is nonzero.
        holder.money.setText(String.valueOf(order.getMoney()));
        if (order.getExmoney() > 0) {
            if (order.getExstate() == 0) {
                holder.money.setText(String.valueOf(order.getExmoney()));
            } else {
                holder.money.setText(String.valueOf(order.getMoney() + order.getExmoney()));
            }
        }
        // INVISIBLE keeps the layout's space while hidden; it is shown only when money is above 0.
        holder.moneyLayout.setVisibility(View.INVISIBLE);

        if (order.getMoney() > 0) {
            holder.moneyLayout.setVisibility(View.VISIBLE);
            // mstate 0 leaves the base payout claimable, so the button starts the base claim.
            if (order.getMstate() == 0) {
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Payouts go to WeChat, so an account must be bound first
                        if (TextUtils.isEmpty(userPrefs.getWxOpenid())) {
                            showBindWxDialog();
                            return;
                        }
                        if (paying) {
                            return;
                        }
                        confirmPay(order.getOrderid());
                    }
                });
                holder.receiveButton.setText(context.getString(R.string.receive));
                holder.receiveButton.setBackgroundResource(R.drawable.shape_main_circle);
                holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
            } else if (order.getExmoney() > 0) {
                if (order.getExstate() == 0) {
                    holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(userPrefs.getWxOpenid())) {
                                showBindWxDialog();
                                return;
                            }
                            if (paying) {
                                return;
                            }
                            confirmExpay(order.getOrderid());
                        }
                    });
                    holder.receiveButton.setText(context.getString(R.string.receive));
                    holder.receiveButton.setBackgroundResource(R.drawable.shape_main_circle);
                    holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
                } else {
                    holder.receiveButton.setText(context.getString(R.string.received));
                    holder.receiveButton.setBackgroundResource(R.drawable.layer_green_circle);
                    holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.green));
                }
            } else {
                holder.receiveButton.setText(context.getString(R.string.received));
                holder.receiveButton.setBackgroundResource(R.drawable.layer_green_circle);
                holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.green));
            }
        } else {
            // Zero or negative money: the disabled style and no listener.
            holder.receiveButton.setText(context.getString(R.string.receive));
            holder.receiveButton.setBackgroundResource(R.drawable.button_unable_circle);
            holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
        }

        // The lottery entry is hidden and has its listener cleared on every bind.
        holder.lotteryText.setVisibility(View.GONE);
        holder.lotteryText.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * requestPay runs only on confirm.
     */
    private void confirmPay(final String orderId) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.oo_pay_tip));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestPay(orderId);
            }
        });
        dialog.show();
    }

    /**
     * Sends only the order id; code 1 routes the reply to handlePayResult. The progress dialog and
     * paying flag are set before the post.
     */
    private void requestPay(String orderId) {
        showProgress();
        paying = true;

        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        String url = ApiUrls.buildApiUrl("/oo/order_pay.php", "");
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * The literal "error" marks a failed request and only resets the progress dialog and flag. On
     * ret 1 the reply's orderid and mstate are broadcast as OO_ORDER_PAY with a long toast;
     * otherwise the state is broadcast only when mstate is above 0, and the server's msg is shown.
     * A reply that is not valid JSON is printed and shows nothing.
     */
    private void handlePayResult(String result) {
        dismissProgress();
        paying = false;

        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("ret", 0) == 1) {
                Intent intent = new Intent();
                intent.setAction("OO_ORDER_PAY");
                intent.putExtra("orderid", jsonObject.optString("orderid"));
                intent.putExtra("mstate", jsonObject.optInt("mstate"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Toast.makeText(context, context.getString(R.string.oo_pay_success), Toast.LENGTH_LONG).show();
            } else {
                String orderid = jsonObject.optString("orderid");
                int mstate = jsonObject.optInt("mstate");
                if (mstate > 0) {
                    Intent intent = new Intent();
                    intent.setAction("OO_ORDER_PAY");
                    intent.putExtra("orderid", orderid);
                    intent.putExtra("mstate", mstate);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                Toast.makeText(context, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestExpay runs only on confirm.
     */
    private void confirmExpay(final String orderId) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.oo_expay_tip));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestExpay(orderId);
            }
        });
        dialog.show();
    }

    /**
     * Code 2 routes the reply to handleExpayResult.
     */
    private void requestExpay(String orderId) {
        showProgress();
        paying = true;

        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        String url = ApiUrls.buildApiUrl("/oo/order_expay.php", "");
        RequestManager.getInstance().postForm(url, 2, handler, params);
    }

    /**
     * Mirrors handlePayResult with OO_ORDER_EXPAY and exstate; only the success broadcast also
     * carries exmoney.
     */
    private void handleExpayResult(String result) {
        dismissProgress();
        paying = false;

        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("ret", 0) == 1) {
                Intent intent = new Intent();
                intent.setAction("OO_ORDER_EXPAY");
                intent.putExtra("orderid", jsonObject.optString("orderid"));
                intent.putExtra("exstate", jsonObject.optInt("exstate"));
                intent.putExtra("exmoney", jsonObject.optDouble("exmoney"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Toast.makeText(context, context.getString(R.string.oo_pay_success), Toast.LENGTH_LONG).show();
            } else {
                String orderid = jsonObject.optString("orderid");
                int exstate = jsonObject.optInt("exstate");
                if (exstate > 0) {
                    Intent intent = new Intent();
                    intent.setAction("OO_ORDER_EXPAY");
                    intent.putExtra("orderid", orderid);
                    intent.putExtra("exstate", exstate);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                Toast.makeText(context, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 3 replies land here. On ret 1 the orderid and lotteryfee are broadcast before any
     * dialog, and a non-empty content string is shown in a HintDialog. The context is cast to
     * Activity; a non-Activity context throws inside the try, so the broadcast has already gone
     * out and only the hint is skipped.
     */
    private void handleLotteryResult(String result) {
        dismissProgress();
        lotteryPending = false;

        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("ret", 0) == 1) {
                Intent intent = new Intent();
                intent.setAction("OO_ORDER_LOTTERY_COMPLETE");
                intent.putExtra("orderid", jsonObject.optString("orderid"));
                intent.putExtra("lotteryfee", jsonObject.optInt("lotteryfee"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // No dialog once the screen is closing, as its window is going away.
                if (!TextUtils.isEmpty(jsonObject.optString("content")) && !((Activity) context).isFinishing()) {
                    new HintDialog(context, jsonObject.optString("content")).show();
                }
            } else {
                Toast.makeText(context, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On confirm, opens BindWxActivity; NEW_TASK lets it start from a non-Activity context.
     */
    private void showBindWxDialog() {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.oo_bind_wx));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(context, BindWxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        dialog.show();
    }
    
    /**
     * Creates a new dialog on each call; touches outside it do not close it, so it stays up until
     * the reply is handled.
     */
    private void showProgress() {
        progressDialog = new UploadProgressDialog(context, context.getString(R.string.uploading2), R.drawable.upload_anim, R.style.dialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Caches the item_oo_order views once per holder.
     */
    public static class OoOrderViewHolder extends RecyclerView.ViewHolder {
        public TextView company;
        public TextView sole;
        public TextView timeText;
        public TextView price;
        public TextView duty;
        public TextView sign;
        public TextView money;
        public TextView receiveButton;
        public TextView lotteryText;
        public LinearLayout moneyLayout;

        public OoOrderViewHolder(View itemView) {
            super(itemView);
            company = (TextView) itemView.findViewById(R.id.company);
            sole = (TextView) itemView.findViewById(R.id.sole);
            timeText = (TextView) itemView.findViewById(R.id.time);
            price = (TextView) itemView.findViewById(R.id.price);
            duty = (TextView) itemView.findViewById(R.id.duty);
            moneyLayout = (LinearLayout) itemView.findViewById(R.id.layout_money);
            sign = (TextView) itemView.findViewById(R.id.sign);
            money = (TextView) itemView.findViewById(R.id.money);
            receiveButton = (TextView) itemView.findViewById(R.id.receive);
            lotteryText = (TextView) itemView.findViewById(R.id.lottery);
        }

    }

    /**
     * Weak reference as in the other adapters; msg.what must match the codes passed to postForm (1
     * pay, 2 extra pay, 3 lottery), and msg.obj is cast to String.
     */
    private static class OoOrderHandler extends Handler {

        private final WeakReference<OoOrderAdapter> adapterRef;

        public OoOrderHandler(OoOrderAdapter adapter) {
            adapterRef = new WeakReference<OoOrderAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null)
                return;
            switch (msg.what) {
                case 1:
                    adapterRef.get().handlePayResult((String)msg.obj);
                    break;
                case 2:
                    adapterRef.get().handleExpayResult((String)msg.obj);
                    break;
                case 3:
                    adapterRef.get().handleLotteryResult((String)msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

}
