/*
 * Shows a user's bank cards in a RecyclerView and lets each row be deleted after a confirmation
 * dialog. Deleting posts the card number and the session uid to the server. BankHandler receives
 * the reply and announces a successful delete as a local BANK_DEL broadcast. The adapter never
 * edits `banks` itself. In select mode, tapping a row broadcasts BANK_SELECT with the card number
 * and the type and id stored by setTypeAndId. If the host is MyBankActivity, that activity then
 * closes.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.Bank;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Bank> banks;

    /**
     * Fixed at construction. When true, every bound row gets a tap listener that picks the card.
     */
    private boolean selectMode;
    /**
     * Together with recordId, copied unchanged into each BANK_SELECT broadcast. Both are null
     * unless setTypeAndId ran before the row was tapped.
     */
    private String type;
    private String recordId;

    /**
     * Created during field initialisation, so the no-argument Handler binds to the Looper of the
     * thread that builds the adapter. The adapter must therefore be constructed on a thread with a
     * Looper, normally the main thread.
     */
    private BankHandler handler = new BankHandler(this);

    private UserPrefs userSession;
    // The card whose delete request is waiting for its reply.
    private String deletingCardNo;

    public BankCardAdapter(Context context, List<Bank> banks, boolean selectMode){
        this.context = context;
        this.banks = banks;
        this.selectMode = selectMode;

        userSession = UserPrefs.getInstance(context, "user");
    }

    /**
     * Both values are read when a row is tapped, not when it is bound, so calling this after the
     * list is shown still takes effect.
     */
    public void setTypeAndId(String type, String id){
        this.type = type;
        this.recordId = id;
    }

    public BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank, parent, false);
        BankViewHolder holder = new BankViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BankViewHolder)holder, position);
    }

    public void bindViewHolder(BankViewHolder holder, int position){
        final Bank bank = banks.get(position);

        holder.bankName.setText(bank.getBankname());
        holder.cardType.setText(bank.getCardtype());
        holder.cardNo.setText(bank.getCardno());

        // The listener captures the Bank from this bind. When a recycled holder is rebound, the
        // listener is replaced and deletes the card the row now shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(bank.getCardno());
            }
        });

        // Clears any tap listener left on a recycled holder, so rows outside select mode do
        // nothing when tapped.
        holder.itemView.setOnClickListener(null);

        if(selectMode){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("BANK_SELECT");
                    intent.putExtra("cardno", bank.getCardno());
                    intent.putExtra("type", type);
                    intent.putExtra("id", recordId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // Only a MyBankActivity host is finished after picking. Any other context
                    // stays open and relies on the broadcast alone.
                    if(context instanceof MyBankActivity){
                        MyBankActivity bankActivity = (MyBankActivity) context;
                        bankActivity.finish();
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return banks.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    /**
     * The request is sent only from onConfirm. Dismissing the dialog any other way sends nothing.
     */
    private void confirmDelete(final String cardNo){
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.del_bank_card));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deleteBank(cardNo);
            }
        });
        confirmDialog.show();
    }

    private void deleteBank(String cardNo){
        Map<String, String> params = new HashMap<>();
        params.put("cardno", cardNo);
        params.put("uid", userSession.getUid());

        // Stored before posting so the handler can put the card number into BANK_DEL when the
        // reply arrives.
        deletingCardNo = cardNo;
        // The message code 1 passed here is the `what` value that BankHandler checks before
        // parsing the reply.
        RequestManager.getInstance()
                .postForm(
                        ApiUrls.buildApiUrl("/user/bank_del.php", ""),
                        1,
                        handler,
                        params);
    }

    public static class BankViewHolder extends RecyclerView.ViewHolder{
        public TextView bankName;
        public TextView cardType;
        public TextView cardNo;
        public IconTextView deleteButton;

        public BankViewHolder(View itemView){
            super(itemView);

            bankName = (TextView)itemView.findViewById(R.id.bankname);
            cardType = (TextView) itemView.findViewById(R.id.cardtype);
            cardNo = (TextView) itemView.findViewById(R.id.cardno);
            deleteButton = (IconTextView) itemView.findViewById(R.id.del);

        }
    }

    /**
     * Holds the adapter weakly, so a pending server reply does not keep the adapter, and its
     * context, alive.
     */
    private static class BankHandler extends Handler {
        private final WeakReference<BankCardAdapter> adapterRef;

        public BankHandler(BankCardAdapter adapter){
            adapterRef = new WeakReference<BankCardAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            BankCardAdapter adapter = adapterRef.get();
            // The adapter has already been collected, so the reply is dropped without any
            // broadcast.
            if(adapter == null){
                return;
            }

            int what = msg.what;
            // BANK_DEL is sent only when the server answers the delete with ret 1.
            try {
                // `what` is tested first, so other messages are never parsed. The body must be
                // JSON text with an integer `ret`. Malformed JSON or a missing `ret` lands in the
                // catch block, and nothing is sent.
                if (what == 1 && new JSONObject((String) msg.obj).getInt("ret") == 1) {
                    Intent intent = new Intent();
                    intent.setAction("BANK_DEL");
                    intent.putExtra("cardno", adapter.deletingCardNo);
                    LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
