/*
 * Robolectric tests of the main screen: the seeded event list, the news panel fed from the
 * "prefs_rss_feed" preference, the submenu entries that start WebActivity, and the info item that
 * starts WebActivityActions. Lists and feeds load asynchronously, so the tests wait with idleUntil
 * on a condition: the adapter count, or the static MainActivity.isLoaded flag. The WebActivity
 * checks drive the WebViewClient callbacks and the back-history state by hand through
 * ShadowWebView.
 */
package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.views.EventItem;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startListsTheSeededDefaultEvent() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.fragment_main_list_events);
		// A count above 1 means the header row plus at least one event.
		idleUntil(() -> list.getAdapter().getCount() > 1);

		// position 0 is the header
		EventItem item = (EventItem) list.getAdapter().getItem(1);
		assertEquals(activity.getString(R.string.leave_comment), item.getEvent().mTitle);
		// The seeded event lies in the future; the provider test expects about one day ahead.
		assertTrue(item.getEvent().mStartTime > System.currentTimeMillis());
		assertEquals(activity.getString(R.string.leave_comment),
				((TextView) item.findViewById(R.id.item_event_title)).getText().toString());
	}

	/**
	 * The feed is written before the activity is built so that its startup reads it. The helper
	 * then returns only once the feed load has set the static isLoaded flag.
	 */
	private static MainActivity startWithFeed(String feed) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefs_rss_feed", feed).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> MainActivity.isLoaded);
		return main;
	}

	@Test
	public void theNewsPanelShowsTheActiveFeedAndATapOpensTheRecord() throws Exception {
		MainActivity main = startWithFeed(sSite);
		// The info line is the rss_load string, a space, and the feed address as stored.
		assertEquals(main.getString(R.string.rss_load) + " " + sSite,
				((TextView) main.findViewById(R.id.fragment_main_rss_info_text)).getText().toString());
		assertEquals("Деловой вестник: новости", ((TextView) main.findViewById(R.id.fragment_main_rss_title)).getText().toString());
		ListView news = (ListView) main.findViewById(R.id.fragment_main_rss_list);
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals(3, news.getAdapter().getCount());

		// Gets a fresh view for the third record (index 2); the click below passes that same
		// position and id.
		View record = news.getAdapter().getView(2, null, news);
		assertEquals("Открылась выставка деловых технологий", ((TextView) record).getText().toString());
		news.performItemClick(record, 2, 2);
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://site.example/news/3.html", link.getDataString());
	}

	@Test
	public void aFeedThatCannotBeFetchedLeavesTheNewsPanelEmpty() throws Exception {
		// An address that cannot be fetched must leave an empty adapter and an empty title, not
		// stale content.
		MainActivity main = startWithFeed(sSite + "missing.xml");
		assertEquals(0, ((ListView) main.findViewById(R.id.fragment_main_rss_list)).getAdapter().getCount());
		assertEquals("", ((TextView) main.findViewById(R.id.fragment_main_rss_title)).getText().toString());
	}

	/**
	 * Searches only one level of submenus, matching by the localized title, so top-level items
	 * without a submenu are skipped. A miss throws AssertionError, which fails the calling test.
	 */
	private static MenuItem menuItem(MainActivity main, String title) {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			SubMenu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++)
				if (sub.getItem(j).getTitle().equals(title))
					return sub.getItem(j);
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void travelOpensItsPageWithProgressAndBackGoesThroughHistory() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selects the item directly instead of clicking it; this entry is expected to start an
		// activity carrying its page in the "web_url" extra.
		main.onOptionsItemSelected(menuItem(main, main.getString(R.string.booking)));
		assertEquals("http://m.booking.com/", shadowOf(main).getNextStartedActivity().getStringExtra("web_url"));
		main.onOptionsItemSelected(menuItem(main, main.getString(R.string.travel)));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

		// The captured intent is passed in, so WebActivity sees the same extras MainActivity set.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.travel_webview);
		ShadowWebView shadow = shadowOf(view);
		assertEquals("http://rasp.yandex.ru/", shadow.getLastLoadedUrl());
		assertFalse(view.getSettings().getSavePassword());
		// The shadow loads no page, so the start and finish callbacks are invoked by hand. A
		// ProgressDialog is expected to show between them and be dismissed after.
		shadow.getWebViewClient().onPageStarted(view, "http://rasp.yandex.ru/", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		shadow.getWebViewClient().onPageFinished(view, "http://rasp.yandex.ru/");
		assertFalse(progress.isShowing());

		// With history available, back calls goBack once and keeps the activity open. Without
		// history, the same back press finishes it.
		shadow.setCanGoBack(true);
		web.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadow.setCanGoBack(false);
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}

	@Test
	public void theInfoItemOpensTheActionsPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_main_info);
		// The info item's intent is replayed into a new WebActivityActions to check the page it
		// loads.
		WebActivityActions actions = Robolectric.buildActivity(WebActivityActions.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("http://actions.example", shadowOf((WebView) actions.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
