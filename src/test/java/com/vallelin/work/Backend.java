package com.vallelin.work;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.util.Bimp;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.UserPrefs;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

/**
 * A test's back end: the stand-in ApiServer on the api_host port (8686) over a temporary folder.
 * answer() writes the JSON a path returns, requests() reads what the app sent, waitFor() lets
 * Volley's answers reach the main looper, and login() logs a user in through LoginActivity.
 */
public class Backend extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;

    @Override
    protected void before() throws Throwable {
        // Each test has fresh preferences and files; the app's singletons would keep the last
        // test's preferences, and Volley queues whose pending or cached answers belong to it.
        forget(UserPrefs.class, "instance");
        forget(SharePreferenceUtil.class, "mInstance");
        forgetQueue(RequestManager.class);
        forgetQueue(RequestManager2.class);
        // Earlier tests' screens stay registered with the broadcast manager, and their picks with
        // the albums' shared selections.
        forget(LocalBroadcastManager.class, "mInstance");
        Bimp.tempSelectBitmap.clear();
        BitmapUtils.albumItems.clear();
        // FileProvider keeps each authority's roots, which name the last test's storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        folder.create();
        server = ApiServer.start(ApiServer.DEFAULT_PORT, folder.getRoot());
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    private static void forgetQueue(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        Object manager = instance.get(null);
        if (manager != null) {
            Field queue = type.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(manager)).stop();
            instance.set(null, null);
        }
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public void answer(String path, String json) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public String requests() throws Exception {
        File log = server.getRequestLog();
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Logs uid in with mobile and password, the way a user does on LoginActivity. */
    public void login(String uid) throws Exception {
        answer("login/login.php", "{\"ret\":1,\"uid\":\"" + uid + "\",\"user_token\":\"t" + uid
                + "\",\"rank\":1,\"userInfo\":{\"nick\":\"小王\",\"mobile\":\"13800000000\"}}");
        final Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.pass_login).performClick();
        ((CheckBox) login.findViewById(R.id.check)).setChecked(true);
        ((EditText) login.findViewById(R.id.mobile)).setText("13800000000");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }
}
