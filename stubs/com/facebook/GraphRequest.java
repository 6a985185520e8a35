// Stand-in for the Facebook SDK's GraphRequest: a GET of
// https://graph.facebook.com/v2.3/<graphPath>?<parameters>&access_token=<token>.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Runs on the calling thread; a failed request gives a response without JSON. */
    public GraphResponse executeAndWait() {
        Uri.Builder url = Uri.parse("https://graph.facebook.com/v2.3/" + graphPath).buildUpon();
        for (String key : parameters.keySet()) url.appendQueryParameter(key, parameters.getString(key));
        if (accessToken != null) url.appendQueryParameter("access_token", accessToken.getToken());
        JSONObject json = null;
        try {
            json = new JSONObject(IOUtils.toString(new URL(url.build().toString()), "UTF-8"));
        } catch (IOException | JSONException e) {
            // Errors are only logged. The SDK would parse the Graph error into the response's
            // FacebookRequestError, which this stub has no field for.
            Log.w("GraphRequest", graphPath, e);
        }
        GraphResponse response = new GraphResponse(json);
        if (callback != null) callback.onCompleted(response);
        return response;
    }
}
