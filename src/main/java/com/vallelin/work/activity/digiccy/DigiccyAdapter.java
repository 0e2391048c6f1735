/*
 * Binds a list of Digiccy records to RecyclerView rows, each inflated from item_digiccy_record and
 * showing three strings taken straight from the record: its type text, its time and its money
 * text.
 */
package com.vallelin.work.activity.digiccy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Digiccy;

import java.util.List;

public class DigiccyAdapter extends RecyclerView.Adapter<DigiccyAdapter.DigiccyViewHolder> {
    private Context context;
    /**
     * The caller's list is stored by reference, so the caller must call the notify methods after
     * changing it; getItemCount and onBindViewHolder read it directly.
     */
    private List<Digiccy> digiccies;

    /**
     * Looks up the three TextViews once per inflated row, so binding a recycled row only has to
     * set text.
     */
    public class DigiccyViewHolder extends RecyclerView.ViewHolder {
        public TextView typeText;
        public TextView timeText;
        public TextView moneyText;

        public DigiccyViewHolder(View itemView) {
            super(itemView);
            typeText = (TextView) itemView.findViewById(R.id.type);
            timeText = (TextView) itemView.findViewById(R.id.time);
            moneyText = (TextView) itemView.findViewById(R.id.money);
        }
    }

    public DigiccyAdapter(Context context, List<Digiccy> digiccies) {
        this.context = context;
        this.digiccies = digiccies;
    }

    @Override
    public DigiccyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_digiccy_record, parent, false);
        return new DigiccyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DigiccyViewHolder holder, int position) {
        // RecyclerView passes a position below getItemCount, which is the list size, so get stays
        // in range as long as the list and the notify calls agree.
        Digiccy info = digiccies.get(position);
        holder.typeText.setText(info.getTypestr());
        holder.timeText.setText(info.getCtime());
        holder.moneyText.setText(info.getMoneystr());
    }

    @Override
    public int getItemCount() {
        return digiccies.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
