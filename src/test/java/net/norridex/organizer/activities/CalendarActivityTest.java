/*
 * Tests the calendar screen as a user reaches it: openCalendar starts MainActivity, clicks its
 * calendar menu item and builds CalendarActivity from the intent that the click started. Events
 * are inserted through the content provider before the screen opens, and idle() drains the main
 * looper so the screen has shown them before anything is read. The helpers read what the screen
 * shows: tab titles and colours from the tab widget, the day list's event titles, and week or
 * month cells found by walking the view tree under a fragment's inner pager. All times come from
 * dayAt, so every expectation is relative to today.
 */
package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.fragments.WeekFragment;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.views.DateTimeButton;
import net.norridex.organizer.views.EventItem;
import net.norridex.organizer.views.MonthCalendarItem;
import net.norridex.organizer.views.MonthView;
import net.norridex.organizer.views.WeekCalendarItem;
import net.norridex.organizer.views.WeekView;

public class CalendarActivityTest extends AppTestCase {

	/**
	 * Returns the controller rather than the activity, so a test can recreate it; the idle() lets
	 * work posted to the main looper during setup finish before the caller reads any view.
	 */
	private static ActivityController<CalendarActivity> openCalendar() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_main_calendar);
		ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return calendar;
	}

	private static TabHost tabs(Activity calendar) {
		return (TabHost) calendar.findViewById(android.R.id.tabhost);
	}

	private static String tabTitle(Activity calendar, int tab) {
		return ((TextView) tabs(calendar).getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	private static int tabColor(Activity calendar, int tab) {
		// Assumes the indicator's background is a ColorDrawable; the tests expect the selected tab
		// gray and the others black.
		return ((ColorDrawable) tabs(calendar).getTabWidget().getChildTabViewAt(tab).getBackground()).getColor();
	}

	private static List<String> dayList(Activity calendar) {
		ListView list = (ListView) calendar.findViewById(R.id.fragment_day_list_events);
		List<String> titles = new ArrayList<String>();
		// Reads the adapter's items rather than the visible rows, so events scrolled off screen
		// still count.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((EventItem) list.getAdapter().getItem(i)).getEvent().mTitle);
		return titles;
	}

	/**
	 * Walks depth-first in child order; a view of the wanted type is added and not searched
	 * further, so cells inside cells are not counted, and the result keeps the layout order that
	 * the index-based assertions rely on.
	 */
	private static <T extends View> List<T> cells(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				cells(((ViewGroup) root).getChildAt(i), type, found);
		return found;
	}

	/** The cell of the page on show (page 1 of the fragment's pager) that holds the time. */
	private static <T extends View> T cellAt(Activity calendar, int tab, Class<T> type, long time) {
		ViewPager pages = (ViewPager) calendar.findViewById(R.id.calendar_pager);
		// The outer pager's child at the tab's index is taken as that tab's page, so this relies
		// on the pages having been created in tab order.
		ViewGroup pager = (ViewGroup) ((ViewGroup) pages.getChildAt(tab)).findViewById(R.id.fragment_month_week_pager);
		for (T cell : cells(pager.getChildAt(1), type, new ArrayList<T>())) {
			long start = cell instanceof WeekCalendarItem ? ((WeekCalendarItem) cell).getTimeStart() : ((MonthCalendarItem) cell).getTimeStart();
			long finish = cell instanceof WeekCalendarItem ? ((WeekCalendarItem) cell).getTimeFinish() : ((MonthCalendarItem) cell).getTimeFinish();
			// A cell matches when the time falls in its closed range. Cells whose start equals
			// their finish are passed over, and the first match in layout order wins.
			if (start <= time && time <= finish && start != finish)
				return cell;
		}
		throw new AssertionError("no cell for " + time);
	}

	@Test
	public void calendarTitlesItsTabsListsTheDayAndKeepsTabsAndPagesInStep() {
		long today = dayAt(0, 0, 0).getTimeInMillis();
		// Lunch is inserted before the morning meeting and a third event falls tomorrow, so the
		// expected day list checks both the order by start time and that only today's events are
		// listed.
		insertEvent("Обед", 1, dayAt(0, 13, 0).getTimeInMillis(), dayAt(0, 14, 0).getTimeInMillis(), Long.MAX_VALUE, 2);
		insertEvent("Планёрка", 0, dayAt(0, 9, 0).getTimeInMillis(), dayAt(0, 10, 0).getTimeInMillis(), Long.MAX_VALUE, 2);
		insertEvent("Завтра", 1, dayAt(1, 9, 0).getTimeInMillis(), dayAt(1, 10, 0).getTimeInMillis(), Long.MAX_VALUE, 2);
		CalendarActivity calendar = openCalendar().get();

		Calendar now = Calendar.getInstance();
		// Subtracting 2 turns Calendar's Monday (2) into index 0, so a Wednesday (4) gives index
		// 2.
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getMonthNameSkl(now.get(Calendar.MONTH)) + " "
				+ CalendarUtils.getDayName(now.get(Calendar.DAY_OF_WEEK) - 2), tabTitle(calendar, 0));
		assertEquals("Неделя #" + now.get(Calendar.WEEK_OF_YEAR) + " " + CalendarUtils.getMonthName(now.get(Calendar.MONTH)) + " "
				+ now.get(Calendar.YEAR), tabTitle(calendar, 1));
		assertEquals(CalendarUtils.getMonthName(now.get(Calendar.MONTH)) + " " + now.get(Calendar.YEAR), tabTitle(calendar, 2));
		assertEquals(today, GUI_selectedDay());
		assertEquals(List.of("Планёрка", "Обед"), dayList(calendar));

		int gray = calendar.getResources().getColor(R.color.gray);
		int black = calendar.getResources().getColor(R.color.black);
		ViewPager pager = (ViewPager) calendar.findViewById(R.id.calendar_pager);
		// Choosing tab 1 must move the pager, and moving the pager to 2 must select tab 2. The
		// idle() calls let the tab-change broadcast reach the activity before the colours are
		// read.
		tabs(calendar).setCurrentTab(1);
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(gray, tabColor(calendar, 1));
		assertEquals(black, tabColor(calendar, 0));
		pager.setCurrentItem(2);
		idle();
		assertEquals(2, tabs(calendar).getCurrentTab());
		assertEquals(gray, tabColor(calendar, 2));
		assertEquals(black, tabColor(calendar, 1));
	}

	/**
	 * In milliseconds, so it compares directly with the midnights from dayAt.
	 */
	private static long GUI_selectedDay() {
		return GUI.getSelectedDay().getTimeInMillis();
	}

	private static List<String> weekTitles(WeekCalendarItem cell) {
		// One TextView child per event sits in the cell's item_week_events container.
		ViewGroup events = (ViewGroup) cell.findViewById(R.id.item_week_events);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < events.getChildCount(); i++)
			titles.add(((TextView) events.getChildAt(i)).getText().toString());
		return titles;
	}

	@Test
	public void weekCellsListTheirEventsAndTapSelectsDoubleTapOpensLongPressAdds() throws Exception {
		Calendar tomorrow = dayAt(1, 11, 0);
		// The table is emptied first so the cell for tomorrow holds only this event.
		app().getContentResolver().delete(Tables.Events.CONTENT_URI, null, null);
		insertEvent("Переговоры", 0, tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 3600000L, Long.MAX_VALUE, 2);
		CalendarActivity calendar = openCalendar().get();
		tabs(calendar).setCurrentTab(1);
		idle();

		WeekCalendarItem cell = cellAt(calendar, 1, WeekCalendarItem.class, tomorrow.getTimeInMillis());
		assertTrue(weekTitles(cell).contains("Переговоры"));
		// The first click selects tomorrow, fills the day list and paints the cell white; the
		// second click right after it is expected to act as a double tap and switch to the day
		// tab, page 0.
		cell.performClick();
		assertEquals(dayAt(1, 0, 0).getTimeInMillis(), GUI_selectedDay());
		assertEquals(List.of("Переговоры"), dayList(calendar));
		assertEquals(calendar.getResources().getColor(R.color.white), ((ColorDrawable) cell.getBackground()).getColor());
		cell.performClick();
		idle();
		assertEquals(0, tabs(calendar).getCurrentTab());
		assertEquals(0, ((ViewPager) calendar.findViewById(R.id.calendar_pager)).getCurrentItem());

		// A long press must start EventAddActivity with request_time set to the pressed day's
		// midnight.
		cell.performLongClick();
		Intent add = shadowOf(calendar).getNextStartedActivity();
		assertEquals(EventAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(dayAt(1, 0, 0).getTimeInMillis(), add.getLongExtra("request_time", 0));
	}

	@Test
	public void monthCellsShowAnIconPerEventAndTapSelectsTheDay() {
		Calendar later = dayAt(3, 11, 0);
		// Two events at the same hour on day 3 must give the month cell two icons, while its text
		// stays just the day number.
		insertEvent("Первое", 0, later.getTimeInMillis(), later.getTimeInMillis() + 3600000L, Long.MAX_VALUE, 2);
		insertEvent("Второе", 1, later.getTimeInMillis(), later.getTimeInMillis() + 3600000L, Long.MAX_VALUE, 2);
		CalendarActivity calendar = openCalendar().get();
		tabs(calendar).setCurrentTab(2);
		idle();

		MonthCalendarItem cell = cellAt(calendar, 2, MonthCalendarItem.class, later.getTimeInMillis());
		assertEquals(2, ((ViewGroup) cell.findViewById(R.id.item_month_events)).getChildCount());
		assertEquals(String.valueOf(later.get(Calendar.DAY_OF_MONTH)), cell.getItemText());
		cell.performClick();
		assertEquals(dayAt(3, 0, 0).getTimeInMillis(), GUI_selectedDay());
		assertEquals(List.of("Первое", "Второе"), dayList(calendar));
	}

	@Test
	public void swipingMovesByAWeekOrAMonthAndTheTitleFollows() {
		CalendarActivity calendar = openCalendar().get();
		ViewPager pages = (ViewPager) calendar.findViewById(R.id.calendar_pager);
		for (int tab : new int[] { 1, 2 }) {
			tabs(calendar).setCurrentTab(tab);
			idle();
			// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>,
			// which finds the fragment shown on this tab.
			ViewPager.OnPageChangeListener fragment = (ViewPager.OnPageChangeListener) calendar.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.calendar_pager + ":" + tab);
			ViewPager pager = (ViewPager) ((ViewGroup) pages.getChildAt(tab)).findViewById(R.id.fragment_month_week_pager);
			// first a drag that settles back on the middle page, then the swipe gesture: the pager
			// settles on the next page
			for (int step = 0; step < 2; step++) {
				// Step 0 reports idle while the inner pager is still on page 1, so nothing moves.
				// Step 1 jumps to page 2 without animation first, so the fragment moves one week
				// or month ahead and centres the pager again.
				if (step == 1)
					pager.setCurrentItem(2, false);
				fragment.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
				idle();

				Calendar next = dayAt(0, 0, 0);
				// For example, step 1 on tab 2 in January expects February of the same year.
				next.add(tab == 1 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, step);
				String month = CalendarUtils.getMonthName(next.get(Calendar.MONTH)) + " " + next.get(Calendar.YEAR);
				assertEquals(tab == 1 ? "Неделя #" + next.get(Calendar.WEEK_OF_YEAR) + " " + month : month, tabTitle(calendar, tab));
				// After settling, the inner pager is back on its middle page, which shows the
				// current period.
				assertEquals(1, pager.getCurrentItem());
				if (tab == 1)
					cellAt(calendar, 1, WeekCalendarItem.class, next.getTimeInMillis());
				else
					assertEquals(next.get(Calendar.MONTH), ((MonthView) pager.getChildAt(1)).getDay().get(Calendar.MONTH));
			}
		}
	}

	@Test
	public void addedEventShowsInTheCalendarOnReturn() {
		CalendarActivity calendar = openCalendar().get();
		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_add);
		Intent request = shadowOf(calendar).getNextStartedActivity();
		assertEquals(dayAt(0, 0, 0).getTimeInMillis(), request.getLongExtra("request_time", 0));
		EventAddActivity add = Robolectric.buildActivity(EventAddActivity.class, request).setup().get();
		((TextView) add.findViewById(R.id.event_add_title)).setText("Новое");
		// Only the start is picked, 23:00 today, which keeps the event inside today's week cell
		// and day list.
		pickDateTime((DateTimeButton) add.findViewById(R.id.event_add_starttime), dayAt(0, 23, 0));
		shadowOf(add).clickMenuItem(R.id.menu_event_add_ok);

		// Robolectric does not carry a result between separately built activities, so
		// receiveResult passes the add screen's result to the calendar by hand.
		shadowOf(calendar).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		idle();
		assertEquals(List.of("Новое"), dayList(calendar));
		assertTrue(weekTitles(cellAt(calendar, 1, WeekCalendarItem.class, dayAt(0, 23, 0).getTimeInMillis())).contains("Новое"));
	}

	@Test
	public void theSelectedTabAndTheTitlesComeBackAfterRecreation() {
		ActivityController<CalendarActivity> controller = openCalendar();
		tabs(controller.get()).setCurrentTab(2);
		idle();
		List<String> titles = List.of(tabTitle(controller.get(), 0), tabTitle(controller.get(), 1), tabTitle(controller.get(), 2));
		// recreate() runs the save and restore cycle; the chosen tab, its gray colour, the pager
		// page and all three titles must survive it.
		controller.recreate();
		idle();
		assertEquals(titles, List.of(tabTitle(controller.get(), 0), tabTitle(controller.get(), 1), tabTitle(controller.get(), 2)));
		assertEquals(2, tabs(controller.get()).getCurrentTab());
		assertEquals(controller.get().getResources().getColor(R.color.gray), tabColor(controller.get(), 2));
		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.calendar_pager)).getCurrentItem());
	}

	@Test
	public void theDayListsEventsOverlappingItAndPrevNextMoveTheDay() {
		Calendar midnight = dayAt(0, 0, 0);
		app().getContentResolver().delete(Tables.Events.CONTENT_URI, null, null);
		// The night shift runs from 23:00 yesterday to 01:00 today and is listed today. The other
		// event ends exactly at midnight and is not, so a day's end bound is exclusive; both are
		// listed on the day before.
		insertEvent("Ночная смена", 1, midnight.getTimeInMillis() - 3600000L, midnight.getTimeInMillis() + 3600000L, Long.MAX_VALUE, 2);
		insertEvent("Вчера до полуночи", 1, midnight.getTimeInMillis() - 7200000L, midnight.getTimeInMillis(), Long.MAX_VALUE, 2);
		CalendarActivity calendar = openCalendar().get();
		assertEquals(List.of("Ночная смена"), dayList(calendar));

		Calendar yesterday = dayAt(-1, 0, 0);
		Button prev = (Button) calendar.findViewById(R.id.fragment_day_prev);
		// The prev button is labelled with the previous day's date and month name.
		assertEquals(yesterday.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getMonthNameSkl(yesterday.get(Calendar.MONTH)),
				prev.getText().toString());
		prev.performClick();
		idle();
		assertEquals(yesterday.getTimeInMillis(), GUI_selectedDay());
		assertEquals(List.of("Вчера до полуночи", "Ночная смена"), dayList(calendar));
		// Two clicks on next move from yesterday to tomorrow, which has no events, so the empty
		// view shows.
		calendar.findViewById(R.id.fragment_day_next).performClick();
		calendar.findViewById(R.id.fragment_day_next).performClick();
		idle();
		assertEquals(dayAt(1, 0, 0).getTimeInMillis(), GUI_selectedDay());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.fragment_day_list_empty).getVisibility());
	}

	@Test
	public void theWeekGridRunsMondayToTheNextMondayAcrossTheYearsEnd() {
		CalendarActivity calendar = openCalendar().get();
		WeekView week = new WeekView(calendar);
		Calendar day = Calendar.getInstance();
		// 31 December 2026 is a Thursday, so its week begins on Monday 28 December, and the eight
		// cells run to Monday 4 January across the year's end. Each cell spans a midnight to one
		// millisecond before the next midnight.
		day.set(2026, Calendar.DECEMBER, 31);
		week.setDay(day);
		List<WeekCalendarItem> cells = cells(week, WeekCalendarItem.class, new ArrayList<WeekCalendarItem>());
		String[] numbers = { "28", "29", "30", "31", "1", "2", "3", "4" };
		for (int i = 0; i < 8; i++) {
			Calendar start = Calendar.getInstance();
			start.set(2026, Calendar.DECEMBER, 28 + i, 0, 0, 0);
			start.set(Calendar.MILLISECOND, 0);
			assertEquals(start.getTimeInMillis(), cells.get(i).getTimeStart());
			start.add(Calendar.DAY_OF_MONTH, 1);
			assertEquals(start.getTimeInMillis() - 1, cells.get(i).getTimeFinish());
			assertEquals(numbers[i], cells.get(i).getItemNumber());
			assertEquals(CalendarUtils.getDayNameCut(i), cells.get(i).getItemLabel());
		}
	}

	@Test
	public void theMonthGridLeadsWithThePreviousMonthsDaysAndAFullWeekBeforeAMonday() {
		CalendarActivity calendar = openCalendar().get();
		MonthView month = new MonthView(calendar);
		Calendar day = Calendar.getInstance();
		// Each row is the shown year and month, then the year, month and day of the first date
		// cell. 1 January 2027 is a Friday, so the grid starts on Monday 28 December. 1 February
		// 2027 is a Monday, so a full week of January, from the 25th, comes first.
		for (int[] c : new int[][] { { 2027, Calendar.JANUARY, 2026, Calendar.DECEMBER, 28 }, { 2027, Calendar.FEBRUARY, 2027, Calendar.JANUARY, 25 } }) {
			day.set(c[0], c[1], 15);
			month.setDay(day);
			List<MonthCalendarItem> cells = cells(month, MonthCalendarItem.class, new ArrayList<MonthCalendarItem>());
			assertEquals(CalendarUtils.getDayNameCut(0), cells.get(0).getItemText());
			Calendar first = Calendar.getInstance();
			first.set(c[2], c[3], c[4], 0, 0, 0);
			first.set(Calendar.MILLISECOND, 0);
			// Cell 0 holds Monday's short name, and cells 7 to 48 are 42 consecutive days, each
			// starting at midnight.
			for (int i = 7; i < 49; i++) {
				assertEquals(first.getTimeInMillis(), cells.get(i).getTimeStart());
				assertEquals(String.valueOf(first.get(Calendar.DAY_OF_MONTH)), cells.get(i).getItemText());
				first.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}
}
