/*
 * Drives the main menu through the phone's keys and checks that each numbered key opens its screen
 * and returns, that the cursor wraps, and that volume and high score go through record store "ic".
 * Each test starts in the menu (state 1). Keys go in through Phone.key, and waitState blocks until
 * the game reaches a state with no change pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest extends FromMenu {
	@Test
	public void menuKeysOpenEachScreenAndTheCursorSelects() {
		// Each row is a menu key, the state it must open and the key that leads back to the menu.
		// For example, '7' opens state 20 and '2' returns to state 1.
		int[][] keyStateBack = {{'1', 2, '3'}, {'2', 13, Phone.SOFT_RIGHT}, {'3', 14, Phone.SOFT_RIGHT},
				{'4', 15, Phone.SOFT_RIGHT}, {'5', 16, Phone.SOFT_RIGHT}, {'6', 21, Phone.SOFT_RIGHT}, {'7', 20, '2'}};
		for (int[] row : keyStateBack) {
			phone.key(row[0]);
			phone.waitState(row[1]);
			phone.key(row[2]);
			phone.waitState(1);
		}
		// The last row pressed '7', so the cursor rests on index 6: a numbered key moves the
		// cursor as well as opening the screen.
		assertEquals(6, phone.game.menuIndex);
		phone.key(Phone.UP);
		assertEquals(5, phone.game.menuIndex);
		// From 5, two DOWN presses go 5 → 6 → 0, so the cursor wraps past the last entry to the
		// first.
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		assertEquals(0, phone.game.menuIndex);
		// One more DOWN puts the cursor on index 1, and FIRE opens the same state 13 that key '2'
		// opened.
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitState(13);
	}

	@Test
	public void helpPagesTurnWithLeftAndRight() {
		phone.key('2');
		phone.waitState(13);
		assertEquals(GameConfig.dialogTextMain[0], phone.game.assets.items[0]);
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		// Two RIGHT presses reach page 2 and one LEFT steps back to page 1.
		assertEquals(2, phone.game.subIndex);
		phone.key(Phone.LEFT);
		assertEquals(1, phone.game.subIndex);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(1);
	}

	@Test
	public void volumeIsSetWithLeftAndRightAndKeptInTheRecordStore() throws Exception {
		phone.key('3');
		phone.waitState(14);
		// Volume starts at 2 on fresh record stores. It wraps at both ends: RIGHT at 4 gives 0,
		// and LEFT at 0 gives 4.
		assertEquals(2, phone.game.assets.volume);
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		assertEquals(4, phone.game.assets.volume);
		phone.key(Phone.RIGHT);
		assertEquals(0, phone.game.assets.volume);
		phone.key(Phone.LEFT);
		assertEquals(4, phone.game.assets.volume);
		phone.key(Phone.LEFT);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(1);
		// LEFT took the volume from 4 to 3, and leaving the screen stored it in byte 0 of record
		// 1.
		assertEquals(3, Phone.record("ic")[0]);
		// Raw codes change the volume straight from the menu: -14 takes it from 3 to 0, and -13
		// takes it from 0 to 1.
		phone.key(-14);
		assertEquals(0, phone.game.assets.volume);
		phone.key(-13);
		assertEquals(1, phone.game.assets.volume);
	}

	@Test
	public void highScoreComesFromTheRecordStore() throws Exception {
		// The game already wrote record 1 during start-up, so the store is opened without creating
		// it. 4321 goes into bytes 2 to 5, and screen 15 then shows it as the high score.
		byte[] data = Phone.record("ic");
		Phone.writeInt(data, 2, 4321);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ic", false);
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
		phone.key('4');
		phone.waitState(15);
		assertEquals(4321, phone.game.highScore);
		phone.key(Phone.FIRE);
		phone.waitState(1);
	}

	@Test
	public void aboutShowsTheContactPage() {
		phone.key('5');
		phone.waitState(16);
		assertTrue(Arrays.asList(phone.game.assets.items).contains("000-00000000"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(1);
	}

	@Test
	public void recommendedGamesCloseWithTheRightSoftKey() {
		phone.key('6');
		phone.waitState(21);
		// FIRE leaves this screen open; only the right soft key closes it.
		phone.key(Phone.FIRE);
		assertEquals(21, phone.game.state);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(1);
	}

	@Test
	public void quitAsksThenExitsSavingTheSettings() throws Exception {
		phone.key('7');
		phone.waitState(20);
		// '2' declines the quit prompt and leaves the cursor on the quit entry.
		phone.key('2');
		phone.waitState(1);
		assertEquals(6, phone.game.menuIndex);
		// Volume is set to 0 first, so byte 0 in the store shows whether the settings were written
		// on exit.
		phone.key(-14);
		phone.key('7');
		phone.waitState(20);
		phone.key('1');
		// '1' confirms, which clears running and ends the game's loop; this waits up to ten
		// seconds for that.
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return !phone.game.running;
			}
		}, 10000);
		assertEquals(0, Phone.record("ic")[0]);
		assertFalse(phone.game.running);
	}
}
