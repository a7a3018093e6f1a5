/*
 * Checks video played back through GlnkPlayer. In turn it records a live stream and plays the
 * file, seeks and pauses in a hand-built unit file, reads a raw Annex B file with H26xFileSource,
 * and plays camera recordings through GlnkDataSource and GlnkVodDataSource. Each test builds its
 * player with the player helper, then compares frames drawn with playback events in an EventLog.
 * Recorded files are treated as runs of 20-byte units, one per drawn frame, so frame counts follow
 * from file lengths.
 */
package glnk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import glnk.client.GlnkClient;
import glnk.client.RecPlayCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A renderer that counts the frames that reach it. */
    static class CountingRenderer extends ViewRenderer {
        final AtomicInteger frames = new AtomicInteger();

        CountingRenderer() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Counts each drawData call before passing it on unchanged, so frames drawn can be
         * compared with events logged.
         */
        @Override
        public void drawData(byte[] data, int width, int height) {
            frames.incrementAndGet();
            super.drawData(data, width, height);
        }
    }

    /**
     * Sets the display and the source and calls prepare but not start; the local-file tests play
     * without start.
     */
    private static GlnkPlayer player(BaseDataSource source, CountingRenderer renderer) {
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        player.setDataSource(source);
        player.prepare();
        return player;
    }

    @Test
    public void aRecordingMadeDuringLiveViewPlaysBackFrameByFrame() throws Exception {
        File file = new File(tmp.getRoot(), "rec.h264");
        GlnkDataSource live = new GlnkDataSource(GlnkClient.getInstance());
        EventLog liveLog = new EventLog();
        live.setGlnkDataSourceListener(liveLog);
        live.setMetaData("gid", "admin", "secret", 0, 1, 0);
        GlnkPlayer livePlayer = player(live, new CountingRenderer());
        livePlayer.start();
        livePlayer.startStream(0, 1, 0);
        liveLog.await("onPermision");
        // A path inside a missing folder makes startRecordVideo return -1 and leaves recording
        // off; the H264 call after it must still work.
        assertEquals(-1, live.startRecordVideo(GlnkDataSource.REC_MP4, tmp.getRoot() + "/no/such/dir/rec.mp4"));
        assertFalse(live.isRecordingVideo());
        assertEquals(0, live.startRecordVideo(GlnkDataSource.REC_H264, file.getPath()));
        assertTrue(live.isRecordingVideo());
        Thread.sleep(500);
        live.stopRecordVideo();
        assertFalse(live.isRecordingVideo());
        livePlayer.stopStream();
        livePlayer.release();
        // The file is read as 20-byte units, e.g. 2000 bytes give 100 units, and each unit must
        // produce one playing-stamp event and one drawn frame on playback.
        int units = (int) (file.length() / 20);
        assertTrue(units > 5);

        GlnkDataSource events = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        events.setGlnkDataSourceListener(log);
        CountingRenderer renderer = new CountingRenderer();
        GlnkPlayer player = player(events, renderer);
        // Speed is raised before LocalFilePlay, and this source never gets setMetaData, which
        // local playback does not need.
        player.setCtrlToJni(RecPlayCtrl.Play_Ctrl_Plus, 4);
        player.LocalFilePlay(file.getPath());
        // The open response carries 0 for success followed by 25; a missing file gives -1 with the
        // same 25.
        assertEquals("onLocalFileOpenResp 0 25", log.await("onLocalFileOpenResp"));
        log.await("onLocalFileEOF");
        assertEquals(units, log.count("onLocalFilePlayingStamp"));
        assertEquals(units, renderer.frames.get());
        assertEquals(160, player.getVideoWidth());
        assertEquals(90, player.getVideoHeight());
        player.LocalFileStop();
        player.release();
    }

    @Test
    public void localFileSeekPauseAndAMissingFile() throws Exception {
        ByteArrayOutputStream units = new ByteArrayOutputStream();
        for (int i = 0; i < 100; i++) {
            // Each unit is 20 bytes: a four-byte start code, GLNK, four fixed bytes, i as a
            // big-endian int, then i * 100 the same way, e.g. i = 99 ends in 0, 0, 0x26, 0xac for
            // 9900.
            units.write(new byte[] {0, 0, 0, 1, 'G', 'L', 'N', 'K', 0, 16, 0, 9, 0, 0, 0, (byte) i, 0, 0, (byte) (i * 100 >> 8), (byte) (i * 100)});
        }
        File file = tmp.newFile("units.h264");
        Files.write(file.toPath(), units.toByteArray());
        GlnkDataSource events = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        events.setGlnkDataSourceListener(log);
        CountingRenderer renderer = new CountingRenderer();
        GlnkPlayer player = player(events, renderer);
        // Mode 2 metadata is what lets pause and resume return 0 here.
        events.setMetaData("gid", "admin", "secret", 0, 2, 0);
        player.LocalFilePlay(file.getPath());
        log.await("onLocalFilePlayingStamp");
        assertEquals(0, player.pause());
        // Seeking while paused must draw nothing more: the count taken after 100 ms must not
        // change over the next 200 ms.
        player.LocalFileSeekto(9000);
        Thread.sleep(100);
        int drawn = renderer.frames.get();
        Thread.sleep(200);
        assertEquals(drawn, renderer.frames.get());
        assertEquals(0, player.resume());
        player.setCtrlToJni(RecPlayCtrl.Play_Ctrl_Plus, 4);
        log.await("onLocalFileEOF");
        // The last unit's stamp is 99 * 100 = 9900, and from the seek to 9000 units 90 to 99 play,
        // 10 more frames.
        assertEquals(9900, player.getCurrentPosition());
        assertEquals(drawn + 10, renderer.frames.get());
        player.LocalFileStop();

        player.LocalFilePlay(tmp.getRoot() + "/missing.h264");
        assertEquals("onLocalFileOpenResp -1 25", log.await("onLocalFileOpenResp -1"));
        player.release();
    }

    @Test
    public void anAnnexBFilePlaysOneFrameAUnit() throws Exception {
        File file = tmp.newFile("real.h264");
        // Five start codes, four-byte 0,0,0,1 or three-byte 0,0,1, split these bytes into five
        // units; the 0,0,3 run inside the third unit is not one, so five frames are expected.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 1, 0x68, (byte) 0xce,
                0, 0, 0, 1, 0x65, (byte) 0x88, 0, 0, 3, 1, 0, 0, 1, 0x41, (byte) 0x9a, 0, 0, 1, 0x41, 0x10});
        CountingRenderer renderer = new CountingRenderer();
        H26xFileSource source = new H26xFileSource(file.getPath(), 0);
        GlnkPlayer player = player(source, renderer);
        player.start();
        EventLog.await(() -> renderer.frames.get() == 5);
        // After the fifth frame, the pause checks that no further frames are drawn.
        Thread.sleep(200);
        assertEquals(5, renderer.frames.get());
        assertEquals(320, player.getVideoWidth());
        player.stop();
        // A second release is expected not to throw.
        source.release();
        source.release();
        player.release();
    }

    @Test
    public void cameraRecordingsPlayThroughBothSources() throws Exception {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        EventLog log = new EventLog();
        source.setGlnkDataSourceListener(log);
        // Before setMetaData the remote-file calls return -1, and the record version is -1 as
        // well.
        assertEquals(-1, source.remoteFileRequest("20261201080000"));
        assertEquals(-1, source.getDevRecVersion());
        source.setMetaData("gid", "admin", "secret", 0, 2, 0);
        CountingRenderer renderer = new CountingRenderer();
        GlnkPlayer player = player(source, renderer);
        player.start();
        player.speed(4);
        // remoteFileRequest2 takes its time as six numbers instead of the digit string
        // remoteFileRequest uses; the reply is 2 0 1, and the recording gives 50 frames, record
        // version 2 and duration 2.
        assertEquals(0, source.remoteFileRequest2(2026, 12, 1, 8, 0, 0));
        assertEquals("onRemoteFileResp 2 0 1", log.await("onRemoteFileResp"));
        log.await("onRemoteFileEOF");
        assertEquals(50, renderer.frames.get());
        assertEquals(2, source.getDevRecVersion());
        assertEquals(2, player.getDuration());

        assertEquals(0, source.remoteFileRequest("20261201080000"));
        // seekTo(1) skips part of the second play, so the total stays below the 100 frames that
        // two full plays would draw.
        player.seekTo(1);
        EventLog.await(() -> log.count("onRemoteFileEOF") == 2);
        assertTrue(renderer.frames.get() < 100);
        player.release();

        GlnkVodDataSource vod = new GlnkVodDataSource(GlnkClient.getInstance());
        EventLog vodLog = new EventLog();
        vod.setGlnkDataSourceListener(vodLog);
        File file = tmp.newFile("vod.h264");
        assertEquals(0, vod.setMetaData("gid", "admin", "secret", 0, 2, 0));
        // Recording starts before the remote request, so all 50 units of 20 bytes reach the file,
        // 1000 bytes in all.
        assertEquals(0, vod.startRecordVideo(GlnkVodDataSource.REC_H264, file.getPath()));
        assertEquals(0, vod.remoteFileRequest("rec_0800.mp4"));
        assertEquals("onRemoteFileResp 2 0 1", vodLog.await("onRemoteFileResp"));
        vodLog.await("onRemoteFileEOF");
        vod.stopRecordVideo();
        assertEquals(50 * 20, file.length());
        assertNotNull(vod.getDeviceInfo());
        vod.release();
        // Releasing a second time is expected not to throw.
        vod.release();
    }
}
