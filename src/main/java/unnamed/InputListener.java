package unnamed;

/**
 * Outcome of a purchase sent by FeeStore: onDone when every message went out (paid),
 * onPurchaseFailed when one could not be sent (unpaid).
 */
public interface InputListener {
	/**
	 * The purchase counts as paid only when this is called.
	 */
	void onDone();

	void onPurchaseFailed();
}
