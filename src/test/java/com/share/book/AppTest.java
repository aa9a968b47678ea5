package com.share.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.book.activity.LoginActivity;
import com.share.book.activity.ShareApplication;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against the API stand-in: start a screen with the intent its caller
 * builds, tap its views, let the looper and the stand-in answer, read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    @Before
    public void startServer() {
        ApiServer.start();
    }

    /** Starts a screen with the intent its caller builds and lets its first requests answer. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** Runs the main looper until no request of the app is in flight and nothing is left to run. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
            quiet = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screen's clock run on (delayed posts), then settles. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        assertNotNull("no such view", view);
        view.performClick();
        settle();
    }

    /** The screen the activity started last, as the intent it built; fails when it started none. */
    protected static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(activity.getClass().getSimpleName() + " started no screen", intent);
        return intent;
    }

    /** Opens the screen that the activity started, as Android would, and checks its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The texts of the visible views under the root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first visible view under the root whose text is the given one. */
    protected static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Signs in through the app's own login screen with the QQ identity the stand-in reports; seed users sign in
     * as qq-openid-1001 (林晓, id 1) and qq-openid-1002 (陈书, id 2), another openid makes a new user.
     */
    protected String signIn(String openid, String nickname) {
        System.setProperty("qq.openid", openid);
        System.setProperty("qq.nickname", nickname);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.action_login_qq);
        assertNotNull("not signed in", ShareApplication.currentUser);
        return ShareApplication.currentUser.getBookId();
    }
}
