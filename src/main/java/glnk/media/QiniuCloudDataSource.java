/*
 * Streams a cloud-stored file to a player through native code, building on the native handle of a
 * GlnkCloud instance. The constructor gets that handle through a CloudHandlerProvider subclass. It
 * passes the handle and a weak self-reference to native_setup. Callers supply file metadata with
 * setMetaData and request data from a start position. Native events come back through
 * postEventFromNative onto a Handler tied to the creating thread's looper or the main looper.
 * There a QINIU_ONENDS event reaches the registered listener along with its IO-exception flag.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import glnk.cloud.CloudHandlerProvider;
import glnk.cloud.GlnkCloud;

import java.lang.ref.WeakReference;

public final class QiniuCloudDataSource extends BaseDataSource
{
    static {
        System.loadLibrary("glnk");
    }

    private static final String TAG = "QiniuCloudDataSource-Java";

    /**
     * Subclassing is what lets this package call the protected provide, and through it GlnkCloud's
     * package-private getCloudHandler.
     */
    private class MyCloudHandlerProvider extends CloudHandlerProvider
    {
        public long provideCtx(GlnkCloud glnk_cloud)
        {
            return super.provide(glnk_cloud);
        }
    }

    public QiniuCloudDataSource(GlnkCloud glnk_cloud)
    {
        Looper looper;
        // The creating thread's looper is preferred, then the main looper; with neither,
        // mEventHandler stays null and native events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        MyCloudHandlerProvider glnk_cloud_handler_provider = new MyCloudHandlerProvider();
        // Native setup receives the long handle returned by GlnkCloud.getCloudHandler, not the
        // GlnkCloud Java object itself.
        native_setup(new WeakReference<QiniuCloudDataSource>(this),
                glnk_cloud_handler_provider.provideCtx(glnk_cloud));
    }

    public int setMetaData(String uname, String fname, String fhash, int fsize)
    {
        // Returns the native status code unchanged.
        return native_setMetaData(uname, fname, fhash, fsize);
    }

    public int request(int start_pos)
    {
        // start_pos is passed unchanged to native_request, whose status is returned.
        return native_request(start_pos);
    }

    @Override
    int setPlayerDataSource(long ctx)
    {
        // Package-private: the player passes its native context so this source can attach to it.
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
    }

    @Override
    public void release()
    {
        native_release();
    }

    private final native void native_setup(Object weakThiz, long provideCtx);
    private final native void native_release();
    private final native int native_start();
    private final native void native_stop();
    private final native int native_setMetaData(String uname, String fname, String fhash, int fsize);
    private final native int native_request(int start_pos);
    private final native int native_setPlayerDataSource(long ctx);


    @Override
    protected void finalize() throws Throwable {
        // Release also runs at garbage collection, so native_release can be reached both from the
        // caller and from here.
        release();
        super.finalize();
    }

    private long mNativeContext = 0;
    private EventHandler mEventHandler = null;
    // message types
    // message from QiniuCloudDataSource to player
    private static final int QINIU_ONENDS = 1;
    // callback by JNI
    private static void postEventFromNative(Object ref, int what, int arg1, int arg2, Object obj)
    {
        // An empty weak reference means this source was already collected, so the event is
        // dropped.
        QiniuCloudDataSource source = (QiniuCloudDataSource)((WeakReference)ref).get();
        if (source == null) {
            return;
        }

        if (source.mEventHandler != null) {
            // The message keeps native's what, arg1, arg2 and obj and is processed later on the
            // looper thread.
            Message msg = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            source.mEventHandler.sendMessage(msg);
        }
    }

    private static class EventHandler extends Handler {
        private QiniuCloudDataSource mDataSource;
        public EventHandler(QiniuCloudDataSource dataSource, Looper looper) {
            super(looper);
            mDataSource = dataSource;
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            switch (what)
            {
                case QINIU_ONENDS: {
                    // The listener is read when the message is handled, not when native posts it,
                    // so a listener set in between still gets the event; with none set, the event
                    // is dropped.
                    if (mDataSource.mQiniuCloudDataSourceListener != null) {
                        // arg1 is passed to the listener as an int flag, not converted to a
                        // boolean.
                        int is_io_exception = msg.arg1;
                        mDataSource.mQiniuCloudDataSourceListener.onEnds(mDataSource, is_io_exception);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public interface QiniuCloudDataSourceListener
    {
        /**
         * Called on the looper thread of the handler chosen in the constructor.
         */
        void onEnds(QiniuCloudDataSource source, int is_io_exception);
    }
    private QiniuCloudDataSourceListener mQiniuCloudDataSourceListener = null;
    /**
     * Passing null stops onEnds delivery for messages handled afterwards.
     */
    public void setQiniuCloudDataSourceListener(QiniuCloudDataSourceListener listener)
    {
        mQiniuCloudDataSourceListener = listener;
    }
}
