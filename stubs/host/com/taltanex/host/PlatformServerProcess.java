/*
 * Host side of the platform API stand-in: runs stubs/platform/PlatformServer.java as its own
 * process on 127.0.0.1:443 with the certificate the build made, and reads what it holds.
 */
package com.taltanex.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class PlatformServerProcess implements AutoCloseable {
    private final Process process;

    private PlatformServerProcess(Process process) {
        this.process = process;
    }

    /** Starts the stand-in with the given settings file and waits until it accepts connections. */
    public static PlatformServerProcess start(File settings) throws IOException, InterruptedException {
        File dir = new File(System.getProperty("platform.stub.dir", "target/platform-stub"));
        String java = System.getProperty("java.home") + "/bin/java";
        Process process = new ProcessBuilder(java, "stubs/platform/PlatformServer.java",
                new File(dir, "server.p12").getPath(), settings.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log"))
                .start();
        for (int attempt = 0; attempt < 200; attempt++) {
            if (!process.isAlive()) {
                throw new IOException("platform stand-in stopped; see " + new File(dir, "server.log"));
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return new PlatformServerProcess(process);
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IOException("platform stand-in did not start");
    }

    /** What the server holds, as JSON: registrations, consents, events, heartbeats, diagnostics. */
    public static String state() throws IOException {
        try (InputStream input = new URL("https://platform.example/admin/state").openStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
