package com.fenbetix.protocol.snmp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Debian net-snmp program (snmpd, snmptrapd, snmptrap, snmpinform) started by a test on this
 * machine's loopback address, its output collected, and ended by the test.
 */
final class Peer implements AutoCloseable {
    final Process process;
    final int port;
    final File dir;
    private final StringBuffer out = new StringBuffer();

    private Peer(int port, File dir, List<String> command) throws IOException {
        this.port = port;
        this.dir = dir;
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Starts snmpd with the given configuration lines and waits until it answers. */
    static Peer snmpd(String... conf) throws Exception {
        return snmpdOn(freePort(), conf);
    }

    static Peer snmpdOn(int port, String... conf) throws Exception {
        return daemon("/usr/sbin/snmpd", port, conf);
    }

    /** Starts snmptrapd (numeric OIDs) with the given configuration lines. */
    static Peer snmptrapd(String... conf) throws Exception {
        return daemon("/usr/sbin/snmptrapd", freePort(), conf, "-On");
    }

    private static Peer daemon(String program, int port, String[] conf, String... extra) throws Exception {
        File dir = Files.createTempDirectory("snmp").toFile();
        File confFile = new File(dir, "peer.conf");
        Files.write(confFile.toPath(), String.join("\n", conf).concat("\n").getBytes(StandardCharsets.UTF_8));
        List<String> cmd = new ArrayList<>(Arrays.asList(program, "-f", "-Lo", "-C", "-c", confFile.getPath(),
                "--persistentDir=" + dir, "-p", new File(dir, "pid").getPath()));
        cmd.addAll(Arrays.asList(extra));
        cmd.add("udp:127.0.0.1:" + port);
        Peer p = new Peer(port, dir, cmd);
        p.awaitOutput("NET-SNMP version", 10000);
        return p;
    }

    /** Runs a client program (snmptrap, snmpinform, ...) to its end and returns its exit code. */
    static Peer run(String... command) throws IOException {
        return new Peer(0, null, Arrays.asList(command));
    }

    /** Waits until the output holds the text; returns false when the time runs out. */
    boolean awaitOutput(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (out.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    String output() {
        return out.toString();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
        if (dir != null) {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }
}
