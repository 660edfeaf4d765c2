package com.company.project;

import backend.BackendServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in ({@link BackendServer}) on a free port for one test, points the app
 * at it through the {@code api.url} property that DataServer.getAPIUrl() reads, and stops it after.
 * Use: {@code @Rule public BackendRule backend = new BackendRule();}
 */
public class BackendRule extends ExternalResource {
    private BackendServer server;
    private String previousUrl;

    @Override
    protected void before() {
        // Port 0 lets the system pick a free port.
        server = BackendServer.start(0);
        // Saved so after() puts the property back, or clears it when there was none.
        previousUrl = System.getProperty("api.url");
        System.setProperty("api.url", server.url());
    }

    @Override
    protected void after() {
        server.stop();
        if (previousUrl == null) System.clearProperty("api.url");
        else System.setProperty("api.url", previousUrl);
    }

    public BackendServer server() {
        return server;
    }
}
