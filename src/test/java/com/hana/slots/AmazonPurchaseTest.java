/*
 * Runs once per game package and drives the Amazon purchasing stub directly. When purchases are
 * let through, each requested pack should land in its own currency's balance; otherwise nothing
 * should. The stub answers on the calling thread, so balances can be read straight after each
 * request without idling the looper.
 */
package com.hana.slots;

import static org.junit.Assert.assertEquals;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 4: a successful Amazon purchase credits the pack; one that did not succeed credits nothing. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AmazonPurchaseTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> games() {
		return Game.parameters();
	}

	private final Game game;

	public AmazonPurchaseTest(String gamePackage) {
		game = new Game(gamePackage);
	}

	@After
	public void tearDown() {
		// The let-through flag is static in the stub, so it is reset here; otherwise it would
		// carry into later tests and games.
		PurchasingManager.letPurchasesThrough(false);
		game.destroy();
	}

	@Test
	public void purchaseLetThroughCreditsItsPack() {
		game.start();
		VirtualCurrencyPack coins = game.pack("COINS_PACK_4");
		// One coins pack and one gems pack, so each currency's balance is checked on its own.
		VirtualCurrencyPack gems = game.pack("GEMS_PACK_PROMO1");
		PurchasingManager.letPurchasesThrough(true);

		PurchasingManager.initiatePurchaseRequest(coins.getProductId());
		PurchasingManager.initiatePurchaseRequest(gems.getProductId());

		assertEquals(coins.getCurrencyAmount(), game.balance(coins));
		assertEquals(gems.getCurrencyAmount(), game.balance(gems));
	}

	@Test
	public void purchaseNotLetThroughCreditsNothing() {
		game.start();
		VirtualCurrencyPack coins = game.pack("COINS_PACK_1");

		PurchasingManager.initiatePurchaseRequest(coins.getProductId());

		assertEquals(0, game.balance(coins));
	}
}
