/*
 * Shows a week calendar as a vertical pager of three pages that scrolls without end: pages 0, 1
 * and 2 hold dates seven days before, at and after the centre date. When a swipe settles,
 * onPageScrollStateChanged shifts the dates across the three WeekView pages and jumps back to page
 * 1 without animation. focusedPage, written by onPageSelected, tells which way the swipe went. At
 * creation and after each settled swipe, a "BR_TAB" broadcast carries the week number, month name
 * and year, and GUI.updateViewsEvents is called for the activity.
 */
package net.norridex.organizer.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.Calendar;

import net.norridex.organizer.R;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.views.WeekView;

public class WeekFragment extends SherlockFragment implements Consts, ViewPager.OnPageChangeListener {

	/**
	 * Widgets
	 */
	private DirectionalViewPager weekContentPager;
	/**
	 * Set by the adapter as pages are built; the scroll handler reads all three, so every page
	 * must exist before the first swipe settles.
	 */
	private WeekView prevWeek, currWeek, nextWeek;

	/**
	 * Variables
	 */
	private int focusedPage = 1;
	/**
	 * Fixed three-page adapter whose page objects are the WeekView instances themselves, so
	 * isViewFromObject compares by identity and no state is saved or restored.
	 */
	private PagerAdapter weekAdapter = new PagerAdapter() {
		@Override
		public Object instantiateItem(View container, int position) {
			return addContentViewAt(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeViewAt(position);
		}

		@Override
		public int getCount() {
			// There are always three pages; scrolling without end comes from rotating dates among
			// them.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		// Builds the page for a position, inserts it into the pager at that index and records it
		// in the matching field.
		private WeekView addContentViewAt(int position) {
			WeekView contentView = new WeekView(getSherlockActivity());

			Calendar day = CalendarUtils.getStart(Calendar.getInstance());
			// The day offset is (position - 1) * 7, so page 0 is seven days back and page 2 seven
			// days ahead. Calendar is lenient, so if the start is the 3rd of March, page 0 gets
			// day -4 of March, which resolves to the 24th of February in a non-leap year.
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)
					+ (position - 1) * 7, 0, 0, 0);
			contentView.setDay(day);

			weekContentPager.addView(contentView, position);

			// The event refresh runs only once page 2, the last of the three, exists.
			switch (position) {
			case 0:
				prevWeek = contentView;
				break;
			case 1:
				currWeek = contentView;
				break;
			case 2:
				nextWeek = contentView;
				GUI.updateViewsEvents(getSherlockActivity());
				break;
			default:
				break;
			}

			return contentView;
		}
	};

	/**
	 * Life Cycle
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_month_week, container, false);

		Intent i = new Intent("BR_TAB");
		// The data Uri reads as the localized week label, "#" with the week of year, the month
		// name and the year; the type is "BR_TAB" and "week" joined by the file separator.
		i.setDataAndType(Uri.parse(getString(R.string.week) + " #" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
				+ " " + CalendarUtils.getMonthName(Calendar.getInstance().get(Calendar.MONTH)) + " "
				+ Calendar.getInstance().get(Calendar.YEAR)), "BR_TAB" + File.separator + "week");
		getSherlockActivity().sendBroadcast(i);

		/* Control week views */
		weekContentPager = (DirectionalViewPager) root.findViewById(R.id.fragment_month_week_pager);
		weekContentPager.setAdapter(weekAdapter);
		weekContentPager.setOrientation(DirectionalViewPager.VERTICAL);
		// Starting on the middle page leaves a neighbouring week on each side.
		weekContentPager.setCurrentItem(1, false);
		weekContentPager.setOnPageChangeListener(this);

		return root;
	}

	/**
	 * Page changes
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only a settled scroll rotates the pages; dragging and settling states are ignored.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			Calendar oldPrevDay = prevWeek.getDay();
			Calendar oldCurrDay = currWeek.getDay();
			Calendar oldNextDay = nextWeek.getDay();

			Calendar newPrevDay = Calendar.getInstance();
			Calendar newCurrDay = Calendar.getInstance();
			Calendar newNextDay = Calendar.getInstance();

			// Swiping back shifts every date seven days earlier. Example: the 3rd, 10th and 17th
			// of March become the 24th of February and the 3rd and 10th of March (non-leap year),
			// and the broadcast uses the week of the 3rd of March.
			if (focusedPage == 0) {
				newPrevDay.set(oldPrevDay.get(Calendar.YEAR), oldPrevDay.get(Calendar.MONTH),
						oldPrevDay.get(Calendar.DAY_OF_MONTH) - 7, 0, 0, 0);
				newPrevDay.set(Calendar.MILLISECOND, 0);
				newCurrDay.set(oldCurrDay.get(Calendar.YEAR), oldCurrDay.get(Calendar.MONTH),
						oldCurrDay.get(Calendar.DAY_OF_MONTH) - 7, 0, 0, 0);
				newCurrDay.set(Calendar.MILLISECOND, 0);
				prevWeek.setDay(newPrevDay);
				currWeek.setDay(oldPrevDay);
				nextWeek.setDay(oldCurrDay);
			} else if (focusedPage == 2) {
				newNextDay.set(oldNextDay.get(Calendar.YEAR), oldNextDay.get(Calendar.MONTH),
						oldNextDay.get(Calendar.DAY_OF_MONTH) + 7, 0, 0, 0);
				newNextDay.set(Calendar.MILLISECOND, 0);
				// newCurrDay is used only for the broadcast; it lands on the date now held by
				// currWeek.
				newCurrDay.set(oldCurrDay.get(Calendar.YEAR), oldCurrDay.get(Calendar.MONTH),
						oldCurrDay.get(Calendar.DAY_OF_MONTH) + 7, 0, 0, 0);
				newCurrDay.set(Calendar.MILLISECOND, 0);
				prevWeek.setDay(oldCurrDay);
				currWeek.setDay(oldNextDay);
				nextWeek.setDay(newNextDay);
			} else {
				/* Page not changed, keep the shown week */
				newCurrDay = oldCurrDay;
			}

			Intent i = new Intent("BR_TAB");
			i.setDataAndType(Uri.parse(getString(R.string.week) + " #" + newCurrDay.get(Calendar.WEEK_OF_YEAR) + " "
									+ CalendarUtils.getMonthName(newCurrDay.get(Calendar.MONTH)) + " "
									+ newCurrDay.get(Calendar.YEAR)), "BR_TAB" + File.separator + "week");
			getSherlockActivity().sendBroadcast(i);

			/* Redraw views */
			GUI.updateViewsEvents(getSherlockActivity());
			// Jumping back to page 1 without animation keeps a week available on both sides for
			// the next swipe.
			weekContentPager.setCurrentItem(1, false);
		}
	}

	@Override
	public void onPageSelected(int position) {
		focusedPage = position;
	}
}
