package glnk.client;

/**
 * Subclass this outside glnk.client to read a channel's native handle.
 */
public class DataChannelProvider
{
    /**
     * Passes the native channel handle out of this package for a data source to share.
     */
    protected final long provide(DataChannel channel)
    {
        return channel.getDataChannelHandler();
    }
}
