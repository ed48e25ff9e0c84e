/*
 * A Volley request that sends an optional JSON body and parses the reply as a JSON object, passing
 * it to the listener or the failure to the error listener. It adds nothing to JsonObjectRequest.
 */
package in.galravik.enthiran2.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request for a JSON object from the app's servers.
 */
public class CustomJSONObjectRequest extends JsonObjectRequest {

    public CustomJSONObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
