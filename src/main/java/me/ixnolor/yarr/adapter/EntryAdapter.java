/*
 * Binds a list of Entry objects to RecyclerView rows inflated from list_entry. Each row shows the
 * entry's name, its title rendered from HTML and its date as relative time. The adapter keeps the
 * caller's list by reference, so changes to that list show after the usual notify calls. A row tap
 * goes from EntryHolder.onClick to the single ItemClickCallback set on the adapter, which receives
 * the row's layout position.
 */
package me.ixnolor.yarr.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.object.Entry;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {

    private List<Entry> mEntries;
    private LayoutInflater mInflater;

    /**
     * Must be set before any row is tapped, because EntryHolder.onClick calls it without a null
     * check.
     */
    private ItemClickCallback mItemClickCallback;

    public interface ItemClickCallback {
        void onEntryItemClick(int p);
    }

    public void setItemClickCallback(final ItemClickCallback itemClickCallback) {
        this.mItemClickCallback = itemClickCallback;
    }

    public EntryAdapter(List<Entry> entries, Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mEntries = entries;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_entry, parent, false);
        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        // Each bind reads mEntries at this position, so position must be below getItemCount at
        // bind time.
        String name = mEntries.get(position).getName();
        String date = mEntries.get(position).getDate();
        String title = mEntries.get(position).getTitle();
        holder.mName.setText(name);
        // A null title shows a single placeholder character, so a recycled row never keeps the
        // previous entry's title.
        if (title != null)
            holder.mTitle.setText(DefaultApplication.fromHtml(title));
        else
            holder.mTitle.setText("\u2014");
        // Both branches set a typeface because holders are reused: unread entries are bold and
        // read ones normal, and skipping the normal case would leave a recycled row bold.
        if (mEntries.get(position).isRead()) {
            holder.mTitle.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.mTitle.setTypeface(null, Typeface.BOLD);
        }
        holder.mDate.setText(DefaultApplication.getRelativeTimeSpanString(date));
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mName;
        private TextView mDate;
        private TextView mTitle;

        private View mContainer;

        EntryHolder(View itemView) {
            super(itemView);
            mName = (TextView)itemView.findViewById(R.id.list_entry_name);
            mDate = (TextView)itemView.findViewById(R.id.list_entry_date);
            mTitle= (TextView)itemView.findViewById(R.id.list_entry_title);
            mContainer = itemView.findViewById(R.id.list_entry_feed_root);

            mContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition reports where the row is drawn now, which can differ from the
            // index in mEntries while list changes are still pending.
            if (v.getId() == R.id.list_entry_feed_root)
                mItemClickCallback.onEntryItemClick(getLayoutPosition());
        }

    }

}
