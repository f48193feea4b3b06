/*
 * Robolectric tests of the help screen: its text, the mail, store and share actions, and how the
 * "buy_ads" preference and the disable-ads menu item follow the billing inventory query. Each test
 * starts MainActivity or HelpActivity and then reads the default SharedPreferences, which the
 * tests expect those activities to write once the inventory answers. One test swaps IabHelper for
 * PaidBilling through @Config, so the query reports a purchase. The other tests run against the
 * unpaid answer.
 */
package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.purchase.IabHelper;
import net.norridex.organizer.purchase.IabResult;
import net.norridex.organizer.purchase.Inventory;
import net.norridex.organizer.purchase.Purchase;

public class HelpActivityTest extends AppTestCase {

	/**
	 * Checked twice: once as the data of the store intent, and once as the tail of the shared
	 * text.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=net.norridex.organizer";

	/** Only here does the billing stand-in answer paid: the inventory holds the premium purchase. */
	@Implements(IabHelper.class)
	public static class PaidBilling {
		/**
		 * Calls the listener at once, on the calling thread, with an OK result. getPurchase
		 * returns a purchase for any SKU it is asked about, so every premium lookup succeeds.
		 */
		@Implementation
		public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
			listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "paid"), new Inventory() {
				@Override
				public Purchase getPurchase(String sku) {
					return new Purchase(sku, "");
				}
			});
		}
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Builds a fresh menu and runs create and then prepare, in that order: the item must exist
	 * before prepare can change its visibility. Without the prepare step, the result would reflect
	 * only the inflated menu.
	 */
	private static boolean disableAdsShown(HelpActivity help) {
		MenuBuilder menu = new MenuBuilder(help);
		help.onCreateOptionsMenu(menu);
		help.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_disable_ads).isVisible();
	}

	@Test
	public void helpShowsItsTextAndStartsMailStorePageAndSharing() {
		// setup() drives the activity through create, start and resume, so its views and click
		// listeners are in place before the test clicks them.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.help_info)).getText().toString().contains("«Бизнес органайзер»"));

		help.findViewById(R.id.help_gmail).performClick();
		// getNextStartedActivity removes the intent it returns, so each later call yields the next
		// started intent in order.
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(help.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Tests the single flag bit in the flags bitmask; other flags may be set as well.
		assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		help.findViewById(R.id.help_gplay).performClick();
		Intent store = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());

		shadowOf(help).clickMenuItem(R.id.menu_share);
		// Sharing starts a chooser, so the SEND intent itself is unwrapped from its EXTRA_INTENT.
		Intent share = (Intent) shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(help.getString(R.string.app_name) + " " + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void disablingAdsRunsThePurchaseFlowWhichStaysUnpaid() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		shadowOf(help).clickMenuItem(R.id.menu_disable_ads);
		// The default of true makes this pass only if false was actually stored.
		assertFalse(prefs().getBoolean("buy_ads", true));
		assertTrue(disableAdsShown(help));
	}

	@Test
	public void unpaidStartsKeepThePremiumStateOff() {
		// Presets true, so the assertion proves that the unpaid answer overwrites it rather than
		// finding it unset.
		prefs().edit().putBoolean("buy_ads", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(prefs().getBoolean("buy_ads", true));
		// Presets true again, so HelpActivity's own query is checked apart from MainActivity's.
		prefs().edit().putBoolean("buy_ads", true).commit();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertFalse(prefs().getBoolean("buy_ads", true));
		assertTrue(disableAdsShown(help));
	}

	@Test
	@Config(shadows = PaidBilling.class, instrumentedPackages = "net.norridex.organizer.purchase")
	public void aPaidInventoryTurnsThePremiumStateOnAndHidesDisableAds() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The default of false makes this pass only if the paid answer stored true.
		assertTrue(prefs().getBoolean("buy_ads", false));
		// Resets to false, so the next assertion shows that HelpActivity itself writes true again.
		prefs().edit().putBoolean("buy_ads", false).commit();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(prefs().getBoolean("buy_ads", false));
		assertFalse(disableAdsShown(help));
	}
}
