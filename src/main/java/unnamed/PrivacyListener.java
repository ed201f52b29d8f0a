package unnamed;

/**
 * Told when the user accepts the privacy policy.
 */
public interface PrivacyListener {
    void onPrivacyAccepted();
}
