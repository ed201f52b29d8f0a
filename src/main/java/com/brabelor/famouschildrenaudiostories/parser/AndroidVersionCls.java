/*
 * Holds a threshold version and a current version, each as a number and a name. Gson maps them
 * from the JSON keys threshold, thresholdname, current and currentname. The class can be passed as
 * a Parcelable or as a Serializable. The parcel constructor reads the four fields in exactly the
 * order writeToParcel writes them: threshold int, threshold name, current int, current name.
 * Changing one order without the other mixes up the values.
 */
package com.brabelor.famouschildrenaudiostories.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AndroidVersionCls implements Parcelable , Serializable {

    @SerializedName("threshold")
    private int iThreshold;

    @SerializedName("thresholdname")
    private String strThresholdName;

    @SerializedName("current")
    private int iCurrent;

    @SerializedName("currentname")
    private String strCurrentName;


    /**
     * Fixed at 1, so the serialized form stays tied to this value rather than to a computed hash
     * of the class.
     */
    private static final long serialVersionUID = 1L;
    protected AndroidVersionCls(Parcel in) {
        iThreshold = in.readInt();
        strThresholdName = in.readString();
        iCurrent = in.readInt();
        strCurrentName = in.readString();
    }
    public int getiThreshold() {
        return iThreshold;
    }

    public void setiThreshold(int iThreshold) {
        this.iThreshold = iThreshold;
    }

    public String getStrThresholdName() {
        return strThresholdName;
    }

    public void setStrThresholdName(String strThresholdName) {
        this.strThresholdName = strThresholdName;
    }

    public int getiCurrent() {
        return iCurrent;
    }

    public void setiCurrent(int iCurrent) {
        this.iCurrent = iCurrent;
    }

    public String getStrCurrentName() {
        return strCurrentName;
    }

    public void setStrCurrentName(String strCurrentName) {
        this.strCurrentName = strCurrentName;
    }

    public static final Creator<AndroidVersionCls> CREATOR = new Creator<AndroidVersionCls>() {
        @Override
        public AndroidVersionCls createFromParcel(Parcel in) {
            return new AndroidVersionCls(in);
        }

        @Override
        public AndroidVersionCls[] newArray(int size) {
            return new AndroidVersionCls[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iThreshold);
        dest.writeString(strThresholdName);
        dest.writeInt(iCurrent);
        dest.writeString(strCurrentName);
    }
}
