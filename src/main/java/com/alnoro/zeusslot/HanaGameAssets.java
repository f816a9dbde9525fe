/*
 * Declares the fixed store catalogue handed to the SOOMLA store through the IStoreAssets
 * interface: two virtual currencies, one category and fifteen currency packs, with no virtual
 * goods and no Google-managed items. Every catalogue object is a static final built once at class
 * load, and each getter wraps those shared instances in a new array. Each pack ties a market
 * product id, built from the common prefix, to a price and to the quantity of coins or gems it
 * credits. It does this by pointing at one of the two currency objects.
 */
package com.alnoro.zeusslot;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCategory;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;
import com.soomla.store.domain.data.VirtualGood;

public class HanaGameAssets implements IStoreAssets {
	/**
	 * Every product id below is this prefix followed by a suffix such as ".coins2" or
	 * ".newbiepack", so changing it changes the id of every pack at once.
	 */
	public static final String prefix = "com.tapomobile.zeusslot";

	public static final String COINS_PACK_1_PRODUCT_ID = prefix + ".coins0";
	public static final String COINS_PACK_2_PRODUCT_ID = prefix + ".coins2";
	public static final String COINS_PACK_3_PRODUCT_ID = prefix + ".coins3";
	public static final String COINS_PACK_4_PRODUCT_ID = prefix + ".coins4";
	public static final String COINS_PACK_5_PRODUCT_ID = prefix + ".coins5";
	public static final String COINS_PACK_6_PRODUCT_ID = prefix + ".coins6";
	public static final String GEMS_PACK_1_PRODUCT_ID = prefix + ".gems1";
	public static final String GEMS_PACK_2_PRODUCT_ID = prefix + ".gems2";
	public static final String GEMS_PACK_3_PRODUCT_ID = prefix + ".gems3";
	public static final String GEMS_PACK_4_PRODUCT_ID = prefix + ".gems4";
	public static final String GEMS_PACK_5_PRODUCT_ID = prefix + ".gems5";
	public static final String GEMS_PACK_6_PRODUCT_ID = prefix + ".gems6";
	public static final String GEMS_PACK_PROMONEWBIE_PRODUCT_ID = prefix + ".newbiepack";
	public static final String GEMS_PACK_PROMO1_PRODUCT_ID = prefix + ".promotion1";
	public static final String GEMS_PACK_PROMO2_PRODUCT_ID = prefix + ".promotion2";

	/**
	 * Item ids of the two currencies; the packs refer to the currency objects built from these ids
	 * rather than to the strings.
	 */
	public static final String COINS_CURRENCY_ITEM_ID = "currency_coins";
	public static final String GEMS_CURRENCY_ITEM_ID = "currency_gems";
	
	public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAipNchJqsZ7uGSsUBWmeJUHBz9Ir2Y55WtVSnccZzBlK7mCZZS4O8hEOJYnw4aH4MFenSIYFci53u3EkaUb8HGS+vCUYJHrV73yK0DHtDHqfK5AAQHJiZegWhrPCd41tgh6TxHTGiXOQYcE2eOGZ9N4jPTTRbQXz/C4lhDPHUsBjkhWecSBVGGVjPQ6DgxhvY9df1wqH3EpD72/kJW5+EbC7PTsAhHV8a6nnDXib/0QO/YRS6ruCtcCa3BPAG+B41DHsmuKGEBFuxOcDIwKkd7HlU0+TH0d9T8AN/sGjK2/OnTcT3mbNysbFw/24K/EqNbOV8DxzU/QPJZfWbcsV8NwIDAQAB";

	/**
	 * Sole entry returned by getVirtualCategories.
	 */
	public static final VirtualCategory GENERAL_CATEGORY = new VirtualCategory("General", 0);
	
	public static final VirtualCurrency COINS_CURRENCY = new VirtualCurrency("Coins", "", COINS_CURRENCY_ITEM_ID);
	public static final VirtualCurrency GEMS_CURRENCY = new VirtualCurrency("Gems", "", GEMS_CURRENCY_ITEM_ID);
	
	
	
	/**
	 * Arguments run name, description, item id, market product id, price, then the quantity
	 * credited to the given currency; here 1.99 buys 2200 coins, about 1106 coins per unit of
	 * price.
	 */
	public static final VirtualCurrencyPack COINS_PACK_1 = new VirtualCurrencyPack(
			"2200 Coins",                   // name
			"2200 Coins to speed up game play.",       // description
			"coins_1",                      // item id
			COINS_PACK_1_PRODUCT_ID,
			1.99,                            // price
			2200,
			COINS_CURRENCY);
	
	/**
	 * 7200 coins for 4.99 is about 1443 coins per unit of price.
	 */
	public static final VirtualCurrencyPack COINS_PACK_2 = new VirtualCurrencyPack(
			"7200 Coins",                   //name
			"7200 Coins to speed up game play.",      // description
			"coins_2",                      // item id
			COINS_PACK_2_PRODUCT_ID,
			4.99,                         // price
			7200,
			COINS_CURRENCY);
	
	public static final VirtualCurrencyPack COINS_PACK_3 = new VirtualCurrencyPack(
			"18200 Coins",                   //name
			"18200 Coins to speed up game play.",      // description
			"coins_3",                      // item id
			COINS_PACK_3_PRODUCT_ID,
			9.99,                        // price
			18200,
			COINS_CURRENCY);
	
	public static final VirtualCurrencyPack COINS_PACK_4 = new VirtualCurrencyPack(
			"45000 Coins",                   //name
			"45000 Coins to speed up game play.",      // description
			"coins_4",                      // item id
			COINS_PACK_4_PRODUCT_ID,
			19.99,                        // price
			45000,
			COINS_CURRENCY);
	
	/**
	 * 180000 coins for 49.99 is about 3601 coins per unit of price.
	 */
	public static final VirtualCurrencyPack COINS_PACK_5 = new VirtualCurrencyPack(
			"180000 Coins",                   //name
			"180000 Coins to speed up game play.",      // description
			"coins_5",                      // item id
			COINS_PACK_5_PRODUCT_ID,
			49.99,                        // price
			180000,
			COINS_CURRENCY);
	
	/**
	 * Largest coin pack: 500000 coins for 99.99 is about 5000 coins per unit of price, against
	 * about 1106 for the 1.99 pack, so the rate rises with pack size.
	 */
	public static final VirtualCurrencyPack COINS_PACK_6 = new VirtualCurrencyPack(
			"500000 Coins",                   //name
			"500000 Coins to speed up game play.",      // description
			"coins_6",                      // item id
			COINS_PACK_6_PRODUCT_ID,
			99.99,                        // price
			500000,
			COINS_CURRENCY);	
	
	/**
	 * Gem packs credit GEMS_CURRENCY instead; 10 gems for .99 is about 10.1 gems per unit of
	 * price, rising to 15 for the 750-gem pack.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_1 = new VirtualCurrencyPack(
			"10 Gems",                   //name
			"10 Gems to speed up game play.",      // description
			"gems_1",                      // item id
			GEMS_PACK_1_PRODUCT_ID,
			.99,                        // price
			10,
			GEMS_CURRENCY);
	
	public static final VirtualCurrencyPack GEMS_PACK_2 = new VirtualCurrencyPack(
			"33 Gems",                   //name
			"33 Gems to speed up game play.",      // description
			"gems_2",                      // item id
			GEMS_PACK_2_PRODUCT_ID,
			2.99,                        // price
			33,
			GEMS_CURRENCY);
	
	public static final VirtualCurrencyPack GEMS_PACK_3 = new VirtualCurrencyPack(
			"84 Gems",                   //name
			"84 Gems to speed up game play.",      // description
			"gems_3",                      // item id
			GEMS_PACK_3_PRODUCT_ID,
			6.99,                        // price
			84,
			GEMS_CURRENCY);
	
	public static final VirtualCurrencyPack GEMS_PACK_4 = new VirtualCurrencyPack(
			"169 Gems",                   //name
			"169 Gems to speed up game play.",      // description
			"gems_4",                      // item id
			GEMS_PACK_4_PRODUCT_ID,
			12.99,                        // price
			169,
			GEMS_CURRENCY);
	
	public static final VirtualCurrencyPack GEMS_PACK_5 = new VirtualCurrencyPack(
			"350 Gems",                   //name
			"350 Gems to speed up game play.",      // description
			"gems_5",                      // item id
			GEMS_PACK_5_PRODUCT_ID,
			24.99,                        // price
			350,
			GEMS_CURRENCY);
	
	public static final VirtualCurrencyPack GEMS_PACK_6 = new VirtualCurrencyPack(
			"750 Gems",                   //name
			"750 Gems to speed up game play.",      // description
			"gems_6",                      // item id
			GEMS_PACK_6_PRODUCT_ID,
			49.99,                        // price
			750,
			GEMS_CURRENCY);	
	
	/**
	 * The three packs from here on are listed after the six standard gem packs in
	 * getVirtualCurrencyPacks and credit the same gem currency.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_PROMONEWBIE = new VirtualCurrencyPack(
			"50 Gems",                   //name
			"50 Gems to speed up game play.",      // description
			"gems_newbie",                      // item id
			GEMS_PACK_PROMONEWBIE_PRODUCT_ID,
			2.99,                        // price
			50,
			GEMS_CURRENCY);	
	
	public static final VirtualCurrencyPack GEMS_PACK_PROMO1 = new VirtualCurrencyPack(
			"60 Gems",                   //name
			"60 Gems to speed up game play.",      // description
			"gems_5",                      // item id
			GEMS_PACK_PROMO1_PRODUCT_ID,
			19.99,                        // price
			60,
			GEMS_CURRENCY);	
	
	public static final VirtualCurrencyPack GEMS_PACK_PROMO2 = new VirtualCurrencyPack(
			"350 Gems",                   //name
			"350 Gems to speed up game play.",      // description
			"gems_6",                      // item id
			GEMS_PACK_PROMO2_PRODUCT_ID,
			99.99,                        // price
			350,
			GEMS_CURRENCY);	
	
	@Override
	public VirtualCurrency[] getVirtualCurrencies() {
		// Builds a new array on each call, but its elements are the shared static currency
		// instances.
		return new VirtualCurrency[] {
				COINS_CURRENCY,
				GEMS_CURRENCY
		};
	}

	@Override
	public VirtualGood[] getVirtualGoods() {
		// Empty, so the catalogue offers no virtual goods, only currency packs.
		return new VirtualGood[] {
		};
	}

	@Override
	public VirtualCurrencyPack[] getVirtualCurrencyPacks() {
		// Six coin packs followed by nine gem packs; a pack declared above but left out of this
		// array is not part of the catalogue returned here.
		return new VirtualCurrencyPack[] { 
				COINS_PACK_1,
				COINS_PACK_2,
				COINS_PACK_3,
				COINS_PACK_4,
				COINS_PACK_5,
				COINS_PACK_6,
				
				GEMS_PACK_1,
				GEMS_PACK_2,
				GEMS_PACK_3,
				GEMS_PACK_4,
				GEMS_PACK_5,
				GEMS_PACK_6,
				GEMS_PACK_PROMONEWBIE,
				GEMS_PACK_PROMO1,
				GEMS_PACK_PROMO2
		};
	}

	@Override
	public VirtualCategory[] getVirtualCategories() {
		return new VirtualCategory[]{
				GENERAL_CATEGORY
		};
	}
	
	@Override
	public GoogleMarketItem[] getGoogleManagedItems() {
		// Empty, so no item is declared as Google-managed here.
		return new GoogleMarketItem[]{
		};
	}
}
