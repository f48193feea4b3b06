/*
 * Lists the stored RSS feeds and lets the user add, open, select or delete them. The list is read
 * from RssDBAdapter, which is opened in onCreate and closed in onDestroy, and updateRSSList
 * rebuilds the adapter after every add or delete. Adding goes from the options menu to a dialog,
 * then to the AddRssFeed task, which fetches and parses the feed off the UI thread and stores it
 * with addRec. Tapping or long-pressing a row opens one context menu: open starts RssViewActivity,
 * select marks the feed active in the database and in shared preferences before returning its url,
 * and delete removes it by title.
 */
package net.norridex.organizer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.List;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;
import net.norridex.organizer.controllers.RssDBAdapter;
import net.norridex.organizer.models.RssFeedObject;
import net.norridex.organizer.models.RssObject;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.NetworkUtils;

public class RssFeedsActivity extends SherlockFragmentActivity implements Consts {
  
	/**
	 * Opened in onCreate before the first query, and closed in onDestroy.
	 */
	private RssDBAdapter db;
	private ListView activity_rss_feeds_list;
	private List<RssFeedObject> mList;
	/**
	 * Static so the static RssFeedAdapter can open this activity's context menu from a row click;
	 * it is set in onCreate before any adapter is built.
	 */
	static Activity mActivity;
	
	/**
	 * Item ids passed to menu.add in onCreateContextMenu and matched again in
	 * onContextItemSelected.
	 */
	private static final int CM_OPEN_ID   = 1;
	private static final int CM_SELECT_ID = 2;
	private static final int CM_DELETE_ID = 3;
	
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_rss_feeds);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mActivity = this;

		db = new RssDBAdapter(this);
		// The database must be open before updateRSSList queries it on the next steps.
		db.open();
		
		activity_rss_feeds_list = (ListView) findViewById(R.id.rss_feeds_list);
		updateRSSList();
		
		// Registering the list makes long presses, and the openContextMenu calls from row clicks,
		// end up in onCreateContextMenu with the list as the view.
		registerForContextMenu(activity_rss_feeds_list);
	}
	
	/**
	 * Re-reads every feed and sets a new adapter instead of changing the old one; called after
	 * each add and delete.
	 */
	public void updateRSSList() {
		mList = db.getRssFeedsList();
		activity_rss_feeds_list.setAdapter(new RssFeedAdapter(this, mList));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_rss_feed, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and removes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_rss_feed_add:
			showAddRssFeedDialog();
			break;
		}
		// Returns true for every item, including ids handled by neither case.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Only the feed list gets these three items.
	    if (v.getId() == R.id.rss_feeds_list) {
	        menu.add(0, CM_OPEN_ID, 0, getString(R.string.open));
	        menu.add(0, CM_SELECT_ID, 0, getString(R.string.select));
	        menu.add(0, CM_DELETE_ID, 0, getString(R.string.delete));
        }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    // Row layout: second child is a group holding the title (0) and the url (1) text views
	    switch (item.getItemId()) {
	    case CM_OPEN_ID:
	    	// The url is read from the row's view, not from mList, so it relies on the row layout
	    	// described above.
	    	String open_url = ((TextView) ((ViewGroup) ((ViewGroup) acmi.targetView).getChildAt(1)).getChildAt(1)).getText().toString();
		    Intent intent = new Intent();
			intent.setClass(OrganizerApplication.getContext(), RssViewActivity.class);
			// NEW_TASK is needed because the start goes through the application context, not
			// through an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", open_url);
			OrganizerApplication.getContext().startActivity(intent);
	    	break;
	    case CM_SELECT_ID:
	    	String select_url = ((TextView) ((ViewGroup) ((ViewGroup) acmi.targetView).getChildAt(1)).getChildAt(1)).getText().toString();
	    	// The selection is stored twice: as the active flag in the database, shown by the blue
	    	// icon, and under the "prefs_rss_feed" preference.
	    	db.setActive(select_url);
	    	SharedPreferences.Editor mEditor;
		    mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		    mEditor.putString("prefs_rss_feed", select_url);
		    mEditor.commit();
		    
	    	Intent sel_intent = new Intent();
			sel_intent.putExtra("url", select_url);
			// The caller gets the chosen url under "url" with RESULT_OK, and this screen closes.
			setResult(Activity.RESULT_OK, sel_intent);
			finish();
	    	break;
	    case CM_DELETE_ID:
	    	// Deletion is keyed by the title text (child 0), not the url, and delRec returning
	    	// more than zero counts as success.
	    	String delete_title = ((TextView) ((ViewGroup) ((ViewGroup) acmi.targetView).getChildAt(1)).getChildAt(0)).getText().toString();
	    	int delete_status = db.delRec(delete_title);
	    	if (delete_status > 0) {
	    		Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_LONG).show();
	    	} else {
	    		Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_LONG).show();
	    	}
	    	// Refreshes even when nothing was deleted.
	    	updateRSSList();
	    	break;
	    }
	    return super.onContextItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}
	
	/**
	 * Fetches and parses a feed in doInBackground, then stores and reports it in onPostExecute on
	 * the UI thread; result is volatile because it is written on one thread and read on the other.
	 */
	private class AddRssFeed extends AsyncTask<Void, Void, Void> {
		private volatile RssObject result;
		private String url;
		
		public AddRssFeed (String url) {
			super();
			this.url = url;
		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	    protected Void doInBackground(Void... params) {
			// RssObject parses whatever NetworkUtils.getRssByUrl returned for the typed url.
			result = new RssObject(NetworkUtils.getRssByUrl(url));
	        return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void aVoid) {
	        super.onPostExecute(aVoid);
	    	// A null result, one the background step never set, is reported as a network error.
	    	if (result != null) {
		    	// Status 0 means the feed parsed; any other status shows the parser's own error
		    	// text.
		    	if (result.status == 0) {
		    		String add_result = "";
		    		// Stores the parsed feed_link rather than the typed url; the return code is -1
		    		// for a database error, 0 for added, and 1 for already present.
		    		int add_feed = db.addRec(result.title, result.feed_link);
					switch (add_feed) {
					case -1: add_result = getString(R.string.add_feed_db_error);
							break;
					case 0: add_result = getString(R.string.add_feed_success);
							break;
					case 1: add_result = getString(R.string.add_feed_already_exists);
							break;
					}
					Toast.makeText(RssFeedsActivity.this, add_result, Toast.LENGTH_LONG).show();
					// Refreshes whatever code addRec returned.
					updateRSSList();
		    	} else {
		    		Toast.makeText(RssFeedsActivity.this, result.error, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
	    		Toast.makeText(RssFeedsActivity.this, getString(R.string.add_feed_network_error), Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	/**
	 * Asks for a url in a custom dialog; OK starts the fetch and closes the dialog at once, and
	 * the task reports its result later with a toast.
	 */
	public void showAddRssFeedDialog() {
		final Dialog mEditDialog = new Dialog(this);
		mEditDialog.setTitle("Введите url сайта");
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.dialog_add_rss_feed, null);
		
		final EditText dialog_add_rss_feed_url = (EditText) root.findViewById(R.id.dialog_add_rss_feed_url);
		Button dialog_add_rss_feed_ok          = (Button)   root.findViewById(R.id.dialog_add_rss_feed_ok);
		Button dialog_add_rss_feed_cancel      = (Button)   root.findViewById(R.id.dialog_add_rss_feed_cancel);
		
		dialog_add_rss_feed_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is passed as typed, with no trimming or check.
				new AddRssFeed(dialog_add_rss_feed_url.getText().toString()).execute();
				mEditDialog.dismiss();
			}
		});
		
		dialog_add_rss_feed_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEditDialog.dismiss();
			}
		});
		mEditDialog.setContentView(root);
		mEditDialog.show();
	}
	
	/**
	 * Binds each RssFeedObject to a row with title, url and active icon, and uses the list
	 * position as the item id.
	 */
	static class RssFeedAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private List<RssFeedObject> mRecords;

		public RssFeedAdapter(Context context, List<RssFeedObject> records) {
			super();
			mInflater = LayoutInflater.from(context);
			mRecords = records;
		}
		
		public int getCount() {
			return mRecords.size();
		}

		public RssFeedObject getItem(int position) {
			return mRecords.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		static class ViewHolder {
			public TextView title;
			public TextView url;
			public ImageView select;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no
			// need to re-inflate it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_rss_feed, null);
				// Creates a ViewHolder and store references to the three children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_rss_feed_title);
				holder.url = (TextView) convertView.findViewById(R.id.item_rss_feed_url);
				holder.select = (ImageView) convertView.findViewById(R.id.item_rss_feed_select);
				convertView.setTag(holder);
				
				// Attached only when a row is first inflated; recycled rows keep it, so a single
				// tap shows the same menu as a long press.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mActivity.openContextMenu(v);
					}
				});
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			RssFeedObject item = getItem(position);
			holder.title.setText(item.title.toString());
			holder.url.setText(item.url.toString());
			// active == 0 shows the plain icon, and any other value shows the blue icon of the
			// selected feed.
			holder.select.setImageResource(item.active == 0 ? R.drawable.ic_menu_rss : R.drawable.ic_menu_rss_blue);
			// Gives the row no menu listener of its own, so the items come only from the
			// activity's onCreateContextMenu for the list.
			convertView.setOnCreateContextMenuListener(null);
			return convertView;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends, and logs one event per start.
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
		// Logs the class name without the hash suffix
		FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
