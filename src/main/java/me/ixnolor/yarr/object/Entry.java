/*
 * A plain mutable holder: each field has one getter and one setter, and nothing is checked, parsed
 * or copied on the way in or out. Only the read flag starts with a value other than the Java
 * default. That is why a freshly built entry counts as read until a caller clears it.
 */
package me.ixnolor.yarr.object;

/**
 * One feed entry as stored in FeedDatabase. An entry starts out read: the entries call brings
 * every entry as read, and UpdateService.updateUnreadEntries marks the unread ones.
 */
public class Entry {

    private String mId;
    private String mSubscriptionId;
    /**
     * Kept on each entry next to mSubscriptionId; nothing here keeps it in step if the
     * subscription is renamed later.
     */
    private String mName;
    private String mDate;
    private String mTitle;
    private String mContent;
    private String mAuthor;
    private String mLink;
    private String mEnclosure;
    /**
     * Because this starts true, an Entry that is filled without a setRead(false) call stays read
     * however its other setters run.
     */
    private boolean mRead = true;
    /**
     * Starts false, so an entry is starred only after setStarred(true).
     */
    private boolean mStarred;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        mSubscriptionId = subscriptionId;
    }

    /**
     * The name of the subscription the entry belongs to.
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getEnclosure() {
        return mEnclosure;
    }

    public void setEnclosure(String enclosure) {
        mEnclosure = enclosure;
    }

    public boolean isRead() {
        return mRead;
    }

    /**
     * This setter is the only way to change the flag after construction, and the change is not
     * reported to any other object.
     */
    public void setRead(boolean read) {
        mRead = read;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
    }
}
