/*
 * Builds Retrofit service proxies for the app's main API and for a payment API, an OkHttp client
 * whose TLS keys and trust come from a keystore bundled as a raw resource, and helpers for
 * connectivity, session ids and error text. Every Retrofit builder is made by
 * getRestAdapterBuilder, which installs a Gson converter that accepts a single JSON object where a
 * list is declared. The non-UI variants also give the adapter a cached thread pool. Three static
 * fields hold services created on first use, so the URL and logging flag of that first call stay
 * in effect for the whole process. getUserVisibleRetrofitError turns a failure into display text
 * by checking, in order, the cause, the exception message, a JSON error body and finally the body
 * read as HTML.
 */
package uk.co.garnolia.garnolia.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.PayPointService;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.StringUtils;

public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	/**
	 * Each of these three fields is filled by its getter on the first call and never cleared
	 * afterwards.
	 */
	private static PMService sLoggingNonUiService;
	private static PMService sNonLoggingNonUiService;
	private static PayPointService sPayPointService;

	public static PMService getPMService(Context context) {
		// Builds a new adapter on every call with no executors set, so Retrofit's default
		// threading applies and nothing is cached.
		return getRestAdapterBuilder(context, getServerUrl(context), false).build().create(PMService.class);
	} 
	
	public static PMService getNonUIThreadPMService(Context context) {
		if (sNonLoggingNonUiService==null) {
			// Uses the three-argument overload with logging off, and caches the result, so a later
			// change to the server property is not picked up.
			sNonLoggingNonUiService = getNonUIThreadPMService(context,getServerUrl(context), false);
		}
	    return sNonLoggingNonUiService;
	}
	
	public static PMService getLoggingNonUIThreadPMService(Context context) {
		if (sLoggingNonUiService==null) {
			sLoggingNonUiService = getNonUIThreadPMService(context,getServerUrl(context), true);
		}
		return sLoggingNonUiService;
	}

    /**
     * payPointServerUrl only matters on the first call; later calls return the cached service
     * whatever URL they pass, always with full logging.
     */
    public static PayPointService getPayPointService(Context context, String payPointServerUrl) {
        if (sPayPointService==null)
            sPayPointService = getPayPointNonUIThreadService(context, payPointServerUrl, true);
        return sPayPointService;
    }

	public static PMService getNonUIThreadPMService(Context context, String serverUrl, boolean logging) {
		RestAdapter.Builder restAdapterBuilder = getRestAdapterBuilder(context, serverUrl, logging);
		
		// Each call creates a new pool, which is used both for HTTP work and for delivering
		// callbacks, so callbacks do not run on the main thread.
		Executor executor = Executors.newCachedThreadPool();
		restAdapterBuilder.setExecutors(executor, executor);

		RestAdapter restAdapter = restAdapterBuilder.build();
		return restAdapter.create(PMService.class);
		
	}

    public static PayPointService getPayPointNonUIThreadService(Context context, String serverUrl, boolean logging) {
        RestAdapter.Builder restAdapterBuilder = getRestAdapterBuilder(context, serverUrl, logging);

        Executor executor = Executors.newCachedThreadPool();
        restAdapterBuilder.setExecutors(executor, executor);

        RestAdapter restAdapter = restAdapterBuilder.build();
        return restAdapter.create(PayPointService.class);

    }

    /**
     * Shared by every service factory above, so converter or logging changes here reach all of
     * them.
     */
    private static RestAdapter.Builder getRestAdapterBuilder(Context context, String serverUrl, boolean logging) {
        // Gson that also accepts a single object where a list is expected
        GsonBuilder gsonBuilder = new GsonBuilder();
        // ObjectToArrayFactory lets List-typed fields read both {...} and [...] as a list.
        gsonBuilder.registerTypeAdapterFactory(new ObjectToArrayFactory());

        Gson gson = gsonBuilder.create();

        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();

        // FULL logs headers and bodies; without the flag the builder keeps Retrofit's default
        // level.
        if(logging) {
            restAdapterBuilder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        restAdapterBuilder
                .setEndpoint(serverUrl)
                .setConverter(new GsonWithSourceConverter(gson));

        return restAdapterBuilder;
    }
	
	
	public static boolean needsByPassingSSL(Context context) {
		return getServerUrl(context).substring(0, 14).equals("https://pmxdev");
	}
	
	public static String getServerUrl(Context context) {
        // The value comes from a JVM system property, falling back to the built-in default when it
        // is not set.
        return System.getProperty("garnolia.server", "https://pmx.schoolapp.example");
	}

    public static String getServerFayeUrl(Context context) {
        return System.getProperty("garnolia.faye", "wss://pmx-node.schoolapp.example/faye");
    }
	
	/**
	 * Return an OkHttpClient that uses the bundled keystore for trust and client keys
	 */
	public static OkHttpClient getFakedSSLVerifiedClient(Context context) {
		OkHttpClient client = new OkHttpClient();

        // The read timeout is REQUEST_READ_TIMEOUT seconds (60).
        client.setReadTimeout(REQUEST_READ_TIMEOUT, TimeUnit.SECONDS);

        try {
			// readKeyStore returns null if loading failed.
			final KeyStore keyStore = readKeyStore(context);

			SSLContext sslcontext = SSLContext.getInstance("SSL");

			// The keystore is used to establish trust in a set of CAs
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(    TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			// The keystore also provides the keys used to identify the client
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// This password must match the one readKeyStore used to load the store; both use the
			// same literal.
			keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

			// Key managers supply the client's identity to the server, and trust managers check
			// the server's certificate chain against the keystore.
			sslcontext.init(keyManagerFactory.getKeyManagers(),trustManagerFactory.getTrustManagers(),
					new SecureRandom());
			final SSLSocketFactory sslSocketFactory = sslcontext.getSocketFactory();
			client.setSslSocketFactory(sslSocketFactory);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return client;
	}

    /**
     * In seconds; passed to setReadTimeout above.
     */
    private static final long REQUEST_READ_TIMEOUT = 60L;
	
	/**
	 * Returns null if the BKS type is unavailable or the resource can't be loaded, so callers must
	 * cope with null.
	 */
	private static KeyStore readKeyStore(Context context) {
		KeyStore ks = null;
        try {
        	// BKS = Bouncy Castle Keystore, loaded from a raw resource
        	ks = KeyStore.getInstance("BKS");
	        String storeTypePass = "KEYSTORE_PASSWORD";
	        InputStream in = null;
	        try {
		        in = context.getResources().openRawResource(R.raw.mystore);
	            ks.load(in, storeTypePass.toCharArray());
	        } finally {
	        	if (in != null) {
	            in.close();
	        	}
	        }
        } catch (Exception e) {
        	Log.d(TAG, e.getMessage());
        }
        return ks;
    }
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    return networkInfo != null && networkInfo.isConnected();
	} 
	
	public static class NotLoggedInException extends Exception {
	}
	
	
	public static String getSid(UserAccount userAccount) {
		String uuid = userAccount.getUuid();
		String appSessionKey = userAccount.getAppSessionKey();

		// Joins the two fields with "::feed::"; for example, uuid "u1" and key "k9" give
		// "u1::feed::k9", and a null field appears as "null".
		return uuid +"::feed::"+appSessionKey;
	}

	public static String getSid() throws NotLoggedInException {
		// Throws NotLoggedInException when ContextService has no logged-in user.
		return getSid(ContextService.getLoggedInUser());
	}
	
	public static String getAppSessionKey() throws NotLoggedInException {
		return ContextService.getLoggedInUser().getAppSessionKey();
	}
	
	
	public static String getUserVisibleRetrofitError(RetrofitError e) {

		try{
			Context context = ContextService.getInstance();
			
			// A null error gives the generic server error text.
			if (e==null) {
				return context.getResources().getString(R.string.aServerErrorHasOccured);
			} else {
			
				Throwable throwable = e.getCause();
				// A cause that is not a network error, such as a conversion failure, also gives
				// the generic text.
				if(throwable != null && !e.isNetworkError()) {
					return context.getResources().getString(R.string.aServerErrorHasOccured);
				}
			
				if(e.isNetworkError()) {
					return context.getString(R.string.unabledToConnectToGarnoLiaServers);
				}
				
		        // Try to unmarshall the error message
		        if(StringUtils.isNotBlank(e.getMessage())){
		            try
		            {
		                // A message whose first word is an integer, like "404 Not Found", is a
		                // status line and is skipped; "Session expired" fails to parse and is
		                // returned as it is.
		                Integer.parseInt(e.getMessage().split(" ")[0]);
		            }
		            catch(NumberFormatException ex)
		            {
		            	// if the message is a string (rather than a status code and reason) then it's useful
		            	// so return that
		                return e.getMessage();
		            }
		        }

		        // now try to get a message from the server body
				String errorBody = e.getResponse() != null && e.getResponse().getBody() instanceof TypedByteArray ? new String(((TypedByteArray)e.getResponse().getBody()).getBytes()) : null;
				// The body is only read when it is a TypedByteArray, and its bytes are decoded
				// with the platform default charset.
				if (errorBody != null){
					
					try
					{
						// Expects {"error":{"message":"..."}}; a body that is not JSON or lacks
						// either key throws JSONException, which is ignored so the HTML fallback
						// runs.
						JSONObject jObject = new JSONObject(errorBody);
						jObject = jObject.getJSONObject("error");
						String error =  jObject.getString("message");

						return error;

					}
					catch(JSONException parseException){}

				}

				String resultMessage = null;
				if (StringUtils.isNotBlank(errorBody)) {
					// Html.fromHtml strips tags, so an HTML error page becomes plain text; a
					// result that is blank after stripping falls through to the generic text.
					resultMessage = Html.fromHtml(errorBody).toString();
					if (StringUtils.isNotBlank(resultMessage))
						return resultMessage;
				}
				return context.getResources().getString(R.string.aServerErrorHasOccured);
			}
		} catch(ContextService.ServiceMissingException e2){
			// Without a ContextService instance no resources are reachable, so fixed English text
			// is returned.
			Log.e(e2);
			return "Unknown Error";
		}
	}
}
