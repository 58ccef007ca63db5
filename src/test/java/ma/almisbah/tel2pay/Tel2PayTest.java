package ma.almisbah.tel2pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the app does, run through its own screens against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Tel2PayTest {
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE);
        pref.edit().putString("Url", server.url("/func/android.php").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** OkHttp answers on its own thread, then runOnUiThread: idle the main looper until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String posted() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    private static String nextScreen() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Waits until the shown section has handled its reply: loader gone or a toast. */
    private View section(ami a, int toasts) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitFor(() -> ShadowToast.shownToastCount() > toasts
                || v.findViewById(R.id.Loader).getVisibility() == View.GONE);
        return v;
    }

    /** Stores user 7, answers Home with the given body and opens ami as intro does. */
    private ami launchAmi(String home) throws InterruptedException {
        pref.edit().putString("UserData", "7").commit();
        server.enqueue(new MockResponse().setBody(home));
        int toasts = ShadowToast.shownToastCount();
        ami a = Robolectric.buildActivity(ami.class).setup().get();
        section(a, toasts);
        return a;
    }

    private View open(ami a, int item, String reply) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(reply));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(item);
        return section(a, toasts);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens a list section of ami with the given reply, checks what it posted and how many rows it shows; returns row 0. */
    private View firstRow(int item, String action, String reply, int list, int rows) throws Exception {
        View section = open(launchAmi("error##;;##-"), item, reply);
        posted(); // Home, sent when ami opens
        assertEquals("action=" + action + "&iduser=7", posted());
        ListView l = section.findViewById(list);
        ListAdapter adapter = l.getAdapter();
        assertEquals(rows, adapter.getCount());
        return adapter.getView(0, null, l);
    }

    @Test
    public void launchOpensLoginWithoutStoredIdAndAmiWithOne() {
        Robolectric.buildActivity(intro.class).setup();
        assertEquals(login.class.getName(), nextScreen());
        pref.edit().putString("UserData", "7").commit();
        Robolectric.buildActivity(intro.class).setup();
        assertEquals(ami.class.getName(), nextScreen());
    }

    @Test
    public void loginAsksForBothFieldsShowsRefusalAndStoresTheId() throws Exception {
        login l = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) l.findViewById(R.id.email)).setText("amine@exemple.ma");
        l.findViewById(R.id.conx).performClick();
        assertEquals("Veuillez saisir tous les champs.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        ((EditText) l.findViewById(R.id.passwd)).setText("secret");
        server.enqueue(new MockResponse().setBody("error##;;##Email ou mot de passe incorrect."));
        l.findViewById(R.id.conx).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Email ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(pref.getString("UserData", null));
        assertEquals("action=Connect&email=amine%40exemple.ma&mdp=secret", posted());

        server.enqueue(new MockResponse().setBody("")); // a reply without the separator
        l.findViewById(R.id.conx).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertNull(pref.getString("UserData", null));
        assertNull(nextScreen());

        server.enqueue(new MockResponse().setBody("##;;##42"));
        l.findViewById(R.id.conx).performClick();
        waitFor(() -> pref.getString("UserData", null) != null);
        assertEquals("42", pref.getString("UserData", null));
        assertEquals(ami.class.getName(), nextScreen());
    }

    @Test
    public void homeShowsTheSixValues() throws Exception {
        ami a = launchAmi("{\"resultats\":[{\"__caisse\":\"Caisse 1\",\"__solde\":\"150.00\","
                + "\"__typecpt\":\"Premium\",\"__cdes2day\":\"3\",\"__ca2day\":\"30.00\",\"__caFromSign\":\"900.00\"}]}");
        assertEquals("action=Home&iduser=7", posted());
        View v = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Caisse 1", text(v, R.id.caisses));
        assertEquals("150.00", text(v, R.id.soldes));
        assertEquals("Premium", text(v, R.id.tcmpt));
        assertEquals("3", text(v, R.id.nbcodes));
        assertEquals("30.00", text(v, R.id.ca2day));
        assertEquals("900.00", text(v, R.id.catot));
    }

    @Test
    public void codesShowOneRowPerResult() throws Exception {
        View row = firstRow(R.id.codes, "Codes", "{\"resultats\":[{\"__date\":\"2026-12-17\",\"__code\":\"TP-1\","
                + "\"__palier\":\"Bronze\",\"__gain\":\"5.00\",\"__valide\":\"1\"},{\"__date\":\"d\",\"__code\":\"c\","
                + "\"__palier\":\"p\",\"__gain\":\"g\",\"__valide\":\"0\"}]}", R.id.codesL, 2);
        assertEquals("2026-12-17", text(row, R.id.date));
        assertEquals("TP-1", text(row, R.id.code));
        assertEquals("Bronze", text(row, R.id.palier));
        assertEquals("5.00", text(row, R.id.gain));
    }

    @Test
    public void demandesShowOneRowPerResult() throws Exception {
        View row = firstRow(R.id.demandes, "Demandes", "{\"resultats\":[{\"__date\":\"2026-12-01\",\"__mont\":\"300.00\","
                + "\"__datet\":\"2026-12-03\"}]}", R.id.demandesL, 1);
        assertEquals("2026-12-01", text(row, R.id.datedem));
        assertEquals("300.00", text(row, R.id.mont));
        assertEquals("2026-12-03", text(row, R.id.datet));
    }

    @Test
    public void paliersShowOneRowPerResult() throws Exception {
        View row = firstRow(R.id.paliers, "Paliers", "{\"resultats\":[{\"__des\":\"Bronze\",\"__url\":\"https://b.example\","
                + "\"__cdetest\":\"TEST-B\",\"__gain\":\"5.00\"}]}", R.id.paliersL, 1);
        assertEquals("Bronze", text(row, R.id.pal));
        assertEquals("https://b.example", text(row, R.id.site));
        assertEquals("TEST-B", text(row, R.id.cdetest));
        assertEquals("5.00", text(row, R.id.gain));
    }

    @Test
    public void errorRepliesShowTheirMessage() throws Exception {
        ami a = launchAmi("error##;;##Utilisateur inconnu.");
        assertEquals("Utilisateur inconnu.", ShadowToast.getTextOfLatestToast());
        for (int item : new int[]{R.id.codes, R.id.demandes, R.id.paliers}) {
            open(a, item, "error##;;##Erreur " + item);
            assertEquals("Erreur " + item, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedRequestOpensNoconnection() throws Exception {
        server.shutdown();
        pref.edit().putString("UserData", "7").commit();
        Robolectric.buildActivity(ami.class).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(noconnection.class.getName(), nextScreen());
    }

    @Test
    public void amiMovesBetweenTheFiveSections() throws Exception {
        ami a = launchAmi("error##;;##-");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof index);
        int[] items = {R.id.codes, R.id.demandes, R.id.paliers, R.id.index};
        Class<?>[] shown = {codes.class, demandes.class, paliers.class, index.class};
        for (int i = 0; i < items.length; i++) {
            open(a, items[i], "error##;;##-");
            assertEquals(shown[i], a.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
    }

    /** Each section left before its reply, or its failure, comes: the late callback must not crash the app. */
    @Test
    public void sectionsLeftBeforeTheirReplyIgnoreIt() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            for (boolean fail : new boolean[]{false, true}) {
                CountDownLatch left = new CountDownLatch(1);
                server.setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                        left.await(5, TimeUnit.SECONDS);
                        return fail ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                                : new MockResponse().setBody("{\"resultats\":[]}");
                    }
                });
                pref.edit().putString("UserData", "7").commit();
                ami a = Robolectric.buildActivity(ami.class).setup().get();
                for (int item : new int[]{R.id.codes, R.id.demandes, R.id.paliers, R.id.deconx}) {
                    shadowOf(a).clickMenuItem(item);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                left.countDown();
                for (int i = 0; i < 50 && crashes.isEmpty(); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals("[]", crashes.toString());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** The fifth section, deconx. */
    @Test
    public void logoutRemovesTheIdAndLoginClosesAmi() throws Exception {
        ami a = launchAmi("error##;;##-");
        shadowOf(a).clickMenuItem(R.id.deconx);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pref.getString("UserData", null));
        assertEquals(login.class.getName(), nextScreen());
        Robolectric.buildActivity(login.class).setup();
        assertTrue(a.isFinishing());
    }
}
