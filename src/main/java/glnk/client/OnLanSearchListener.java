package glnk.client;

/**
 * Results of a LAN search, called on the search's native thread.
 */
public interface OnLanSearchListener {
    void onSearched(String gid, String ip);
    void onSearched2(String gid, String ip);
    /**
     * Called once when the search ends, whether it timed out or stop was called.
     */
    void onSearchFinish();
}
