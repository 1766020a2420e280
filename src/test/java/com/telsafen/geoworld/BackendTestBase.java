package com.telsafen.geoworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.backend.BackendServer;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh backend stand-in for each test, clears the app's cached user and acting entity, and waits
 * for the app's answers on the main looper (Volley answers on its own threads).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    /** The password of the backend stand-in's seeded accounts. */
    protected static final String PASSWORD = "secret12";

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        clearStatic(User.class, "userInstance");
        clearStatic(ConstantValuesHelper.class, "currentEntity");
        // A crouton an earlier test left queued (its looper messages are gone) would hold back every later one.
        Crouton.cancelAllCroutons();
        server = new BackendServer(BackendServer.DEFAULT_PORT);
        server.start();
        // The nearby news, events and jobs feeds are settings whose defaults are outside hosts.
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferenceHelper.setSharedPreferenceString(app, "NEWS_URL", server.url("/api/news.php?"));
        SharedPreferenceHelper.setSharedPreferenceString(app, "EVENTS_URL", server.url("/api/events.php?"));
        SharedPreferenceHelper.setSharedPreferenceString(app, "JOBS_URL", server.url("/api/v1/jobs/nearby?"));
    }

    @After
    public void stopBackend() {
        // A crouton left showing would hold back the next test's croutons.
        Crouton.cancelAllCroutons();
        server.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
        return open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the login screen as a user does; the app then opens the main screen. */
    protected static void signIn(String email) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The login screen is left: its crouton would hold back the next screen's croutons for seconds.
        Crouton.cancelAllCroutons();
    }

    /** A test's own set-up through the backend's API as the user: the answer's "data". */
    protected JsonElement api(int userId, String method, String path, String json) throws IOException {
        server.store.tokens.put("test-token-" + userId, userId);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/" + path
                + (path.contains("?") ? "&" : "?") + "api_token=test-token-" + userId).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Whether a view showing exactly this text is in the activity's window (croutons included). */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
