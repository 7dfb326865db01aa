package unnamed;

/**
 * Animation callbacks: onEffectEnd at the end of every pass, onEffectStop once the loop count is
 * used up.
 */
public interface AnimationListener {
	/**
	 * Called with the animation whose pass ended.
	 */
	void onEffectEnd(Animation a);

	void onEffectStop();
}
