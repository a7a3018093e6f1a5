package glnk.client;

import glnk.media.GlnkDataSource;

/**
 * A channel together with the data source that plays it.
 */
public class GlnkChannel {
    private DataChannel channel;
    /**
     * Null until setGlnkSource is called; a later call replaces the earlier source.
     */
    private GlnkDataSource source = null;

    public GlnkChannel(DataChannel channel) {
        this.channel = channel;
    }

    public void setGlnkSource(GlnkDataSource source) {
        this.source = source;
    }
}
