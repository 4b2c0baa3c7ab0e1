package com.lannoren.appmakerstorenative;

import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.server.DemoServer;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server for a test and points the app at it. */
public class ServerRule extends ExternalResource {
    public final DemoServer server = new DemoServer();

    @Override
    protected void before() throws Exception {
        // Port 0 lets start pick a free port, and the port it returns is the one the app is
        // pointed at.
        System.setProperty("lannoren.api", "http://127.0.0.1:" + server.start(0));
        // the app keeps its tokens in statics, which outlive a test's application
        UserToken.setStaticToken(null);
        SessionToken.clearSessionToken();
    }

    @Override
    protected void after() {
        // This runs even when the test has failed, so no server is left running.
        server.stop();
    }
}
