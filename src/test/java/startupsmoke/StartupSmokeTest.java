package startupsmoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensatix.android.activities.*;
import com.rensatix.android.umn_transit.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupSmokeTest {
    HttpServer server;
    List<String> hits = new ArrayList<>();

    static final String AGENCY = "{\"agencyID\":1,\"agencyName\":\"Test Transit\",\"lat\":44.97,\"lng\":-93.23,"
        + "\"primaryColor\":\"#7a0019\",\"accentColor\":\"ffcc33\",\"url\":\"http://x\",\"phone\":\"6125551234\","
        + "\"stops\":[{\"stopID\":5,\"stopCode\":\"A\",\"stopName\":\"Main St\",\"lat\":44.97,\"lng\":-93.23,\"closed\":false,\"sheltered\":true}],"
        + "\"routes\":[{\"routeID\":7,\"shortName\":\"CC\",\"longName\":\"Campus\",\"onDemand\":0,\"routePoints\":\"44.97,-93.23;44.98,-93.22\","
        + "\"color\":\"00ff00\",\"scheduleURL\":\"http://localhost/s\",\"stopsIDs\":[5],\"calcETA\":1}]}";

    void serve(String agencyList) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().toString());
            String body = ex.getRequestURI().getPath().equals("/agency/list") ? agencyList : "{\"success\":true}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        java.lang.reflect.Field f = app.common.AppUtils.class.getDeclaredField("apiBaseUrl");
        f.setAccessible(true);
        f.set(null, "http://127.0.0.1:18765");
    }

    @After
    public void stop() { if (server != null) server.stop(0); }

    <T> T waitFor(java.util.function.Supplier<T> s) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void publicAgencyOpensMain() throws Exception {
        serve("{\"success\":true,\"agency\":" + AGENCY + "}");
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Test Transit", app.common.AppUtils.getListener().getAgencyName());
        assertEquals(R.style.LightTheme, app.common.AppUtils.getTheme());
        System.out.println("HITS " + hits);
    }

    @Test
    public void serverDownShowsNoAgency() throws Exception {
        serve("x");
        server.stop(0); server = null;
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(NoAgencyFoundActivity.class.getName(), next.getComponent().getClassName());
        NoAgencyFoundActivity n = Robolectric.buildActivity(NoAgencyFoundActivity.class).setup().get();
        n.findViewById(R.id.close_app).performClick();
        assertTrue(n.isFinishing());
    }

    @Test
    public void badJsonShowsDialog() throws Exception {
        serve("not json");
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.app.Dialog d = waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertNotNull(d);
        assertTrue(d.isShowing());
    }

    @Test
    public void protectedAgencyShowsPin() throws Exception {
        serve("{\"success\":false,\"errormsg\":\"Incorrect passcode\"}");
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(waitFor(() -> a.findViewById(R.id.passcodeGroup).getVisibility() == View.VISIBLE));
        ViewGroup pin = a.findViewById(R.id.pin_lock_view);
        for (int k : new int[]{0, 1, 2, 3}) {
            ((ViewGroup) pin.getChildAt(k / 3)).getChildAt(k % 3).performClick();
        }
        ViewGroup dots = a.findViewById(R.id.indicator_dots);
        assertTrue(dots.getChildAt(3).isSelected());
        assertNotNull(waitFor(() -> ShadowToast.getTextOfLatestToast()));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " HITS " + hits);
        assertFalse(dots.getChildAt(0).isSelected());
    }
}
