/*
 * Defines the store catalogue that the Soomla store library reads through IStoreAssets: two
 * virtual currencies, coins and gems, and fifteen currency packs. Each pack binds a market product
 * id to a price, an amount and one of the two currencies. Every entry is a static final constant,
 * so the catalogue is fixed once the class loads, and each getter wraps those constants in a new
 * array. No virtual goods and no market-managed items are declared, and there is a single
 * category.
 */
package com.cyrevik.pharaohsecret;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCategory;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;
import com.soomla.store.domain.data.VirtualGood;

public class HanaGameAssets implements IStoreAssets {
    /**
     * Item id of the coin currency; every coin pack points at it through COINS_CURRENCY, and that
     * currency is what a purchase of the pack credits.
     */
    public static final String COINS_CURRENCY_ITEM_ID = "currency_coins";

    /** Constant for GEMS Item ID */
    public static final String GEMS_CURRENCY_ITEM_ID = "currency_gems";
    
    /**
     * Product ids are passed as each pack's market id; HanaGoogleStore.provideProduct2User later
     * hands a purchase SKU to the store library as a market item id, so these ids are the values
     * that SKU is matched against.
     */
    public static final String COINS_PACK_1_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins0";

    public static final String COINS_PACK_2_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins2";

    public static final String COINS_PACK_3_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins3";

    public static final String COINS_PACK_4_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins4";

    public static final String COINS_PACK_5_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins5";

    public static final String COINS_PACK_6_PRODUCT_ID = "com.tapomobile.pharaohsecret.coins6";

    /** Constant for GEMS Pack 1 Product ID */
    public static final String GEMS_PACK_1_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems1";

    /** Constant for GEMS Pack 2 Product ID */
    public static final String GEMS_PACK_2_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems2";

    /** Constant for GEMS Pack 3 Product ID */
    public static final String GEMS_PACK_3_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems3";

    /** Constant for GEMS Pack 4 Product ID */
    public static final String GEMS_PACK_4_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems4";

    /** Constant for GEMS Pack 5 Product ID */
    public static final String GEMS_PACK_5_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems5";

    /** Constant for GEMS Pack 6 Product ID */
    public static final String GEMS_PACK_6_PRODUCT_ID = "com.tapomobile.pharaohsecret.gems6";

    /** Constant for GEMS Pack Promotion 1 Product ID */
    public static final String GEMS_PACK_PROMO1_PRODUCT_ID = "com.tapomobile.pharaohsecret.promotion1";
    /** Constant for GEMS Pack Promotion 2 Product ID */
    public static final String GEMS_PACK_PROMO2_PRODUCT_ID = "com.tapomobile.pharaohsecret.promotion2";
    /** Constant for GEMS Pack Promotion Newbie Product ID */
    public static final String GEMS_PACK_PROMONEWBIE_PRODUCT_ID = "com.tapomobile.pharaohsecret.newbiepack";
    
	/**
	 * Matches the leading part of every product id declared above.
	 */
	public static final String prefix = "com.tapomobile.pharaohsecret";
	/**
	 * Base64 key text of the kind HanaGoogleStore takes in its constructor and passes to IabHelper
	 * for purchase signature checks.
	 */
	public static final String publicKey =  
			"YOUR_BASE64_PUBLIC_KEY";

    /**
     * The only category in the catalogue, with id 0; getVirtualCategories returns just this one.
     */
    public static final VirtualCategory GENERAL_CATEGORY = new VirtualCategory("General", 0);

    /** Virtual Currencies **/
    public static final VirtualCurrency COINS_CURRENCY = new VirtualCurrency(
            "Coins",
            "",
    		COINS_CURRENCY_ITEM_ID
    );
    
    /** GEMS Currency */
    public static final VirtualCurrency GEMS_CURRENCY = new VirtualCurrency(
            "Gems",
            "",
            GEMS_CURRENCY_ITEM_ID
    );
    
    /**
     * Arguments run display name, description, item id, product id, price, currency amount and
     * target currency. Bigger packs give more per unit of price: this pack's 2200 coins for 1.99
     * is about 1106 coins per unit, while pack 6's 500000 for 99.99 is about 5000. Gems follow the
     * same pattern, from 10 for 0.99 (about 10 per unit) up to 750 for 49.99 (about 15).
     */
    public static final VirtualCurrencyPack COINS_PACK_1 = new VirtualCurrencyPack(
            "2200 Coins",
            "2200 Coins to speed up game play.",
            "coins_1",
            COINS_PACK_1_PRODUCT_ID,
            1.99,
            2200,
            COINS_CURRENCY
    );
    
    /** Coins Pack 2 **/
    public static final VirtualCurrencyPack COINS_PACK_2 = new VirtualCurrencyPack(
            "7200 Coins",
            "7200 Coins to speed up game play.",
            "coins_2",
            COINS_PACK_2_PRODUCT_ID,
            4.99,
            7200,
            COINS_CURRENCY
    );

    /** Coins Pack 3 **/
    public static final VirtualCurrencyPack COINS_PACK_3 = new VirtualCurrencyPack(
            "18200 Coins",
            "18200 Coins to speed up game play.",
            "coins_3",
            COINS_PACK_3_PRODUCT_ID,
            9.99,
            18200,
            COINS_CURRENCY
    );

    /** Coins Pack 4 **/
    public static final VirtualCurrencyPack COINS_PACK_4 = new VirtualCurrencyPack(
            "45000 Coins",
            "45000 Coins to speed up game play.",
            "coins_4",
            COINS_PACK_4_PRODUCT_ID,
            19.99,
            45000,
            COINS_CURRENCY
    );

    /** Coins Pack 5 **/
    public static final VirtualCurrencyPack COINS_PACK_5 = new VirtualCurrencyPack(
            "180000 Coins",
            "180000 Coins to speed up game play.",
            "coins_5",
            COINS_PACK_5_PRODUCT_ID,
            49.99,
            180000,
            COINS_CURRENCY
    );

    /** Coins Pack 6 **/
    public static final VirtualCurrencyPack COINS_PACK_6 = new VirtualCurrencyPack(
            "500000 Coins",
            "500000 Coins to speed up game play.",
            "coins_6",
            COINS_PACK_6_PRODUCT_ID,
            99.99,
            500000,
            COINS_CURRENCY
    );
    
    /** Gems Pack 1 */
    public static final VirtualCurrencyPack GEMS_PACK_1 = new VirtualCurrencyPack(
            "10 Gems",
            "10 Gems to speed up game play.",
            "gems_1",
            GEMS_PACK_1_PRODUCT_ID,
            0.99,
            10,
            GEMS_CURRENCY
    );

    /** Gems Pack 2 */
    public static final VirtualCurrencyPack GEMS_PACK_2 = new VirtualCurrencyPack(
            "33 Gems",
            "33 Gems to speed up game play.",
            "gems_2",
            GEMS_PACK_2_PRODUCT_ID,
            2.99,
            33,
            GEMS_CURRENCY
    );

    /** Gems Pack 3 */
    public static final VirtualCurrencyPack GEMS_PACK_3 = new VirtualCurrencyPack(
            "84 Gems",
            "84 Gems to speed up game play.",
            "gems_3",
            GEMS_PACK_3_PRODUCT_ID,
            6.99,
            84,
            GEMS_CURRENCY
    );

    /** Gems Pack 4 */
    public static final VirtualCurrencyPack GEMS_PACK_4 = new VirtualCurrencyPack(
            "169 Gems",
            "169 Gems to speed up game play.",
            "gems_4",
            GEMS_PACK_4_PRODUCT_ID,
            12.99,
            169,
            GEMS_CURRENCY
    );

    /** Gems Pack 5 */
    public static final VirtualCurrencyPack GEMS_PACK_5 = new VirtualCurrencyPack(
            "350 Gems",
            "350 Gems to speed up game play.",
            "gems_5",
            GEMS_PACK_5_PRODUCT_ID,
            24.99,
            350,
            GEMS_CURRENCY
    );

    /** Gems Pack 6 */
    public static final VirtualCurrencyPack GEMS_PACK_6 = new VirtualCurrencyPack(
            "750 Gems",
            "750 Gems to speed up game play.",
            "gems_6",
            GEMS_PACK_6_PRODUCT_ID,
            49.99,
            750,
            GEMS_CURRENCY
    );

    /** Gems Pack PROMOTION - NEWBIE */
    public static final VirtualCurrencyPack GEMS_PACK_PROMONEWBIE = new VirtualCurrencyPack(
            "50 Gems",
            "50 Gems to speed up game play.",
            "gems_newbie",
            GEMS_PACK_PROMONEWBIE_PRODUCT_ID,
            2.99,
            50,
            GEMS_CURRENCY
    );

    /** Gems Pack PROMOTION 1 */
    public static final VirtualCurrencyPack GEMS_PACK_PROMO1 = new VirtualCurrencyPack(
            "60 Gems",
            "60 Gems to speed up game play.",
            "gems_5",
            GEMS_PACK_PROMO1_PRODUCT_ID,
            19.99,
            60,
            GEMS_CURRENCY
    );

    /** Gems Pack PROMOTION 2 */
    public static final VirtualCurrencyPack GEMS_PACK_PROMO2 = new VirtualCurrencyPack(
            "350 Gems",
            "350 Gems to speed up game play.",
            "gems_6",
            GEMS_PACK_PROMO2_PRODUCT_ID,
            99.99,
            350,
            GEMS_CURRENCY
    );

    /**
     * Getters
     */
    @Override
    public VirtualCurrency[] getVirtualCurrencies() {
        // Coins come first, then gems; these are the two currencies that the packs below credit.
        return new VirtualCurrency[]{
                COINS_CURRENCY
                ,GEMS_CURRENCY
        };
    }

    /**
     * Each getter allocates a new array on every call, so changing the returned array does not
     * affect what the next call returns.
     */
    @Override
    public VirtualGood[] getVirtualGoods() {
        // Empty: the catalogue sells only currency and declares no goods to spend it on.
        return new VirtualGood[]{
        };
    }

    @Override
    public VirtualCurrencyPack[] getVirtualCurrencyPacks() {
        // Fifteen packs: six coin packs, six gem packs, then the newbie pack and two promotion gem
        // packs. Promotions are listed like any other pack, so deciding when they are offered is
        // not done here.
        return new VirtualCurrencyPack[]{
        		COINS_PACK_1, COINS_PACK_2, COINS_PACK_3, COINS_PACK_4, COINS_PACK_5, COINS_PACK_6
        		, GEMS_PACK_1, GEMS_PACK_2, GEMS_PACK_3, GEMS_PACK_4, GEMS_PACK_5, GEMS_PACK_6
        		, GEMS_PACK_PROMONEWBIE, GEMS_PACK_PROMO1, GEMS_PACK_PROMO2
        };
    }

    @Override
    public VirtualCategory[] getVirtualCategories() {
        // Only GENERAL_CATEGORY, id 0.
        return new VirtualCategory[]{
        		GENERAL_CATEGORY
        };
    }

    @Override
    public GoogleMarketItem[] getGoogleManagedItems() {
        // Returns an empty array rather than null, so callers can iterate over it without a null
        // check.
        return new GoogleMarketItem[]{};
    }
}
