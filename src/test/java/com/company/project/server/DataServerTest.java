/*
 * Checks DataServer in two roles. As a parser, it is given envelope strings for getResultModel and
 * getResultListModel. As a client, api.url points it at a JDK HttpServer on a free loopback port,
 * which echoes each request's path back inside deviceId. tearDown stops that server and clears the
 * property so that no later test sends requests to a closed port.
 */
package com.company.project.server;

import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.jimimodel.Device;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DataServer turns the backend's envelope into the model class the caller names. */
@RunWith(RobolectricTestRunner.class)
public class DataServerTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("api.url");
    }

    @Test
    public void parsesEnvelopeIntoTheModelClass() {
        ResultJson one = DataServer.getResultModel(
                "{\"code\":0,\"message\":\"ok\",\"data\":{\"deviceId\":\"860001\",\"deviceName\":\"闽渔1\",\"electricQty\":80}}", Device.class);
        assertEquals(0, one.getCode());
        Device device = (Device) one.getData();
        assertEquals("860001", device.getDeviceId());
        assertEquals(80, device.getElectricQty());

        ResultListJson list = DataServer.getResultListModel(
                "{\"code\":0,\"data\":[{\"deviceId\":\"a\"},{\"deviceId\":\"b\"}]}", Device.class);
        assertEquals("b", ((Device) list.getData().get(1)).getDeviceId());

        // An envelope with a nonzero code and no data still parses, and its message is kept.
        ResultJson error = DataServer.getResultModel("{\"code\":3,\"message\":\"密码错误\"}", Device.class);
        assertEquals("密码错误", error.getMessage());

        // When Map.class is named, data comes back as a map, and the string value "2" stays a
        // string.
        ResultJson map = DataServer.getResultModel("{\"code\":0,\"data\":{\"TZLX1\":\"2\"}}", Map.class);
        assertEquals("2", ((Map) map.getData()).get("TZLX1"));
    }

    @Test
    public void requestsGoToTheConfiguredApiUrl() throws Exception {
        // Port 0 lets the OS pick a free port; it is read back for api.url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Putting the raw request URI into deviceId lets the test read, from the parsed
            // Device, the path the client actually asked for.
            byte[] body = ("{\"code\":0,\"data\":{\"deviceId\":\"" + exchange.getRequestURI() + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        ResultJson result = DataServer.getInstance(RuntimeEnvironment.getApplication())
                .getResultSync("LocationService/api.Servlet?method=GetDetail&deviceId=1", Device.class);
        String path = ((Device) result.getData()).getDeviceId();
        // startsWith lets the client append further query parameters. The test still requires that
        // base URL and relative path are joined with exactly one slash.
        assertTrue(path, path.startsWith("/LocationService/api.Servlet?method=GetDetail"));
    }
}
