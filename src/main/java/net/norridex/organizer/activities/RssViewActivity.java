/*
 * Passes a feed url on to a broadcast receiver and shows the layout that goes with it. onCreate
 * reads the "url" extra and sends it in an intent with action "BR_RSS", a matching data uri and
 * type, so only receivers registered for that action and type get it. Home-up goes back to
 * MainActivity, and an analytics session spans onStart to onStop.
 */
package net.norridex.organizer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;

import net.norridex.organizer.R;
import net.norridex.organizer.utils.Consts;

public class RssViewActivity extends SherlockFragmentActivity implements Consts {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_blue);
        setContentView(R.layout.activity_rss_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      	Intent intent = new Intent("BR_RSS");
    	// The type joins "BR_RSS" and "BR_RSS_GET_DATA" with the path separator, and a receiver's
    	// filter has to match it as well as the action.
    	intent.setDataAndType(Uri.parse("BR_RSS"), "BR_RSS" + File.separator + "BR_RSS_GET_DATA");
    	// Requires the starting intent to carry extras; without them getExtras() is null and this
    	// line throws.
    	intent.putExtra("url", getIntent().getExtras().getString("url"));
    	// The broadcast is sent on every onCreate, so a recreated activity sends it again.
    	sendBroadcast(intent);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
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
