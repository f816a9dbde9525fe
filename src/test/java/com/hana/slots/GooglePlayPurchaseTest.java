/*
 * Runs each game through Google Play purchases using the IabHelper in stubs, whose owned list
 * every helper shares, so a fresh helper here sees what the account owns. The tests check single
 * crediting and consumption of answered purchases, that a cancelled purchase changes nothing, and
 * what start does with purchases already owned.
 */
package com.hana.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 and 3: a Google Play purchase reaches the balance once and is consumed; owned purchases are recovered. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> games() {
		return Game.parameters();
	}

	private final Game game;
	private VirtualCurrencyPack coins;
	private VirtualCurrencyPack gems;

	public GooglePlayPurchaseTest(String gamePackage) {
		game = new Game(gamePackage);
	}

	@Before
	public void setUp() {
		coins = game.pack("COINS_PACK_2");
		gems = game.pack("GEMS_PACK_3");
	}

	@After
	public void tearDown() {
		game.destroy();
		// The owned list outlives each test, so whatever is still owned is consumed here; a
		// leftover would otherwise show as owned, or refuse a buy, in the next test or game.
		Inventory inventory = inventory();
		List<Purchase> owned = new ArrayList<Purchase>();
		for (String sku : inventory.getAllOwnedSkus()) owned.add(inventory.getPurchase(sku));
		accountHelper().consumeAsync(owned, (purchases, results) -> { });
	}

	@Test
	public void boughtPacksRaiseTheirBalanceAndAreConsumedOnOk() {
		game.start();

		game.buy(coins);
		game.answerPurchaseScreen(Activity.RESULT_OK);
		// The balance is checked before the dialog is clicked, so crediting must not wait for that
		// click; consumption is checked only after it.
		assertEquals(coins.getCurrencyAmount(), game.balance(coins));
		assertEquals(0, game.balance(gems));
		clickOkOnPurchaseSucceeded();
		assertFalse(owned(coins));

		game.buy(gems);
		game.answerPurchaseScreen(Activity.RESULT_OK);
		clickOkOnPurchaseSucceeded();
		assertEquals(gems.getCurrencyAmount(), game.balance(gems));
		assertEquals(coins.getCurrencyAmount(), game.balance(coins));
		assertFalse(owned(gems));
	}

	@Test
	public void cancelledPurchaseAddsNothing() {
		game.start();

		game.buy(coins);
		game.answerPurchaseScreen(Activity.RESULT_CANCELED);

		assertEquals(0, game.balance(coins));
		assertFalse(owned(coins));
	}

	@Test
	public void providedButUnconsumedPurchaseIsConsumedWithoutSecondCredit() {
		game.start();
		game.buy(coins);
		game.answerPurchaseScreen(Activity.RESULT_OK);
		game.destroy();

		// The first purchase was answered but its success dialog never clicked. After this restart
		// the balance must still be one pack and the purchase no longer owned.
		game.start();
		assertEquals(coins.getCurrencyAmount(), game.balance(coins));
		assertFalse(owned(coins));

		game.buy(coins);
		game.answerPurchaseScreen(Activity.RESULT_OK);
		// This buy is left unanswered. By the checks below, the purchase before it must be
		// credited once and consumed, so a 500 pack ends at 1000.
		game.buy(coins);
		assertEquals(2 * coins.getCurrencyAmount(), game.balance(coins));
		assertFalse(owned(coins));
	}

	@Test
	public void ownedPurchaseNeverProvidedIsCreditedOnceAtStart() {
		// The game's own payload, read from HanaGoogleStore, so the purchase counts as this
		// game's.
		payOutsideTheGame(coins, game.payload());

		game.start();

		assertEquals(coins.getCurrencyAmount(), game.balance(coins));
		assertFalse(owned(coins));
	}

	@Test
	public void ownedPurchaseWithForeignPayloadIsNeitherCreditedNorConsumed() {
		payOutsideTheGame(coins, "not-this-game");

		game.start();

		assertEquals(0, game.balance(coins));
		assertTrue(owned(coins));
	}

	private void clickOkOnPurchaseSucceeded() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Only the latest alert dialog is checked, and its title must read exactly Purchase
		// succeeded.
		assertEquals("Purchase succeeded", String.valueOf(Shadows.shadowOf(dialog).getTitle()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
	}

	/** The account pays for a pack through another copy of the app, with this developer payload. */
	private void payOutsideTheGame(VirtualCurrencyPack pack, String payload) {
		// A plain activity and a fresh helper put the purchase in the shared owned list without
		// the game seeing it.
		Activity elsewhere = Robolectric.buildActivity(Activity.class).setup().get();
		IabHelper helper = accountHelper();
		helper.launchPurchaseFlow(elsewhere, pack.getProductId(), 1, (result, purchase) -> { }, payload);
		// Request code 1 matches the launch above, so the helper claims the result and records a
		// paid purchase with this payload.
		assertTrue(helper.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
	}

	private boolean owned(VirtualCurrencyPack pack) {
		return inventory().getPurchase(pack.getProductId()) != null;
	}

	private static IabHelper accountHelper() {
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), null);
		helper.startSetup(result -> { });
		return helper;
	}

	private static Inventory inventory() {
		Inventory[] inventory = new Inventory[1];
		// The one-element array lets the lambda store the answer, which is read right after the
		// call. This relies on the listener running before queryInventoryAsync returns, as the
		// stubbed helper's does.
		accountHelper().queryInventoryAsync((result, answer) -> inventory[0] = answer);
		return inventory[0];
	}
}
