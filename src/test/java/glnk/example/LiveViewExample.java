/*
 * Plays a live stream end to end as an app does. The source gets the device's identity and
 * credentials, the player gets the renderer and the source, then prepare, start and startStream
 * run in that order. After three seconds the stream is stopped and the test waits for
 * onDisconnected, then prints each logged event and the frame size.
 */
package glnk.example;

import glnk.client.GlnkClient;
import glnk.media.EventLog;
import glnk.media.GlnkDataSource;
import glnk.media.GlnkPlayer;
import glnk.media.ViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a live view of the stand-in camera for three seconds, as an app runs it.
 * Run it with: mvn -B test -Dtest=LiveViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewExample {

    @Test
    public void liveView() {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        source.setGlnkDataSourceListener(log);
        source.setMetaData("example-gid", "admin", "admin", 0, 0, 1);

        ViewRenderer renderer = new ViewRenderer(RuntimeEnvironment.getApplication());
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        player.setDataSource(source);
        player.prepare();
        player.start();
        player.startStream(0, 0, 1);

        long end = System.currentTimeMillis() + 3000;
        // Idles the main looper throughout, so source events reach the log while the stream runs.
        EventLog.await(() -> System.currentTimeMillis() >= end);

        player.stopStream();
        log.await("onDisconnected");
        int drawn = 0;
        for (String event : log.events) {
            System.out.println("event: " + event);
            if (event.startsWith("onAppVideoFrameRate")) {
                // Each onAppVideoFrameRate event carries one rate value, and their sum is printed
                // as the frames drawn.
                drawn += Integer.parseInt(event.split(" ")[1]);
            }
        }
        System.out.println("frame size: " + player.getVideoWidth() + "x" + player.getVideoHeight());
        System.out.println("frames drawn: " + drawn);
        player.stop();
        player.release();
    }
}
