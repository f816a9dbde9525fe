/*
 * Checks each game's store catalogue without starting an activity, by building its HanaGameAssets
 * reflectively and reading the currencies and packs it declares.
 */
package com.hana.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 6: each product id names one pack, of a positive amount of one of the game's currencies. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CatalogueTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> games() {
		return Game.parameters();
	}

	private final Game game;

	public CatalogueTest(String gamePackage) {
		game = new Game(gamePackage);
	}

	@Test
	public void everyProductIdNamesOnePackOfAGameCurrency() {
		IStoreAssets assets = (IStoreAssets) game.assets();
		List<VirtualCurrency> currencies = Arrays.asList(assets.getVirtualCurrencies());
		Set<String> currencyIds = new HashSet<String>();
		for (VirtualCurrency currency : currencies) currencyIds.add(currency.getItemId());
		// The currency ids must be exactly these two, no more and no fewer.
		assertEquals(new HashSet<String>(Arrays.asList("currency_coins", "currency_gems")), currencyIds);

		Set<String> productIds = new HashSet<String>();
		for (VirtualCurrencyPack pack : assets.getVirtualCurrencyPacks()) {
			// Set.add returns false for an id already seen, so a duplicate product id fails here
			// with that id as the message.
			assertTrue(pack.getProductId(), productIds.add(pack.getProductId()));
			// contains compares with equals, so the pack's currency must equal one of the game's
			// declared currency objects.
			assertTrue(pack.getProductId(), currencies.contains(pack.getCurrency()));
			assertTrue(pack.getProductId(), pack.getCurrencyAmount() > 0);
		}
		// Since duplicates already failed above, this fixes the pack count at exactly 15.
		assertEquals(15, productIds.size());
	}
}
