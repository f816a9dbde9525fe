/*
 * Declares the in-game store catalogue that the store library reads through IStoreAssets. It holds
 * two currencies, fifteen currency packs, one category, no virtual goods and no Google-managed
 * items. String constants carry the currency item IDs and the billing product IDs. The static pack
 * objects combine them with a price, an amount and the currency they credit. Each getter builds a
 * new array of these shared static instances on every call. The class also publishes, as a
 * constant, the Base64 public key string used for purchase signatures.
 */
package com.syrira.zumatreasure;

import com.soomla.store.IStoreAssets;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCategory;
import com.soomla.store.domain.data.VirtualCurrency;
import com.soomla.store.domain.data.VirtualCurrencyPack;
import com.soomla.store.domain.data.VirtualGood;

/**
 * This class defines the game's assets, or the mutable items in the
 * game economy. This includes virtual goods, virtual currencies, the currency
 * packs available for purchase, and the virtual categories. 
 *
 */
public class HanaGameAssets implements IStoreAssets {

	/**
	 * Every product ID below starts with this same string, but each one is written out in full
	 * rather than built from it.
	 */
	public static final String prefix = "com.syrira.zumatreasure"; 
	
    /**
     * The first two are the item IDs of the currencies. The rest are the product IDs, or SKUs,
     * that the billing services use for each pack. A pack's product ID is the only link between a
     * store purchase and the pack definition below, so changing one of these strings alters which
     * purchase maps to which pack.
     */
    public static final String
            COINS_CURRENCY_ITEM_ID = "currency_coins",
            GEMS_CURRENCY_ITEM_ID = "currency_gems",
            

			COINS_PACK_1_PRODUCT_ID = "com.syrira.zumatreasure.coins0",
			COINS_PACK_2_PRODUCT_ID =  "com.syrira.zumatreasure.coins2",
			COINS_PACK_3_PRODUCT_ID	= "com.syrira.zumatreasure.coins3",
			COINS_PACK_4_PRODUCT_ID	= "com.syrira.zumatreasure.coins4",
			COINS_PACK_5_PRODUCT_ID	= "com.syrira.zumatreasure.coins5",
			COINS_PACK_6_PRODUCT_ID	= "com.syrira.zumatreasure.coins6",
			GEMS_PACK_1_PRODUCT_ID =	"com.syrira.zumatreasure.gems1",
			GEMS_PACK_2_PRODUCT_ID = 	"com.syrira.zumatreasure.gems2",
			GEMS_PACK_3_PRODUCT_ID = 	"com.syrira.zumatreasure.gems3",
			GEMS_PACK_4_PRODUCT_ID = 	"com.syrira.zumatreasure.gems4",
			GEMS_PACK_5_PRODUCT_ID = 	"com.syrira.zumatreasure.gems5",
			GEMS_PACK_6_PRODUCT_ID = 	"com.syrira.zumatreasure.gems6",
			GEMS_PACK_PROMONEWBIE_PRODUCT_ID =	"com.syrira.zumatreasure.newbiepack",
			GEMS_PACK_PROMO1_PRODUCT_ID = "com.syrira.zumatreasure.promotion1",
			GEMS_PACK_PROMO2_PRODUCT_ID = "com.syrira.zumatreasure.promotion2";
	
    /**
     * A Base64-encoded public key in the form that HanaGoogleStore takes as its base64PublicKey
     * argument, which it passes to IabHelper for signature checks.
     */
    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAseXonwXVCLat6kPvmz5KVe0nQKprA7veKSoO3bQ2NRbVHxR5JTc8Y332mJSth0X+r9Sx+ekLWmkKCcDNVDsBmVEJIQW7wQuTLQFha0/atwocRJnhsvBo8Dpcrt3USDgXVcStGML+WIO1LxT68Lv27pkH6cAF5+msM0SJ7dAt1pHuBC4A0UuXyoqtS0O5+2ah9M519LSwRncgUXJjq5pjkAmsokLFBEp5iGRuln/oqHh1QrppWyT6nGzL9tCwxzpk0pTnffYgtbNt3sJSU5YXjtNLXfJGQEu5PgMV4nUBlMIIkwpglbmr3lwhP6ADEfmlNNMc3kLNIGj6YENUz7vmiwIDAQAB";

    /**
     * The only category, and the one getVirtualCategories returns.
     */
    public static final VirtualCategory GENERAL_CATEGORY = new VirtualCategory(
            "General", 0
    );

    

    
    /**
     * Each currency takes a name, an empty description and its item ID. The packs below reference
     * these instances. Static fields initialise in textual order, so these declarations must stay
     * above the packs, or the packs would capture null currencies.
     */
    public static final VirtualCurrency
            COINS_CURRENCY = new VirtualCurrency(
                "Coins",
                "",
                HanaGameAssets.COINS_CURRENCY_ITEM_ID
            ),
            GEMS_CURRENCY = new VirtualCurrency(
                    "Gems",
                    "",
                    HanaGameAssets.GEMS_CURRENCY_ITEM_ID
            
            );

    /**
     * Each pack takes a name, a description, an item ID, a product ID, a price, the amount granted
     * and the currency credited. For example, COINS_PACK_1 gives 2200 coins for 1.99, about 1106
     * coins per unit of price. COINS_PACK_6 gives 500000 for 99.99, about 5000 per unit, so larger
     * coin packs give more coins per unit. Gem packs follow the same pattern: 10 gems for 0.99
     * against 750 gems for 49.99. The trailing price comments repeat the price argument.
     */
    public static final VirtualCurrencyPack
            COINS_PACK_1 = new VirtualCurrencyPack(
                    "2200 Coins",
                    "2200 Coins to speed up game play.",
                    "coins_1", 
                    HanaGameAssets.COINS_PACK_1_PRODUCT_ID,
                    1.99, 
                    2200,
                    HanaGameAssets.COINS_CURRENCY
             ),
            
            COINS_PACK_2 = new VirtualCurrencyPack(
                            "7200 Coins",
                            "7200 Coins to speed up game play." ,
                            "coins_2", 
                            HanaGameAssets.COINS_PACK_2_PRODUCT_ID,
                            4.99, 
                            7200,
                            HanaGameAssets.COINS_CURRENCY
                    ), //$4.99
                    
            COINS_PACK_3 = new VirtualCurrencyPack(
                            "18200 Coins",
                            "18200 Coins to speed up game play.",
                            "coins_3",
                            HanaGameAssets.COINS_PACK_3_PRODUCT_ID,
                            9.99, 18200,
                            HanaGameAssets.COINS_CURRENCY
                    ), //$9.99
            
            COINS_PACK_4 = new VirtualCurrencyPack(
                    "45000 Coins",
                    "45000 Coins to speed up game play.",
                    "coins_4",
                    HanaGameAssets.COINS_PACK_4_PRODUCT_ID,
                    19.99, 45000,
                    HanaGameAssets.COINS_CURRENCY
            ), //$19.99
            
            COINS_PACK_5 = new VirtualCurrencyPack(
                    "180000 Coins",
                    "180000 Coins to speed up game play.",
                    "coins_5",
                    HanaGameAssets.COINS_PACK_5_PRODUCT_ID,
                    49.99, 180000,
                    HanaGameAssets.COINS_CURRENCY
            ),
            
            COINS_PACK_6 = new VirtualCurrencyPack(
                    "500000 Coins",
                    "500000 Coins to speed up game play.",
                    "coins_6",
                    HanaGameAssets.COINS_PACK_6_PRODUCT_ID,
                    99.99, 500000,
                    HanaGameAssets.COINS_CURRENCY
            ), //$99.99
            
            GEMS_PACK_1 = new VirtualCurrencyPack(
                    "10 Gems",
                    "10 Gems to speed up game play.",
                    "gems_1",
                    HanaGameAssets.GEMS_PACK_1_PRODUCT_ID, 
                    0.99, 
                    10,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$0.99
            
            GEMS_PACK_2 = new VirtualCurrencyPack(
                            "33 Gems",
                            "33 Gems to speed up game play.",
                            "gems_2",
                            HanaGameAssets.GEMS_PACK_2_PRODUCT_ID,
                            2.99, 33,
                            HanaGameAssets.GEMS_CURRENCY
            ), //$2.99
                    
            GEMS_PACK_3 = new VirtualCurrencyPack(
                            "84 Gems",
                            "84 Gems to speed up game play.",
                            "gems_3",
                            HanaGameAssets.GEMS_PACK_3_PRODUCT_ID,
                            6.99, 84,
                            HanaGameAssets.GEMS_CURRENCY
            ), //$6.99
            
            GEMS_PACK_4 = new VirtualCurrencyPack(
                    "169 Gems",
                    "169 Gems to speed up game play.",
                    "gems_4",
                    HanaGameAssets.GEMS_PACK_4_PRODUCT_ID,
                    12.99, 169,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$12.99
            
            GEMS_PACK_5 = new VirtualCurrencyPack(
                    "350 Gems",
                    "350 Gems to speed up game play.",
                    "gems_5",
                    HanaGameAssets.GEMS_PACK_5_PRODUCT_ID,
                    24.99, 350,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$24.99
            
            GEMS_PACK_6 = new VirtualCurrencyPack(
                    "750 Gems",
                    "750 Gems to speed up game play.",
                    "gems_6",
                    HanaGameAssets.GEMS_PACK_6_PRODUCT_ID,
                    49.99, 750,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$49.99
            
            
            //promo pack
            GEMS_PACK_PROMONEWBIE = new VirtualCurrencyPack(
                    "50 Gems",
                    "50 Gems to speed up game play.",
                    "gems_newbie",
                    HanaGameAssets.GEMS_PACK_PROMONEWBIE_PRODUCT_ID,
                    2.99, 50,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$2.99
            
            GEMS_PACK_PROMO1 = new VirtualCurrencyPack(
                    "60 Gems",
                    "60 Gems to speed up game play.",
                    "gems_5",
                    HanaGameAssets.GEMS_PACK_PROMO1_PRODUCT_ID, 
                    19.99, 
                    60,
                    HanaGameAssets.GEMS_CURRENCY
            ), //$19.99
            
            GEMS_PACK_PROMO2 = new VirtualCurrencyPack(
                    "350 Gems",
                    "350 Gems to speed up game play.",
                    "gems_6",
                    HanaGameAssets.GEMS_PACK_PROMO2_PRODUCT_ID,
                    99.99, 350,
                    HanaGameAssets.GEMS_CURRENCY
            ); //$99.99
            
    


    /**
     * Returns both currencies in a new array on each call.
     */
    @Override
    public VirtualCurrency[] getVirtualCurrencies() {
        return new VirtualCurrency[]{
                COINS_CURRENCY,
                GEMS_CURRENCY
        };
    }

    /**
     * A zero-length array rather than null, because the catalogue has no virtual goods, only
     * currencies bought through packs.
     */
    @Override
    public VirtualGood[] getVirtualGoods() {
        return new VirtualGood[0];
    }

    /**
     * The catalogue includes only the packs listed in this array. A pack declared above but
     * missing here is not offered, so a new pack needs both a field and an entry here. The order
     * is coins 1 to 6, then gems 1 to 6, then the three promotional gem packs.
     */
    @Override
    public VirtualCurrencyPack[] getVirtualCurrencyPacks() {
        return new VirtualCurrencyPack[]{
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

    /**
     * GENERAL_CATEGORY is the single category returned.
     */
    @Override
    public VirtualCategory[] getVirtualCategories() {
        return new VirtualCategory[]{
                GENERAL_CATEGORY
        };
    }

    /**
     * An empty array, so no Google-managed items are declared. Every purchasable item here is a
     * currency pack.
     */
    @Override
    public GoogleMarketItem[] getGoogleManagedItems(){
    	return new GoogleMarketItem[]{
    			
    	};
    }
    
}
