/*
 * Shows a list of Query records in a RecyclerView, one item_query row per entry.
 * onCreateViewHolder inflates a row, and QueryViewHolder looks up its child views once;
 * onBindViewHolder then fills those views from the list entry at that position. The list is kept
 * by reference rather than copied, so whoever changes it must also call the adapter's notify
 * methods. Three fields of each Query decide how its row looks: state picks between a result line
 * and a tip, a nonzero newresult adds a "new" image after the text, and a zero photoid hides the
 * photo area.
 */
package com.vallelin.work.activity.query;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Query;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.VolleyManager;

import java.util.List;

public class QueryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private List<Query> queries;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns the QueryViewHolder built by
        // createHolder.
        bindHolder((QueryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public QueryAdapter(Context context, List<Query> queries) {
        this.context = context;
        this.queries = queries;
    }

    public QueryViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are resolved.
        View layout = inflater.inflate(R.layout.item_query, parent, false);
        return new QueryViewHolder(layout);
    }

    public void bindHolder(QueryViewHolder holder, int position) {
        Query query = queries.get(position);

        // The four pieces are joined with no separators added here. A null name or company would
        // show as the text "null".
        String info = query.getName() + context.getString(R.string.query)
                + query.getCompany() + context.getString(R.string.blacklist);

        holder.infoView.setText(info);
        holder.timeView.setText(query.getCtime());

        String result;
        // A nonzero state means a result exists. Both branches set the text colour because holders
        // are reused, and a reused row would otherwise keep the previous row's colour.
        if (query.getState() != 0) {
            result = context.getString(R.string.query_result) + query.getResult();
            holder.resultView.setTextColor(ContextCompat.getColor(context, R.color.main2));
        } else {
            result = context.getString(R.string.query_tip);
            holder.resultView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        }

        // The text goes into a builder so that a span can be attached to part of it.
        SpannableStringBuilder ssb = new SpannableStringBuilder(result);
        if (query.getNewresult() != 0) {
            // Placeholder text replaced by the "new" flag image after the result
            ssb.append("{newresult}");
            // The span covers exactly the appended 11-character placeholder. For a 10-character
            // result, it runs from 10 to 21, and the placeholder text is drawn as the image
            // instead.
            ssb.setSpan(new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                @Override
                public Drawable getDrawable() {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.flag_new);
                    // The image is 80% of the text size high and three times that wide. For a 40px
                    // text size, that is 32px by 96px.
                    int size = (int) (holder.resultView.getTextSize() * 0.8);
                    drawable.setBounds(0, 0, size * 3, size);
                    return drawable;
                }

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable drawable = getDrawable();
                    canvas.save();
                    // The image's bottom edge sits above the line bottom by 0.225 of the text
                    // size. With bottom 100, a 32px image and a 40px text size, drawY is (int)(100
                    // - 32 - 9) = 59.
                    int drawY = (int) (bottom - drawable.getBounds().bottom - holder.resultView.getTextSize() * 0.225);
                    // save and restore keep this translation from affecting anything drawn after
                    // the span. The image starts 3dp to the right of the span's x.
                    canvas.translate(x + DensityUtil.dpToPx(context, 3.0F), drawY);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }, result.length(), result.length() + "{newresult}".length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.resultView.setText(ssb);

        ImageLoader imageLoader = VolleyManager.getInstance().getImageLoader();
        // The default and error images are set again on every bind because the view may come from
        // another row.
        holder.photoImageView.setDefaultImageResId(R.color.gray_ccc);
        holder.photoImageView.setErrorImageResId(R.color.gray_ccc);
        // With no photo, the area is hidden and the URL is set to empty, so a reused view stops
        // pointing at the previous row's image.
        if (query.getPhotoid() == 0) {
            holder.photoLayout.setVisibility(View.GONE);
            holder.photoImageView.setImageUrl("", imageLoader);
        } else {
            holder.photoLayout.setVisibility(View.VISIBLE);
            holder.photoImageView.setImageUrl(query.getUrl(), imageLoader);
        }
        holder.iconView.setDefaultImageResId(R.drawable.logo_default);
        holder.iconView.setErrorImageResId(R.drawable.logo_default);
        // Visibility is forced back to VISIBLE on every bind, and the icon is always loaded from
        // getIconurl.
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setImageUrl(query.getIconurl(), imageLoader);
    }

    @Override
    public int getItemCount() {
        return queries.size();
    }

    @Override
    public long getItemId(int position) {
        // This defers to the base class, so no per-item id is supplied here.
        return super.getItemId(position);
    }

    /**
     * Each inflated row has its views looked up once in this constructor, and bindHolder then
     * reuses them.
     */
    public class QueryViewHolder extends RecyclerView.ViewHolder {
        public MyNetworkImageView iconView;
        public TextView infoView;
        public TextView timeView;
        public TextView resultView;
        public LinearLayout photoLayout;
        public MyNetworkImageView photoImageView;

        public QueryViewHolder(View view) {
            super(view);
            iconView = (MyNetworkImageView) view.findViewById(R.id.icon);
            infoView = (TextView) view.findViewById(R.id.info);
            timeView = (TextView) view.findViewById(R.id.time);
            resultView = (TextView) view.findViewById(R.id.result);
            photoLayout = (LinearLayout) view.findViewById(R.id.layout_photo);
            photoImageView = (MyNetworkImageView) view.findViewById(R.id.photo);
        }
    }
}
