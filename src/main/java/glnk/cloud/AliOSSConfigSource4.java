/*
 * Native-backed media source for one device channel and date. setMetaData chooses what to fetch,
 * start begins the native transfer, and stop both halts it and frees native state in one call.
 * Native code delivers stream format, audio, video and file data by calling the private _on..._
 * methods directly, on whatever thread it calls from. Data-rate and end events instead go through
 * postEventFromNative into a Handler, so onDataRate and onEnds run on the Looper chosen at
 * construction.
 */
package glnk.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AliOSSConfigSource4 {
	static {
		System.loadLibrary("glnk");
	}

	private AliOSSSourceCB callback;
	
	public AliOSSConfigSource4(AliOSSSourceCB cb) {
		callback = cb;
		
		Looper looper;
		// Prefers the constructing thread's Looper, so rate and end events arrive on that thread.
		// A thread without a Looper falls back to the main Looper; with neither,
		// postEventFromNative drops events.
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
		
		//初始化jni
		native_setup(new WeakReference<Object>(this));
	}
	
	public int setMetaData(String gid, int nDevChannelNo, String date, int optType) {
		return native_setMetaData(gid, nDevChannelNo, date, optType);
	}

	public int start() {
		return native_start();
	}
	
	/**
	 * Stopping and releasing are combined, so this class has no separate release method.
	 */
	public void stop() {
		native_stop();
		native_release();
	}
	
	private final native void native_setup(Object object_weak_this);
	private final native void native_release();
	private final native int native_setMetaData(String gid, int nDevChannelNo, String date, int optType);
	private final native int native_start();
	private final native void native_stop();
	//end native method interface
	
    private void _onAVStreamFormat_(byte[] data) {
		// Runs on the native caller's thread, not through mEventHandler, so the callback must
		// handle being called off the Looper thread.
		callback.onAVStreamFormat(data);
	}

	private void _onAudioData_(byte[] data, int ts) {
		callback.onAudioData(data, ts);
	}

	private void _onVideoData_(byte[] data, int frameno, int rts, int isIFrame) {
		callback.onVideoData(data, frameno, rts, isIFrame);	
	}
	
	private void _onFileLength_(int len) {
		callback.onFileLength(len);
	}

	private void _onFileData_(byte[] data) {
		callback.onFileData(data);
	}
	
	//for native callback
    @SuppressWarnings("unchecked")
    private static void postEventFromNative(Object ref,
            int what, int arg1, int arg2, Object obj) {
    	// ref is the WeakReference given to native_setup. Once the source is collected, get()
    	// returns null and the event is discarded.
    	AliOSSConfigSource4 source = (AliOSSConfigSource4) ((WeakReference)ref).get();
    	if (source == null) {
    		return;
    	}
    	
    	if (source.mEventHandler != null) {
    		// what selects the case in handleMessage. arg1 carries the rate for 10 or the result
    		// for 20; obj is carried but not read.
    		Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
    		source.mEventHandler.sendMessage(m);
    	}
    }
    
    private static final int ALI_OSS_SOURCE_ONDATARATE = 10; //数据之率
    private static final int ALI_OSS_SOURCE_ONENDS = 20;
    
    private EventHandler mEventHandler = null; 
    private static class EventHandler extends Handler {
        private AliOSSConfigSource4 mSource;

        public EventHandler(AliOSSConfigSource4 source, Looper looper) {
            super(looper);
            mSource = source;
        }

        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
                case ALI_OSS_SOURCE_ONDATARATE:
                	if (mSource.callback != null) {
                		mSource.callback.onDataRate(msg.arg1);
                	}
                    break;
                     
                case ALI_OSS_SOURCE_ONENDS:
                	if (mSource.callback != null) {
                		mSource.callback.onEnds(msg.arg1);
                	}
                    break;
                    
                // Any other what value is ignored.
                default:
        	}
        }
    }
    
    @SuppressWarnings("unused")
    private long mNativeContext = 0; // accessed by native methods
}
