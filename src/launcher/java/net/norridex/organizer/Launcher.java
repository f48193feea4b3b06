package net.norridex.organizer;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.norridex.organizer.activities.MainActivity;
import net.norridex.organizer.views.EventItem;

/**
 * The start: the app run the way Android runs it, with Robolectric as the host. AppTestCase starts
 * the stub server; Robolectric creates OrganizerApplication from the manifest, which binds
 * OrganizerService; then the launcher activity comes up and what its screen shows is printed.
 * The active feed is the sample site, or -Dfeed=ADDRESS.
 * Run: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppTestCase {

	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("prefs_rss_feed", System.getProperty("feed", sSite)).commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView events = (ListView) activity.findViewById(R.id.fragment_main_list_events);
		final ListView news = (ListView) activity.findViewById(R.id.fragment_main_rss_list);
		final TextView info = (TextView) activity.findViewById(R.id.fragment_main_rss_info_text);
		idleUntil(() -> MainActivity.isLoaded || info.getText().toString().startsWith(activity.getString(R.string.rss_load_error)));

		System.out.println("== " + activity.getTitle() + " ==");
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			items.append(" [").append(item.getTitle());
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				items.append(j == 0 ? "" : ",").append(' ').append(item.getSubMenu().getItem(j).getTitle());
			items.append(']');
		}
		System.out.println(items);

		System.out.println(activity.getString(R.string.upcoming_events) + ":");
		ListAdapter adapter = events.getAdapter();
		for (int i = 1; i < adapter.getCount(); i++) {
			EventItem item = (EventItem) adapter.getItem(i);
			System.out.println("  " + ((TextView) item.findViewById(R.id.item_event_time)).getText().toString().replace('\n', ' ')
					+ "  " + item.getEvent().mTitle);
		}

		TextView title = (TextView) activity.findViewById(R.id.fragment_main_rss_title);
		System.out.println("News: " + title.getText() + (MainActivity.isLoaded ? "" : info.getText()));
		for (int i = 0; news.getAdapter() != null && i < news.getAdapter().getCount(); i++)
			System.out.println("  - " + news.getAdapter().getItem(i));
	}
}
