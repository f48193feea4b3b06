/*
 * Displays an RSS feed as a list and reacts to callbacks from OrganizerService. onStart registers
 * the fragment with the service when one exists, and onStop unregisters it and clears the static
 * This set in onCreateView. While loading, an info panel with a message replaces the list;
 * onStopLoading swaps them back and sets the activity title. onSetData fills the list through
 * SpannedAdapter and opens a record's link when its row is tapped.
 */
package net.norridex.organizer.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;
import net.norridex.organizer.models.RssObject;
import net.norridex.organizer.models.RssRecordObject;
import net.norridex.organizer.service.OrganizerService;
import net.norridex.organizer.utils.Consts;

public class RssViewFragment extends ParentRssFragment implements Consts {

	/**
	 * Widgets
	 */
	private ListView fragment_rss_view_list;
	private LinearLayout fragment_rss_view_info;
	private TextView fragment_rss_view_info_text;

	/* Life Cycle */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Publishes this instance through the static field so other code can reach the active feed
		// view; onStop clears it again.
		This = this;

		View root = inflater.inflate(R.layout.fragment_rss_view, container, false);

		fragment_rss_view_list = (ListView) root.findViewById(R.id.fragment_rss_view_list);
		fragment_rss_view_info = (LinearLayout) root.findViewById(R.id.fragment_rss_view_info);
		fragment_rss_view_info_text = (TextView) root.findViewById(R.id.fragment_rss_view_info_text);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		/* Check service destriptor */
		OrganizerService service = ((OrganizerApplication) getSherlockActivity().getApplication()).getService();
		// The application may not hold a service yet; then nothing is registered and no callbacks
		// arrive.
		if (service != null)
			service.startListening(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		/* Check service destriptor */
		OrganizerService service = ((OrganizerApplication) getSherlockActivity().getApplication()).getService();
		if (service != null)
			service.stopListening();
		// Cleared after unregistering, so This is null whenever this fragment is stopped.
		This = null;
	}

	/* FragmentRSS Methods */
	@Override
	public void onStartLoading(String url) {
		// Shows the loading message in place of the list until onStopLoading runs.
		fragment_rss_view_info.setVisibility(View.VISIBLE);
		fragment_rss_view_list.setVisibility(View.GONE);
		fragment_rss_view_info_text.setText(getString(R.string.rss_load) + " " + url);
	}

	@Override
	public void onStopLoading(String title) {
		/* Set rss title */
		getSherlockActivity().setTitle(title);

		/* Control visibility */
		fragment_rss_view_info.setVisibility(View.GONE);
		fragment_rss_view_list.setVisibility(View.VISIBLE);
	}

	@Override
	public void onErrorLoading(String url) {
		// Error callbacks change only the message text; visibility stays as onStartLoading left
		// it.
		fragment_rss_view_info_text.setText(getString(R.string.rss_load_error) + " " + url);
	}

	@Override
	public void onErrorUpdating(String url) {
		fragment_rss_view_info_text.setText(getString(R.string.rss_show_error) + " " + url);
	}

	/**
	 * Each call replaces both the adapter and the click listener; the adapter shows the result's
	 * own records list, not a copy made here.
	 */
	@Override
	public void onSetData(final RssObject result) {
		/* Set rss info */
		fragment_rss_view_list.setAdapter(new SpannedAdapter(getSherlockActivity(), result.records));

		/* Set rss listeners */
		fragment_rss_view_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewGroup item = (ViewGroup) view;
				// The title is read from the row's first child, so item_rss_view must keep the
				// title TextView first.
				TextView title = (TextView) item.getChildAt(0);
				String record = title.getText().toString();

				// Records are matched by title text, and the loop does not stop at a match, so
				// every record with that title opens its link in a new task.
				for (RssRecordObject rec : result.records)
					if (rec.title.toString().equals(record)) {
						/* Request to view rss item */
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(rec.link));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
			}
		});
	}

	/**
	 * Static class to adapt List with RSS records.
	 */
	private static class SpannedAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<RssRecordObject> mRecords;

		public SpannedAdapter(Context context, List<RssRecordObject> records) {
			mInflater = LayoutInflater.from(context);
			mRecords = records;
		}

		public int getCount() {
			return mRecords.size();
		}

		public RssRecordObject getItem(int i) {
			return mRecords.get(i);
		}

		/**
		 * The position doubles as the id, so an id maps to the same record only while the list is
		 * unchanged.
		 */
		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is none to recycle; the holder stored as its tag
			// spares later findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_rss_view, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_rss_view_title);
				holder.date = (TextView) convertView.findViewById(R.id.item_rss_view_date);
				holder.description = (TextView) convertView.findViewById(R.id.item_rss_view_description);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RssRecordObject r = getItem(position);

			// CharSequence values, such as styled text, are set as they are so their spans
			// survive; any other object is shown through toString(), so each field must be
			// non-null.
			if (r.title instanceof CharSequence)
				holder.title.setText((CharSequence) r.title);
			else
				holder.title.setText(r.title.toString());

			if (r.date instanceof CharSequence)
				holder.date.setText((CharSequence) r.date);
			else
				holder.date.setText(r.date.toString());

			if (r.description instanceof CharSequence)
				holder.description.setText((CharSequence) r.description);
			else
				holder.description.setText(r.description.toString());

			return convertView;
		}

		/**
		 * Help for speed scrolling.
		 */
		static class ViewHolder {
			TextView title;
			TextView date;
			TextView description;
		}
	}
}
