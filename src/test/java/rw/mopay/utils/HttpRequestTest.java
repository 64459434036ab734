package rw.mopay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import rw.mopay.schoolmopaypos.AppTest;
import rw.mopay.schoolmopaypos.R;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends AppTest {

    /** GETs the url and returns what the callback got: "response code message". */
    static String get(String url) throws Exception {
        String[] reply = new String[1];
        HttpRequest req = new HttpRequest(RuntimeEnvironment.getApplication());
        req.get(url, JSONObject.class, (response, code, message) -> reply[0] = response + " " + code + " " + message);
        req.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void failuresGiveNullWithACodeAndMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server answers a profile photo with image bytes, not JSON
        assertEquals("null 500 " + app.getString(R.string.internal_server_error),
                get("https://school-portal.example/api/../assets/images/profile/grace.jpg"));
        assertEquals("null 101 " + app.getString(R.string.network_error), get("https://127.0.0.1:1/api/get_class/1/1"));
        // A name outside the hosts file does not resolve: another I/O error
        assertTrue(get("https://nowhere.invalid/api/get_class/1/1").startsWith("null 400 " + app.getString(R.string.lbl_error)));
    }

    @Test
    public void anIoErrorWithoutAMessageStillCallsBack() throws Exception {
        // A gzip reply cut short after three bytes: the read fails with an EOFException without a message
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[] {0x1f, (byte) 0x8b, 8});
            ex.close();
        });
        server.start();
        try {
            String reply = get("http://127.0.0.1:" + server.getAddress().getPort() + "/api/get_class/1/1");
            assertTrue(reply, reply.startsWith("null 400 " + RuntimeEnvironment.getApplication().getString(R.string.lbl_error)));
        } finally {
            server.stop(0);
        }
    }
}
