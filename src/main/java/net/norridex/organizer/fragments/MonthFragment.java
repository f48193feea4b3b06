/*
 * Shows a month calendar as a vertical pager of three pages that scrolls without end: pages 0, 1
 * and 2 hold the months before, at and after the centre date. When a swipe settles,
 * onPageScrollStateChanged shifts the dates across the three MonthView pages and jumps back to
 * page 1 without animation, so the user never reaches an edge. focusedPage, written by
 * onPageSelected, tells which way the swipe went. At creation and after each settled swipe, a
 * "BR_TAB" broadcast carries the month name and year, and GUI.updateViewsEvents is called for the
 * activity.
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
import net.norridex.organizer.views.MonthView;

public class MonthFragment extends SherlockFragment implements Consts, ViewPager.OnPageChangeListener {

	/**
	 * Widgets
	 */
	private DirectionalViewPager monthContentPager;
	/**
	 * Set by the adapter as pages are built; onPageScrollStateChanged reads all three, so it
	 * relies on every page having been created first.
	 */
	private MonthView prevMonth, currMonth, nextMonth;

	/**
	 * Variables
	 */
	private int focusedPage = 1;
	/**
	 * Fixed three-page adapter whose page objects are the MonthView instances themselves, so
	 * isViewFromObject compares by identity and no state is saved or restored.
	 */
	private PagerAdapter monthAdapter = new PagerAdapter() {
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
			// There are always three pages; the endless effect comes from rotating dates among
			// them, not from adding pages.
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

		// Builds the page for a position, inserts it into the pager at that same index and records
		// it in the matching field.
		private MonthView addContentViewAt(int position) {
			MonthView contentView = new MonthView(getSherlockActivity());

			Calendar day = CalendarUtils.getStart(Calendar.getInstance());
			// The offset is position - 1, so page 0 gets month - 1 and page 2 gets month + 1.
			// Calendar is lenient by default, so January (0) minus one becomes December of the
			// year before. Pages hold the 1st, so a 31st never rolls into the month after.
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + (position - 1),
					1, 0, 0, 0);
			contentView.setDay(day);

			monthContentPager.addView(contentView, position);

			// The event refresh runs only once page 2, the last of the three, exists.
			switch (position) {
			case 0:
				prevMonth = contentView;
				break;
			case 1:
				currMonth = contentView;
				break;
			case 2:
				nextMonth = contentView;
				GUI.updateViewsEvents(getSherlockActivity());
				break;
			default:
				break;
			}

			return contentView;
		}
	};

	/* Life Cycle */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_month_week, container, false);

		Intent i = new Intent("BR_TAB");
		// The data Uri is the current month name and year joined by a space; the type is "BR_TAB"
		// and "month" joined by the file separator.
		i.setDataAndType(Uri.parse(CalendarUtils.getMonthName(Calendar.getInstance().get(Calendar.MONTH)) + " " + Calendar.getInstance().get(Calendar.YEAR)), "BR_TAB" + File.separator + "month");
		getSherlockActivity().sendBroadcast(i);

		/* Control monthviews */
		monthContentPager = (DirectionalViewPager) root.findViewById(R.id.fragment_month_week_pager);
		monthContentPager.setAdapter(monthAdapter);
		monthContentPager.setOrientation(DirectionalViewPager.VERTICAL);
		// Starting on the middle page leaves a neighbouring month on each side.
		monthContentPager.setCurrentItem(1, false);
		monthContentPager.setOnPageChangeListener(this);

		return root;
	}

	/* Page changes */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only a settled scroll rotates the pages; dragging and settling states are ignored.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			Calendar oldPrevDay = prevMonth.getDay();
			Calendar oldCurrDay = currMonth.getDay();
			Calendar oldNextDay = nextMonth.getDay();

			Calendar newPrevDay = Calendar.getInstance();
			Calendar newCurrDay = Calendar.getInstance();
			Calendar newNextDay = Calendar.getInstance();

			// Swiping back: next takes the old current date, current takes the old previous one,
			// and previous gets one month earlier. Example: April, May, June become March, April,
			// May, and the broadcast names April.
			if (focusedPage == 0) {
				newPrevDay.set(oldPrevDay.get(Calendar.YEAR), oldPrevDay.get(Calendar.MONTH) - 1, oldPrevDay.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				newPrevDay.set(Calendar.MILLISECOND, 0);
				// newCurrDay is used only for the broadcast; it lands on the same month as the
				// date now held by currMonth.
				newCurrDay.set(oldCurrDay.get(Calendar.YEAR), oldCurrDay.get(Calendar.MONTH) - 1, oldCurrDay.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				newCurrDay.set(Calendar.MILLISECOND, 0);
				prevMonth.setDay(newPrevDay);
				currMonth.setDay(oldPrevDay);
				nextMonth.setDay(oldCurrDay);
			} else if (focusedPage == 2) {
				newNextDay.set(oldNextDay.get(Calendar.YEAR), oldNextDay.get(Calendar.MONTH) + 1, oldNextDay.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				newNextDay.set(Calendar.MILLISECOND, 0);
				newCurrDay.set(oldCurrDay.get(Calendar.YEAR), oldCurrDay.get(Calendar.MONTH) + 1, oldCurrDay.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				newCurrDay.set(Calendar.MILLISECOND, 0);
				prevMonth.setDay(oldCurrDay);
				currMonth.setDay(oldNextDay);
				nextMonth.setDay(newNextDay);
			} else {
				/* Page not changed, keep the shown month */
				newCurrDay = oldCurrDay;
			}

			Intent i = new Intent("BR_TAB");
			i.setDataAndType(Uri.parse(CalendarUtils.getMonthName(newCurrDay.get(Calendar.MONTH)) + " " + newCurrDay.get(Calendar.YEAR)), "BR_TAB" + File.separator + "month");
			getSherlockActivity().sendBroadcast(i);

			/* Redraw views */
			GUI.updateViewsEvents(getSherlockActivity());
			// Jumping back to page 1 without animation keeps a month available on both sides for
			// the next swipe.
			monthContentPager.setCurrentItem(1, false);
		}
	}

	@Override
	public void onPageSelected(int position) {
		focusedPage = position;
	}
}
