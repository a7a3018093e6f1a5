/*
 * Tests the cloud listing and playback classes against files in a temporary folder that the
 * glnk.stub.cloud property points at. Each test starts from four files under gid1 with set
 * modification times: 70000 zero bytes nine hours before DEC_1_0800, 30 twenty-byte units at it, 7
 * bytes an hour after, and a 5-byte picture 3900 s after. The tests cover GlnkCloud's time-range
 * list, QiniuCloudDataSource playback through GlnkPlayer, GlnkAliOSSMgr's paged lists and the
 * AliOSSSource and AliOSSConfigSource4 streams, each recording callbacks as strings in calls.
 */
package glnk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import glnk.media.EventLog;
import glnk.media.GlnkPlayer;
import glnk.media.QiniuCloudDataSource;
import glnk.media.ViewRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final long DEC_1_0800 = 1796112000L; // 2026-12-01 08:00:00 UTC

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    byte[] units;

    private void file(String name, byte[] data, long time) throws Exception {
        File f = new File(tmp.getRoot(), "gid1/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // Times are kept in seconds; setLastModified takes milliseconds.
        f.setLastModified(time * 1000);
    }

    @Before
    public void cloud() throws Exception {
        System.setProperty("glnk.stub.cloud", tmp.getRoot().getPath());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            // Each unit is 20 bytes, and only the two bytes built from i differ between units, so
            // 30 units make 600 bytes.
            b.write(new byte[] {0, 0, 0, 1, 'G', 'L', 'N', 'K', 0, 16, 0, 9, 0, 0, 0, (byte) i, 0, 0, 0, (byte) (i * 4)});
        }
        units = b.toByteArray();
        file("20261130_2300.mp4", new byte[70000], DEC_1_0800 - 9 * 3600);
        file("20261201_0800.mp4", units, DEC_1_0800);
        file("20261201_0900.mp4", new byte[7], DEC_1_0800 + 3600);
        file("20261201_0905.jpg", new byte[5], DEC_1_0800 + 3900);
    }

    @Test
    public void glnkCloudListsTheFilesInTheTimeRange() {
        GlnkCloud cloud = new GlnkCloud(new CloudFileListListener() {
            @Override
            public void onResponse(String gid, int result, int listSize) {
                calls.add(gid + " " + result + " " + listSize);
            }

            @Override
            public void onListItem(String name, String hash, int size, String mime, int time) {
                calls.add(name + " " + hash.length() + " " + size + " " + mime + " " + time);
            }
        });
        cloud.setBeginTime(2026, 12, 1, 0, 0, 0);
        cloud.setEndTime(2026, 12, 1, 9, 1, 0);
        assertEquals(0, cloud.requestList("gid1", 0, 0));
        // Only the two video files inside the range are listed, each with a 16-character hash, its
        // byte size, mime type and modification time in seconds; 600 is the units file's 30 × 20
        // bytes.
        assertEquals("[gid1 0 2, 20261201_0800.mp4 16 600 video/mp4 " + DEC_1_0800
                + ", 20261201_0900.mp4 16 7 video/mp4 " + (DEC_1_0800 + 3600) + "]", calls.toString());
        calls.clear();
        // An unknown gid returns -1 and still reports through onResponse with zero items.
        assertEquals(-1, cloud.requestList("nobody", 0, 0));
        assertEquals("[nobody -1 0]", calls.toString());
        cloud.stopRequestList();
        cloud.release();
    }

    @Test
    public void aQiniuCloudFilePlaysThroughThePlayer() {
        GlnkCloud cloud = new GlnkCloud(null);
        AtomicInteger frames = new AtomicInteger();
        ViewRenderer renderer = new ViewRenderer(RuntimeEnvironment.getApplication()) {
            @Override
            public void drawData(byte[] data, int width, int height) {
                frames.incrementAndGet();
                super.drawData(data, width, height);
            }
        };
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        QiniuCloudDataSource source = new QiniuCloudDataSource(cloud);
        source.setQiniuCloudDataSourceListener((s, ioError) -> calls.add("ends " + ioError));
        player.setDataSource(source);
        player.start();
        // The length passed is the units file's real size, 600 bytes.
        assertEquals(0, source.setMetaData("gid1", "20261201_0800.mp4", "", units.length));
        assertEquals(0, source.request(40));
        EventLog.await(() -> !calls.isEmpty());
        assertEquals("[ends 0]", calls.toString());
        // A complete read ends with a second argument of 0, and 20 frames reach drawData.
        assertEquals(20, frames.get());

        source.setMetaData("gid1", "missing.mp4", "", 0);
        source.request(0);
        EventLog.await(() -> calls.size() == 2);
        // A missing file ends with the flag set to 1.
        assertEquals("ends 1", calls.get(1));
        player.release();
        cloud.release();
    }

    @Test
    public void aliOssFileListsComeInPages() {
        GlnkAliOSSMgr mgr = new GlnkAliOSSMgr(new AliOSSMgrCb() {
            @Override
            public void onFileListResp(int result, int listSize, String msg) {
                calls.add(result + " " + listSize);
            }

            @Override
            public void onFileListItem(String fileName, int fileSize) {
                calls.add(fileName);
            }
        });
        // A page size of 1 gives one file per response; the third call finds no more and reports 0
        // items.
        mgr.requestFileList("comid", "gid1", "20261201", 1);
        mgr.nextList();
        mgr.nextList();
        assertEquals("[0 1, 20261201_0800.mp4, 0 1, 20261201_0900.mp4, 0 0]", calls.toString());
        calls.clear();
        // With a null day all three video files are listed; after setGetPicFlag(1) only the
        // picture is.
        mgr.requestFileList(null, "gid1", null, 10);
        mgr.setGetPicFlag(1);
        mgr.requestFileList("comid", "gid1", "", 10);
        assertEquals(-1, mgr.requestFileList("comid", "nobody", "", 10));
        assertEquals("[0 3, 20261130_2300.mp4, 20261201_0800.mp4, 20261201_0900.mp4, 0 1, 20261201_0905.jpg, -1 0]",
                calls.toString());
        mgr.stopFileListReq();
        // After stopFileListReq there is no list left to page through.
        assertEquals(-1, mgr.nextList());
        mgr.release();
    }

    private AliOSSSourceCB recorder() {
        return new AliOSSSourceCB() {
            @Override public void onDataRate(int bps) { calls.add("rate " + bps); }
            @Override public void onAVStreamFormat(byte[] data) { calls.add("format"); }
            @Override public void onVideoData(byte[] data, int frameno, int rts, int isIframe) { calls.add("video " + data.length + " " + rts + " " + isIframe); }
            @Override public void onFileLength(int len) { calls.add("length " + len); }
            // Data over 1000 bytes is logged by length and shorter data as text, so the day index
            // can be compared whole.
            @Override public void onFileData(byte[] data) { calls.add("data " + (data.length > 1000 ? data.length : new String(data))); }
            @Override public void onEnds(int result) { calls.add("ends " + result); }
        };
    }

    @Test
    public void aliOssSourcesDeliverFilesUnitsAndTheDayIndex() {
        AliOSSSource raw = new AliOSSSource(recorder());
        raw.setMetaData("comid", "gid1", "20261130_2300.mp4", true);
        assertEquals(0, raw.start());
        EventLog.await(() -> calls.contains("ends 0"));
        // The 70000-byte file arrives as 65536 and then 4464 bytes, and the reported rate equals
        // the file size.
        assertEquals("[length 70000, data 65536, data 4464, rate 70000, ends 0]", calls.toString());
        raw.stop();

        calls.clear();
        AliOSSSource video = new AliOSSSource(recorder());
        video.setMetaData("comid", "gid1", "20261201_0800.mp4", false);
        assertEquals(-1, video.setPicBegTime(null));
        video.start();
        EventLog.await(() -> calls.contains("ends 0"));
        // Unit mode sends one format call, then one video call per 20-byte unit, the first marked
        // as an I-frame and the second with rts 4. The rate of 600 follows at index 31, after the
        // 30 video calls.
        assertEquals("format", calls.get(0));
        assertEquals("video 20 0 1", calls.get(1));
        assertEquals("video 20 4 0", calls.get(2));
        assertEquals(30, calls.stream().filter(c -> c.startsWith("video")).count());
        assertEquals("rate 600", calls.get(31));
        video.stop();

        calls.clear();
        AliOSSConfigSource4 index = new AliOSSConfigSource4(recorder());
        index.setMetaData("gid1", 0, "20261201", 0);
        index.start();
        EventLog.await(() -> calls.contains("ends 0"));
        // The index is one text block listing each of the day's files, the picture included, as a
        // name and size per line.
        assertEquals("data 20261201_0800.mp4 600\n20261201_0900.mp4 7\n20261201_0905.jpg 5\n", calls.get(0));
        index.stop();

        calls.clear();
        AliOSSSource missing = new AliOSSSource(recorder());
        missing.setMetaData("comid", "gid1", "nothing.mp4", true);
        missing.start();
        // A missing file ends with -1.
        EventLog.await(() -> calls.contains("ends -1"));
        missing.stop();
    }
}
