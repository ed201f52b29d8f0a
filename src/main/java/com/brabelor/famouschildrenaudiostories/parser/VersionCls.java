/*
 * Wraps the Android version details found under the JSON key android, so Gson can map the outer
 * object. The app can pass it as a Parcelable or a Serializable. The parcel holds only the nested
 * AndroidVersionCls.
 */
package com.brabelor.famouschildrenaudiostories.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionCls implements Parcelable, Serializable {
    @SerializedName("android")
    AndroidVersionCls androidVersionCls;

    /**
     * Leaves androidVersionCls null until it is set or filled in.
     */
    public VersionCls() {

    }
    protected VersionCls(Parcel in) {
        // The nested class's loader is passed so its CREATOR can be found when reading.
        androidVersionCls = in.readParcelable(AndroidVersionCls.class.getClassLoader());
    }

    public static final Creator<VersionCls> CREATOR = new Creator<VersionCls>() {
        @Override
        public VersionCls createFromParcel(Parcel in) {
            return new VersionCls(in);
        }

        @Override
        public VersionCls[] newArray(int size) {
            return new VersionCls[size];
        }
    };

    public AndroidVersionCls getAndroidVersionCls() {
        return androidVersionCls;
    }

    public void setAndroidVersionCls(AndroidVersionCls androidVersionCls) {
        this.androidVersionCls = androidVersionCls;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(androidVersionCls, flags);
    }
}
