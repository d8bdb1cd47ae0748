package com.wellevex.app;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import server.StubServer;

/** Starts the stand-in server (stubs/server) on a free port from stubs/data and points the app at it. */
final class Stub {

    static StubServer start() throws Exception {
        allowPatch();
        StubServer s = StubServer.start(0, new File("stubs/data"));
        System.setProperty("wellevex.server", "http://127.0.0.1:" + s.port());
        return s;
    }

    static void stop(StubServer s) {
        System.clearProperty("wellevex.server");
        s.stop();
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JDK's, which the tests run on, refuses it. Its
     * list of methods is a private array: put PATCH in TRACE's place.
     */
    private static void allowPatch() throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        Field m = HttpURLConnection.class.getDeclaredField("methods");
        String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(m), unsafe.staticFieldOffset(m));
        for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
    }
}
