/*
 * Checks for an app update off the main thread. The constructor formats a customer and product
 * URL, doInBackground sends a GET to it, reads the body as text and parses the JSON fields code
 * and version into a VersionInfo. onPostExecute then hands a non-null result to the listener. Any
 * failure, whether a non-200 status, an empty body, a network error or a JSON error, yields null,
 * and then the listener is not called at all.
 */
package com.daldedex.jscale.upgrade;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.daldedex.jscale.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionTask extends AsyncTask<Void, Void, VersionInfo> {
    private String url;

    private Listener listener;
    private UpgradeRequest params;

    public VersionTask(Listener listener,UpgradeRequest params){
        this.listener = listener;
        this.params = params;

        // The URL is fixed at construction, so later changes to the request object have no effect
        // on it.
        url = buildCustomerUrl(params.getCustomerId(),params.getProductId());
    }

    @Override
    protected VersionInfo doInBackground(Void... params) {
        VersionInfo results = null;

        HttpURLConnection urlConn = null;
        try {
            URL httpUrl = new URL(url);
            urlConn = (HttpURLConnection) httpUrl.openConnection();
            urlConn.setRequestMethod("GET");
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String jsonValue = readResponse(urlConn);
                Logger.log("read->" + jsonValue);

                // readResponse returns null on read failure, which is treated like an empty body
                // and leaves results null.
                if (!TextUtils.isEmpty(jsonValue)){
                    results = new VersionInfo();
                    JSONObject root = new JSONObject(jsonValue);

                    // getString and getInt throw JSONException when a key is missing or has the
                    // wrong type.
                    results.setId(root.getString("code"));
                    results.setVersion(root.getInt("version"));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(JSONException e){
            // results was already created before parsing, so it is reset here so that a
            // half-filled object is never returned.
            results = null;
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    @Override
    protected void onPostExecute(VersionInfo result) {
        notifyResult(result);
    }

    protected void notifyResult(VersionInfo result){
        // A null result, meaning any failure, is dropped without notifying the listener.
        if(listener != null && result != null) {
            listener.onVersionResult(result);
        }
    }

    /**
     * The customer id becomes the first path segment and the product id the second.
     */
    private String buildCustomerUrl(String customerID,String productID){
        String urlPattern = "http://appservice.upgrade.example/api/upgrade/customer/%1$s/%2$s";

        return String.format(urlPattern,customerID,productID);
    }

    private String readResponse(HttpURLConnection urlConnection) {
        InputStream is = null;
        try {
            is = urlConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // If the stream cannot be opened, null is returned and the caller skips parsing.
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int length = -1;
        try {
            while ((length = is.read(buff)) != -1) {
                bos.write(buff, 0, length);
            }
            // The bytes are decoded with the platform default charset.
            return new String(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface Listener {
        public void onVersionResult(VersionInfo result);
    }
}
