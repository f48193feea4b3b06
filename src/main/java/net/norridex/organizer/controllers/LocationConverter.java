/*
 * Runs on its own thread and makes one call to NetworkUtils.getLocationString for a single
 * coordinate pair; the loop ends after one pass because stop is set right away. Any non-null
 * result is shown in the given TextView.
 */
package net.norridex.organizer.controllers;

import android.widget.TextView;

import net.norridex.organizer.utils.NetworkUtils;

public class LocationConverter extends Thread {
	
	private TextView mTextView;
	private String mLatLng;
	
	private boolean stop=false;
	
	public LocationConverter(TextView tv,float lat,float lng){
		mTextView=tv;
		// Six decimals, with commas turned into dots, so a locale that writes "55,750000" still
		// gives "55.750000,37.620000".
		mLatLng=String.format("%.6f",lat).replace(",", ".")+","+
					String.format("%.6f",lng).replace(",", ".");
	}
	
	@Override
	public void run() {
		while (!stop){
			final String resultName = NetworkUtils.getLocationString(mLatLng);
			if(resultName!=null&&mTextView!=null){
				mTextView.post(new Runnable(){
					@Override
					public void run() {
						mTextView.setText(resultName);
					}
				});
			}
			stop=true;
		}
	}
	
}
