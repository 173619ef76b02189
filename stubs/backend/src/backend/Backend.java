// Stand-in for the app's backend (https://api.backend.example/v2/): launcher for tests.
// Backend.start() runs backend.BackendServer as its own process on 127.0.0.1:443 with the build's
// key (target/backend/keystore.p12) and the shared seed (stubs/backend/seed.json), output to
// target/backend/server.log, and waits until it accepts connections. restart() gives fresh seeded
// data. Paths are relative to the working directory (the repo root when Maven runs the tests).
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Backend {

    /** The port the app's https URLs use. */
    public static final int PORT = 443;
    private static final String HOST = "127.0.0.1";
    private static final long START_TIMEOUT_MS = 60_000;

    /** Robolectric loads this class once per sandbox, so the process is kept JVM-wide for all of them. */
    private static final String PROCESS_KEY = "backend.process";
    private static boolean hookAdded;

    private Backend() {
    }

    /** Starts the server process unless this JVM already runs one; returns once it accepts connections. */
    public static synchronized void start() {
        Process process = (Process) System.getProperties().get(PROCESS_KEY);
        if (process != null && process.isAlive()) return;
        Path root = Paths.get("").toAbsolutePath();
        Path keystore = root.resolve("target/backend/keystore.p12");
        Path seed = root.resolve("stubs/backend/seed.json");
        Path log = root.resolve("target/backend/server.log");
        if (!Files.isRegularFile(keystore))
            throw new IllegalStateException("missing " + keystore + " (made by build/resources.sh)");
        if (!Files.isRegularFile(seed)) throw new IllegalStateException("missing " + seed);
        if (accepting())
            throw new IllegalStateException("something else already listens on " + HOST + ":" + PORT
                    + " (a backend left from another run?); stop it first");
        try {
            Files.createDirectories(log.getParent());
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            String cp = System.getProperty("java.class.path");
            List<String> cmd = new ArrayList<>();
            cmd.add(java);
            cmd.add("-Djava.awt.headless=true");
            cmd.add("-Dbackend.exitOnStdinEof=true");
            if (cp.length() > 60_000) {
                // One argument may not exceed 128 KiB on Linux: pass a long class path in an @argfile.
                Path args = log.resolveSibling("server.args");
                String quoted = "\"" + cp.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                Files.write(args, ("-cp\n" + quoted + "\n").getBytes(StandardCharsets.UTF_8));
                cmd.add("@" + args);
            } else {
                cmd.add("-cp");
                cmd.add(cp);
            }
            cmd.add("backend.BackendServer");
            cmd.add(String.valueOf(PORT));
            cmd.add(keystore.toString());
            cmd.add("changeit");
            cmd.add(seed.toString());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(root.toFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
            pb.redirectInput(ProcessBuilder.Redirect.PIPE); // closed when we stop or this JVM dies
            process = pb.start();
            System.getProperties().put(PROCESS_KEY, process);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in", e);
        }
        if (!hookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(Backend::stopQuietly, "backend-stop"));
            hookAdded = true;
        }
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!accepting()) {
            if (!process.isAlive()) {
                int code = process.exitValue();
                System.getProperties().remove(PROCESS_KEY);
                throw new IllegalStateException("backend stand-in exited with " + code + "; see " + log);
            }
            if (System.currentTimeMillis() > deadline) {
                stopQuietly();
                throw new IllegalStateException("backend stand-in did not open port " + PORT + " in time; see " + log);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while starting the backend stand-in", e);
            }
        }
    }

    /** Stops the server process started by this JVM (if any) and waits until the port is free. */
    public static synchronized void stop() {
        Process p = (Process) System.getProperties().remove(PROCESS_KEY);
        if (p == null) return;
        try {
            OutputStream in = p.getOutputStream();
            in.close();
        } catch (IOException ignored) {
        }
        p.destroy();
        try {
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                p.waitFor(10, TimeUnit.SECONDS);
            }
            long deadline = System.currentTimeMillis() + 10_000;
            while (accepting() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stop, then start: the new process has fresh seeded data (and no tokens). */
    public static synchronized void restart() {
        stop();
        start();
    }

    private static void stopQuietly() {
        try {
            stop();
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean accepting() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
