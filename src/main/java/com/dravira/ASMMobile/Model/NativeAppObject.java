/*
 * Holds one native app of a site, with its fields named as the service's JSON keys, and carries it
 * between screens as a Parcelable. writeToParcel writes the six strings, and CREATOR rebuilds an
 * object through the Parcel constructor, which reads them back in the same order.
 */
package com.dravira.ASMMobile.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A native app of a site, with the field names of the service's JSON.
 */
public class NativeAppObject implements Parcelable {
    /**
     * Written to and read from a Parcel in this order.
     */
    private String AppID;
    private String AppName;
    private String Version;
    private String Description;
    private String PackageName;
    private String DownloadUrl;

    public NativeAppObject() {
    }

    /**
     * Reads must follow writeToParcel's order exactly. A Parcel has no field names, so swapping
     * two lines here would put one field's value into another.
     */
    protected NativeAppObject(Parcel in) {
        AppID = in.readString();
        AppName = in.readString();
        Version = in.readString();
        Description = in.readString();
        PackageName = in.readString();
        DownloadUrl = in.readString();
    }

    public String getAppName() {
        return AppName;
    }

    public String getVersion() {
        return Version;
    }

    public String getDescription() {
        return Description;
    }

    public String getPackageName() {
        return PackageName;
    }

    public String getDownloadUrl() {
        return DownloadUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AppID);
        dest.writeString(AppName);
        dest.writeString(Version);
        dest.writeString(Description);
        dest.writeString(PackageName);
        dest.writeString(DownloadUrl);
    }

    public static final Creator<NativeAppObject> CREATOR = new Creator<NativeAppObject>() {
        @Override
        public NativeAppObject createFromParcel(Parcel in) {
            return new NativeAppObject(in);
        }

        @Override
        public NativeAppObject[] newArray(int size) {
            return new NativeAppObject[size];
        }
    };
}
