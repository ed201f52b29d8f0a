// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** What an ad load asks for: test devices and the child-directed flag. */
public final class AdRequest {
    /** Error code: the request was fine but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final boolean childDirected;

    private AdRequest(Builder builder) {
        this.testDevices = new ArrayList<String>(builder.testDevices);
        this.childDirected = builder.childDirected;
    }

    @Override
    public String toString() {
        return "AdRequest{testDevices=" + testDevices + ", childDirected=" + childDirected + "}";
    }

    /** Builds an {@link AdRequest}. */
    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private boolean childDirected;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
