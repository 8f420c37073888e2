package ru.seltelin.seltelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: a fresh shop server stand-in per test, the app pointed at it through
 * the shop.server setting, and no DBHelper left over from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ShopServer server;
    private HttpServer odd;

    @Before
    public void startServer() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = ShopServer.start();
        System.setProperty("shop.server", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("shop.server");
        server.stop();
        if (odd != null) odd.stop(0);
    }

    /** From now on the app talks to a server that gives this one answer to every request. */
    protected void answerAll(String json) throws Exception {
        if (odd != null) odd.stop(0);
        odd = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        odd.createContext("/", ex -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        odd.start();
        System.setProperty("shop.server", "http://127.0.0.1:" + odd.getAddress().getPort());
    }

    /** Waits for the toast that the server error (error_00) shows, then clears it. */
    protected static void serverError() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.error_00), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static DBHelper db() {
        return DBHelper.getInstance(app());
    }

    /** Runs the main looper until the condition holds (background requests finish meanwhile). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A row of a list as its adapter creates and binds it. */
    protected static RecyclerView.ViewHolder bound(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Lays a list out on a tall screen, so its rows have holders and places. */
    protected static void layOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 8000);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks a drawer item, as a tap in the navigation view does. */
    protected static void drawer(MainActivity main, int item) {
        main.mNavigationView.getMenu().performIdentifierAction(item, 0);
        waitUntil(() -> true);
    }

    /** MainActivity as the launcher starts it, with the given extras (or none). */
    protected static MainActivity startMain(Intent extras) throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) launch.putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A request to the server stand-in, as the app sends it. */
    protected JSONObject api(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return new POSTCall().performPostCall(server.url() + "/app/", params);
    }

    /** Registers a user on the server and saves it in the app's database, as login does. */
    protected int signIn(String name, String email, String password) throws Exception {
        JSONObject answer = api("cat", "100", "login", email, "p", password, "p2", password, "name", name, "tel", "+70000000000");
        int id = answer.getInt("id");
        db().saveUser(id, name, email, "", "", answer.getString("token"));
        return id;
    }
}
