/*
 * Shows one fixed page in a WebView. It inflates the menu web layout, turns on JavaScript and the
 * wide viewport with a white background, loads the address and only then sets the inflated view as
 * content.
 */
package net.norridex.organizer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.norridex.organizer.R;

public class WebActivityActions extends Activity {

	WebView wview;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.fragment_rightmenuweb, null);
        
        wview = (WebView) root.findViewById(R.id.webview);
        wview.getSettings().setJavaScriptEnabled(true);

		wview.setBackgroundColor(getResources().getColor(android.R.color.white));

	    // A plain WebViewClient keeps followed links inside this WebView rather than handing them
	    // to another app.
	    wview.setWebViewClient(new WebViewClient());
	    wview.getSettings().setUseWideViewPort(true);
        wview.loadUrl("http://actions.example");
        // The root was inflated with no parent, so it becomes the content only here, after loading
        // has begun.
        setContentView(root);
    }
}
