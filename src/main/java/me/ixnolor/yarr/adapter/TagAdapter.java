/*
 * Shows tags as expandable group rows, with each tag's subscriptions as child rows. It builds on
 * ExpandableRecyclerViewAdapter, which flattens the groups and any expanded children into one
 * list. Header rows show the tag title, the unread count and an arrow that matches the expanded
 * state; child rows show the subscription's icon, name and count. The stored "tag_id" and
 * "subscription_id" preferences decide which header and which child are drawn as selected. Taps on
 * a tag's name or count, or on a child row, report a flat adapter position through the single
 * ItemClickCallbacks object; other taps on a header go to the library's expand and collapse
 * handling.
 */
package me.ixnolor.yarr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

public class TagAdapter
        extends ExpandableRecyclerViewAdapter<TagAdapter.TagViewHolder, TagAdapter.SubViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Must be set before a tag name, a tag count or a child row is tapped, because both holders
     * call it without a null check.
     */
    private ItemClickCallbacks mItemClickCallbacks;

    public interface ItemClickCallbacks {
        void onTagItemClick(int p);
        void onTaggedSubscriptionItemClick(int p);
    }

    public void setItemClickCallbacks(final ItemClickCallbacks itemClickCallback) {
        this.mItemClickCallbacks = itemClickCallback;
    }

    /**
     * Groups must be Tag objects whose items are Subscription objects, because the bind methods
     * cast them to those types.
     */
    public TagAdapter(List<? extends ExpandableGroup> groups, Context context) {
        super(groups);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Expands or collapses the given group: maps it to the flat position of its header, which the
     * library's toggleGroup(int) takes.
     */
    public boolean toggleGroup(ExpandableGroup group) {
        // The group must be in getGroups(), otherwise indexOf gives -1. The child indexes are -1
        // because this position names a group header, not a child.
        ExpandableListPosition position = ExpandableListPosition.obtain(
                ExpandableListPosition.GROUP, getGroups().indexOf(group), -1, -1);
        return toggleGroup(expandableList.getFlattenedGroupIndex(position));
    }

    /**
     * GroupViewHolder.onClick shows expand() on true, but the library's toggle answers with the
     * state before it: answer with the state after.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        return !super.onGroupClick(flatPos);
    }

    @Override
    public TagViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public SubViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_subscription_tagged, parent, false);
        return new SubViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(SubViewHolder holder, int groupPosition, ExpandableGroup group, int childPosition) {
        // childPosition indexes this group's own items, not the flattened list.
        Subscription child = (Subscription) group.getItems().get(childPosition);

        Bitmap icon = child.getIcon();
        holder.mSubIcon.setImageBitmap(DefaultApplication.formatBitmap(icon, mContext));
        holder.mSubName.setText(child.getName());

        // Zero clears the text as it does for header rows, so a recycled child row never keeps an
        // older number.
        if (child.getCount() == 0)
            holder.mSubCount.setText("");
        else holder.mSubCount.setText(String.valueOf(child.getCount()));

        String subId = SharedPreferencesManager.getValue("subscription_id", "");
        // This is read on each bind, so the highlighted child follows the stored id as it was when
        // the row was bound.
        holder.mChildContainer.setSelected(subId.equals(child.getId()));
    }

    @Override
    public void onBindGroupViewHolder(TagViewHolder holder, int position, ExpandableGroup group) {
        Tag tag = (Tag)group;
        // The header text comes from the group's title, while the count and the id come from the
        // Tag cast.
        holder.mTagName.setText(group.getTitle());

        if (tag.getCount() == 0)
            holder.mTagCount.setText("");
        else holder.mTagCount.setText(String.valueOf(tag.getCount()));

        String tagId = SharedPreferencesManager.getValue("tag_id", "");
        // A header's selection depends only on the stored tag id, whichever child is selected.
        holder.mParentContainer.setSelected(tagId.equals(tag.getId()));

        // The library sets no arrow on bind, so rows opened by restoreToggleState or recycled
        // would keep an old one.
        if (isGroupExpanded(group)) holder.expand();
        else holder.collapse();
    }

    class TagViewHolder extends GroupViewHolder implements View.OnClickListener {
        private ImageView mArrow;
        private TextView mTagName;
        private TextView mTagCount;

        private View mParentContainer;

        TagViewHolder(View itemView) {
            super(itemView);
            mArrow = (ImageView) itemView.findViewById(R.id.list_tag_arrow);
            mTagName = (TextView) itemView.findViewById(R.id.list_tag_name);
            mTagCount = (TextView) itemView.findViewById(R.id.list_tag_unread);
            mParentContainer = itemView.findViewById(R.id.list_tag_root);

            // The name and count get their own listeners, so a tap on them opens the tag instead
            // of toggling it.
            mTagName.setOnClickListener(this);
            mTagCount.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.list_tag_name || v.getId() == R.id.list_tag_unread) {
                // getAdapterPosition is a flat position that counts expanded children above the
                // row; for example, if the first tag is expanded with three subscriptions, the
                // second tag's header reports 4.
                mItemClickCallbacks.onTagItemClick(getAdapterPosition());
            } else {
                // Other clicks go to the library's GroupViewHolder handling, which calls
                // onGroupClick and then expand or collapse according to its result.
                super.onClick(v);
            }
        }

        @Override
        public void expand() {
            // Only the arrow icon changes here; the adapter adds and removes the child rows.
            mArrow.setImageResource(R.drawable.ic_arrow_up_24dp);
        }

        @Override
        public void collapse() {
            mArrow.setImageResource(R.drawable.ic_arrow_down_24dp);
        }
    }

    class SubViewHolder extends ChildViewHolder implements View.OnClickListener {
        private ImageView mSubIcon;
        private TextView mSubName;
        private TextView mSubCount;

        private View mChildContainer;

        SubViewHolder(View itemView) {
            super(itemView);
            mSubIcon = (ImageView) itemView.findViewById(R.id.list_subscription_tagged_icon);
            mSubName = (TextView) itemView.findViewById(R.id.list_subscription_tagged_name);
            mSubCount = (TextView) itemView.findViewById(R.id.list_subscription_tagged_unread);
            mChildContainer = itemView.findViewById(R.id.list_subscription_tagged_root);

            mChildContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.list_subscription_tagged_root) {
                // Like the tag callback, this passes a flat position, not an index within the
                // tag's subscriptions.
                mItemClickCallbacks.onTaggedSubscriptionItemClick(getAdapterPosition());
            }
        }
    }

}
