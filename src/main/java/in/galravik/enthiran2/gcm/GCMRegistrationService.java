/*
 * Obtains a GCM registration token for the app's sender id and posts it, with the device's
 * ANDROID_ID, to the server as a form request. On a success reply it stores the values the server
 * echoes back. onHandleIntent runs on the IntentService worker thread, blocks in getToken, then
 * queues a Volley request whose response and error callbacks are this same service.
 */
package in.galravik.enthiran2.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.iid.InstanceID;

import in.galravik.enthiran2.MyApplication;
import in.galravik.enthiran2.R;
import in.galravik.enthiran2.utility.Constants;
import in.galravik.enthiran2.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationService extends IntentService implements Response.Listener<String>, Response.ErrorListener {


    public GCMRegistrationService() {
        super(GCMRegistrationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("enthiran_2.o", "GCMRegistrationService onHandleIntent");
        registerGCM();
    }

    /**
     * Any failure while getting the token is only logged, so nothing is uploaded and this method
     * makes no retry.
     */
    private void registerGCM() {
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            uploadDeviceData(token);

        } catch (Exception e) {
            Log.d("enthiran_2.o", "GCMRegistrationService :: Exception " + e.getMessage());
        }
    }

    private void uploadDeviceData(final String gcmToken) {
        // A null token sends nothing.
        if (gcmToken != null) {
            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "http://www.fanapp.example/2o/server_connect/add_device_data.php",
                    this, this) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Params are built when Volley encodes the body. If ANDROID_ID is null,
                    // Volley's default of null is returned and the POST carries no fields.
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (deviceId != null) {
                        Map<String, String> params = new HashMap<>();
                        params.put(Constants.KEY_DEVICE_ID, deviceId);
                        params.put(Constants.KEY_GCM_TOKEN, gcmToken);
                        return params;
                    }
                    return super.getParams();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Matches the urlencoded body that Volley builds from getParams.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            // The tag lets the queue cancel this request through cancelAll.
            stringRequest.setTag("GCM_Registration");
            requestQueue.add(stringRequest);
        }
    }


    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing success key throws JSONException, which lands in the catch below. Any
                // value other than 1 leaves the stored preferences unchanged.
                int success = jsonObject.getInt("success");
                if (success == 1) {
                    SharedPreferences sharedPreferences = Utility.getSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Saves the token and device id as the server returns them. A missing key
                    // throws before apply, so nothing is written.
                    editor.putString(Constants.KEY_GCM_TOKEN, jsonObject.getString(Constants.KEY_GCM_TOKEN));
                    editor.putString(Constants.KEY_DEVICE_ID, jsonObject.getString(Constants.KEY_DEVICE_ID));
                    editor.apply();
                }
                // The message is logged for success and failure replies alike, and a reply without
                // it also ends in the JSONException catch.
                Log.d("enthiran_2.o", jsonObject.getString("message"));
            } catch (JSONException e) {
                Log.e("enthiran_2.o", "JSONException onResponse :: " + e.getMessage());
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("enthiran_2.o", "GCM Reg. onErrorResponse :: " + error.getMessage());
    }
}
