package glnk.client;

public class GlnkClient {
    static {
        System.loadLibrary("glnk");
    }

    /**
     * AuthTest swaps this field through reflection; getInstance returns whatever it holds once it
     * is non-null.
     */
    private static GlnkClient mInstance = null;

    public static GlnkClient getInstance() {
        if (mInstance == null) {
            mInstance = new GlnkClient();
        }
        return mInstance;
    }

    public native String decStAuthInfoStr(String info, int type);

    /**
     * Hands one device of the storage-auth device list to the native client.
     */
    public native void setStAuthDevInfo(String gid, String status, String vas);
}
