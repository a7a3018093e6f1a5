/*
 * Loads the native glnk library when the class is first used and offers a lazily created shared
 * instance whose start method runs the native setup routine.
 */
package glnk.utils;

import android.util.Log;

public class CrashCatcher {
    static {
        System.loadLibrary("glnk");
    }

    
	private static CrashCatcher mInstance = null;
	
	public CrashCatcher(){
		
	}
	
	public static CrashCatcher getInstance(){
		if(mInstance == null){
			mInstance = new CrashCatcher();
		}
		return mInstance;
	}
	
	public void start(){
		native_setup();
	}
	
	public static int enable(boolean condition){
		
		return 0;
	}
	
	private static final native int native_setup();

	/**
	 * Only writes a fixed error-level log line; the info argument is not used.
	 */
	private static void postEventFromNative(int info)
	{
		Log.e(TAG, "postEventFromNative +++++++++++++---------------------------");
	}
	
	public static final String TAG = "CrashCatcher";
}
