/*
 * Wraps a native cloud client from the glnk library that lists stored files for a device id and
 * channel within a begin/end time window. Native code gets a weak reference to this object at
 * construction and calls back into the private underscore methods. Those methods hand each result
 * to the listener given to the constructor. Every public method forwards straight to its native
 * counterpart and returns the native status code unchanged.
 */
package glnk.cloud;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class GlnkCloud implements Serializable
{
    static {
        System.loadLibrary("glnk");
    }

    private static final long serialVersionUID = 2453956991376226967L;
    /**
     * No Java code here reads or writes this private field, so only the native side can use it.
     */
    private long mNativeContext;
    private CloudFileListListener mFileListListener;
    public GlnkCloud(CloudFileListListener file_list_listener)
    {
        this.mFileListListener = file_list_listener;
        // A weak reference lets native code reach this object for callbacks without keeping it
        // reachable for the garbage collector.
        native_setup(new WeakReference<GlnkCloud>(this));
    }

    /**
     * Package-private, so code in other packages reaches the handle only through a
     * CloudHandlerProvider subclass.
     */
    long getCloudHandler()
    {
        return native_getCloudHandler();
    }

    public int setBeginTime(int year, int month, int day, int hour, int minute, int second)
    {
        return native_setBeginTime(year, month, day, hour, minute, second);
    }

    public int setEndTime(int year, int month, int day, int hour, int minute, int second)
    {
        return native_setEndTime(year, month, day, hour, minute, second);
    }

    public int requestList(String gid, int ch_no, int ftype)
    {
        return native_requestList(gid, ch_no, ftype);
    }

    public void stopRequestList()
    {
        native_stopRequestList();
    }

    public void release()
    {
        native_release();
    }

    private final native void native_setup(Object weakThiz);
    private final native void native_release();

    private final native long native_getCloudHandler();
    private final native int native_setBeginTime(int year, int month, int day, int hour, int minute, int second);
    private final native int native_setEndTime(int year, int month, int day, int hour, int minute, int second);
    private final native int native_requestList(String gid, int ch_no, int ftype);
    private final native void native_stopRequestList();

    // callback from native
    private void _onResponse_(String gid, int result, int listSize)
    {
        // The constructor does not check the listener, so a null listener makes both callbacks
        // throw NullPointerException.
        mFileListListener.onResponse(gid, result, listSize);
    }

    private void _onListItem_(String file_name, String hash, int file_size, String mime_type, int put_time)
    {
        mFileListListener.onListItem(file_name, hash, file_size, mime_type, put_time);
    }
}
