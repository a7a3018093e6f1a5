/*
 * Records listener events as strings in arrival order, for tests to search by prefix with find,
 * count and await. The static await drives Robolectric's main looper itself, so events posted
 * there are logged on the calling test thread.
 */
package glnk.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a data source listener that logs each event as "name arg...", and a wait that runs
 * the main looper, where the events arrive, at least once.
 */
public class EventLog implements GlnkDataSourceListener {
    public final List<String> events = new ArrayList<>();

    public static void await(BooleanSupplier condition) {
        // The overall cap is 10 s; past it the assertion fails with "timed out" instead of looping
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task due on the main looper before each check, so events posted since the
            // last pass are logged before the condition reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short pause lets background threads post more work between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for an event that starts with the prefix and returns it. */
    public String await(String prefix) {
        // Searches twice because the lambda only reports whether a match exists; both searches
        // return the first match in log order.
        await(() -> find(prefix) != null);
        return find(prefix);
    }

    public String find(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        return null;
    }

    public int count(String prefix) {
        int n = 0;
        for (String e : events) {
            // Counts every matching event, not just the first.
            n += e.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private void log(String name, Object... args) {
        StringBuilder b = new StringBuilder(name);
        for (Object a : args) {
            // Each argument is appended after a space in its string form, so onDataRate(512)
            // becomes "onDataRate 512".
            b.append(' ').append(a);
        }
        events.add(b.toString());
    }

    @Override public void onConnecting() { log("onConnecting"); }
    @Override public void onConnected(int mode, String ip, int port) { log("onConnected", mode, ip, port); }
    @Override public void onDisconnected(int errcode) { log("onDisconnected", errcode); }
    @Override public void onModeChanged(int mode, String ip, int port) { log("onModeChanged", mode, ip, port); }
    @Override public void onAuthorized(int result) { log("onAuthorized", result); }
    @Override public void onPermision(int permision) { log("onPermision", permision); }
    @Override public void onDataRate(int bytesPerSecond) { log("onDataRate", bytesPerSecond); }
    @Override public void onReConnecting() { log("onReConnecting"); }
    @Override public void onEndOfFileCtrl(int result) { log("onEndOfFileCtrl", result); }
    @Override public void onTalkingResp(int result) { log("onTalkingResp", result); }
    /**
     * Byte payloads are left out of the log; only the device id is kept here.
     */
    @Override public void onIOCtrl(int devId, byte[] data) { log("onIOCtrl", devId); }
    @Override public void onIOCtrlByManu(byte[] data) { log("onIOCtrlByManu"); }
    @Override public void onRemoteFileResp(int version, int result, int filetype) { log("onRemoteFileResp", version, result, filetype); }
    @Override public void onRemoteFileEOF() { log("onRemoteFileEOF"); }
    @Override public void onLocalFileOpenResp(int result, int rate) { log("onLocalFileOpenResp", result, rate); }
    @Override public void onLocalFilePlayingStamp(int timestamp) { log("onLocalFilePlayingStamp", timestamp); }
    @Override public void onLocalFileEOF() { log("onLocalFileEOF"); }
    @Override public void onOpenVideoProcess(int process) { log("onOpenVideoProcess", process); }
    @Override public void onVideoFrameRate(int rate) { log("onVideoFrameRate", rate); }
    @Override public void onAppVideoFrameRate(int rate) { log("onAppVideoFrameRate", rate); }
    @Override public void onJsonDataRsp(byte[] data) { log("onJsonDataRsp"); }
}
