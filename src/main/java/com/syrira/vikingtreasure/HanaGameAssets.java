package com.syrira.vikingtreasure;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCategory;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;
import com.soomla.store.domain.data.VirtualGood;

/**
 * Viking Treasure: 6 coin packs, 6 gem packs and 3 promotional gem packs
 * so, 2 currency items, and 15 packs in total, 1 category
 * Google market publicKey
 */
public class HanaGameAssets implements IStoreAssets {

    /** Prefix for the app
     */
    public static final String prefix = "com.syrira.vikingtreasure";

    /** Public key for the Google market */
    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlyUi+8ZRSt3RkvxL5R82iGXefylmECOgo87g6JtNn+0/csK3E4roVPENHRjY7ncdbMjr+GYHeClLN3NyXt5xiKTvvYS4pm9cGeR5eqi28/q52/Wr/m4CzHiB7tAbGHqYdikabbqXdy4AXPoUBQpOCUc6Cx4bSgSnJM46GnWCNyRO4DBvrcyWhZPKQff7Oy/A3PjG2O78fDREV68pbb3WxEPOoKZ9DzP9s8iJip6hibV/EQv4Bxi1fhNdHbAuUWv3V2GTdCxB7RkJ0qEOFCwTvQmy7rel5KBlQnXv3xSl813iMuk8iyfNETXd6xaTfFnbboEPs2SMsI9I1uULHmsF3QIDAQAB";

    /** Item IDs **/
    public static final String COINS_CURRENCY_ITEM_ID = "currency_coins";
    /**
     * Packs below refer to the currency objects directly; these id strings are the currencies' own
     * item ids.
     */
    public static final String GEMS_CURRENCY_ITEM_ID = "currency_gems";

    // Virtual Categories

    /** Virtual categories, just 1 */
    public static final VirtualCategory GENERAL_CATEGORY = new VirtualCategory(
            "General", 0
    );

    // Virtual Currencies

    /** Virtual Currency: Coins */
    public static final VirtualCurrency COINS_CURRENCY = new VirtualCurrency(
            "Coins",                //(don't change this name can effect lots of code names)
            "",                     // description
            COINS_CURRENCY_ITEM_ID  // item id
    );

    /** Virtual Currency: Gems */
    public static final VirtualCurrency GEMS_CURRENCY = new VirtualCurrency(
            "Gems",                 //(don't change this)
            "",                     // description
            GEMS_CURRENCY_ITEM_ID   // item id
    );

    // 6 packs for coins, 6 packs for gems and 3 promotional gem packs
    /** Virtual Currency Packs */
    public static final String COINS_PACK_1_PRODUCT_ID = prefix+".coins0"; //$1.99
    /**
     * Product ids are prefix plus a suffix, e.g. "com.syrira.vikingtreasure.coins2". The SKU of a
     * completed Google purchase is this full string.
     */
    public static final String COINS_PACK_2_PRODUCT_ID = prefix+".coins2"; //$4.99
	public static final String COINS_PACK_3_PRODUCT_ID = prefix+".coins3"; //$9.99
	public static final String COINS_PACK_4_PRODUCT_ID = prefix+".coins4"; //$19.99
	public static final String COINS_PACK_5_PRODUCT_ID = prefix+".coins5"; //$49.99
	public static final String COINS_PACK_6_PRODUCT_ID = prefix+".coins6"; //$99.99
    /**
     * Gem pack prices step from 0.99 to 49.99 while the amount grows from 10 to 750.
     */
    public static final String GEMS_PACK_1_PRODUCT_ID = prefix+".gems1"; //$0.99
    public static final String GEMS_PACK_2_PRODUCT_ID = prefix+".gems2"; //$2.99
	public static final String GEMS_PACK_3_PRODUCT_ID = prefix+".gems3"; //$6.99
	public static final String GEMS_PACK_4_PRODUCT_ID = prefix+".gems4"; //$12.99
	public static final String GEMS_PACK_5_PRODUCT_ID = prefix+".gems5"; //$24.99
	public static final String GEMS_PACK_6_PRODUCT_ID = prefix+".gems6"; //$49.99
	/**
	 * Newcomer offer: 50 gems for 2.99, against 33 gems for the same price in GEMS_PACK_2.
	 */
	public static final String GEMS_PACK_PROMONEWBIE_PRODUCT_ID = prefix+".newbiepack"; // pack New comer sale pirce: $2.99
	/**
	 * The promotional ids carry no price note; their prices are the doubles in the pack
	 * constructors below.
	 */
	public static final String GEMS_PACK_PROMO1_PRODUCT_ID = prefix+".promotion1";
	public static final String GEMS_PACK_PROMO2_PRODUCT_ID = prefix+".promotion2";
	/** Coins: for all-in-app purchase entry (coins_1/2/3..)*/
    public static final VirtualCurrencyPack COINS_PACK_1 = new VirtualCurrencyPack(
            "2200 Coins",                   // name
            "2200 Coins to speed up game play.",   // description
            "coins_1",                          // item id
            COINS_PACK_1_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
            1.99,
            2200,                               // number of currencies in the pack
            COINS_CURRENCY                      // the currency associated with this pack
    );

    /**
     * Coins per dollar rise with pack size: pack 1 is 2200 / 1.99, about 1106 per dollar, and this
     * pack is 7200 / 4.99, about 1443.
     */
    public static final VirtualCurrencyPack COINS_PACK_2 = new VirtualCurrencyPack(
            "7200 Coins",                   // name
            "7200 Coins to speed up game play.",   // description
            "coins_2",                          // item id
            COINS_PACK_2_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
            4.99,
            7200,                               // number of currencies in the pack
            COINS_CURRENCY                      // the currency associated with this pack
    );
	/**
	 * 18200 / 9.99, about 1822 coins per dollar.
	 */
	public static final VirtualCurrencyPack COINS_PACK_3 = new VirtualCurrencyPack(
			"18200 Coins",                   // name
			"18200 Coins to speed up game play.",   // description
			"coins_3",                          // item id
			COINS_PACK_3_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
			9.99,
			18200,                               // number of currencies in the pack
			COINS_CURRENCY                      // the currency associated with this pack
	);
	/**
	 * 45000 / 19.99, about 2251 coins per dollar.
	 */
	public static final VirtualCurrencyPack COINS_PACK_4 = new VirtualCurrencyPack(
			"45000 Coins",                   // name
			"45000 Coins to speed up game play.",   // description
			"coins_4",                          // item id
			COINS_PACK_4_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
			19.99,
			45000,                               // number of currencies in the pack
			COINS_CURRENCY                      // the currency associated with this pack
	);
	/**
	 * 180000 / 49.99, about 3601 coins per dollar.
	 */
	public static final VirtualCurrencyPack COINS_PACK_5 = new VirtualCurrencyPack(
			"180000 Coins",                   // name
			"180000 Coins to speed up game play.",   // description
			"coins_5",                          // item id
			COINS_PACK_5_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
			49.99,
			180000,                               // number of currencies in the pack
			COINS_CURRENCY                      // the currency associated with this pack
	);
	/**
	 * 500000 / 99.99, about 5000 coins per dollar, the best coin rate.
	 */
	public static final VirtualCurrencyPack COINS_PACK_6 = new VirtualCurrencyPack(
			"500000 Coins",                   // name
			"500000 Coins to speed up game play.",   // description
			"coins_6",                          // item id
			COINS_PACK_6_PRODUCT_ID,              // IN-APP PURCHASE estimated price in $
			99.99,
			500000,                               // number of currencies in the pack
			COINS_CURRENCY                      // the currency associated with this pack
	);
    /** Gems: for all-in-app purchase entry (gems_1/2/3..)*/
    public static final VirtualCurrencyPack GEMS_PACK_1 = new VirtualCurrencyPack(
            "10 Gems",                            // name
            "10 Gems to speed up game play.",     // description
            "gems_1",                            // item id
            GEMS_PACK_1_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
            0.99,
            10,                                    // number of currencies in the pack
            GEMS_CURRENCY                       // the currency associated with this pack
    );

    /**
     * Gem rate: 10 / 0.99 is about 10.1 per dollar for pack 1, and 33 / 2.99 is about 11.0 here.
     */
    public static final VirtualCurrencyPack GEMS_PACK_2 = new VirtualCurrencyPack(
            "33 Gems",                            // name
            "33 Gems to speed up game play.",     // description
            "gems_2",                            // item id
            GEMS_PACK_2_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
            2.99,
            33,                                    // number of currencies in the pack
            GEMS_CURRENCY                       // the currency associated with this pack
    );
	/**
	 * 84 / 6.99, about 12.0 gems per dollar.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_3 = new VirtualCurrencyPack(
			"84 Gems",                            // name
			"84 Gems to speed up game play.",     // description
			"gems_3",                            // item id
			GEMS_PACK_3_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
			6.99,
			84,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	/**
	 * 169 / 12.99, about 13.0 gems per dollar.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_4 = new VirtualCurrencyPack(
			"169 Gems",                            // name
			"169 Gems to speed up game play.",     // description
			"gems_4",                            // item id
			GEMS_PACK_4_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
			12.99,
			169,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	/**
	 * 350 / 24.99, about 14.0 gems per dollar.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_5 = new VirtualCurrencyPack(
			"350 Gems",                            // name
			"350 Gems to speed up game play.",     // description
			"gems_5",                            // item id
			GEMS_PACK_5_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
			24.99,
			350,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	/**
	 * 750 / 49.99, about 15.0 gems per dollar, the best regular gem rate.
	 */
	public static final VirtualCurrencyPack GEMS_PACK_6 = new VirtualCurrencyPack(
			"750 Gems",                            // name
			"750 Gems to speed up game play.",     // description
			"gems_6",                            // item id
			GEMS_PACK_6_PRODUCT_ID,               // IN-APP PURCHASE estimated price in $
			49.99,
			750,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	//Newcomer promo
	public static final VirtualCurrencyPack GEMS_PACK_PROMONEWBIE = new VirtualCurrencyPack(
			"50 Gems",                            // name
			"50 Gems to speed up game play.",     // description
			"gems_newbie",                            // item id
			GEMS_PACK_PROMONEWBIE_PRODUCT_ID,               // use google product ID
			2.99,
			50,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	//Event sale 60 gems for 19.99
	public static final VirtualCurrencyPack GEMS_PACK_PROMO1 = new VirtualCurrencyPack(
			"60 Gems",                            // name
			"60 Gems to speed up game play.",     // description
			"gems_5",                            // item id
			GEMS_PACK_PROMO1_PRODUCT_ID,               // use google product ID
			19.99,
			60,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);
	//Limited sale 350 gems
	public static final VirtualCurrencyPack GEMS_PACK_PROMO2 = new VirtualCurrencyPack(
			"350 Gems",                            // name
			"350 Gems to speed up game play.",     // description
			"gems_6",                            // item id
			GEMS_PACK_PROMO2_PRODUCT_ID,               // use google product ID
			99.99,
			350,                                    // number of currencies in the pack
			GEMS_CURRENCY                       // the currency associated with this pack
	);

    // Virtual Categories: 1: general
    /** Categories to organize Virtual Goods.*/
    /** this is required overide */
    public VirtualCategory[] getVirtualCategories() {
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls or the constants.
        return new VirtualCategory[]{
                GENERAL_CATEGORY
        };
    }

    // Virtual Currencies: 2: coins and gems
    /**Virtual currencies are the in-app currencies in the game */
    /** this is required overide */
    public VirtualCurrency[] getVirtualCurrencies() {
        // A currency declared above but not listed here is not handed to the store, so new
        // currencies must be added in both places.
        return new VirtualCurrency[]{
			COINS_CURRENCY,
            GEMS_CURRENCY
        };
    }

    // Virtual Goods
    /** is a list of non-consumable items; none are defined. */
    /** this is required overide */
    public VirtualGood[] getVirtualGoods() {
        // Returns an empty array rather than null: this game defines no virtual goods.
        return new VirtualGood[0];
    }

    // Virtual Currency Packs: 15: 6 coins, 6 gems and 3 promotional gems
    /** The association between a real-world product in virtual currency */
    /** this is required overide */
    public VirtualCurrencyPack[] getVirtualCurrencyPacks() {
        // All 15 packs, in declaration order. A pack constant missing from this list is not handed
        // to the store.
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

    // Google Market
    /** Google managed items; none are defined. */
    /** this is required overide */
    public GoogleMarketItem[] getGoogleManagedItems() {
        // Returns an empty array rather than null; every purchase is a consumable currency pack.
        return new GoogleMarketItem[0];
    }
}
