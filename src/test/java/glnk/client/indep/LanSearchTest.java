/*
 * Tests LAN search against a device process started once for the class. Each test points the
 * search at a port through the glnk.stub.lan.port property, starts it, waits on a latch that
 * onSearchFinish releases, then checks what onSearched and onSearched2 recorded. JUnit builds a
 * fresh instance per test, so found and finished start empty for each test while the device
 * process is shared.
 */
package glnk.client.indep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import glnk.client.OnLanSearchListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs stubs/LanDevice.java as the camera that answers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
    static Process device;
    static int port;
    final List<String> found = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);

    /**
     * Port 0 asks the system for an unused UDP port; the socket is closed on return so the number
     * can be handed on.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        port = freePort();
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LanDevice.java", "cam-42", "" + port)
                .redirectErrorStream(true).start();
        // Blocks until the device process writes its first line of output, so no test searches
        // before then.
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
        // Cleared so later test classes do not inherit the search port.
        System.clearProperty("glnk.stub.lan.port");
    }

    private LanSearchIndep search(int lanPort) {
        System.setProperty("glnk.stub.lan.port", "" + lanPort);
        return new LanSearchIndep(RuntimeEnvironment.getApplication(), new OnLanSearchListener() {
            @Override
            public void onSearched(String gid, String ip) {
                found.add(gid + " " + ip);
            }

            @Override
            public void onSearched2(String gid, String ip) {
                found.add("2 " + gid);
            }

            @Override
            public void onSearchFinish() {
                finished.countDown();
            }
        });
    }

    @Test
    public void aSearchFindsTheCameraOnceAndFinishes() throws Exception {
        LanSearchIndep lan = search(port);
        assertEquals(0, lan.start(800, 100));
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // Exactly one entry: the camera is reported once through onSearched and never through
        // onSearched2, whose entries would start with "2 ".
        assertEquals("[cam-42 127.0.0.1]", found.toString());
        lan.release();
    }

    @Test
    public void aSearchWithNoCameraFinishesEmpty() throws Exception {
        // A freshly fetched free port has nothing answering on it, so the search finishes with no
        // results.
        LanSearchIndep lan = search(freePort());
        assertEquals(0, lan.start(300, 100));
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertTrue(found.isEmpty());
        lan.release();
    }

    @Test
    public void stopEndsASearchEarly() throws Exception {
        LanSearchIndep lan = search(port);
        long start = System.currentTimeMillis();
        assertEquals(0, lan.start(20000, 100));
        Thread.sleep(300);
        lan.stop();
        assertTrue(finished.await(1, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(1, found.size());
        lan.release();
        // The second release checks that releasing again does not throw.
        lan.release();
    }
}
