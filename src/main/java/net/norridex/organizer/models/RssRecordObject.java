/*
 * Builds one feed entry from a JSON object, copying title, date, link and description when each
 * key is present and leaving missing ones null. Title and description are parsed as HTML, and
 * images in the description are downloaded synchronously on whatever thread runs the constructor.
 */
package net.norridex.organizer.models;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>Record</code>
 */
public class RssRecordObject {

	public Spanned title;
	public String date;
	public String link;
	public Spanned description;

	/**
	 * Scales each loaded image to a 240-pixel width keeping its aspect ratio, so a 480×320 image
	 * gives scale 0.667 and bounds 240×160; a failed download yields null.
	 */
	private static Html.ImageGetter imageGetter = new Html.ImageGetter(){
		public Drawable getDrawable(String source){
			Drawable d = LoadImageFromWebOperations(source);

			if(d != null){
				int boxSize = 240;

				float scale = (float)d.getIntrinsicHeight()/(float)d.getIntrinsicWidth();

				int boxWidth = boxSize;
				int boxHeight = (int)((float)boxWidth*scale);

				d.setBounds(0, 0, boxWidth, boxHeight);
			}

			return d;
		}
	};

	public RssRecordObject(JSONObject jsonObj){

		try{

			if(jsonObj.has("title")){
				title = Html.fromHtml(jsonObj.getString("title"));
			}

			if(jsonObj.has("date")){
				date = jsonObj.getString("date");
			}

			if(jsonObj.has("link")){
				link = jsonObj.getString("link");
			}

			if(jsonObj.has("description")){
				description = Html.fromHtml(jsonObj.getString("description"), imageGetter, null);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}

	}

	private static Drawable LoadImageFromWebOperations(String url) {
		Drawable d = null;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, url);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}


}
