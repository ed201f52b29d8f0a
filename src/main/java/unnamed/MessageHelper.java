package unnamed;

/**
 * Holder type of GCMIntentService's message helper field; the service keeps none of its own.
 */
public class MessageHelper {
}
