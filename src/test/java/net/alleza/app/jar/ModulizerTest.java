/*
 * Drives the Modulizer with callbacks that set a started or a stopped flag. The first test starts
 * the real modules on a temporary data dir and a free port. It finds the device by an SSDP search
 * on lan0, reads its description and presentation page, and after shutdown checks the port is
 * closed. The second test makes the data dir a plain file so core fails, then checks that web
 * never listened.
 */
package net.alleza.app.jar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the real modules. Runs inside the private network namespace only, where jupnp is bound
 * to lan0.
 */
@Tag("lan")
class ModulizerTest {

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * The first callback runs when all modules have started, the second when they stop.
     */
    private final Modulizer modulizer = new Modulizer(() -> started.set(true), () -> stopped.set(true));

    @AfterEach
    void restore() {
        System.clearProperty("lm.dir.data");
        System.clearProperty("lm.web.port");
    }

    @Test
    void modulesServeThePageAndAnnounceIt(@TempDir Path tmp) throws Exception {
        Path data = tmp.resolve("data");
        System.setProperty("lm.dir.data", data.toString());
        // Port 0 lets the server pick one, so the test learns the real port only from the
        // announcement.
        System.setProperty("lm.web.port", "0");
        modulizer.start();
        String presentation = null;
        try {
            assertTrue(started.get());
            assertTrue(Files.isDirectory(data));
            // SSDP is UDP and the UPnP HTTP server starts in the background: a few tries.
            for (int i = 0; i < 10 && presentation == null; i++) {
                try {
                    // The LOCATION header of the first search reply points at the device
                    // description.
                    String description = get(new URL(find(search(), "LOCATION: *(\\S+)")));
                    assertTrue(description.contains("<friendlyName>AlleZa Server</friendlyName>"), description);
                    presentation = find(description, "<presentationURL>(.+?)</presentationURL>");
                } catch (IOException e) {
                    Thread.sleep(500);
                }
            }
            // The presentation host must be the address the search reached on lan0, not the
            // loopback that the server's own URI names.
            assertTrue(presentation.startsWith("http://10.99.0.1:"), presentation);
            assertTrue(get(new URL(presentation)).contains("<title>AlleZa Server</title>"));
        } finally {
            modulizer.shutdown();
        }
        assertTrue(stopped.get());
        URL page = new URL(presentation);
        // After shutdown nothing listens on the announced port.
        assertThrows(ConnectException.class, () -> new Socket(page.getHost(), page.getPort()).close());
    }

    @Test
    void failedCoreStopsBeforeWeb(@TempDir Path tmp) throws Exception {
        // A plain file where the data dir should be makes the datastore creation fail in core.
        System.setProperty("lm.dir.data", Files.createFile(tmp.resolve("plain")).toString());
        int port;
        // A free port is taken and released at once, so a refused connection shows that web never
        // bound it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("lm.web.port", String.valueOf(port));
        modulizer.start();
        // The start callback is skipped and the stop callback runs, so the failure is reported as
        // a stop.
        assertFalse(started.get());
        assertTrue(stopped.get());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    private static String search() throws IOException {
        // The search asks for root devices only. MX 1 tells devices to answer within one second.
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (MulticastSocket socket = new MulticastSocket()) {
            // Searching on lan0 reaches the interface jupnp is bound to.
            socket.setNetworkInterface(NetworkInterface.getByName("lan0"));
            // After two seconds receive throws SocketTimeoutException, an IOException, which the
            // retry loop catches.
            socket.setSoTimeout(2000);
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            // Any reply past 2048 bytes is cut off.
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
        }
    }

    private static String get(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String text, String regex) throws IOException {
        // Case is ignored because SSDP header names may come in any case.
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        // A missing match is thrown as IOException so the caller's retry loop counts it as a
        // failed try.
        if (!m.find()) throw new IOException("No " + regex + " in " + text);
        return m.group(1);
    }
}
