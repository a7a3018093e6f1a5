package glnk.client;

/**
 * Channel events, delivered by a data source on its handler's looper.
 */
public interface GlnkDataChannelListener {
    void onConnecting();
    void onConnected(int mode, String ip, int port);
    void onDisconnected(int errcode);
    void onModeChanged(int mode, String ip, int port);
    void onAuthorized(int result);
    /**
     * Spelled as it stands; implementations must use this exact name to override it.
     */
    void onPermision(int permision);
    void onDataRate(int bytesPerSecond);
    void onReConnecting();
    void onEndOfFileCtrl(int result);
}
