/**
 * Stand-in for the SMS billing service.
 *
 * On a phone this sends the premium SMS that pays for game money and shop goods, and reports
 * later through CommandHandler.onSendResult whether it went out (0 = sent and paid, anything
 * else = failed). No SMS can be sent here, so this stand-in sends nothing and always answers
 * "not paid" (NOT_PAID), once, from a short thread, after send() has returned, as the callers
 * expect. Only a test may make it answer "paid", through answerPaidForTest(); no game code
 * calls that.
 */
public final class SmsSender {

	/** The result code of a sent (paid) message. */
	public static final int PAID = 0;

	/** The result code of a message that was not sent (not paid). */
	public static final int NOT_PAID = 1;

	private static int answer = NOT_PAID;

	private SmsSender() {
	}

	/**
	 * "Sends" the billing SMS and answers the handler after the given delay in milliseconds
	 * (at least 1), on its own thread.
	 */
	public static void send(String command, String number, final int timeout, final CommandHandler handler) {
		final int result = answer;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(timeout > 0 ? timeout : 1);
				} catch (InterruptedException e) {
				}
				handler.onSendResult(result);
			}
		}.start();
	}

	/** For tests only: true makes the following sends answer "paid", false restores "not paid". */
	static void answerPaidForTest(boolean paid) {
		answer = paid ? PAID : NOT_PAID;
	}
}
