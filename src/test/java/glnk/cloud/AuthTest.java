/*
 * Tests the storage-auth requests against an HTTPS server process that the JVM reaches as its
 * proxy. requestStAuthReg and requestStAuthPwdChange return the server's code as a string, and
 * CloudAuthMgr's loop is followed through the main looper's scheduled tasks. Pointing
 * https.proxyPort at a port with no listener turns any request into a connection failure. A
 * recording GlnkClient is put into the singleton slot by reflection so the device list the loop
 * delivers can be checked.
 */
package glnk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import glnk.client.GlnkClient;
import glnk.media.EventLog;
import glnk.utils.Presenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs stubs/AuthServer.java and reaches it over HTTPS as the JVM's proxy, trusting its key. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    static Process server;
    static String port;

    static String freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        String store = Files.createTempDirectory("auth").resolve("auth.p12").toString();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AuthServer.java", port, store)
                .redirectErrorStream(true).start();
        // Blocks until the server process prints its first line, so no request is sent earlier.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "authserver");
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void registerAndChangePassword() throws Exception {
        System.setProperty("https.proxyPort", port);
        assertEquals("1", Presenter.requestStAuthReg("comid=c1&username=ann&passwd=p1&gid=g1"));
        // Repeating the same registration yields "6" instead of "1", and another gid under the
        // same user with a different password yields "5".
        assertEquals("6", Presenter.requestStAuthReg("comid=c1&username=ann&passwd=p1&gid=g1"));
        assertEquals("5", Presenter.requestStAuthReg("comid=c1&username=ann&passwd=other&gid=g2"));
        // A form with no passwd or gid yields "3".
        assertEquals("3", Presenter.requestStAuthReg("comid=c1&username=ann"));
        assertEquals("1", Presenter.requestStAuthPwdChange("comid=c1&username=ann&passwd=p1&newpasswd=p2"));
        assertEquals("6", Presenter.requestStAuthPwdChange("comid=c1&username=ann&passwd=p1&newpasswd=p3"));
        assertEquals("5", Presenter.requestStAuthPwdChange("comid=c1&username=bob&passwd=p1&newpasswd=p3"));
        System.setProperty("https.proxyPort", freePort());
        // With no listener at the proxy port the call fails and yields an empty string rather than
        // null.
        assertEquals("", Presenter.requestStAuthReg("comid=c1&username=ann&passwd=p2&gid=g3"));
    }

    static long nextRetry() {
        // Robolectric reports a next task time of zero when nothing is scheduled, so this plus
        // uptime equals 0 exactly when the main looper has no pending task.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void theAuthLoopReachesTheDeviceListAndRetriesOnFailure() throws Exception {
        List<String> devices = Collections.synchronizedList(new ArrayList<>());
        Field instance = GlnkClient.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The subclass still calls the native method, so only the recording is added.
        instance.set(null, new GlnkClient() {
            @Override
            public void setStAuthDevInfo(String gid, String status, String vas) {
                devices.add(gid + " " + status + " " + vas);
                super.setStAuthDevInfo(gid, status, vas);
            }
        });
        System.setProperty("https.proxyPort", port);
        Presenter.requestStAuthReg("comid=c2&username=cat&passwd=pw&gid=g7");
        Presenter.requestStAuthReg("comid=c2&username=cat&passwd=pw&gid=g8");
        String form = "comid=c2&username=cat&passwd=pw";
        CloudAuthMgr mgr = new CloudAuthMgr();

        // Client type 9 schedules nothing, while CLOUD_CLIENT_GENERAL starts the loop on the main
        // looper.
        mgr.setAccountInfo("c2", "cat", "pw", form, 9);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        mgr.setAccountInfo("c2", "cat", "pw", form, CloudAuthMgr.CLOUD_CLIENT_GENERAL);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        EventLog.await(() -> devices.size() == 2);
        assertEquals("[g7 1 1, g8 1 1]", devices.toString());
        // Once the device list has arrived, the same account again leaves nothing scheduled.
        mgr.setAccountInfo("c2", "cat", "pw", form, CloudAuthMgr.CLOUD_CLIENT_GENERAL);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(0, nextRetry() + SystemClock.uptimeMillis());

        // A wrong password leads to a retry 20000 ms out; the failed connection after it leads to
        // one 2000 ms out.
        mgr.setAccountInfo("c2", "cat", "wrong", "comid=c2&username=cat&passwd=wrong");
        EventLog.await(() -> nextRetry() == 20000);
        System.setProperty("https.proxyPort", freePort());
        mgr.setAccountInfo("c2", "cat", "pw", form);
        EventLog.await(() -> nextRetry() == 2000);

        // After stop nothing is pending, and an account set afterwards schedules nothing.
        mgr.stop();
        assertEquals(0, nextRetry() + SystemClock.uptimeMillis());
        mgr.setAccountInfo("c2", "dog", "pw", form);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // Empties the slot so a later getInstance builds a plain client.
        instance.set(null, null);
    }
}
