import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SmsSenderTest {

	static final class Recorder implements CommandHandler {
		final Object lock = new Object();
		int calls;
		int result = -1;
		boolean sendReturned;
		boolean answeredBeforeReturn;

		public void onSendResult(int r) {
			synchronized (lock) {
				if (!sendReturned) {
					answeredBeforeReturn = true;
				}
				calls++;
				result = r;
				lock.notifyAll();
			}
		}

		void sendAndWait(int timeout) throws InterruptedException {
			synchronized (lock) {
				SmsSender.send("cmd", "10660000000", timeout, this);
				sendReturned = true;
				long end = System.currentTimeMillis() + 5000;
				while (calls == 0 && System.currentTimeMillis() < end) {
					lock.wait(100);
				}
			}
		}
	}

	@After
	public void restore() {
		SmsSender.answerPaidForTest(false);
	}

	@Test
	public void answersNotPaidOnceAfterSendReturns() throws Exception {
		Recorder r = new Recorder();
		r.sendAndWait(200);
		Thread.sleep(300);
		assertEquals(1, r.calls);
		assertTrue(r.result != 0);
		assertFalse(r.answeredBeforeReturn);
	}

	@Test
	public void answersPaidOnlyWhenATestAsks() throws Exception {
		SmsSender.answerPaidForTest(true);
		Recorder r = new Recorder();
		r.sendAndWait(0);
		assertEquals(1, r.calls);
		assertEquals(SmsSender.PAID, r.result);
	}
}
