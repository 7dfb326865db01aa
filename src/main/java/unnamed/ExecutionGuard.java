package unnamed;

/**
 * The battle's view of the splash's protection checks.
 */
public final class ExecutionGuard {
	public static boolean isSuspended() {
		return GameCanvas.checkTamperC();
	}

	/**
	 * Attack suspension and general suspension rest on different checks, A and C.
	 */
	public static boolean isAttackSuspended() {
		return GameCanvas.checkTamperA();
	}
}
