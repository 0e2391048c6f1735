/*
 * Shows a list of receivable items in a RecyclerView and gives each row a button whose action
 * depends on the item's type and paytype: either a server request, or a screen where the user
 * applies for the item. A request runs as a chain: the row's click listener checks the stored
 * openid and the busy flag, a confirm dialog asks the user, and a start method shows a loading
 * dialog, sets busy and posts a form with a numeric request code. WeakHandler then routes the
 * reply by that code to the matching result handler. Each result handler hides the loading dialog,
 * clears busy, parses the JSON, sends a local broadcast and shows a toast. The busy flag and the
 * loading dialog are shared by all rows.
 */
package com.vallelin.work.activity.my;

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
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.ReceiveOrder;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Binds each ReceiveOrder to one item_receive row and owns the request cycle its button starts.
 * Since busy and loadingDialog are single fields, only one request from this adapter is meant to
 * be in flight at a time.
 */
public class ReceiveOrderAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference from the constructor, so later changes the caller makes to this list reach
     * getItemCount and binding once the adapter is notified.
     */
    private List<ReceiveOrder> orders;

    private Context context;

    /**
     * Read inside the click listeners, not at bind time, so an openid stored after the row was
     * drawn is seen without a rebind.
     */
    private UserPrefs userStore;

    /**
     * Non-null only between showLoading and hideLoading; each showLoading replaces it with a new
     * dialog.
     */
    private UploadProgressDialog loadingDialog;

    /**
     * Every start method and applyAdvPay set this to true just before posting, and every result
     * handler clears it first thing. Click listeners that start requests return early while it is
     * true, so taps made during a request are ignored.
     */
    private boolean busy = false;

    /**
     * Built when the adapter is constructed, so the Handler binds to that thread's Looper, and
     * every result handler runs on that thread.
     */
    private WeakHandler handler = new WeakHandler(this);

    // Routes request results to the matching handler by request code.
    private static class WeakHandler extends Handler {
        /**
         * Weak, so a request still in flight does not keep the adapter, and its context, alive. A
         * reply that arrives after the adapter is collected is dropped by the null check below.
         */
        private final WeakReference<ReceiveOrderAdapter> ref;

        public WeakHandler(ReceiveOrderAdapter adapter) {
            ref = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ref.get() == null) {
                return;
            }

            // msg.what is the request code given to postForm: 1 startOoPay, 2 startOoExpay, 3
            // startOrderPay, 4 startAdvpay, 5 startAdvPayPay, 6 applyAdvPay, 7 startLotteryPay.
            // Other codes are ignored, and msg.obj is cast to String as the raw response.
            switch (msg.what) {
                case 1: ref.get().onOoPayResult((String)msg.obj); break;
                case 2: ref.get().onOoExpayResult((String)msg.obj); break;
                case 3: ref.get().onOrderPayResult((String)msg.obj); break;
                case 4: ref.get().onAdvpayResult((String)msg.obj); break;
                case 5: ref.get().onAdvPayPayResult((String)msg.obj); break;
                case 6: ref.get().onAdvPayApplyResult((String)msg.obj); break;
                case 7: ref.get().onLotteryPayResult((String)msg.obj); break;
            }
        }
    }

    /**
     * Caches the row's views once per inflated item_receive layout, so rebinding a recycled row
     * does no view lookups.
     */
    public static class ReceiveViewHolder extends RecyclerView.ViewHolder {
        public TextView reasonView;
        public TextView timeView;
        public TextView tipView;
        public LinearLayout moneyLayout;
        public TextView signView;
        public TextView moneyView;
        public TextView receiveButton;

        public ReceiveViewHolder(View v) {
            super(v);

            reasonView = (TextView)v.findViewById(R.id.reason);
            timeView = (TextView)v.findViewById(R.id.time);
            tipView = (TextView)v.findViewById(R.id.tip);
            moneyLayout = (LinearLayout)v.findViewById(R.id.layout_money);
            signView = (TextView) v.findViewById(R.id.sign);
            moneyView = (TextView) v.findViewById(R.id.money);
            receiveButton = (TextView)v.findViewById(R.id.receive);
        }
    }

    /**
     * The context is used later to read strings and colors, start activities and show dialogs and
     * toasts, both from row taps and from result handlers. userStore is the UserPrefs instance
     * named "user".
     */
    public ReceiveOrderAdapter(Context context, List<ReceiveOrder> orders) {
        this.context = context;
        this.orders = orders;

        this.userStore = UserPrefs.getInstance(this.context, "user");
    }

    @Override
    public ReceiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing parent
        // still lets the layout's own layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_receive, parent, false);

        ReceiveViewHolder holder = new ReceiveViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every holder comes from onCreateViewHolder, so this cast holds for the adapter's single
        // view type.
        bindViewHolder((ReceiveViewHolder)holder, position);

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base Adapter, which reports no stable ids (NO_ID).
        return super.getItemId(position);
    }

    /**
     * Binds a row in three steps: fill the text fields, reset the button and tip styling to
     * defaults, then let the item's type attach a listener and possibly restyle the button or
     * rewrite the tip. A type the switch does not match keeps the default receive label with no
     * listener, so tapping it does nothing.
     */
    public void bindViewHolder(ReceiveViewHolder holder, int position) {
        final ReceiveOrder receiveOrder = orders.get(position);

        holder.reasonView.setText(receiveOrder.getReason());
        holder.timeView.setText(receiveOrder.getTimestr());
        // This first visibility pass reflects only the item's own tip. The type handling below may
        // replace the text, which is why visibility is computed again at the end.
        if (TextUtils.isEmpty(receiveOrder.getTip())) {
            holder.tipView.setVisibility(View.GONE);
        } else {
            holder.tipView.setVisibility(View.VISIBLE);
        }
        holder.tipView.setText(receiveOrder.getTip());
        // Pattern "0.#" keeps at most one decimal place and drops a trailing zero: 7.0 shows as
        // "7", and 7.46 rounds to "7.5".
        DecimalFormat df = new DecimalFormat("0.#");
        String moneyText = df.format(receiveOrder.getMoney());
        holder.moneyView.setText(moneyText);

        // Rows are recycled, so the listener, label, background and colors must be reset here.
        // Without this, a row that last showed an applied item could keep its disabled look, or
        // keep the previous item's click action.
        holder.receiveButton.setOnClickListener(null);
        holder.receiveButton.setText(context.getString(R.string.receive));
        holder.receiveButton.setBackgroundResource(R.drawable.shape_main_circle);
        holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
        holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));

        // subsidy, recommend and paybalance share one flow with action codes 1, 2 and 4. The same
        // code becomes the type posted to /order/pay.php and the type extra given to
        // OrderFeeApplyActivity.
        switch (receiveOrder.getType()) {
            case "subsidy":
                bindOrderAction(holder, receiveOrder, 1);
                break;
            case "recommend":
                bindOrderAction(holder, receiveOrder, 2);
                break;
            case "paybalance":
                bindOrderAction(holder, receiveOrder, 4);
                break;
            case "adv_pay":
                bindAdvPayAction(holder, receiveOrder);
                break;
            case "advpay":
                // This listener and the three below use the same guards. With an empty openid the
                // tap offers the binding screen instead; while busy the tap is ignored. Only then
                // does the listener open its own confirm dialog with the item id.
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                            showBindWxDialog();
                            return;
                        }

                        if (busy) {
                            return;
                        }

                        showAdvpayConfirm(receiveOrder.getId());
                    }
                });
                break;
            case "oo_order_expay":
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                            showBindWxDialog();
                            return;
                        }

                        if (busy) {
                            return;
                        }

                        showOoExpayConfirm(receiveOrder.getId());
                    }
                });
                break;
            case "oo_order":
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                            showBindWxDialog();
                            return;
                        }

                        if (busy) {
                            return;
                        }

                        showOoPayConfirm(receiveOrder.getId());
                    }
                });
                break;
            case "oo_order_lottery":
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                            showBindWxDialog();
                            return;
                        }

                        if (busy) {
                            return;
                        }

                        showLotteryPayConfirm(receiveOrder.getId());
                    }
                });
                break;
        }
        // Final pass: hides the tip when the text left by the type handling is empty, and shows it
        // otherwise. For example, an item with no tip of its own whose subsidy application has
        // state 1 ends up showing the subsidy_apply_tip text.
        holder.tipView.setVisibility(TextUtils.isEmpty(holder.tipView.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * With paytype "pay", the button keeps its receive label and, after confirmation, posts
     * /order/pay.php. With any other paytype, the button becomes an apply link to
     * OrderFeeApplyActivity and is then restyled from the order's apply info for this type:
     * getApplyInfo1, getApplyInfo4 or getApplyInfo2.
     */
    private void bindOrderAction(ReceiveViewHolder holder, final ReceiveOrder receiveOrder,
                                 final int actionType) {
        if (TextUtils.equals(receiveOrder.getPaytype(), "pay")) {
            holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The openid check runs before the busy check, so a user without an openid is
                    // offered binding even while a request is running.
                    if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                        showBindWxDialog();
                        return;
                    }

                    if (busy) {
                        return;
                    }

                    showOrderPayConfirm(receiveOrder.getId(), actionType, receiveOrder.getReason());
                }
            });
        } else {
            // From here the branch follows receiveOrder.getType() rather than actionType. The two
            // agree because bindViewHolder derives actionType from the same type string.
            holder.receiveButton.setText(context.getString(R.string.apply));

            final Order order = receiveOrder.getOrder();

            if ("subsidy".equals(receiveOrder.getType())) {
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, OrderFeeApplyActivity.class);
                        // The type extra tells OrderFeeApplyActivity which fee is being applied
                        // for; 1 matches the subsidy action code.
                        i.putExtra("order", receiveOrder.getOrder());
                        i.putExtra("type", 1);
                        // Needed when startActivity is called from a context that is not an
                        // Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                });

                // An apply record counts only when it carries a non-empty ordid. Otherwise the
                // apply label and listener set above stay as they are.
                if (order.getApplyInfo1() != null && !TextUtils.isEmpty(order.getApplyInfo1().getOrdid())) {
                    int mstate = order.getApplyInfo1().getState();
                    // State 1: the button takes the applied label and disabled look, and its new
                    // listener replaces the apply listener, so a tap only shows a toast.
                    if (mstate == 1) {
                        holder.receiveButton.setText(context.getString(R.string.has_apply));
                        holder.receiveButton.setBackgroundResource(R.drawable.shape_unable_circle);
                        holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, context.getString(R.string.check_for_subsidy_apply), Toast.LENGTH_SHORT).show();
                            }
                        });
                        holder.tipView.setText(context.getString(R.string.subsidy_apply_tip));
                        holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                    } else if (mstate == 2) {
                        if (!TextUtils.isEmpty(order.getApplyInfo1().getReason())) {
                            String tipText = context.getString(R.string.reject_reason) + order.getApplyInfo1().getReason();
                            holder.tipView.setText(tipText);
                            holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                        }
                    }
                }
            } else if ("paybalance".equals(receiveOrder.getType())) {
                // Same pattern as the subsidy branch, with type extra 4, getApplyInfo4 and the
                // balance strings.
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, OrderFeeApplyActivity.class);
                        i.putExtra("order", receiveOrder.getOrder());
                        i.putExtra("type", 4);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                });

                if (order.getApplyInfo4() != null && !TextUtils.isEmpty(order.getApplyInfo4().getOrdid())) {
                    int mstate = order.getApplyInfo4().getState();
                    if (mstate == 1) {
                        holder.receiveButton.setText(context.getString(R.string.has_apply));
                        holder.receiveButton.setBackgroundResource(R.drawable.shape_unable_circle);
                        holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, context.getString(R.string.check_for_balance_apply), Toast.LENGTH_SHORT).show();
                            }
                        });
                        holder.tipView.setText(context.getString(R.string.balance_apply_tip));
                        holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                    } else if (mstate == 2) {
                        if (!TextUtils.isEmpty(order.getApplyInfo4().getReason())) {
                            String tipText = context.getString(R.string.reject_reason) + order.getApplyInfo4().getReason();
                            holder.tipView.setText(tipText);
                            holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                        }
                    }
                }
            } else if ("recommend".equals(receiveOrder.getType())) {
                // Same pattern again, with type extra 2 and getApplyInfo2.
                holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, OrderFeeApplyActivity.class);
                        i.putExtra("order", receiveOrder.getOrder());
                        i.putExtra("type", 2);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                });

                if (order.getApplyInfo2() != null && !TextUtils.isEmpty(order.getApplyInfo2().getOrdid())) {
                    int mstate = order.getApplyInfo2().getState();
                    if (mstate == 1) {
                        holder.receiveButton.setText(context.getString(R.string.has_apply));
                        holder.receiveButton.setBackgroundResource(R.drawable.shape_unable_circle);
                        holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, context.getString(R.string.check_for_recommend_apply), Toast.LENGTH_SHORT).show();
                            }
                        });
                        holder.tipView.setText(context.getString(R.string.check_for_recommend_apply));
                        holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                    } else if (mstate == 2) {
                        if (!TextUtils.isEmpty(order.getApplyInfo2().getReason())) {
                            String tipText = context.getString(R.string.reject_reason) + order.getApplyInfo2().getReason();
                            holder.tipView.setText(tipText);
                            holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same split as bindOrderAction, for adv_pay items. With paytype "pay", confirmation posts the
     * item id as payid to /advpay/pay.php. Otherwise the button opens MyBankActivity with select
     * set to true, type "adv_pay" and the item id. The advPay record's apply field then restyles
     * the row: 1 shows the applied state, 2 shows the rejection reason.
     */
    private void bindAdvPayAction(ReceiveViewHolder holder, final ReceiveOrder receiveOrder) {
        if (TextUtils.equals(receiveOrder.getPaytype(), "pay")) {
            holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(userStore.getWxOpenid())) {
                        showBindWxDialog();
                        return;
                    }

                    if (busy) {
                        return;
                    }

                    showAdvPayPayConfirm(receiveOrder.getId());
                }
            });
        } else {
            holder.receiveButton.setText(context.getString(R.string.apply));

            holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, MyBankActivity.class);
                    i.putExtra("select", true);
                    i.putExtra("type", "adv_pay");
                    i.putExtra("id", receiveOrder.getId());

                    context.startActivity(i);
                }
            });

            // As with the order apply records, the state is used only when the advPay record has a
            // non-empty ordid.
            if (receiveOrder.getAdvPay() != null && !TextUtils.isEmpty(receiveOrder.getAdvPay().getOrdid())) {
                int apply = receiveOrder.getAdvPay().getApply();
                if (apply == 1) {
                    holder.receiveButton.setText(context.getString(R.string.has_apply));
                    holder.receiveButton.setBackgroundResource(R.drawable.shape_unable_circle);
                    holder.receiveButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, context.getString(R.string.check_for_adv_pay_apply), Toast.LENGTH_SHORT).show();
                        }
                    });
                    holder.tipView.setText(context.getString(R.string.check_for_adv_pay_apply));
                    holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                } else if (apply == 2) {
                    if (!TextUtils.isEmpty(receiveOrder.getAdvPay().getReason())) {
                        String tipText = context.getString(R.string.reject_reason) + receiveOrder.getAdvPay().getReason();
                        holder.tipView.setText(tipText);
                        holder.tipView.setTextColor(ContextCompat.getColor(context, R.color.main4));
                    }
                }
            }
        }
    }

    /**
     * The request starts only when the dialog is confirmed. busy is not set until then, so an open
     * dialog does not block taps on other rows.
     */
    private void showOoPayConfirm(final String orderId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.oo_pay_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startOoPay(orderId);

            }
        });
        confirmDialog.show();
    }

    /**
     * Shows loading and sets busy before posting orderid to /oo/order_pay.php. Request code 1
     * makes WeakHandler route the reply to onOoPayResult.
     */
    private void startOoPay(String orderId) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("orderid", orderId);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/oo/order_pay.php", ""),
                1, handler, postParams);
    }

    /**
     * hideLoading and the busy reset run before any check, so a failed or unparsable reply still
     * releases the buttons. A result equal to "error" is dropped without a toast; any other result
     * is parsed as JSON, and ret 1 counts as success.
     */
    private void onOoPayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                // A missing ret reads as 0 and is handled as a failure.
                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    // Success goes out as a local broadcast with action OO_ORDER_PAY for receivers
                    // in this app process. optDouble gives NaN if money is absent.
                    Intent intent = new Intent();
                    intent.setAction("OO_ORDER_PAY");
                    intent.putExtra("orderid", json.optString("orderid"));
                    intent.putExtra("mstate", json.optInt("mstate"));
                    intent.putExtra("money", json.optDouble("money"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.oo_pay_success), Toast.LENGTH_LONG).show();
                } else {
                    String orderId = json.optString("orderid");
                    int mstate = json.optInt("mstate");
                    // Even on failure, a positive mstate is broadcast without money, so receivers
                    // can reflect the server's state. A missing mstate reads as 0 and sends
                    // nothing. Example: ret 0 with mstate 2 broadcasts the orderid with mstate 2,
                    // then shows the server msg as a toast.
                    if (mstate > 0) {
                        Intent intent = new Intent();
                        intent.setAction("OO_ORDER_PAY");
                        intent.putExtra("orderid", orderId);
                        intent.putExtra("mstate", mstate);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A parse error only prints the stack trace; loading and busy were already cleared
                // above.
                e.printStackTrace();
            }
        }
    }

    private void showOoExpayConfirm(final String orderId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.oo_expay_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startOoExpay(orderId);

            }
        });
        confirmDialog.show();
    }

    /**
     * Same cycle as startOoPay, against /oo/order_expay.php with request code 2.
     */
    private void startOoExpay(String orderId) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("orderid", orderId);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/oo/order_expay.php", ""),
                2, handler, postParams);
    }

    /**
     * Mirrors onOoPayResult, using action OO_ORDER_EXPAY and the exstate and exmoney fields. A
     * failure with a positive exstate still broadcasts orderid and exstate.
     */
    private void onOoExpayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("OO_ORDER_EXPAY");
                    intent.putExtra("orderid", json.optString("orderid"));
                    intent.putExtra("exstate", json.optInt("exstate"));
                    intent.putExtra("exmoney", json.optDouble("exmoney"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.oo_pay_success), Toast.LENGTH_LONG).show();
                } else {
                    String orderId = json.optString("orderid");
                    int exstate = json.optInt("exstate");
                    if (exstate > 0) {
                        Intent intent = new Intent();
                        intent.setAction("OO_ORDER_EXPAY");
                        intent.putExtra("orderid", orderId);
                        intent.putExtra("exstate", exstate);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showLotteryPayConfirm(final String orderId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.oo_expay_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startLotteryPay(orderId);

            }
        });
        confirmDialog.show();
    }

    /**
     * Same cycle, against /oo/order_lottery_pay.php with request code 7.
     */
    private void startLotteryPay(String orderId) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("orderid", orderId);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/oo/order_lottery_pay.php", ""),
                7, handler, postParams);
    }

    /**
     * Unlike the other pay handlers, a failed lottery payout sends no broadcast; it only shows the
     * server msg as a toast.
     */
    private void onLotteryPayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("OO_ORDER_LOTTERY_PAY");
                    intent.putExtra("orderid", json.optString("orderid"));
                    intent.putExtra("lotterystate", json.optInt("lotterystate"));
                    intent.putExtra("lotteryfee", json.optDouble("lotteryfee"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.oo_lottery_pay_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAdvpayConfirm(final String orderId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.advpay_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startAdvpay(orderId);

            }
        });
        confirmDialog.show();
    }

    /**
     * The id is posted under the key advpayid to /order/adv_pay.php, with request code 4.
     */
    private void startAdvpay(String advPayId) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("advpayid", advPayId);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/order/adv_pay.php", ""),
                4, handler, postParams);

    }

    /**
     * On ret 1 the ORDER_ADVPAY broadcast carries ordid and money. On failure with a positive
     * state, the same two fields go out under the same action, so the intent alone does not tell
     * success from failure.
     */
    private void onAdvpayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("ORDER_ADVPAY");
                    intent.putExtra("ordid", json.optString("ordid"));
                    intent.putExtra("money", json.optDouble("money"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.oo_pay_success), Toast.LENGTH_LONG).show();
                } else {
                    int state = json.optInt("state");
                    if (state > 0) {
                        Intent intent = new Intent();
                        intent.setAction("ORDER_ADVPAY");
                        intent.putExtra("ordid", json.optString("ordid"));
                        intent.putExtra("money", json.optDouble("money"));

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAdvPayPayConfirm(final String payId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.adv_pay_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startAdvPayPay(payId);

            }
        });
        confirmDialog.show();
    }

    /**
     * Posts payid to /advpay/pay.php with request code 5, which routes the reply to
     * onAdvPayPayResult.
     */
    private void startAdvPayPay(String payId) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("payid", payId);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/advpay/pay.php", ""),
                5, handler, postParams);
    }

    /**
     * ORDER_ADV_PAY carries payid and state. On success a missing state defaults to 0; on failure
     * the broadcast is sent only for a positive state.
     */
    private void onAdvPayPayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("ORDER_ADV_PAY");
                    intent.putExtra("payid", json.optString("payid"));
                    intent.putExtra("state", json.optInt("state", 0));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.adv_pay_success), Toast.LENGTH_LONG).show();
                } else {
                    String payId = json.optString("payid");
                    int state = json.optInt("state", 0);
                    if (state > 0) {
                        Intent intent = new Intent();
                        intent.setAction("ORDER_ADV_PAY");
                        intent.putExtra("payid", payId);
                        intent.putExtra("state", state);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public entry that posts payid and cardno to /advpay/apply.php, with the same loading and
     * busy handling as the start methods. Request code 6 routes the reply to onAdvPayApplyResult.
     */
    public void applyAdvPay(String payId, String cardNo) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("payid", payId);
        postParams.put("cardno", cardNo);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/advpay/apply.php", ""),
                6, handler, postParams);
    }

    /**
     * On success the broadcast fixes apply at 1, the value bindAdvPayAction renders as already
     * applied. On failure the handler only shows the server msg as a toast.
     */
    private void onAdvPayApplyResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("ADV_PAY_APPLY");
                    intent.putExtra("payid", json.optString("payid"));
                    intent.putExtra("apply", 1);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.adv_pay_apply_tip), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the prompt by replacing every "{type}" in the order_pay_tip string with the item's
     * reason, so the dialog names the item being paid out.
     */
    private void showOrderPayConfirm(final String receiveOrderId, final int actionType, final String reason) {
        String tip = context.getString(R.string.order_pay_tip).replace("{type}", reason);
        ConfirmDialog confirmDialog = new ConfirmDialog(context, tip);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                startOrderPay(receiveOrderId, actionType);

            }
        });
        confirmDialog.show();
    }

    /**
     * The action code is posted as text, so action code 4 becomes "4". Request code 3 routes the
     * reply to onOrderPayResult.
     */
    private void startOrderPay(String orderId, int type) {
        showLoading();

        busy = true;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("ordid", orderId);
        postParams.put("type", String.valueOf(type));

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/order/pay.php", ""),
                3, handler, postParams);
    }

    /**
     * Success broadcasts ORDER_PAY with ordid, money and type. A failure with a positive mstate
     * sends the same three fields, then shows the server msg as a toast.
     */
    private void onOrderPayResult(String result) {
        hideLoading();
        busy = false;

        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject json = new JSONObject(result);

                int ret = json.optInt("ret", 0);

                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("ORDER_PAY");
                    intent.putExtra("ordid", json.optString("ordid"));
                    intent.putExtra("money", json.optDouble("money"));
                    intent.putExtra("type", json.optInt("type"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    Toast.makeText(context, context.getString(R.string.order_pay_success), Toast.LENGTH_SHORT).show();
                } else {
                    int mstate = json.optInt("mstate");
                    if (mstate > 0) {
                        Intent intent = new Intent();
                        intent.setAction("ORDER_PAY");
                        intent.putExtra("ordid", json.optString("ordid"));
                        intent.putExtra("money", json.optDouble("money"));
                        intent.putExtra("type", json.optInt("type"));

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only confirming opens BindWxActivity. No request is made here either way, and the row can be
     * tapped again after binding.
     */
    private void showBindWxDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.oo_bind_wx));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                Intent i = new Intent(context, BindWxActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            }
        });
        confirmDialog.show();
    }

    /**
     * Touching outside does not close the dialog, so it stays up until a result handler calls
     * hideLoading.
     */
    private void showLoading() {
        loadingDialog = new UploadProgressDialog(context, context.getString(R.string.uploading2),
                R.drawable.upload_anim, R.style.dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * The null check and reset make a repeated call do nothing.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
