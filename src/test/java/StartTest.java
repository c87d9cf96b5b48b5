/*
 * Follows the start-up screens without the menu setup: splash -2, then FIRE moves to state 0 at
 * once, then intro 19, then the menu. It also reads resource packs through a separate
 * SpriteRenderer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends OnPhone {
	@Test
	public void startGoesFromTheSplashThroughLoadingAndIntroToTheMenu() {
		assertEquals(-2, phone.game.state);
		phone.waitState(-2);
		phone.key(Phone.FIRE);
		assertEquals(0, phone.game.state);
		phone.waitState(19);
		phone.key(Phone.FIRE);
		phone.waitState(1);
		assertEquals(0, phone.game.menuIndex);
	}

	@Test
	public void splashLeftAloneHandsOnToLoadingWithItsLogo() {
		// Left alone, the splash moves to state 0 with a 120 by 60 logo.
		phone.waitState(0);
		assertEquals(120, phone.game.logoWidth);
		assertEquals(60, phone.game.logoHeight);
	}

	@Test
	public void packEntriesAreReadByIndexAndRecolouredPalettesStillDecode() {
		phone.waitState(-2);
		// Draws on a 10 by 10 image off screen. resourceOffsets has one more slot than "icon" has
		// entries, giving 5 entries, and entry 1 is 113 by 16.
		SpriteRenderer assets = new SpriteRenderer(false, Image.createImage(10, 10).getGraphics(), 240, 320, 12);
		assets.loadResource("icon");
		assertEquals(5, assets.resourceOffsets.length - 1);
		assertEquals(113, assets.getImage(1).getWidth());
		assertEquals(16, assets.getImage(1).getHeight());
		assets.loadResource("intro2");
		int[] from = phone.game.tierColors[0];
		// Recolouring entry 0 of "intro2" from tier 0's colours to tier 1's turns its top-left
		// pixel into the first colour of tier 1.
		Image image = assets.createRecoloredImage(0, from, phone.game.tierColors[1]);
		assertNotNull(image);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(phone.game.tierColors[1][0], pixel[0] & 0xffffff);
	}
}
