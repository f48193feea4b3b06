package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.utils.NetworkUtils;

public class RssFeedsActivityTest extends AppTestCase {

	/**
	 * The item ids these tests pass to onContextItemSelected for the open, select and delete
	 * actions.
	 */
	private static final int CM_OPEN = 1, CM_SELECT = 2, CM_DELETE = 3;

	/**
	 * Static and replaced by every openFeeds call; it holds the MainActivity that launched the
	 * current feeds screen.
	 */
	private static ActivityController<MainActivity> sMain;

	/**
	 * Clicks the news header, takes the intent MainActivity passed to startActivityForResult, and
	 * builds the feed screen from it as the system would.
	 */
	private static RssFeedsActivity openFeeds() {
		sMain = Robolectric.buildActivity(MainActivity.class).setup();
		sMain.get().findViewById(R.id.fragment_main_rss_header).performClick();
		Intent request = shadowOf(sMain.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RssFeedsActivity.class, request).setup().get();
	}

	/**
	 * A null convertView makes the adapter inflate a new row, so assertions see exactly what the
	 * adapter binds for that position.
	 */
	private static View row(Activity feeds, int position) {
		ListView list = (ListView) feeds.findViewById(R.id.rss_feeds_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(View row, int line) {
		return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(line)).getText().toString();
	}

	/** The context menu's part: the item chosen on a row. */
	private static void choose(RssFeedsActivity feeds, int item, final View row) {
		// RoboMenuItem carries no menu info, so one is supplied with the row view and position and
		// id both 0. The activity must therefore find the feed from the row view: choosing row 8
		// is expected to act on the ninth feed.
		feeds.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
	}

	private static String addFeed(RssFeedsActivity feeds, String address) throws Exception {
		// Clears earlier toasts; otherwise the wait below could end at once on a toast left over
		// from a previous add.
		ShadowToast.reset();
		shadowOf(feeds).clickMenuItem(R.id.menu_rss_feed_add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_add_rss_feed_url)).setText(address);
		dialog.findViewById(R.id.dialog_add_rss_feed_ok).performClick();
		// Adding runs in the background, and its outcome shows only as a toast, so the test waits
		// for one.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int count(Activity feeds) {
		return ((ListView) feeds.findViewById(R.id.rss_feeds_list)).getAdapter().getCount();
	}

	@Test
	public void theFeedsScreenOpensFromTheNewsIconAndListsTheDefaultsWithTheActiveOneMarked() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.fragment_main_rss).performClick();
		// Request code 5 is the same code later passed to onActivityResult on the main activity.
		assertEquals(5, shadowOf(main).getNextStartedActivityForResult().requestCode);
		RssFeedsActivity feeds = openFeeds();
		// Eight default feeds. Only the first is active, shown with the blue icon, while the
		// second shows the plain one.
		assertEquals(8, count(feeds));
		assertEquals("http://news.yandex.ru/index.rss", rowText(row(feeds, 0), 1));
		assertEquals(R.drawable.ic_menu_rss_blue, shadowOf(((ImageView) ((ViewGroup) row(feeds, 0)).getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_menu_rss, shadowOf(((ImageView) ((ViewGroup) row(feeds, 1)).getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSitesFeedIsFoundAndAddedOnceAndANoFeedAddressShowsTheProxysError() throws Exception {
		RssFeedsActivity feeds = openFeeds();
		assertEquals(feeds.getString(R.string.add_feed_success), addFeed(feeds, sSite));
		assertEquals(9, count(feeds));
		assertEquals("Деловой вестник: новости", rowText(row(feeds, 8), 0));
		assertEquals("http://" + sSite + "feed.xml", rowText(row(feeds, 8), 1));

		// Adding the same site again yields the already-exists text and leaves the count at 9.
		assertEquals(feeds.getString(R.string.add_feed_already_exists), addFeed(feeds, sSite));
		assertEquals(9, count(feeds));
		assertTrue(addFeed(feeds, sSite + "none.html").startsWith("Cannot read http://" + sSite + "none.html"));
		assertEquals(9, count(feeds));
	}

	@Test
	public void anAddressWithSpacesOrAmpersandsReachesTheProxyWhole() throws Exception {
		RssFeedsActivity feeds = openFeeds();
		String address = sSite + "index.php?option=news&format=feed";
		// The error text must repeat the whole address up to the colon. This shows that the part
		// after the ampersand, or after the space in the next call, was not cut off on the way to
		// the proxy.
		assertTrue(addFeed(feeds, address).startsWith("Cannot read http://" + address + ":"));
		assertTrue(addFeed(feeds, sSite + "рыбная биржа").startsWith("Cannot read http://" + sSite + "рыбная биржа:"));
	}

	@Test
	public void aFeedRequestThatAbortsOneInFlightStillLoads() throws Exception {
		String proxy = System.getProperty("organizer.rss.proxy.host");
		// Port 0 lets the system choose a free port; the backlog of 5 and the loopback address
		// keep the server local to the test.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("organizer.rss.proxy.host", "127.0.0.1:" + server.getLocalPort());
		try {
			Thread first = new Thread(() -> NetworkUtils.getRssByUrl("http://first.example/rss"));
			first.start();
			// The first request's connection is accepted and never answered, so that call stays in
			// flight.
			Socket held = server.accept();
			// A one-element array lets the lambda hand its result back to the test thread.
			final JSONObject[] second = new JSONObject[1];
			Thread next = new Thread(() -> second[0] = NetworkUtils.getRssByUrl("http://second.example/rss"));
			next.start();
			Socket answered = server.accept();
			// the aborted first request has given up before the second one is answered
			first.join(5000);
			BufferedReader request = new BufferedReader(new InputStreamReader(answered.getInputStream()));
			// Consumes the request line and headers up to the blank line that ends them, before
			// replying.
			while (!request.readLine().isEmpty())
				;
			// A minimal HTTP/1.0 reply; closing the socket marks the end of the JSON body.
			answered.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"title\":\"Второй\"}".getBytes("UTF-8"));
			answered.close();
			next.join(5000);
			assertEquals("Второй", second[0].getString("title"));
			held.close();
		} finally {
			// Restores the property saved above so later tests use the configured proxy again.
			System.setProperty("organizer.rss.proxy.host", proxy);
			server.close();
		}
	}

	@Test
	public void anOpenedFeedShowsItsTitleAndRecordsAndATapOpensTheLink() throws Exception {
		RssFeedsActivity feeds = openFeeds();
		addFeed(feeds, sSite);
		// Opening row 8 is expected to start the viewer with the full feed address in the "url"
		// extra.
		choose(feeds, CM_OPEN, row(feeds, 8));
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals("http://" + sSite + "feed.xml", open.getStringExtra("url"));

		final RssViewActivity view = Robolectric.buildActivity(RssViewActivity.class, open).setup().get();
		final ListView records = (ListView) view.findViewById(R.id.fragment_rss_view_list);
		// The viewer fills its list asynchronously; until then the adapter is null.
		idleUntil(() -> records.getAdapter() != null);
		assertEquals("Деловой вестник: новости", view.getTitle().toString());
		assertEquals(3, records.getAdapter().getCount());
		// Each record row holds the title, date and description as children 0, 1 and 2.
		ViewGroup record = (ViewGroup) records.getAdapter().getView(1, null, records);
		assertEquals("Малый бизнес получит новые льготы", ((TextView) record.getChildAt(0)).getText().toString());
		assertEquals("Thu, 17 Dec 2026 10:30:00 +0300", ((TextView) record.getChildAt(1)).getText().toString());
		assertEquals("Правительство обсуждает налоговые послабления.", ((TextView) record.getChildAt(2)).getText().toString());

		records.performItemClick(record, 1, 1);
		Intent link = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://site.example/news/2.html", link.getDataString());
	}

	@Test
	public void aSelectedFeedBecomesTheOnlyActiveOneAndTheMainPanelLoadsIt() throws Exception {
		RssFeedsActivity feeds = openFeeds();
		addFeed(feeds, sSite);
		// Selecting stores the feed in "prefs_rss_feed", sets RESULT_OK and finishes the screen.
		choose(feeds, CM_SELECT, row(feeds, 8));
		String url = "http://" + sSite + "feed.xml";
		assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app()).getString("prefs_rss_feed", null));
		assertTrue(feeds.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(feeds).getResultCode());
		// A fresh screen with no intent must read the stored choice: the blue mark moves from row
		// 0 to row 8.
		feeds = Robolectric.buildActivity(RssFeedsActivity.class).setup().get();
		assertEquals(R.drawable.ic_menu_rss, shadowOf(((ImageView) ((ViewGroup) row(feeds, 0)).getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_menu_rss_blue, shadowOf(((ImageView) ((ViewGroup) row(feeds, 8)).getChildAt(0)).getDrawable()).getCreatedFromResId());

		MainActivity.isLoaded = false;
		// Delivers the result with request code 5 and the chosen address to the main activity kept
		// from openFeeds. Its news title then changes once the new feed loads.
		sMain.get().onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("url", url));
		final TextView title = (TextView) sMain.get().findViewById(R.id.fragment_main_rss_title);
		idleUntil(() -> title.getText().toString().equals("Деловой вестник: новости"));
	}

	@Test
	public void deletingAFeedRemovesItsRowAndAMissingOneIsAnError() {
		RssFeedsActivity feeds = openFeeds();
		// The row view is kept, so the second delete targets a feed that is already gone and must
		// produce delete_error.
		View second = row(feeds, 1);
		choose(feeds, CM_DELETE, second);
		assertEquals(feeds.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(7, count(feeds));
		choose(feeds, CM_DELETE, second);
		assertEquals(feeds.getString(R.string.delete_error), ShadowToast.getTextOfLatestToast());
	}
}
