package com.tordevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the server stand-in on 127.0.0.1, then the app as Android starts it in its host,
 * Robolectric: the Application from the manifest, the launcher DashboardActivity and whatever it opens on top.
 * Prints what the screen shows. With -Dstart.user=NAME -Dstart.password=PASSWORD it signs in on the login screen.
 * Run: mvn -B test -Dtest=AppStart [-Dstart.user=... -Dstart.password=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        System.out.println("server stand-in at " + server.start());
        try {
            Activity screen = follow(Robolectric.buildActivity(DashboardActivity.class).setup().get());
            String user = System.getProperty("start.user");
            if (user != null && screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.login_username)).setText(user);
                ((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.login_sign_in).performClick();
                settle(5000);
                screen = follow(screen);
            }
            System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    /**
     * Call from @After: stops the in-motion detector's poller and drops the static default EventBus, so this
     * test's application (and its subscribers) cannot handle the next test's events.
     */
    public static void resetEventBus() throws Exception {
        if (com.tordevio.app.dashboard.DashboardJobsTest.sDetector != null) {
            com.tordevio.app.dashboard.DashboardJobsTest.sDetector.reset();
            com.tordevio.app.dashboard.DashboardJobsTest.sDetector = null;
        }
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        java.lang.reflect.Field subscribers = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
        bus.setAccessible(true);
        subscribers.setAccessible(true);
        if (bus.get(null) != null) {
            for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(bus.get(null))).keySet())) {
                if (subscriber instanceof com.tordevio.app.inmotion.InMotionDetector) {
                    ((com.tordevio.app.inmotion.InMotionDetector) subscriber).reset();
                }
            }
        }
        bus.set(null, null);
    }

    /** Lets the main looper run what the app's background work posts, for up to the given time. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Lets the main looper run until the condition holds, for up to the given time; answers whether it held. */
    public static boolean settleUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Starts, as Android would, each activity that the screen started, and answers the top one. */
    public static Activity follow(Activity screen) throws InterruptedException {
        settle(1000);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle(1000);
        }
        return screen;
    }

    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
