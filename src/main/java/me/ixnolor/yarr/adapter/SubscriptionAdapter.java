/*
 * Shows a flat list of Subscription objects as rows inflated from list_subscription_untagged, each
 * with a formatted icon, its name and its unread count. Binding also reads the stored
 * "subscription_id" preference and draws the matching row as selected. The highlight only moves
 * when rows are bound again after that preference changes. Row taps are passed by position to the
 * single ItemClickCallback set on the adapter.
 */
package me.ixnolor.yarr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.object.Subscription;

public class SubscriptionAdapter
        extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionHolder>{

    /**
     * Kept for formatBitmap at bind time as well as for creating the inflater.
     */
    private Context mContext;
    private List<Subscription> mSubs;
    private LayoutInflater mInflater;
    /**
     * Must be set before any row is tapped, because SubscriptionHolder.onClick calls it without a
     * null check.
     */
    private ItemClickCallback mItemClickCallback;

    public interface ItemClickCallback {
        void onUntaggedSubscriptionItemClick(int p);
    }

    public void setItemClickCallback(final ItemClickCallback itemClickCallback) {
        this.mItemClickCallback = itemClickCallback;
    }

    public SubscriptionAdapter(List<Subscription> subs, Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mSubs = subs;
    }

    @Override
    public SubscriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_subscription_untagged,
                parent, false);
        return new SubscriptionHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriptionHolder holder, int position) {
        Bitmap icon = mSubs.get(position).getIcon();
        // formatBitmap turns the raw icon into the bitmap the row shows, using the context the
        // adapter was built with.
        holder.mIcon.setImageBitmap(DefaultApplication.formatBitmap(icon, mContext));
        holder.mName.setText(mSubs.get(position).getName());
        // A count of zero clears the text instead of showing "0", so only subscriptions with
        // unread items show a number; for example, a count of 12 shows "12". Clearing the text
        // also stops a recycled row from keeping an older count.
        if (mSubs.get(position).getCount() == 0)
            holder.mCount.setText("");
        else  holder.mCount.setText(String.valueOf(mSubs.get(position).getCount()));

        // mark the row as selected when it is the currently selected feed
        String subId = SharedPreferencesManager.getValue("subscription_id", "");
        // The preference is read on every bind, so each row's highlight follows the stored id as
        // it was when that row was bound.
        holder.mContainer.setSelected(subId.equals(mSubs.get(position).getId()));
    }

    @Override
    public int getItemCount() {
        return mSubs.size();
    }

    class SubscriptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mIcon;
        private TextView mName;
        private TextView mCount;

        private View mContainer;

        private SubscriptionHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView)itemView.findViewById(R.id.list_subscription_untagged_icon);
            mName = (TextView)itemView.findViewById(R.id.list_subscription_untagged_name);
            mCount = (TextView)itemView.findViewById(R.id.list_subscription_untagged_unread);
            mContainer = itemView.findViewById(R.id.list_subscription_untagged_root);

            mContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the index in mSubs as the adapter knows it, and returns
            // RecyclerView.NO_POSITION when the row was removed but not yet laid out.
            if (v.getId() == R.id.list_subscription_untagged_root)
                mItemClickCallback.onUntaggedSubscriptionItemClick(getAdapterPosition());
        }

    }

}
