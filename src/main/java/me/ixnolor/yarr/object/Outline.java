package me.ixnolor.yarr.object;

/**
 * One rss outline of an OPML document: the feed's title and its xmlUrl.
 */
public class Outline {

    private String mTitle;
    private String mLink;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }
}
