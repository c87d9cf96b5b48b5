import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real Midlet in MicroEmulator's headless device, memory record stores and the billing stand-in,
 * with keys sent to its canvas as the host sends them.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean holds();
	}

	final Midlet midlet;
	final MainCanvas game;

	Phone() {
		SmsBillingStub.paid = false;
		Headless.main(new String[] {"--usesystemclassloader", "--impl", "SmsBillingStub", "Midlet"});
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.canvas;
	}

	/** Ends the game's thread; the next phone then starts on empty record stores. */
	void stop() {
		game.running = false;
		SmsBillingStub.paid = false;
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.setCurrentMIDlet(null);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then gives the game two frames to take it. */
	void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		pause(250);
	}

	/** Holds a key until the check holds, then releases it. */
	void hold(int code, Check until) {
		display().keyPressed(code);
		waitFor(until, 15000);
		display().keyReleased(code);
		pause(250);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	void waitFor(Check check, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out in state " + game.state);
			}
			pause(5);
		}
	}

	void waitState(final int state) {
		waitFor(new Check() {
			public boolean holds() {
				return game.state == state && game.pendingState == -1;
			}
		}, 40000);
		pause(250);
	}

	/** From the start: the splash and the intro skipped by a key, the loading screen waited for. */
	void toMenu() {
		waitState(-2);
		key(FIRE);
		waitState(19);
		key(FIRE);
		waitState(1);
	}

	/** From the main menu, through the game submenu, to play. */
	void newGame() {
		key('1');
		waitState(2);
		key('2');
		waitState(3);
		key('#');
		waitState(17);
		waitState(5);
	}

	/** From the main menu: continue the saved game. */
	void continueGame() {
		key('1');
		waitState(2);
		key('1');
		waitState(17);
		waitState(5);
	}

	/** Writes the saved progress where the game keeps it: record 1 of "ic", bytes 6 to 15. */
	static void save(int level, int lives, int speed, int score) throws Exception {
		RecordStore store = RecordStore.openRecordStore("ic", true);
		byte[] data = store.getNumRecords() == 0 ? new byte[16] : store.getRecord(1);
		writeInt(data, 6, level);
		data[10] = (byte) lives;
		data[11] = (byte) speed;
		writeInt(data, 12, score);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void writeInt(byte[] data, int at, int value) {
		for (int i = 0; i < 4; i++) {
			data[at + i] = (byte) (value >> (24 - 8 * i));
		}
	}

	static int readInt(byte[] data, int at) {
		return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
	}

	/** The board index of row r, column c (the board has a one-cell rim). */
	static int cell(int r, int c) {
		return (r + 1) * 10 + c + 1;
	}

	boolean playerAt(int r, int c) {
		return game.spriteX[0] == (c + 1) * 30 && game.spriteY[0] == (r + 1) * 30;
	}

	/** Walks in a straight line to row r, column c, releasing the key on the way into that cell. */
	void walk(int code, final int r, final int c) {
		hold(code, new Check() {
			public boolean holds() {
				int dx = Math.abs(game.spriteX[0] - (c + 1) * 30);
				int dy = Math.abs(game.spriteY[0] - (r + 1) * 30);
				return dx + dy < 30;
			}
		});
		waitFor(new Check() {
			public boolean holds() {
				return playerAt(r, c);
			}
		}, 5000);
	}

	/** Pushes against a neighbouring cell until it is no longer the value it holds now. */
	void crack(int code, final int cell) {
		hold(code, new Check() {
			public boolean holds() {
				int now = game.gridData[cell];
				return now == 0 || now >= 100;
			}
		});
	}

	/** Frees the frozen cows every map has at (0,0) and (2,0), from the start cell (0,1). */
	void freeCows() {
		crack(LEFT, cell(0, 0));
		walk(DOWN, 2, 1);
		crack(LEFT, cell(2, 0));
	}

	/** Waits for the alert with this title to show. */
	void waitAlert(final String t) {
		waitFor(new Check() {
			public boolean holds() {
				Object current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
				return current instanceof javax.microedition.lcdui.Alert
						&& t.equals(((javax.microedition.lcdui.Alert) current).getTitle());
			}
		}, 10000);
	}
}
