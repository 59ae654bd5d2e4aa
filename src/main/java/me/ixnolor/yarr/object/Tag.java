package me.ixnolor.yarr.object;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * A tag: an expandable group of the subscriptions it holds, with its id and unread count. Two tags
 * with the same id are equal, so a reloaded tag list finds the tags that were expanded before.
 */
public class Tag extends ExpandableGroup<Subscription> {

    private String mId;
    private int mCount;

    public Tag(String title, List<Subscription> items) {
        super(title, items);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && mId != null && mId.equals(((Tag) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
