/*
 * Performs one blocking HTTP GET or POST with fixed thirty-second timeouts and returns the
 * response body as a string, or null on any failure. Callers pass a header map that gets an
 * API-version header added, and for POST the query part of the URL becomes the JSON request body.
 * A 302 reply is followed by calling the same method again on the Location URL with the same
 * headers. The cookies of the last executed client are left in the static Cookies field for other
 * code to read.
 */
package com.lorbemex.payment;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    private static final String TAG = "Tools";
    /**
     * Logging switch for every trace line in HttpRequest; off by default.
     */
    public static boolean TRACE=false;
    /**
     * Overwritten after each executed request with that request's cookies; every call builds a new
     * client and nothing copies these back into it, so cookies from one call are not sent on the
     * next.
     */
    public static List<Cookie> Cookies;
    private static final String apiVersion="1.0.3";
    public static String HttpRequest(String url,String method,Map<String,String> ExtraHeader) {
        // Mutates the caller's map outside the try, so a map that rejects put throws to the caller
        // instead of yielding null; the header is also carried into any redirect call.
        ExtraHeader.put("UJET-API-VERSION",apiVersion);
        HttpResponse response = null;
        HttpEntity entity = null;
        InputStream is = null;
        String result = null;
        if (true==TRACE) Log.i(TAG,"executeHttpRequestB url="+url);

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // Disable automatic redirection; 302 is followed manually below
        HttpClientParams.setRedirecting(httpParameters, false);

        // A fresh client per call, shut down in the finally block, so no connection is reused
        // between requests.
        DefaultHttpClient client = new DefaultHttpClient(httpParameters); 
        try {
            // Any method other than exactly "POST", including null, is sent as GET.
            if ("POST".equals(method))
            {
                if (true==TRACE) Log.i(TAG,"HttpPost ="+url.substring(0, url.indexOf("?")));
                HttpPost post = new HttpPost(url.substring(0, url.indexOf("?")));

                String postData= url.substring(url.indexOf("?")+1, url.length());
                if (true==TRACE) Log.i(TAG,"postData ="+postData);

                for  (String key:ExtraHeader.keySet()){
                    post.addHeader(key, ExtraHeader.get(key));
                }             	
                try{
                    // Parsed only to test the text; a body that is not a JSON object is logged and
                    // the POST goes out with no entity.
                    new JSONObject(postData);
                    StringEntity se = new StringEntity( postData);
                    post.setEntity(se);
                }
                catch (JSONException exp) {
                    if (true==TRACE) Log.i(TAG,"JSONException="+exp.toString());
                }		        
                // Execute HTTP Post Request
                response = client.execute(post);
                // Read before the status check, so even a request with a failing status replaces
                // Cookies.
                Cookies=client.getCookieStore().getCookies();    			
            }
            else
            {
                if (true==TRACE) Log.i(TAG,"HttpGet");
                HttpGet httpget = new HttpGet(url);
                for  (String key:ExtraHeader.keySet()){
                    httpget.addHeader(key, ExtraHeader.get(key));
                } 
                response = client.execute(httpget);
                Cookies=client.getCookieStore().getCookies();            	            

            }
            int rc = response.getStatusLine().getStatusCode();
            if (true==TRACE) Log.i(TAG,"-->rc="+rc+"");
            // Only 200 and 302 go on; any other status throws here and the method returns null.
            if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new IOException("HTTP response code: " + rc);
            }
            if (rc==HttpURLConnection.HTTP_MOVED_TEMP)
            {                	
                // A 302 without a Location header makes getFirstHeader return null and ends in the
                // catch; otherwise the call recurses with the same method and headers, so for POST
                // the redirect URL is split at '?' again.
                String redirectURL=response.getFirstHeader("location").getValue();
                if (true==TRACE) Log.i(TAG,"location url="+redirectURL);
                result = HttpRequest(redirectURL,method,ExtraHeader);
            }
            else
            {
                // A Simple Response Read
                entity = response.getEntity();
                result = EntityUtils.toString(entity);
            }
        } catch (Exception ex) {
            if (true==TRACE) Log.i(TAG,"ex="+ex.toString());
        } finally {
            try {
                if (is != null)is.close();
            } catch (Exception ex) {
            }
            try {
                // Releases the client's connections whether or not the request succeeded.
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return result;
    }   
}
