/*
 * Wraps a native LAN device search in the glnk library. The constructor registers a weak reference
 * to this object with native code, and start and stop drive the search. Native code reports each
 * device found, and the end of the search, by calling the private onLanSearch methods, which
 * forward to the listener. Native state is held through mNativeContext; release frees it, and
 * finalize calls release as a fallback.
 */
package glnk.client.indep;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import glnk.client.OnLanSearchListener;

import java.lang.ref.WeakReference;

public final class LanSearchIndep {
    static {
        // Loaded once when the class initializes, so every native method below is bound before the
        // first constructor runs.
        System.loadLibrary("glnk");
    }

    private Context mContext = null;
    private OnLanSearchListener mListener = null;

    // for jni
    private long mNativeContext = 0; // accessed by native methods

    public LanSearchIndep(Context context, OnLanSearchListener listener) {
        mContext = context;
        mListener = listener;
        // A weak reference is passed, so whatever native code keeps does not hold this object
        // alive, and finalize can still run.
        native_setup(new WeakReference<LanSearchIndep>(this));
    }
    
    public int start() {
        // Passes 0 for both the search time and the interval; what zero means is decided by native
        // code.
        return start(0, 0);
    }
    
    public int start(int searchingTime_ms, int interval_ms) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            activeNetInfo.getType();
        }
        return native_start(searchingTime_ms, interval_ms);
    }
    
    public void stop() {
        native_stop();
    }
    
    public void release() {
        native_release();
    }
    
    @Override
    protected void finalize() throws Throwable {
        release(); // for safety, to release native resources.
        super.finalize();
    }
    
    /**
     * Called from native code. A null listener makes results drop silently.
     */
    private void onLanSearchResult(String gid, String nic_ip) {
        if (mListener != null)
            mListener.onSearched(gid, nic_ip);
    }
    
    @SuppressWarnings("unused")
    private void onLanSearchResult2(String gid, String nic_ip) {
        if (mListener != null)
            mListener.onSearched2(gid, nic_ip);
    }
    
    private void onLanSearchFinish() {
        if (mListener != null)
            mListener.onSearchFinish();
    }
    
    //start native method interface
    private final native void native_setup(Object object_weak_this);

    private final native void native_release();
    
    private final native int native_start(int searchingTime_ms, int interval_ms);

    private final native int native_stop();
    //end native method interface
}
