/*
 * Tests purchases by text message. SmsBillingStub.paid decides whether a send succeeds, and it
 * starts false for each phone. An unpaid send shows an alert titled SEND_FAILED and leaves
 * everything locked. Paid sends raise paidAmount, store it, and unlock play or the shop item.
 * waitBack waits for the canvas to come back after each alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PurchaseTest extends FromMenu {
	/**
	 * The alert titles the game shows, compared exactly.
	 */
	static final String SEND_FAILED = "\u53d1\u9001\u6ca1\u6210\u529f\uff01";
	static final String ACTIVATED = "\u6b63\u5f0f\u7248\uff01";


	/**
	 * Clearing level 3 leads to the promotion screen, stateSplashA, instead of level 4.
	 */
	void toPromoAfterLevelThree() throws Exception {
		Phone.save(3, 3, 5, 0);
		phone.continueGame();
		phone.freeCows();
		phone.waitState(MainCanvas.stateSplashA);
	}

	void waitBack() {
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.isShown();
			}
		}, 10000);
	}

	@Test
	public void unpaidThePromoStaysThePackStaysLockedAndTheSendFailedAlertShows() throws Exception {
		toPromoAfterLevelThree();
		PrintStream out = System.out;
		// Captures standard output to check the message the stub prints. The finally block
		// restores it even when the alert never shows.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			phone.key(Phone.SOFT_LEFT);
			phone.waitAlert(SEND_FAILED);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("SMS to sms://10661234: ZFMG1001W2002PS3003PM10"));
		waitBack();
		// FIRE sends again and fails again. The game stays on the promotion screen at level 3,
		// with paidAmount and the stored int at byte 4 both 0.
		phone.key(Phone.FIRE);
		phone.waitAlert(SEND_FAILED);
		waitBack();
		assertEquals(MainCanvas.stateSplashA, phone.game.state);
		assertEquals(3, phone.game.level);
		assertEquals(0, phone.game.paidAmount);
		assertEquals(0, Phone.readInt(Phone.record(phone.game.storeName), 4));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(1);
	}

	@Test
	public void twoPaidSendsUnlockPackOneAndPlayGoesOnToLevelFour() throws Exception {
		toPromoAfterLevelThree();
		SmsBillingStub.paid = true;
		// The first paid send sets paidAmount to 1. FIRE makes the second send, which shows the
		// ACTIVATED alert, goes on to level 4 and stores 1.
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.paidAmount == 1 && phone.game.isShown();
			}
		}, 10000);
		phone.key(Phone.FIRE);
		phone.waitAlert(ACTIVATED);
		phone.waitState(5);
		assertEquals(4, phone.game.level);
		assertEquals(1, Phone.readInt(Phone.record(phone.game.storeName), 4));
	}

	@Test
	public void theShopGivesNothingUnpaidAndTheSpeedItemPaid() {
		phone.newGame();
		// SOFT_RIGHT during play opens the shop. An unpaid '1' keeps speed 5; once paid, '1'
		// raises it to 10 and returns to play.
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(MainCanvas.stateShop);
		phone.key('1');
		phone.waitAlert(SEND_FAILED);
		waitBack();
		assertEquals(MainCanvas.stateShop, phone.game.state);
		assertEquals(5, phone.game.speedX[0]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(5);
		SmsBillingStub.paid = true;
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(MainCanvas.stateShop);
		phone.key('1');
		phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return phone.game.state == 5 && phone.game.speedX[0] == 10;
			}
		}, 10000);
	}
}
