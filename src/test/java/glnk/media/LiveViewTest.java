/*
 * Drives GlnkDataSource, GlnkPlayer and ViewRenderer together. It checks the events a source
 * reports to an EventLog listener and the return codes of calls made in the wrong state. A source
 * gets connection data from setMetaData or setMetaData2 and is attached to a player that has a
 * renderer. Then prepare, start and startStream bring frames to the renderer and events to the
 * log, and stopStream, stop and release take this down again. RecordingPlayer shows which player
 * calls a source makes.
 */
package glnk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import glnk.client.GlnkClient;
import glnk.client.RecPlayCtrl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Test
    public void liveViewBringsTheCameraEventsAndFramesToTheApp() {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        source.setGlnkDataSourceListener(log);
        // setMetaData returns 0 when it accepts the data, and its last three arguments are
        // repeated in startStream below.
        assertEquals(0, source.setMetaData("gid-1", "admin", "secret", 0, 0, 1));
        ViewRenderer renderer = new ViewRenderer(RuntimeEnvironment.getApplication());
        int[] size = new int[2];
        // The size listener keeps the last width and height it receives, which are checked against
        // 320 x 180 below.
        renderer.setOnVideoSizeChangedListener((r, w, h) -> { size[0] = w; size[1] = h; });
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        player.setDataSource(source);
        player.prepare();
        player.start();
        assertEquals(0, player.startStream(0, 0, 1));

        // await returns the matching event text; its second word is the app frame rate, which must
        // exceed 10.
        String drawn = log.await("onAppVideoFrameRate");
        // Connection events come first and in this fixed order, ahead of the rate events.
        assertEquals("onConnecting", log.events.get(0));
        assertEquals("onConnected 1 127.0.0.1 0", log.events.get(1));
        assertEquals("onAuthorized 1", log.events.get(2));
        assertEquals("onPermision 1", log.events.get(3));
        assertNotNull(log.find("onDataRate"));
        assertNotNull(log.find("onVideoFrameRate"));
        assertTrue(drawn, Integer.parseInt(drawn.split(" ")[1]) > 10);
        assertTrue(player.isPlaying());
        assertEquals(320, player.getVideoWidth());
        assertEquals(180, player.getVideoHeight());
        assertEquals(320, size[0]);
        assertEquals(180, size[1]);
        Bitmap frame = player.getFrame();
        assertEquals(0xff, frame.getPixel(0, 0) >>> 24);
        // The renderer's view is an ImageView and must hold a drawable once a frame has been
        // shown.
        assertNotNull(((ImageView) renderer.getView()).getDrawable());

        // stopStream leads to onDisconnected 0; stop and release follow, and release leaves the
        // player with no data source.
        assertEquals(0, player.stopStream());
        log.await("onDisconnected 0");
        player.stop();
        assertFalse(player.isPlaying());
        player.release();
        assertNull(player.getDataSource());
    }

    /** A player that records the calls a data source makes on it. */
    static class RecordingPlayer extends GlnkPlayer {
        final List<String> calls = new ArrayList<>();

        @Override
        public void setPlayerType(int type) {
            calls.add("type " + type);
            super.setPlayerType(type);
        }

        @Override
        public void setCtrlToJni(RecPlayCtrl ctrl, int value) {
            calls.add(ctrl + " " + value);
            super.setCtrlToJni(ctrl, value);
        }
    }

    @Test
    public void anEmptyPasswordIsRefusedWithNoStream() throws Exception {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        source.setGlnkDataSourceListener(log);
        // The password is null, yet startStream still returns 0; the refusal shows up only as
        // onAuthorized 0 and onPermision 0.
        source.setMetaData2("10.1.2.3", 6001, "admin", null, 0, 1, 2);
        assertEquals(0, source.startStream(0, 1, 2));
        log.await("onPermision");
        // The pause leaves time for any later events, so the exact list below shows that nothing
        // follows the permission event.
        Thread.sleep(1200);
        EventLog.await(() -> true);
        assertEquals("[onConnecting, onConnected 2 10.1.2.3 6001, onAuthorized 0, onPermision 0]", log.events.toString());
        // getDeviceInfo reports, under the key ip, the address given to setMetaData2.
        assertEquals("10.1.2.3", source.getDeviceInfo().get("ip"));
        source.release();
    }

    @Test
    public void dataSourceEventsAndChannelRules() throws Exception {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        source.setGlnkDataSourceListener(log);
        Method post = GlnkDataSource.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // arg1 packs 3 into its upper 16 bits and 5 into its lower 16, and the expected text shows
        // the two reported apart, followed by arg2.
        post.invoke(null, source, 51, (3 << 16) | 5, 1, null);
        assertEquals("onRemoteFileResp 3 5 1", log.await("onRemoteFileResp"));
        // Without setMetaData the source refuses startStream with -1 and has no device info, yet
        // talking can still start.
        assertEquals(-1, source.startStream(0, 0, 0));
        assertNull(source.getDeviceInfo());
        assertEquals(0, source.startTalking());
        assertEquals("onTalkingResp 0", log.await("onTalkingResp"));
        assertTrue(source.isTalking());
        source.release();
        // A call after release is only expected not to throw.
        source.setLongConnFlag(1);

        // A source made with the two-argument constructor and null rejects setMetaData with -4 and
        // both stream calls with -3.
        GlnkDataSource borrowed = new GlnkDataSource(GlnkClient.getInstance(), null);
        assertEquals(-4, borrowed.setMetaData("gid", "admin", "secret", 0, 0, 0));
        assertEquals(-3, borrowed.startStream(0, 0, 0));
        assertEquals(-3, borrowed.stopStream());
        borrowed.setLongConnFlag(1);
    }

    @Test
    public void playerRulesWithoutAndWithASource() {
        RecordingPlayer player = new RecordingPlayer();
        // With no data source the player returns -3 for stream calls and -1 for the others, except
        // setSpeakerMute, which returns 6.
        assertEquals(-3, player.startStream(0, 0, 0));
        assertEquals(-3, player.stopStream());
        assertEquals(-1, player.pause());
        assertEquals(-1, player.resume());
        assertEquals(-1, player.speed(2));
        assertEquals(6, player.setSpeakerMute(true));
        assertEquals(-1, player.setMicrophoneMute(true));
        assertEquals(-1, player.getDuration());

        ViewRenderer renderer = new ViewRenderer(RuntimeEnvironment.getApplication());
        // Once a renderer is set, a second setDisplay on the same player keeps the first one, and
        // another player that takes it throws a RuntimeException.
        player.setDisplay(renderer);
        player.setDisplay(new ViewRenderer(RuntimeEnvironment.getApplication()));
        assertEquals(renderer, player.getDisplay());
        try {
            new GlnkPlayer().setDisplay(renderer);
            throw new AssertionError("a locked renderer was taken");
        } catch (RuntimeException expected) {
        }

        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        source.setMetaData("gid", "admin", "secret", 0, 0, 0);
        player.setDataSource(source);
        // The fifth setMetaData argument decides what the player allows: with 0 pause fails, with
        // 1 resume fails, and with 2 pause, resume and speed succeed even though start was never
        // called.
        assertEquals(-1, player.pause());
        source.setMetaData("gid", "admin", "secret", 0, 1, 0);
        assertEquals(-1, player.resume());
        source.setMetaData("gid", "admin", "secret", 0, 2, 0);
        assertEquals(0, player.pause());
        assertFalse(player.isPlaying());
        assertEquals(0, player.resume());
        // speed splits sign from size: -2 is sent as Play_Ctrl_Minus 2 and 4 as Play_Ctrl_Plus 4,
        // after three setPlayerType calls with 0, 0 and 1.
        assertEquals(0, player.speed(-2));
        assertEquals(0, player.speed(4));
        assertEquals("[type 0, type 0, type 1, Play_Ctrl_Minus 2, Play_Ctrl_Plus 4]", player.calls.toString());
        assertEquals(0, player.setSpeakerMute(true));
        assertTrue(player.isSpeakerMute());
        player.release();
    }
}
