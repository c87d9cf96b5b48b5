/*
 * Plays levels on the emulator by holding direction keys and reading MainCanvas fields: the grid,
 * the sprite arrays, score, lives and level. Each test either seeds progress into "ic" with
 * Phone.save before continueGame or starts fresh with newGame. Board cells come from Phone.cell,
 * which allows for the one-cell rim, and playerAt compares sprite 0 with 30 pixels per cell. Tests
 * that depend on chance swap the game's Random for a seeded one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayTest extends FromMenu {
	/**
	 * Counts sprites of one type among the first spriteCount slots only, so slots past the count
	 * are never included.
	 */
	int count(int type) {
		int n = 0;
		for (int i = 0; i < phone.game.spriteCount; i++) {
			if (phone.game.spriteType[i] == type) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void newGameWithoutSaveGoesThroughTheStoryToLevelOneBuiltFromItsMap() {
		phone.newGame();
		MainCanvas game = phone.game;
		// A fresh level 1 has 3 lives and 2 targets, the two cows that freeCows frees. Cell (2,2)
		// holds the ice pushed in pushedIceFillsATrap, and (2,4) holds the trap that
		// pushedIceFillsATrap fills and steppingOnATrapFreezesThePlayerWhoLosesALife steps on.
		assertEquals(1, game.level);
		assertEquals(3, game.lives);
		assertEquals(2, game.totalTargets);
		assertTrue(phone.playerAt(0, 1));
		assertEquals(10, game.gridData[Phone.cell(2, 0)]);
		assertEquals(2, game.gridData[Phone.cell(2, 2)]);
		assertEquals(20, game.gridData[Phone.cell(2, 4)]);
		assertEquals(1, game.gridData[Phone.cell(4, 3)]);
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		// With a save present, a new game asks first in state 18. '2' declines back to the
		// submenu, and '1' accepts, replacing the save with level 1 and score 0.
		Phone.save(7, 2, 5, 900);
		phone.key('1');
		phone.waitState(2);
		phone.key('2');
		phone.waitState(18);
		phone.key('2');
		phone.waitState(2);
		phone.key('2');
		phone.waitState(18);
		phone.key('1');
		phone.waitState(3);
		phone.key('#');
		phone.waitState(5);
		assertEquals(1, phone.game.level);
		assertEquals(0, phone.game.score);
	}

	@Test
	public void freeingEveryCowClearsTheLevelAndSavesTheNext() throws Exception {
		phone.newGame();
		phone.freeCows();
		phone.waitState(6);
		// The level is saved to bytes 6 to 9 before level 2 begins.
		assertTrue(phone.game.score > 600);
		assertEquals(2, Phone.readInt(Phone.record("ic"), 6));
		phone.waitState(5);
		assertEquals(2, phone.game.level);
		assertEquals(2, phone.game.gridData[Phone.cell(2, 3)]);
	}

	@Test
	public void blockSpritesChangeEveryTenLevels() throws Exception {
		// Level 10 moves to 11, and the top-left pixel of image 18 changes from 0x606060 to
		// 0x805030.
		Phone.save(10, 3, 5, 0);
		phone.continueGame();
		assertEquals(0x606060, rgb(18));
		phone.freeCows();
		phone.waitState(5);
		assertEquals(11, phone.game.level);
		assertEquals(0x805030, rgb(18));
	}

	int rgb(int image) {
		int[] pixel = new int[1];
		phone.game.assets.images[image].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Drops the alpha byte so the colour can be compared as plain RGB.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void pushedIceFillsATrap() {
		phone.newGame();
		// From (2,1), holding RIGHT pushes the ice at (2,2) along the row until the trap at (2,4)
		// reads 0. The player stays type 1, not frozen.
		phone.walk(Phone.DOWN, 2, 1);
		phone.hold(Phone.RIGHT, new Phone.Check() {
			public boolean holds() {
				return phone.game.gridData[Phone.cell(2, 4)] == 0;
			}
		});
		assertEquals(0, phone.game.gridData[Phone.cell(2, 2)]);
		assertEquals(1, phone.game.spriteType[0]);
	}

	@Test
	public void steppingOnATrapFreezesThePlayerWhoLosesALife() {
		phone.newGame();
		// Along row 0 to column 4, then down onto the trap at (2,4): the player becomes type 7.
		// After state 17 the player has 2 lives and starts again at (0,1).
		phone.walk(Phone.RIGHT, 0, 4);
		phone.walk(Phone.DOWN, 2, 4);
		assertEquals(7, phone.game.spriteType[0]);
		phone.waitState(17);
		assertEquals(2, phone.game.lives);
		phone.waitState(5);
		assertTrue(phone.playerAt(0, 1));
	}

	@Test
	public void crackedIceCanHoldAnItemThatIsPickedUp() {
		phone.newGame();
		phone.walk(Phone.DOWN, 6, 1);
		// The seed makes cracking (6,2) leave the item 100 and score 100. Walking into the cell
		// picks the item up for another 500, making 600.
		phone.game.random = new Random(seedForBowl());
		phone.crack(Phone.RIGHT, Phone.cell(6, 2));
		assertEquals(100, phone.game.gridData[Phone.cell(6, 2)]);
		assertEquals(100, phone.game.score);
		phone.walk(Phone.RIGHT, 6, 2);
		// the pickup clears the cell a moment after the player arrives, on the game's thread
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.gridData[Phone.cell(6, 2)] == 0;
			}
		}, 5000);
		assertEquals(600, phone.game.score);
	}

	/** A seed whose first two draws in randomRange leave an item in cracked ice, and make it the bowl. */
	static long seedForBowl() {
		for (long seed = 0;; seed++) {
			Random r = new Random(seed);
			// Requires the first draw modulo 25 to be below 5 and the second modulo 10 to be below
			// 4; the first seed from 0 upward that passes is used.
			if (Math.abs(r.nextInt()) % 25 < 5 && Math.abs(r.nextInt()) % 10 < 4) {
				return seed;
			}
		}
	}

	@Test
	public void anEnemyFromTheMapFreezesThePlayerOnContact() throws Exception {
		Phone.save(2, 3, 5, 0);
		phone.continueGame();
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.spriteType[0] == 7;
			}
		}, 30000);
		// The level 2 map brings exactly one type 6 sprite, which freezes the player within 30
		// seconds, and the player then has 2 lives.
		assertEquals(1, count(6));
		phone.waitState(17);
		assertEquals(2, phone.game.lives);
	}

	@Test
	public void aPushedBlockCrushesAnEnemy() throws Exception {
		Phone.save(3, 3, 5, 0);
		phone.continueGame();
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				// Waits until the single type 9 sprite has age above 8 before pushing.
				return count(9) == 1 && phone.game.age[1] > 8;
			}
		}, 20000);
		// Holding DOWN lasts until a type 2 sprite, the moving block, exists. The enemy then
		// disappears, scoring 100 with the player unhurt.
		phone.hold(Phone.DOWN, new Phone.Check() {
			public boolean holds() {
				return count(2) == 1;
			}
		});
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return count(9) == 0;
			}
		}, 20000);
		assertEquals(100, phone.game.score);
		assertEquals(1, phone.game.spriteType[0]);
	}

	@Test
	public void theChaserComesAfterTheTimeLimit() {
		phone.newGame();
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				// Just before frameCounter reaches timeLimit there is still no type 13 sprite.
				// Once the limit passes, one appears within ten seconds.
				return phone.game.frameCounter > phone.game.timeLimit - 20;
			}
		}, 90000);
		assertEquals(0, count(13));
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return count(13) == 1;
			}
		}, 10000);
	}

	@Test
	public void tappingOneDirectionOnEarlyLevelsShowsTheHoldHint() {
		phone.newGame();
		// Six taps of UP on level 1 show state 10 and return to play, with the player still at
		// (0,1).
		for (int i = 0; i < 6; i++) {
			phone.key(Phone.UP);
		}
		phone.waitState(10);
		phone.waitState(5);
		assertTrue(phone.playerAt(0, 1));
	}

	@Test
	public void removingASpriteFromFifteenShiftsTheRestDown() {
		// Runs from the menu on a hand-filled list of 15. Removing the last slot lowers the count.
		// Removing slot 0 shifts the rest down, so slot 12 then holds the 13 that was in slot 13.
		for (int i = 0; i < 15; i++) {
			phone.game.spriteType[i] = i;
		}
		phone.game.spriteCount = 15;
		phone.game.removeSprite(14);
		assertEquals(14, phone.game.spriteCount);
		phone.game.spriteCount = 15;
		phone.game.removeSprite(0);
		assertEquals(14, phone.game.spriteCount);
		assertEquals(13, phone.game.spriteType[12]);
	}
}
