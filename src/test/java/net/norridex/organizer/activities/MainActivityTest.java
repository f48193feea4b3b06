package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.views.EventItem;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startListsTheSeededDefaultEvent() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.fragment_main_list_events);
		idleUntil(() -> list.getAdapter().getCount() > 1);

		// position 0 is the header
		EventItem item = (EventItem) list.getAdapter().getItem(1);
		assertEquals(activity.getString(R.string.leave_comment), item.getEvent().mTitle);
		assertTrue(item.getEvent().mStartTime > System.currentTimeMillis());
		assertEquals(activity.getString(R.string.leave_comment),
				((TextView) item.findViewById(R.id.item_event_title)).getText().toString());
	}
}
