/*
 * Sets up process-wide state when the app starts. It records itself as the shared instance and
 * initialises AppManager with this context. It initialises the image loader with default settings.
 * It then lends out one lazily created Volley request queue, which network requests are added to.
 */
package in.galravik.enthiran2;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import in.galravik.enthiran2.controller.AppManager;

public class MyApplication extends Application {

    private static MyApplication sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        // Once this runs, getInstance() returns this object; before it, the static field is null.
        sInstance = this;

        AppManager.getInstance().init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static synchronized MyApplication getInstance() {
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue does not hold on to an
        // activity; later calls reuse the same queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
