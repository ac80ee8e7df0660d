/*
 * Holds a device ID and a secure code and passes them between Android components as a Parcelable.
 * writeToParcel writes the two strings in a fixed order, and CREATOR hands the Parcel to the
 * protected constructor, which reads them back in that same order.
 */
package com.dravira.ASMMobile.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthObject implements Parcelable{
    private String DeviceID;
    private String SecureCode;

    public AuthObject() {
    }

    /**
     * Reads DeviceID and then SecureCode, matching the order writeToParcel writes them; if either
     * side changed order alone, the two values would come back swapped.
     */
    protected AuthObject(Parcel in) {
        DeviceID = in.readString();
        SecureCode = in.readString();
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getSecureCode() {
        return SecureCode;
    }

    public void setSecureCode(String secureCode) {
        SecureCode = secureCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(DeviceID);
        dest.writeString(SecureCode);
    }

    public static final Creator<AuthObject> CREATOR = new Creator<AuthObject>() {
        @Override
        public AuthObject createFromParcel(Parcel in) {
            return new AuthObject(in);
        }

        @Override
        public AuthObject[] newArray(int size) {
            return new AuthObject[size];
        }
    };
}
