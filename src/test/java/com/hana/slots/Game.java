/*
 * Loads one game's classes by package name and reaches into them by reflection, so the same tests
 * run against every game. start must come first, because most other methods read the activity it
 * sets up. buy and answerPurchaseScreen then act as the shopper and the purchase screen.
 */
package com.hana.slots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** One game of the tree, started and driven through its own classes as a shop would. */
final class Game {
	/**
	 * Each entry becomes one run of every parameterized test. A package lacking SlotsAndroid,
	 * HanaGoogleStore or HanaGameAssets fails with AssertionError once that class is asked for.
	 */
	private static final List<String> PACKAGES = Arrays.asList(
			"com.alnoro.zeusslot",
			"com.cyrevik.aladdinmagic", "com.cyrevik.davincidiamond", "com.cyrevik.magicfrsttumble",
			"com.cyrevik.magicpuppet", "com.cyrevik.pharaohsecret", "com.cyrevik.pirateway",
			"com.cyrevik.tumblingslots", "com.cyrevik.vikingfortune", "com.cyrevik.wildpanda",
			"com.cyrevik.zeuswrath",
			"com.syrira.candyrush", "com.syrira.cleopatrafortune", "com.syrira.indiajewels",
			"com.syrira.mafiawar", "com.syrira.piratetreasure", "com.syrira.snowwhite",
			"com.syrira.vikingtreasure", "com.syrira.wildcats", "com.syrira.wildwolf",
			"com.syrira.zumatreasure");

	static List<Object[]> parameters() {
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (String gamePackage : PACKAGES) parameters.add(new Object[] {gamePackage});
		return parameters;
	}

	final String gamePackage;
	private ActivityController<? extends Activity> controller;

	Game(String gamePackage) {
		this.gamePackage = gamePackage;
	}

	void start() {
		// setup() takes the activity through create, start and resume, so onCreate has opened the
		// stores before start returns.
		controller = Robolectric.buildActivity(gameClass("SlotsAndroid").asSubclass(Activity.class)).setup();
	}

	Activity activity() {
		return controller.get();
	}

	void destroy() {
		// Does nothing before start or once the activity is destroyed, so a test may destroy
		// mid-test and tearDown may destroy again.
		if (controller != null && !activity().isDestroyed()) controller.pause().stop().destroy();
	}

	Object field(Object owner, String name) {
		try {
			// A Class owner means a static field, read with a null receiver; any other owner's
			// field must be declared on its exact class, not inherited.
			Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object store() {
		return field(activity(), "googleStore");
	}

	IabHelper billingHelper() {
		return (IabHelper) field(store(), "mHelper");
	}

	String payload() {
		return (String) field(gameClass("HanaGoogleStore"), "mPayload");
	}

	VirtualCurrencyPack pack(String name) {
		return (VirtualCurrencyPack) field(gameClass("HanaGameAssets"), name);
	}

	Object assets() {
		try {
			return gameClass("HanaGameAssets").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The game's shop asks Google Play for the pack. */
	void buy(VirtualCurrencyPack pack) {
		try {
			store().getClass().getMethod("buyConsumableItem", String.class).invoke(store(), pack.getProductId());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** The purchase screen that buy() opened answers the game with this result code. */
	void answerPurchaseScreen(int resultCode) {
		ShadowActivity shadow = shadowOf(activity());
		// Takes the oldest for-result launch not yet taken and hands its own intent back, with an
		// empty Intent as data, to the activity's onActivityResult.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(request.intent, resultCode, new Intent());
		idle();
	}

	int balance(VirtualCurrencyPack pack) {
		// Reads the same private preferences the activity credits, so a currency never credited
		// reads as 0.
		return activity().getPreferences(0).getInt(pack.getCurrency().getItemId(), 0);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so posted callbacks have finished before the
		// test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Class<?> gameClass(String simpleName) {
		try {
			return Class.forName(gamePackage + "." + simpleName);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
