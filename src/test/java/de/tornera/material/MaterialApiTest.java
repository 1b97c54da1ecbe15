package de.tornera.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session versioning of MaterialApi against canned backend answers. */
@RunWith(RobolectricTestRunner.class)
public class MaterialApiTest {
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);
    private final AtomicInteger opened = new AtomicInteger();
    /** An answer whose URL contains this text waits for the gate. */
    private volatile String held = "\u0000";
    private MaterialApi api;

    @Before
    public void setUp() {
        // MaterialApi reads the backend address once per class loader: set it before first use,
        // or the job tests sharing this sandbox would talk to the production default.
        if (System.getProperty("material.api") == null) JobSupport.start().close();
        Context context = RuntimeEnvironment.getApplication();
        api = new MaterialApi(context, Canned::new);
        api.attach(context);
    }

    @After
    public void tearDown() {
        api.close();
    }

    @Test
    public void onlyTheVersionOfTheLoggedInSessionIsCurrent() throws Exception {
        long before = api.sessionVersion();
        assertFalse(api.isCurrentSession(before));
        assertTrue(login(" demo ").ok);
        long session = api.sessionVersion();
        assertNotEquals(before, session);
        assertEquals("DEMO", api.company());
        assertTrue(api.isCurrentSession(session));
        assertFalse(api.isCurrentSession(before));
        api.clear();
        assertFalse(api.loggedIn());
        assertFalse(api.isCurrentSession(session));
        assertNotEquals(session, api.sessionVersion());
    }

    /** Starts a stock call for the session and returns once the backend holds it until the gate opens. */
    private Answer heldStockCall(long session) throws Exception {
        held = "r=stock";
        Answer running = new Answer();
        api.getForSession("stock", session, running);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        return running;
    }

    @Test
    public void resultOfARequestRunningDuringClearIsAuthChanged() throws Exception {
        login("DEMO");
        long session = api.sessionVersion();
        Answer running = heldStockCall(session);
        api.clear();
        gate.countDown();
        assertChanged(running.await());
        // later calls: a stale version is refused without network, a current one needs a login
        int connections = opened.get();
        Answer stale = new Answer();
        api.getForSession("stock", session, stale);
        assertChanged(stale.await());
        Answer loggedOut = new Answer();
        api.getForSession("stock", api.sessionVersion(), loggedOut);
        assertEquals("AUTH_REQUIRED", loggedOut.await().code);
        assertEquals(connections, opened.get());
    }

    @Test
    public void loginAnswerAfterAnotherLoginIsDiscarded() throws Exception {
        held = "company=ALPHA";
        Answer first = new Answer();
        api.login("alpha", "a@demo.test", "pw", "", first);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        assertTrue(login("beta").ok);
        gate.countDown();
        assertChanged(first.await());
        assertEquals("BETA", api.company());
        assertTrue(api.isCurrentSession(api.sessionVersion()));
    }

    @Test
    public void logoutAnswerAfterANewLoginKeepsTheNewSession() throws Exception {
        login("alpha");
        held = "r=auth%2Flogout";
        Answer logout = new Answer();
        api.logout(logout);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        assertTrue(login("beta").ok);
        gate.countDown();
        assertChanged(logout.await());
        assertEquals("BETA", api.company());
        assertTrue(api.loggedIn());
        // without a session logout clears locally and needs no network
        api.clear();
        int connections = opened.get();
        Answer local = new Answer();
        api.logout(local);
        assertTrue(local.await().ok);
        assertEquals(connections, opened.get());
    }

    @Test
    public void closeTurnsRunningAndLaterSessionCallsIntoAuthChanged() throws Exception {
        login("DEMO");
        long session = api.sessionVersion();
        Answer running = heldStockCall(session);
        api.close();
        assertChanged(running.await());
        assertEquals("DEMO", api.company());
        assertFalse(api.loggedIn());
        assertFalse(api.isCurrentSession(api.sessionVersion()));
        Answer login = new Answer();
        api.login("DEMO", "a@demo.test", "pw", "", login);
        assertChanged(login.await());
        Answer logout = new Answer();
        api.logout(logout);
        assertChanged(logout.await());
    }

    @Test
    public void loginAnswerWithoutOwnRefreshTokenIsNotStored() throws Exception {
        assertTrue(login("DEMO").ok);
        MaterialApi.Result result = login("NOREFRESH");
        assertEquals("SESSION_STORAGE", result.code);
        assertFalse(api.loggedIn());
    }

    private MaterialApi.Result login(String company) throws InterruptedException {
        Answer answer = new Answer();
        api.login(company, "a@demo.test", "pw", "", answer);
        return answer.await();
    }

    private static void assertChanged(MaterialApi.Result result) {
        assertFalse(result.ok);
        assertEquals(401, result.status);
        assertEquals("AUTH_CHANGED", result.code);
    }

    private static final class Answer implements MaterialApi.Callback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile MaterialApi.Result result;

        @Override
        public void done(MaterialApi.Result value) {
            result = value;
            done.countDown();
        }

        MaterialApi.Result await() throws InterruptedException {
            assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            return result;
        }
    }

    /** Answers every route with ok JSON; a login answer carries tokens unless the company is NOREFRESH. */
    private final class Canned extends HttpURLConnection {
        Canned(URL url) {
            super(url);
            opened.incrementAndGet();
        }

        @Override
        public int getResponseCode() throws IOException {
            if (url.getQuery().contains(held)) {
                arrived.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return 200;
        }

        @Override
        public InputStream getInputStream() {
            String query = url.getQuery();
            String data = !query.startsWith("r=auth%2Flogin") ? "{}"
                : query.endsWith("=NOREFRESH") ? "{\"access_token\":\"t\"}"
                : "{\"access_token\":\"t" + query.hashCode() + "\",\"refresh_token\":\"r\"}";
            return new ByteArrayInputStream(("{\"ok\":true,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
