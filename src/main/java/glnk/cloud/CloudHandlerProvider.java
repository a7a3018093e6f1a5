/*
 * Lets subclasses outside glnk.cloud read GlnkCloud's package-private native cloud handle.
 */
package glnk.cloud;

public class CloudHandlerProvider
{
    protected final long provide(GlnkCloud glnk_cloud)
    {
        return glnk_cloud.getCloudHandler();
    }
}
