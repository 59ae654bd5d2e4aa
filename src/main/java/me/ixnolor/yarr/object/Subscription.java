/*
 * Carries a subscription across a Parcel. writeToParcel writes id, name, link, icon and count in
 * that order. CREATOR hands the Parcel to the private constructor, which reads the values back in
 * the same order. Everything else is plain getters and setters over the same five fields.
 */
package me.ixnolor.yarr.object;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subscribed feed: its feed id, name, feed URL, icon and unread count. Parcelable, as the items
 * of an ExpandableGroup must be.
 */
public class Subscription implements Parcelable {

    private String mId;
    private String mName;
    private String mLink;
    private Bitmap mIcon;
    private int mCount;

    public Subscription() {
    }

    /**
     * The reads must match writeToParcel field for field and in order. If a field is added to one
     * side only, or moved, every later read is shifted onto the wrong value.
     */
    private Subscription(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mLink = in.readString();
        // Passes Bitmap's class loader so the parcel can rebuild the icon. A subscription with no
        // icon round-trips as null, because writeParcelable and readParcelable carry a null
        // through.
        mIcon = in.readParcelable(Bitmap.class.getClassLoader());
        mCount = in.readInt();
    }

    /**
     * Required by the Parcelable contract. newArray lets Android build a typed array when it
     * unparcels several subscriptions together.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0: the object declares no file descriptors among its contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mLink);
        dest.writeParcelable(mIcon, flags);
        dest.writeInt(mCount);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
