package com.zalvovan;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.PlatformServer;

/** A test class that runs against the platform's stand-in, started for the class and stopped after. */
public abstract class ServerTest {
    protected static PlatformServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test of the class; if startServer threw, server is still null
        // here.
        server.stop();
    }
}
