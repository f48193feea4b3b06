package net.norridex.organizer.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;

/**
 * The proxy's answer for one feed: status 0 with the feed's title, its own link and its records,
 * or another status with the error message.
 */
public class RssObject {

	public int status;
	public String error;
	public String title;
	public String feed_link;
	public List<RssRecordObject> records = new ArrayList<RssRecordObject>();

	public RssObject(JSONObject jsonObj){

		// NetworkUtils.getRssByUrl returns null when the proxy could not be reached or read.
		if(jsonObj == null){
			status = -1;
			error = OrganizerApplication.getContext().getString(R.string.add_feed_network_error);
			return;
		}

		try{

			if(jsonObj.has("status")){
				status = jsonObj.getInt("status");
			}

			if(jsonObj.has("error")){
				error = jsonObj.getString("error");
			}

			if(jsonObj.has("title")){
				title = jsonObj.getString("title");
			}

			if(jsonObj.has("feed_link")){
				feed_link = jsonObj.getString("feed_link");
			}

			if(jsonObj.has("records")){
				JSONArray jsonRecords = jsonObj.getJSONArray("records");
				for(int i = 0; i < jsonRecords.length(); i++){
					records.add(new RssRecordObject(jsonRecords.getJSONObject(i)));
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}

	}

}
