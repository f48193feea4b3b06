/*
 * Runs the main screen: it inflates the layout, runs the same billing setup as the help screen to
 * learn whether the premium item is owned, and requests RSS news by broadcast. onCreate starts
 * helper setup; on success the inventory query goes to setPremium, which updates the "buy_ads"
 * preference and the ads item's visibility. onResume sends the RSS request while isLoaded is
 * false, and an RSS result from a child activity sends the same broadcast with the returned url.
 * Menu items open other screens, including the event editor for a result, and two unnamed submenu
 * entries, matched by title, open web pages. onDestroy disposes the helper and clears the field.
 */
package net.norridex.organizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.flurry.android.FlurryAgent;

import java.io.File;

import net.norridex.organizer.R;
import net.norridex.organizer.purchase.IabHelper;
import net.norridex.organizer.purchase.IabResult;
import net.norridex.organizer.purchase.Inventory;
import net.norridex.organizer.purchase.Purchase;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class MainActivity extends SherlockFragmentActivity implements Consts {

    // Vars
    public static boolean isLoaded = false;

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mEditor;

    IabHelper mHelper;
    /**
     * Written only by setPremium; false until the inventory query or a purchase listener reports
     * the premium item.
     */
    boolean mIsPremium = false;

    static final String SKU_PREMIUM = "organizer_premium";
    /**
     * Request code for the purchase flow; results come back through onActivityResult to the
     * helper.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query leaves the premium flag and stored preference as they were.
            if (result.isFailure()) {
                return;
            }

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // A missing purchase yields false, which also overwrites "buy_ads" with false.
            setPremium(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
        }

    };

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            }

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // Bought the premium upgrade!
                setPremium(true);
            }
        }
    };

    /**
     * Accepts every purchase; the payload is fetched but never checked.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    boolean getPremium() {
        return mIsPremium;
    }

    /**
     * Keeps the field, the "buy_ads" preference and the ads item's view in step.
     */
    void setPremium(boolean hasPremium) {
        mIsPremium = hasPremium;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean("buy_ads", hasPremium);
        // commit is synchronous, so the preference is stored before the view update below.
        ed.commit();

        // On API 11 and above the item may exist as a view; a null lookup is skipped.
        if (Build.VERSION.SDK_INT >= 11) {
            View itemDisableAds = findViewById(R.id.menu_disable_ads);
            if (itemDisableAds != null)
                itemDisableAds.setVisibility(hasPremium ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_blue);
        // Theme first, then content view, so the layout inflates with that theme.
        setContentView(R.layout.activity_main);

        // public key used to verify purchase signatures
        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

        // Sanity checks on the public key and the package name
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            // A key containing this marker or a package name with this prefix aborts creation with
            // an exception before the helper is built.
            throw new RuntimeException(
                    "Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException(
                    "Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Invoked asynchronously when setup ends; an unsuccessful result leaves premium false.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                // onDestroy sets mHelper to null, so a setup callback arriving after destruction
                // skips the query.
                if (mGotInventoryListener != null && mHelper != null)
                    mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Reset on each creation so the following onResume sends a fresh RSS request.
        isLoaded = false;
    } // end of onCreate()

    @Override
    protected void onResume() {
        super.onResume();
        // Запрос rss-канала на загрузку новостей
        if (!isLoaded) {
            // Action "BR_RSS", data "BR_RSS" and type "BR_RSS/BR_RSS_GET_DATA" (File.separator is
            // "/" on Android); only receivers whose filters match these get it.
            Intent intent = new Intent("BR_RSS");
            intent.setDataAndType(Uri.parse("BR_RSS"), "BR_RSS" + File.separator + "BR_RSS_GET_DATA");
            // The feed url comes from the "prefs_rss_feed" preference, with a built-in default
            // when it is unset.
            intent.putExtra("url", PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getString("prefs_rss_feed", "news.yandex.ru"));
            sendBroadcast(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);

        // The submenu has an empty title and only its icon shows in the action bar; its two items
        // have no ids, so onOptionsItemSelected matches them by title.
        SubMenu subMenu = menu.addSubMenu("");
        subMenu.add(getString(R.string.travel));
        subMenu.add(getString(R.string.booking));
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_menu_travel);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is ignored, and true is returned for every item.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_main_info:
                startActivity(new Intent(getApplicationContext(), WebActivityActions.class));
                break;
            case R.id.menu_main_map:
                startActivity(new Intent(getApplicationContext(), GeoActivity.class));
                break;
            case R.id.menu_main_calendar:
                startActivity(new Intent(getApplicationContext(), CalendarActivity.class));
                break;
            case R.id.menu_main_add:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), EventAddActivity.class);
                // Passes the currently selected day as epoch milliseconds under "request_time".
                intent.putExtra("request_time", GUI.getSelectedDay().getTimeInMillis());
                // REQUEST_ADD comes from Consts; its result reaches onActivityResult, where only
                // REQUEST_RSS has its own branch.
                startActivityForResult(intent, REQUEST_ADD);
                break;
            default:
                // Ссылка на расписание
                if (item.getTitle().toString().equals(getString(R.string.travel))) {
                    Intent r = new Intent(getApplicationContext(), WebActivity.class);
                    r.putExtra("web_url", "http://rasp.yandex.ru/");
                    startActivity(r);
                }
                // Ссылка на booking
                if (item.getTitle().toString().equals(getString(R.string.booking))) {
                    Intent b = new Intent(getApplicationContext(), WebActivity.class);
                    b.putExtra("web_url", "http://m.booking.com/");
                    startActivity(b);
                }
                break;
        }
        return true;
    } // end of onOptionsItemSelected(MenuItem)

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with null data are dropped entirely, including the hand-off to the billing
        // helper below.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // Получение данных о добавлении RSS-канала
                    case REQUEST_RSS:
                        // Same request as in onResume but with the url returned by the child
                        // activity; it is sent regardless of isLoaded.
                        Intent intent = new Intent("BR_RSS");
                        intent.setDataAndType(Uri.parse("BR_RSS"), "BR_RSS" + File.separator + "BR_RSS_GET_DATA");
                        intent.putExtra("url", data.getStringExtra("url"));
                        sendBroadcast(intent);
                        break;

                    default:
                        break;
                }
            }
            // Runs for every result with data, including REQUEST_RSS results after their
            // broadcast.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                // An IllegalArgumentException from dispose is printed and swallowed so destruction
                // completes.
                mHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Cleared even after disposal so the setup callback's null check sees the helper as gone.
        mHelper = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // FLURRY
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // The text before '@' in the default toString is the class name. For example,
        // "net.norridex.organizer.activities.MainActivity@41c0d2e" logs
        // "net.norridex.organizer.activities.MainActivity".
        FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
    }

    @Override
    public void onStop() {
        // Ends the analytics session that onStart opened.
        super.onStop();

        // FLURRY
        FlurryAgent.onEndSession(this);
    }

} // end of class
