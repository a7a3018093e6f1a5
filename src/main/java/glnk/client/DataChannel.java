/*
 * Each DataChannel stands for one native channel: the constructor runs native_setup with the key,
 * the native side fills mNativeContext, and getDataChannelHandler hands that value to package code
 * such as DataChannelProvider. Every other method is a native call on the same channel.
 */
package glnk.client;

import java.util.HashMap;

/**
 * Java peer of a native channel to one device; mNativeContext is written by the native side.
 */
public class DataChannel {
    static {
        // The library loads once, when the class is initialized, so it is present before the
        // constructor's native_setup call.
        System.loadLibrary("glnk");
    }

    private long mNativeContext = 0;

    public DataChannel(GlnkClient client, int key) {
        native_setup(key);
    }

    long getDataChannelHandler() {
        return mNativeContext;
    }

    public native int setMetaData(byte[] id, byte[] developerID, byte[] passwd, int videoChannelNO, int streamType, int netType);

    public native int setMetaData2(String ip, int port, byte[] username, byte[] password, int videoChannelNO, int streamType, int netType);

    public native HashMap<String, Object> getDeviceInfo();

    public native int startStream(int channelNO, int streamType, int netType);

    public native int stopStream();

    public native void release();

    public native void setLongConnFlag(int nLongConn);

    private native void native_setup(int key);
}
