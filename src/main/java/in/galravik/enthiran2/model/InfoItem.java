/*
 * Holds one list row's data and carries it between screens as a Parcelable. The three public
 * constructors each fill more fields, every one passing on to the shorter one. The second
 * description and the device id are set only through setters. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, or values shift into the wrong
 * fields.
 */
package in.galravik.enthiran2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the app's lists: 0 overview, 1 ad block, 2 cast/crew, 3 video, 4 gallery,
 * 5 fan post, 6 news.
 */
public class InfoItem implements Parcelable {

    private int mId;

    /**
     * Fixed at construction, with no setter. The adapter uses it as the view type and to choose
     * the layout, the image shape and whether the menu shows.
     */
    private int mType;

    private String mTitle;

    private String mDescription;

    private String mDescription2;

    private String mImageUrl;

    /**
     * Holds different things by type: an info file name for info screens, a page URL for items
     * opened in WebViewActivity, and a video id for videos.
     */
    private String mInfoFilePath;

    private String mDeviceId;

    /**
     * Leaves every other field at zero or null. For example, new InfoItem(1) is enough for an ad
     * row, whose binding reads only the type.
     */
    public InfoItem(int type) {
        mType = type;
    }

    public InfoItem(int id, int type, String title, String description, String imageUrl) {
        this(type);
        mId = id;
        mTitle = title;
        mDescription = description;
        mImageUrl = imageUrl;
    }

    public InfoItem(int id, int type, String title, String description, String imageUrl, String infoFilePath) {
        this(id, type, title, description, imageUrl);
        mInfoFilePath = infoFilePath;
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: two ints, then six strings, with null
     * strings coming back as null.
     */
    private InfoItem(Parcel in) {
        mId = in.readInt();
        mType = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mDescription2 = in.readString();
        mImageUrl = in.readString();
        mInfoFilePath = in.readString();
        mDeviceId = in.readString();
    }

    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added here and in the Parcel constructor at the same position.
        dest.writeInt(mId);
        dest.writeInt(mType);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mDescription2);
        dest.writeString(mImageUrl);
        dest.writeString(mInfoFilePath);
        dest.writeString(mDeviceId);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription2() {
        return mDescription2;
    }

    public void setDescription2(String description2) {
        mDescription2 = description2;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getInfoFilePath() {
        return mInfoFilePath;
    }

    public void setInfoFilePath(String infoFilePath) {
        mInfoFilePath = infoFilePath;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
