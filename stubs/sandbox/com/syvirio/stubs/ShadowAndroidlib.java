// Robolectric shadow of androidlib.Androidlib, the gomobile binding of the phone's Go server: its
// static block (go.Seq and the native _init) is skipped, and start/startWithDB/status/stop run the
// server replacement PhoneServer in-process with the arguments EmbeddedServerService passes.
package com.syvirio.stubs;

import androidlib.Androidlib;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Androidlib.class, isInAndroidSdk = false)
public class ShadowAndroidlib {
    private static PhoneServer server;

    @Implementation
    protected static void __staticInitializer__() {}

    /** E tier: (addr, site, clips folder, clips quota in MB), nothing kept. */
    @Implementation
    public static synchronized void start(String addr, String site, String clipsDir, long quotaMb) {
        if (server == null) server = new PhoneServer(addr, site, null, new File(clipsDir), quotaMb).start();
    }

    /** C tier: (addr, site, db file, clips folder, clips quota in MB), kept in the db file. */
    @Implementation
    public static synchronized void startWithDB(String addr, String site, String dbPath, String clipsDir, long quotaMb) {
        if (server == null) server = new PhoneServer(addr, site, new File(dbPath), new File(clipsDir), quotaMb).start();
    }

    @Implementation
    public static synchronized String status() {
        return server == null ? "stopped" : "running on " + server.getPort() + " (site " + server.getSite() + ")";
    }

    @Implementation
    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The running server, for tests that provision it as its admin console would. */
    public static synchronized PhoneServer server() {
        return server;
    }

    @Resetter
    public static void reset() {
        stop();
    }
}
