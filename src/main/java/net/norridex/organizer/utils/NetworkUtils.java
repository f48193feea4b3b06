/*
 * Makes blocking HTTP GET calls and parses their JSON replies. One call is a reverse-geocode
 * lookup that turns coordinates into an address line; the other fetches a feed through a proxy
 * that returns it as JSON. Each call opens its own AndroidHttpClient and closes it in finally, and
 * any failure ends in a null result. RSS calls share one static request slot, so starting a new
 * fetch aborts the one still running.
 */
package net.norridex.organizer.utils;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkUtils {

    /**
     * The latest RSS request, guarded by the class lock and kept so the next call can abort it.
     */
    private static HttpGet mHttpRssGet;

    /**
     * Expects a "lat,lng" string such as "55.75,37.61". It is sent as the latlng parameter without
     * encoding, and Russian-language output is requested.
     */
    public static String getLocationString(String pLatLng) {
        String result = null;
        HttpClient mHttpClient = AndroidHttpClient.newInstance("Android");
        String mString = "http://" + System.getProperty("organizer.geocoder.host", "maps.googleapis.com") + "/maps/api/geocode/json?latlng=" + pLatLng + "&sensor=false&language=ru";
        HttpGet mHttpGeoGet = new HttpGet(mString);

        try {
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGeoGet);
            int status = mHttpResponse.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                return result;
            }

            HttpEntity mHttpEntity = mHttpResponse.getEntity();
            InputStream mInputStream = mHttpEntity.getContent();
            if (mInputStream == null)
                return result;

            JSONObject mJsonObject = new JSONObject(StringUtils.getStringFromStream(mInputStream));
            // An empty results array makes getJSONObject(0) throw, which the catch turns into
            // null. Only the first result's formatted_address is used.
            JSONArray mJsonArray = new JSONArray(mJsonObject.getString("results"));
            mJsonObject = mJsonArray.getJSONObject(0);

            result = mJsonObject.getString("formatted_address");

        } catch (Exception exc) {
            mHttpGeoGet.abort();
            exc.printStackTrace();
        } finally {
            if (mHttpClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient) mHttpClient).close();
            }
        }

        return result;
    }

    public static JSONObject getRssByUrl(String pUrl) {
        JSONObject result = null;
        HttpClient mHttpClient = AndroidHttpClient.newInstance("Android");
        // The feed address is URL-encoded into the proxy's url parameter, and a system property
        // can override the proxy host.
        String mString = "http://" + System.getProperty("organizer.rss.proxy.host", "rss-proxy.example") + "/rss.php?url=" + Uri.encode(pUrl);
        HttpGet mHttpGet = new HttpGet(mString);
        // Aborting the earlier request makes its pending execute throw, so that caller gets null
        // while this call proceeds.
        synchronized (NetworkUtils.class) {
            if (mHttpRssGet != null)
                mHttpRssGet.abort();
            mHttpRssGet = mHttpGet;
        }

        try {
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
            int status = mHttpResponse.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                return result;
            }

            HttpEntity mHttpEntity = mHttpResponse.getEntity();
            InputStream mInputStream = mHttpEntity.getContent();
            if (mInputStream == null)
                return result;

            String res = StringUtils.getStringFromStream(mInputStream);
            // Keeps only the span from the first '{' through the last '}', so text around the
            // JSON, as in "cb({...});", is dropped. If the body has no '{', substring throws and
            // the result is null.
            int preEnd = res.lastIndexOf("}");
            if (preEnd != res.length())
                preEnd++;
            int preStart = res.indexOf("{");
            res = res.substring(preStart, preEnd);
            result = new JSONObject(res);

        } catch (Exception exc) {
            mHttpGet.abort();
            exc.printStackTrace();
        } finally {
            if (mHttpClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient) mHttpClient).close();
            }
        }

        return result;
    }

}
