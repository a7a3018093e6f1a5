/*
 * Stand-in for a camera on the LAN, which can't be had here: it answers each LAN-search probe
 * that reaches 127.0.0.1:PORT with its gid.
 *
 * Run: java stubs/LanDevice.java GID [PORT]
 * PORT is 18600 unless given: the port that libglnk's stand-in probes unless the system property
 * glnk.stub.lan.port names another.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class LanDevice {
    public static void main(String[] args) throws Exception {
        byte[] gid = args[0].getBytes(StandardCharsets.UTF_8);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18600;
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("LanDevice " + args[0] + " listening on 127.0.0.1:" + port);
            byte[] buf = new byte[256];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                if ("GLNK-SEARCH".equals(new String(buf, 0, probe.getLength(), StandardCharsets.UTF_8))) {
                    socket.send(new DatagramPacket(gid, gid.length, probe.getSocketAddress()));
                }
            }
        }
    }
}
