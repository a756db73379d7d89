// Stand-in for the Facebook SDK's Graph request. It answers GET /me for the token's user, with the
// fields asked that the login screen returned, as the Graph API would; anything else has no JSON.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    /**
     * The parameters Bundle is ignored here, while the Facebook SDK sends its "fields".
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
    }

    private JSONObject answer() {
        Uri uri = Uri.parse(graphPath);
        if (accessToken == null || httpMethod != HttpMethod.GET || !"/me".equals(uri.getPath())) return null;
        try {
            JSONObject me = new JSONObject().put("id", accessToken.getUserId());
            String fields = uri.getQueryParameter("fields");
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                if (field.equals("name")) me.put("name", accessToken.name);
                if (field.equals("email")) me.put("email", accessToken.email);
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }
}
