/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the SDK that Robolectric
 * runs. The served Apache HttpClient makes the real requests.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private static final int TIMEOUT = 20 * 1000;

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
		HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
