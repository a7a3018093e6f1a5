/*
 * Feeds a media file, given as a path and an int type, to a player through native code from the
 * glnk library. The constructor binds an event Handler and then passes a weak self-reference plus
 * the file details to native_setup. Native events arrive through the static postEventFromNative
 * and are queued on that Handler's looper, where every message is currently discarded. start
 * returns 0 without touching native code, while stop and release forward to native calls.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class H26xFileSource extends BaseDataSource
{
    static {
        System.loadLibrary("glnk");
    }

    private static final String TAG = "H26xFileSource-Java";

    public H26xFileSource(String file, int type)
    {
        Looper looper;
        // The creating thread's looper is preferred so events are handled on that thread; if it
        // has none, the main looper is used; with neither, events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // The field initializers further down run before this constructor body, so the handler
        // assigned above is not reset to null.
        native_setup(new WeakReference<H26xFileSource>(this), file, type);
    }

    @Override
    int setPlayerDataSource(long ctx)
    {
        // Package-private: the player passes its own native context here so the native source can
        // attach to it.
        return native_setPlayerDataSource(ctx);
    }

    @Override
    public int start()
    {
        // Returns 0 without calling native_start.
        return 0;
    }

    @Override
    public void stop()
    {
        native_stop();
    }

    @Override
    public void release()
    {
        native_release();
    }

    private final native void native_setup(Object weakThiz, String file, int type);
    private final native void native_release();
    private final native int native_setPlayerDataSource(long ctx);
    private final native int native_start();
    private final native void native_stop();


    @Override
    protected void finalize() throws Throwable {
        // Release also runs at garbage collection, so native_release can be reached both from the
        // caller and from here.
        release();
        super.finalize();
    }

    private long mNativeContext = 0;
    private EventHandler mEventHandler = null;

    // callback by JNI
    private static void postEventFromNative(Object ref, int what, int arg1, int arg2, Object obj)
    {
        // The weak reference is empty once this source has been collected; the event is then
        // dropped.
        H26xFileSource source = (H26xFileSource)((WeakReference)ref).get();
        if (source == null) {
            return;
        }

        if (source.mEventHandler != null) {
            // what, arg1, arg2 and obj travel unchanged in the Message and are handled on the
            // handler's looper thread.
            Message msg = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            source.mEventHandler.sendMessage(msg);
        }
    }

    private static class EventHandler extends Handler {
        private H26xFileSource mDataSource;
        public EventHandler(H26xFileSource dataSource, Looper looper) {
            super(looper);
            mDataSource = dataSource;
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            switch (what)
            {
                // No message types are handled, so every event ends here.
                default: {
                    break;
                }
            }
        }
    }
}
