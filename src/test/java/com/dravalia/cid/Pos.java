package com.dravalia.cid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The POS stand-in of stubs/, started as its README says; what it prints of each call lands in calls. */
class Pos {
    static final String TENANT = "ornek-magaza", KEY = "gizli-anahtar", KNOWN = "+90 532 111 22 33";
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    static final String url = start();

    private static String start() {
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PosServer.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String port = out.readLine().replaceAll("\\D", "");
            Thread t = new Thread(() -> out.lines().forEach(calls::add));
            t.setDaemon(true);
            t.start();
            return "http://127.0.0.1:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next call the stand-in took, or null when none comes within the given milliseconds. */
    static String next(long ms) throws InterruptedException {
        return calls.poll(ms, TimeUnit.MILLISECONDS);
    }
}
