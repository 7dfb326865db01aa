package unnamed;

/**
 * A countdown in milliseconds on the engine clock, GameCanvas.currentMillis(). It is created
 * stopped with its whole duration remaining; stop freezes what remains and start resumes it.
 */
public final class Timer {
	public long duration;
	public boolean stopped;
	private long startedAt;
	private long used;

	public Timer(long duration) {
		this.duration = duration;
		this.stopped = true;
	}

	/**
	 * A second start is ignored so the running span is not lost.
	 */
	public void start() {
		if (stopped) {
			startedAt = GameCanvas.currentMillis();
			stopped = false;
		}
	}

	public void stop() {
		if (!stopped) {
			used += GameCanvas.currentMillis() - startedAt;
			stopped = true;
		}
	}

	/**
	 * Whether the timer is running or stopped is left as it is.
	 */
	public void reset() {
		used = 0;
		startedAt = GameCanvas.currentMillis();
	}

	public void finish() {
		used = duration;
		startedAt = GameCanvas.currentMillis();
	}

	public long remaining() {
		// Never negative once the time has run out.
		long elapsed = used + (stopped ? 0 : GameCanvas.currentMillis() - startedAt);
		return Math.max(0, duration - elapsed);
	}
}
