/*
 * When the instance ID token is refreshed, registration is started again through
 * Utility.startGCMRegService.
 */
package in.galravik.enthiran2.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import in.galravik.enthiran2.utility.Utility;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Utility.startGCMRegService(getApplicationContext());
    }
}
