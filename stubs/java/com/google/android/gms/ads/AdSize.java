// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the banner size.
package com.google.android.gms.ads;

/** A banner size; only the one size the app asks for. */
public final class AdSize {
    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
