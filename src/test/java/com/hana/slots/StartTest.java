/*
 * Checks for each game that start sets up both shops and that destroying the activity disposes of
 * its billing helper.
 */
package com.hana.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.util.IabHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1 and 5: each game starts its store layer and closes it when destroyed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> games() {
		return Game.parameters();
	}

	private final Game game;

	public StartTest(String gamePackage) {
		game = new Game(gamePackage);
	}

	@After
	public void tearDown() {
		game.destroy();
	}

	@Test
	public void startsStoresAndClosesBillingOnDestroy() throws Exception {
		game.start();

		// The collected log doubles as the failure message, so a failing run shows everything the
		// store logged.
		List<String> storeLog = ShadowLog.getLogsForTag("HanaGoogleStore").stream().map(log -> log.msg).toList();
		assertTrue(storeLog.toString(), storeLog.contains("Setup successful. Querying inventory."));
		assertTrue(storeLog.toString(), storeLog.contains("Query inventory was successful."));
		// Read by reflection; the Amazon stub hands this id back on every user id request.
		assertEquals(PurchasingManager.SANDBOX_USER_ID, game.field(game.activity(), "amazonIAPUserId"));

		// Taken before destroy, since afterwards the helper is reached only through this
		// reference.
		IabHelper helper = game.billingHelper();
		game.destroy();
		// A disposed helper throws IllegalStateException on use, so the throw shows that onDestroy
		// reached dispose.
		assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync((result, inventory) -> { }));
	}
}
