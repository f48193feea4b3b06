/*
 * Shows a help screen with a fixed description, two image buttons that open email or the app's
 * store page, and an action-bar menu for sharing and buying the ads-removal item. onCreate builds
 * the views and then starts the billing helper. Once its asynchronous setup succeeds, it queries
 * owned items, and the inventory listener calls setPremium; so does the purchase listener after a
 * purchase. setPremium stores the flag in mIsPremium and the "buy_ads" preference, and hides the
 * ads item, whose visibility onPrepareOptionsMenu also sets from the flag. Purchase results return
 * through onActivityResult to the helper, and onStart/onStop bracket an analytics session.
 */
package net.norridex.organizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import net.norridex.banners.EmailActivity;
import net.norridex.organizer.R;
import net.norridex.organizer.purchase.IabHelper;
import net.norridex.organizer.purchase.IabResult;
import net.norridex.organizer.purchase.Inventory;
import net.norridex.organizer.purchase.Purchase;

public class HelpActivity extends SherlockFragmentActivity implements
        View.OnClickListener {

    private TextView help_info;
    private ImageView help_gmail;
    private ImageView help_gplay;

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mEditor;

    /**
     * Created in onCreate; onActivityResult and the ads menu item both call it without a null
     * check.
     */
    IabHelper mHelper;
    /**
     * Changed only by setPremium; it stays false until the inventory query or a purchase reports
     * the premium item.
     */
    boolean mIsPremium = false;
    static final String SKU_PREMIUM = "organizer_premium";
    /**
     * Handed to launchPurchaseFlow so the purchase result comes back to onActivityResult under
     * this request code.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query leaves mIsPremium and the stored preference untouched.
            if (result.isFailure())
                return;

            // do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // No purchase found gives false, which also writes false to "buy_ads" and clears any
            // earlier stored flag.
            setPremium(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
        }

    };

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase changes nothing, so the ads item stays visible.
            if (result.isFailure()) {
                return;
            }

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                setPremium(true);
            }
        }
    };

    /**
     * Returns true for any purchase; the payload is read but not compared with anything.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    boolean getPremium() {
        return mIsPremium;
    }

    /**
     * Called from the billing listeners; it updates the field, the preference and the on-screen
     * item together so they agree.
     */
    void setPremium(boolean hasPremium) {
        mIsPremium = hasPremium;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean("buy_ads", hasPremium);
        // commit writes synchronously, so the value is saved before the method returns.
        ed.commit();

        // From API 11 action-bar items can be views in the hierarchy; findViewById gives null when
        // no such view is present, hence the check.
        if (Build.VERSION.SDK_INT >= 11) {
            View itemDisableAds = findViewById(R.id.menu_disable_ads);
            if (itemDisableAds != null)
                itemDisableAds.setVisibility(hasPremium ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.Theme_blue);
        setContentView(R.layout.activity_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Find Views
        help_info = (TextView) findViewById(R.id.help_info);
        help_gmail = (ImageView) findViewById(R.id.help_gmail);
        help_gplay = (ImageView) findViewById(R.id.help_gplay);

        // Setup Views
        help_gmail.setOnClickListener(this);
        help_gplay.setOnClickListener(this);
        help_info.setText("\tДержите всю информацию о ваших событиях и задачах в одном месте!"
                        + " «Бизнес органайзер» – это быстрый, простой в использовании планировщик "
                        + "времени, дополненный:"
                        + "\n\t- календарем событий;"
                        + "\n\t- геосервисом для оптимального планирования маршрута движения;"
                        + "\n\t- возможностью добавить личную rss ленту и всегда быть в курсе интересных событий;"
                        + "\n\t- новостной блок займет время в дороге и позволит быть в курсе мировых тенденций и событий;"
                        + "\n\t- важные мероприятия всегда напомнят о своем приближении."
                        + "\n\nP.S. Для предложений, пожеланий, вопросов, описания возникших проблем доступна почта по кнопке"
                        + " ниже. "
                        + "Помните, что большинство проблем устранимо!"
                        + "\n\nОтключить рекламу можно, совершив платёж через систему Google Play Market по кнопке в верхнем меню.");

        // public key used to verify purchase signatures
        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

        // Sanity checks on the public key and the package name
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            // A key containing this marker or a package name with this prefix stops the activity
            // with an exception before billing setup starts.
            throw new RuntimeException(
                    "Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException(
                    "Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs later, when setup completes; on failure billing stays unused and mIsPremium
            // stays false.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                // On success, the inventory query reaches setPremium through
                // mGotInventoryListener.
                if (mGotInventoryListener != null && mHelper != null)
                    mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    } // end of onCreate()

    /**
     * The helper returns false for results it does not recognise, and those go to the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_help, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemDisableAds = menu.findItem(R.id.menu_disable_ads);
        // Read every time the menu is prepared, so the item follows the latest setPremium call
        // once the menu is rebuilt.
        if (getPremium()) {
            itemDisableAds.setVisible(false);
        } else
            itemDisableAds.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; true is returned for every item, so all selections count
        // as handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intentHome = new Intent(HelpActivity.this, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task, so
                // Back does not lead back here.
                intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentHome);
                break;
            case R.id.menu_share:
                EmailActivity.shareProgram(this, getString(R.string.app_name), getPackageName());
                break;
            case R.id.menu_disable_ads:
                // Empty developer payload
                String payload = "";

                // Passes an empty payload; if the purchase succeeds with the premium SKU,
                // mPurchaseFinishedListener sets premium.
                mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
                        mPurchaseFinishedListener, payload);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the two image buttons register this listener; any other id falls through and is
        // ignored.
        switch (v.getId()) {
            case R.id.help_gmail:
                EmailActivity.emailIntent(getApplicationContext(), getString(R.string.app_name));
                break;
            case R.id.help_gplay:
                EmailActivity.openGooglePlay(getApplicationContext());
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // FLURRY
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // The default toString gives "ClassName@hash". For example,
        // "net.norridex.organizer.activities.HelpActivity@41a2b3c" is cut before '@' and logged as
        // the event "net.norridex.organizer.activities.HelpActivity".
        FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
    }

    @Override
    public void onStop() {
        // Ends the session opened in onStart, so sessions pair with visible periods.
        super.onStop();

        // FLURRY
        FlurryAgent.onEndSession(this);
    }

}
