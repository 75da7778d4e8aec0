/*
 * Holds one recorded input event: a key code and location, a state, a delay waited in timed
 * playback, and a mouse position. In the macro code, state 32769 marks a press and 32770 a
 * release. The copy constructor and clone both copy all six fields.
 */
package alvodor;

import java.io.Serializable;

class KbMsData implements Serializable {
	int delay;
	int keyCode;
	int keyLocation;
	int state;
	private int mouseX;
	private int mouseY;

	public KbMsData() {
	}

	public KbMsData(KbMsData kmData) {
		this.delay = kmData.delay;
		this.keyCode = kmData.keyCode;
		this.keyLocation = kmData.keyLocation;
		this.state = kmData.state;
		this.mouseX = kmData.mouseX;
		this.mouseY = kmData.mouseY;
	}

	int getdelay() {
		return this.delay;
	}

	int getkeycode() {
		return this.keyCode;
	}

	int getkeylocation() {
		return this.keyLocation;
	}

	int getstate() {
		return this.state;
	}

	int getx() {
		return this.mouseX;
	}

	int gety() {
		return this.mouseY;
	}

	@Override
	public final KbMsData clone() {
		KbMsData kd = new KbMsData();

		kd.delay = this.delay;
		kd.keyCode = this.keyCode;
		kd.keyLocation = this.keyLocation;

		kd.state = this.state;
		kd.mouseX = this.mouseX;
		kd.mouseY = this.mouseY;

		return kd;
	}
}
