/*
 * Shows a web page from the "web_url" extra in a WebView, with a spinner dialog while it loads.
 * The WebViewClient shows the dialog when a page starts and dismisses it when it finishes. The
 * WebChromeClient rewrites its message with the load percentage in between. Back steps through the
 * WebView history before leaving, and home-up returns to MainActivity.
 */
package net.norridex.organizer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import net.norridex.organizer.R;

public class WebActivity extends SherlockFragmentActivity {
	
	private ProgressDialog mProgressDialog;
	private WebView travel_webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_travel);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		travel_webview = (WebView) findViewById(R.id.travel_webview);
		 
		// Created before the clients are attached, because both callbacks use it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading) + "…");
		 
		WebSettings settings = travel_webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSavePassword(false);
		// Form data is kept, saved passwords are not.
		settings.setSaveFormData(true);
		 
		settings.setGeolocationEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		 
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		
		travel_webview.setWebViewClient(new WebViewClient() {
			 
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Runs for each page start, redirects included, and each paired finish dismisses
				// it.
				mProgressDialog.show();
			}
		 
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressDialog.dismiss();
			}
		});
		 
		travel_webview.setWebChromeClient(new WebChromeClient() {
			 
		    @Override
		    public void onProgressChanged(WebView view, int progress) {
		        // For progress 40 the message becomes the loading text followed by "… 40%".
		        mProgressDialog.setMessage(getString(R.string.loading) + "… " + progress + "%");
		    }
		});
		// Requires the starting intent to carry a "web_url" extra, otherwise getExtras() is null
		// here.
		travel_webview.loadUrl(getIntent().getExtras().getString("web_url"));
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
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog is not left attached to the closing
		// window.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Each back press undoes one page until there is no history, and then it closes the
		// activity.
		if (travel_webview.canGoBack()) {
			travel_webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
