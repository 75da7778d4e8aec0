/*
 * Timer task that finds the first of the client's eight key slots whose timerId matches its own
 * and cancels that slot's timer. If the slot's status is 1, it also sends the slot's key code and
 * state and resets the slot.
 */
package alvodor;

import java.util.TimerTask;

public class KeyDownUpTask extends TimerTask {
	private int timerId;
	private CRfbClient rfbClient;

	KeyDownUpTask(int timerId, CRfbClient rfbClient) {
		this.rfbClient = rfbClient;
		this.timerId = timerId;
	}

	@Override
	public void run() {

		for (int i = 0; i < 8; i++) {
			if (rfbClient.keyEntries[i].timerId == timerId) {
				rfbClient.keyEntries[i].timer.cancel();
				if (rfbClient.keyEntries[i].status == 1) {
					if (rfbClient != null) {
						rfbClient.writeKeyEventNew(rfbClient.keyEntries[i].keyCode,
								rfbClient.keyEntries[i].keyState);
					}
					rfbClient.resetKey(i);
				}
				break;
			}
		}
	}
}
