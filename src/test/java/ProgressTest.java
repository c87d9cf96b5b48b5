/*
 * Checks saved progress in "ic" across game over, continue, the chapter end at level 50, in-game
 * options and pausing, plus the RecordStorage class used directly. Phone.save writes the level to
 * bytes 6 to 9, lives to 10, speed to 11 and score to 12 to 15. The high score sits in bytes 2 to
 * 5. Every test starts from the menu and reaches play through continueGame or newGame.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest extends FromMenu {
	@Test
	public void gameOverShowsItsPictureKeepsTheHighScoreAndResetsProgress() throws Exception {
		// On level 2 with one life, the map's enemy ends the game in state 11. The store then
		// keeps 1500 as high score, resets lives to 3 and resets the score to 0.
		Phone.save(2, 1, 5, 1500);
		phone.continueGame();
		phone.waitState(11);
		byte[] data = Phone.record("ic");
		assertEquals(1500, Phone.readInt(data, 2));
		assertEquals(3, data[10]);
		assertEquals(0, Phone.readInt(data, 12));
		phone.key(Phone.FIRE);
		phone.waitState(1);
	}

	@Test
	public void continueResumesTheSavedLevelLivesSpeedAndScore() throws Exception {
		Phone.save(7, 2, 10, 4000);
		phone.continueGame();
		MainCanvas game = phone.game;
		assertEquals(7, game.level);
		assertEquals(2, game.lives);
		// Byte 11 of the save, 10 here, becomes the player's horizontal speed.
		assertEquals(10, game.speedX[0]);
		assertEquals(4000, game.score);
		assertEquals(20, game.gridData[Phone.cell(4, 4)]);
	}

	@Test
	public void continueWithoutASaveSaysSoAndReturnsToTheSubmenu() {
		// Continue with no record shows state 4 with subIndex -1, and FIRE returns to the submenu.
		phone.key('1');
		phone.waitState(2);
		phone.key('1');
		phone.waitState(4);
		assertEquals(-1, phone.game.subIndex);
		phone.key(Phone.FIRE);
		phone.waitState(2);
	}

	@Test
	public void levelFiftyEndsTheChapterAndLevelFiftyOneOpensWithItsStory() throws Exception {
		Phone.save(50, 3, 5, 0);
		phone.continueGame();
		phone.freeCows();
		// Clearing level 50 shows state 12 with the first line of dialogTextClear1. Two FIRE
		// presses reach the menu, and continuing then opens on dialogTextOpening2 before level 51.
		phone.waitState(12);
		assertEquals(GameConfig.dialogTextClear1[0], phone.game.assets.items[0]);
		phone.key(Phone.FIRE);
		phone.key(Phone.FIRE);
		phone.waitState(1);
		phone.key('1');
		phone.waitState(2);
		phone.key('1');
		phone.waitState(3);
		assertEquals(GameConfig.dialogTextOpening2[0], phone.game.assets.items[0]);
		phone.key('#');
		phone.waitState(5);
		assertEquals(51, phone.game.level);
	}

	@Test
	public void inGameOptionsOpenHelpAndVolumeAndLeaveForTheMenuKeepingTheHighScore() throws Exception {
		Phone.save(1, 3, 5, 2500);
		phone.continueGame();
		// SOFT_LEFT opens the options (state 8). Help, and the quit prompt declined with '2', both
		// come back to 8. '3' raises the volume from 2 to 3 in place, and '1' resumes play.
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(8);
		phone.key('2');
		phone.waitState(13);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(8);
		phone.key('3');
		assertEquals(3, phone.game.assets.volume);
		phone.key('5');
		phone.waitState(20);
		phone.key('2');
		phone.waitState(8);
		phone.key('1');
		phone.waitState(5);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(8);
		// '4' leaves for the menu, and the saved score 2500 becomes the stored high score.
		phone.key('4');
		phone.waitState(1);
		assertEquals(2500, Phone.readInt(Phone.record("ic"), 2));
	}

	@Test
	public void hidingTheGameDuringPlayPausesItUntilTheRightSoftKey() {
		phone.newGame();
		Display display = Display.getDisplay(phone.midlet);
		// Showing a Form hides the canvas and sets hidden. Showing the canvas again gives pause
		// state 7, where FIRE does nothing and SOFT_RIGHT resumes play.
		display.setCurrent(new Form("call"));
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.hidden;
			}
		}, 5000);
		display.setCurrent(phone.game);
		phone.waitState(7);
		phone.key(Phone.FIRE);
		assertEquals(7, phone.game.state);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(5);
	}

	@Test
	public void theStoreSavesTwiceFromOneObjectAndIsClosedAfterALoad() throws Exception {
		RecordStorage storage = new RecordStorage();
		storage.data[0] = 3;
		storage.save();
		storage.data[0] = 4;
		storage.save();
		assertEquals(4, Phone.record("ic")[0]);
		// Deleting a record store fails while it is still open, so the delete succeeding shows
		// that load closed the store.
		new RecordStorage().load(0, 2);
		RecordStore.deleteRecordStore("ic");
	}
}
