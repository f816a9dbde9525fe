/*
 * Declares the store catalog for the SOOMLA store: one category, two virtual currencies and
 * fifteen currency packs. Each pack ties a market product id to a price and an amount of coins or
 * gems. All items are static constants built when the class loads, and the IStoreAssets getters
 * return a new array of them on each call. Virtual goods and Google managed items are returned as
 * empty arrays.
 */
package com.cyrevik.magicfrsttumble;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCategory;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;
import com.soomla.store.domain.data.VirtualGood;

public class HanaGameAssets implements IStoreAssets {

	/**
	 * Market product ids below are this string plus a dot suffix, so COINS_PACK_2_PRODUCT_ID is
	 * prefix + ".coins2"; changing it changes every product id in the catalog.
	 */
	public static final String prefix = "com.tapomobile.magicfrsttumble"; // Package namespace
	
	/**
	 * Item ids passed to the two currency constructors below.
	 */
	public static final String COINS_CURRENCY_ITEM_ID = "currency_coins";
	public static final String GEMS_CURRENCY_ITEM_ID = "currency_gems";
	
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
	 * Base64-encoded public key held as a constant next to the catalog; HanaGoogleStore takes a
	 * key of this form in its constructor.
	 */
	public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqvtDk9Gb2o64Ghv+hlJIZFBX/GZIBfwO58X0/IffszPBpapUGXAONZo8Y/DyMVkUZXyHZ3HdAPXbSigfT3jlC9cvpieGR53yKb/S+QXkMNFEaTfxGMFE3naNHQhB6XLVJbh7EdKM4H7DO2t1+fwDuLCeoTv0MkdpGZI7LNuDVROeVPwTf3iiGc7UYyIJF6Ca/38f2iAxI/epQSUpzetzQnKyxVGV7bdQAIa+XfPqBJj+OO/QkE+UZY+usBeE0oADH3fSjMijEp2crj9rxvur+eO93MGfrhZXxav4Bp/sTb8Elmp6+LpQIMtSxIZ2tn3ffOpqRptqR2lzm3WXN3XGWQIDAQAB";

	// Virtual categories
	/** Static data **/
	public static final VirtualCategory GENERAL_CATEGORY = new VirtualCategory("General", 0);
	
	// Virtual Currencies
	public static final VirtualCurrency COINS_CURRENCY = new VirtualCurrency("Coins", "",
		COINS_CURRENCY_ITEM_ID);
		
	/**
	 * The currency constructor takes a display name, a description (empty here) and the item id.
	 */
	public static final VirtualCurrency GEMS_CURRENCY = new VirtualCurrency("Gems", "",
			GEMS_CURRENCY_ITEM_ID);
		
	// Virtual Currency Packs
	public static final VirtualCurrencyPack COINS_PACK_1 = new VirtualCurrencyPack("2200 Coins",
		"2200 Coins to speed up game play.",
		"coins_1",
		COINS_PACK_1_PRODUCT_ID,  // marketPurchase
		1.99,
		2200,
		COINS_CURRENCY);
	
	/**
	 * Pack arguments in order are display name, description, item id, market product id, price,
	 * amount of currency credited, and the currency. Here 4.99 buys 7200 coins, about 1443 per
	 * unit of price, against 2200 for 1.99 (about 1106) in the first pack.
	 */
	public static final VirtualCurrencyPack COINS_PACK_2 = new VirtualCurrencyPack("7200 Coins",
			"7200 Coins to speed up game play.",
		    "coins_2",
		    COINS_PACK_2_PRODUCT_ID, 
		    4.99, 7200, COINS_CURRENCY);
		
	public static final VirtualCurrencyPack COINS_PACK_3 = new VirtualCurrencyPack("18200 Coins",
			"18200 Coins to speed up game play.",
		    "coins_3",
		    COINS_PACK_3_PRODUCT_ID, 
		    9.99, 18200, COINS_CURRENCY);
	
	public static final VirtualCurrencyPack COINS_PACK_4 = new VirtualCurrencyPack("45000 Coins",
			"45000 Coins to speed up game play.",
		    "coins_4",
		    COINS_PACK_4_PRODUCT_ID, 
		    19.99, 45000, COINS_CURRENCY);
	
	public static final VirtualCurrencyPack COINS_PACK_5 = new VirtualCurrencyPack("180000 Coins",
			"180000 Coins to speed up game play.",
			"coins_5",
		    COINS_PACK_5_PRODUCT_ID, 
		    49.99, 180000, COINS_CURRENCY);
	
	/**
	 * The largest coin pack: 500000 coins for 99.99, about 5000 per unit of price.
	 */
	public static final VirtualCurrencyPack COINS_PACK_6 = new VirtualCurrencyPack("500000 Coins",
			"500000 Coins to speed up game play.",
		    "coins_6",
		    COINS_PACK_6_PRODUCT_ID, 
		    99.99, 500000, COINS_CURRENCY);
			
	/**
	 * Gem packs credit GEMS_CURRENCY; 10 gems for 0.99 is the smallest pack.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_1 = new VirtualCurrencyPack("10 Gems",
			"10 Gems to speed up game play.",
		    "gems_1",
		    GEMS_PACK_1_PRODUCT_ID, 
		    0.99, 10, GEMS_CURRENCY);
		
	public static final VirtualCurrencyPack GEMS_PACK_2 = new VirtualCurrencyPack("33 Gems",
			"33 Gems to speed up game play.",
		    "gems_2",
		    GEMS_PACK_2_PRODUCT_ID, 
		    2.99, 33, GEMS_CURRENCY);
	public static final VirtualCurrencyPack GEMS_PACK_3 = new VirtualCurrencyPack("84 Gems",
			"84 Gems to speed up game play.",
		    "gems_3",
		    GEMS_PACK_3_PRODUCT_ID, 
		    6.99, 84, GEMS_CURRENCY);
	public static final VirtualCurrencyPack GEMS_PACK_4 = new VirtualCurrencyPack("169 Gems",
			"169 Gems to speed up game play.",
		    "gems_4",
		    GEMS_PACK_4_PRODUCT_ID, 
		    12.99, 169, GEMS_CURRENCY);
	public static final VirtualCurrencyPack GEMS_PACK_5 = new VirtualCurrencyPack("350 Gems",
			"350 Gems to speed up game play.",
		    "gems_5",
		    GEMS_PACK_5_PRODUCT_ID, 
		    24.99, 350, GEMS_CURRENCY);
	
	/**
	 * 750 gems for 49.99 is about 15 gems per unit of price, against about 10 for the 0.99 pack.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_6 = new VirtualCurrencyPack("750 Gems",
			"750 Gems to speed up game play.",
		    "gems_6",
		    GEMS_PACK_6_PRODUCT_ID, 
		    49.99, 750, GEMS_CURRENCY);
	
	/**
	 * 50 gems for 2.99, against 33 gems for the same price in GEMS_PACK_2.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_PROMONEWBIE = new VirtualCurrencyPack("50 Gems",
			"50 Gems to speed up game play.",
		    "gems_newbie",
		    GEMS_PACK_PROMONEWBIE_PRODUCT_ID, 
		    2.99, 50, GEMS_CURRENCY);	
	
	/**
	 * The two promotion packs are sold under their own product ids: 60 gems for 19.99 here and 350
	 * gems for 99.99 below.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_PROMO1 = new VirtualCurrencyPack("60 Gems",
			"60 Gems to speed up game play.",
		    "gems_5",
		    GEMS_PACK_PROMO1_PRODUCT_ID, 
		    19.99, 60, GEMS_CURRENCY);	
	
	public static final VirtualCurrencyPack GEMS_PACK_PROMO2 = new VirtualCurrencyPack("350 Gems",
			"350 Gems to speed up game play.",
		    "gems_6",
		    GEMS_PACK_PROMO2_PRODUCT_ID, 
		    99.99, 350, GEMS_CURRENCY);	

	/**
	 * Both currencies that the packs credit appear here.
	 */
	public VirtualCurrency[] getVirtualCurrencies() {
		return new VirtualCurrency[]{
				COINS_CURRENCY, GEMS_CURRENCY
		};
	}

	/**
	 * No virtual goods are defined, so the array is empty.
	 */
	public VirtualGood[] getVirtualGoods() {
		return new VirtualGood[]{

		};
	}

	/**
	 * Lists every pack constant declared above, fifteen in all, in a new array per call; a new
	 * pack must be added here as well as declared.
	 */
	public VirtualCurrencyPack[] getVirtualCurrencyPacks() {
		return new VirtualCurrencyPack[]{
				COINS_PACK_1, COINS_PACK_2, COINS_PACK_3, COINS_PACK_4, COINS_PACK_5, COINS_PACK_6,
				GEMS_PACK_1, GEMS_PACK_2, GEMS_PACK_3, GEMS_PACK_4, GEMS_PACK_5, GEMS_PACK_6,
				GEMS_PACK_PROMONEWBIE,
				GEMS_PACK_PROMO1, GEMS_PACK_PROMO2,
		};
	}

	/**
	 * Only the single general category exists.
	 */
	public VirtualCategory[] getVirtualCategories() {
		return new VirtualCategory[]{
				GENERAL_CATEGORY
		};
	}
	
	/**
	 * These are the google managed products, not linked in to the purchases
	 */
	public GoogleMarketItem[] getGoogleManagedItems()
	{
		// Empty, so no Google managed items are declared.
		return new GoogleMarketItem[]{
				
		};
	}
}
