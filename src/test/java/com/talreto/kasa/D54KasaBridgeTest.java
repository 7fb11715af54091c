/*
 * Robolectric tests that launch MainActivity, take the bridge back out of its WebView and call the
 * bridge's methods directly to check envelope crypto, local vault storage, clipboard, links and
 * haptics. The sync tests start a SyncServer on a fixed local port and check that saves are
 * pushed, that the newer copy wins, that a refused login changes nothing, and that a save made
 * during a pull is not lost.
 */
package com.talreto.kasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kasasync.SyncServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class D54KasaBridgeTest {

    private static final int PORT = 18454;
    /**
     * The ciphertext values are only markers for the assertions to compare. NEWER keeps the format
     * but has a different ciphertext and an updated_at one day later, so a sync treats it as the
     * newer copy.
     */
    private static final String LOCAL = "{\"format\":\"D54-KASA-V1\",\"ciphertext\":\"bG9jYWw=\",\"updated_at\":\"2026-12-01 10:00:00\"}";
    private static final String NEWER = LOCAL.replace("bG9jYWw=", "bmV3").replace("2026-12-01", "2026-12-02");

    private MainActivity activity;
    private SyncServer server;

    /**
     * Tests without a server leave the field null. Stopping each server frees the shared port for
     * the next test.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Checks that the package's launch intent resolves to MainActivity and runs the activity
     * through setup so that onCreate builds the WebView. It then fetches the bridge by its
     * JavaScript name through Robolectric's shadow.
     */
    private D54KasaBridge start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.talreto.kasa");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return (D54KasaBridge) shadowOf(webView()).getJavascriptInterface("D54Kasa");
    }

    private WebView webView() {
        // onCreate passes the WebView to setContentView, so it is the first child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first and returns at once if it holds; otherwise it fails once ten
        // seconds have passed, or sleeps 100 ms and tries again.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private static String ciphertext(String envelope) throws Exception {
        return new JSONObject(envelope).optString("ciphertext");
    }

    private static JSONObject settingsWith(String envelope) throws Exception {
        // Wraps an envelope under d54_kasa_vault, the key under which
        // saveIsPushedBesideTheOtherSettings finds the pushed vault.
        return new JSONObject().put("d54_kasa_vault", new JSONObject(envelope));
    }

    @Test
    public void launcherStartsThePageWithTheBridge() throws Exception {
        D54KasaBridge bridge = start();
        assertNotNull(bridge);
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            // Also checks that the bundled page calls the decrypt method under the D54Kasa name.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("D54Kasa.decryptEnvelopeNative("));
        }
    }

    @Test
    public void envelopeEncryptsAndDecrypts() throws Exception {
        D54KasaBridge bridge = start();
        String salt = "c2FsdHNhbHRzYWx0c2FsdA==";
        String envelope = bridge.encryptPayloadNative("{\"sites\":[\"şifre\"]}", "parola", salt);
        assertEquals(salt, new JSONObject(envelope).getString("salt"));
        assertEquals("{\"sites\":[\"şifre\"]}", bridge.decryptEnvelopeNative(envelope, "parola"));
        // Both a wrong password and a changed format tag give an empty string rather than an
        // exception.
        assertEquals("", bridge.decryptEnvelopeNative(envelope, "yanlis"));
        assertEquals("", bridge.decryptEnvelopeNative(envelope.replace("D54-KASA-V1", "D54-KASA-V0"), "parola"));
    }

    @Test
    public void localVaultSavesAndLoads() {
        D54KasaBridge bridge = start();
        // Before any save, load gives an empty string and the timestamp is 0. Saving an empty
        // string returns 0, while a real envelope returns a positive value.
        assertEquals("", bridge.loadVaultJson());
        assertEquals(0, bridge.getVaultLastModified());
        assertEquals(0, bridge.saveVaultJson(""));
        assertTrue(bridge.saveVaultJson(LOCAL) > 0);
        assertEquals(LOCAL, bridge.loadVaultJson());
        assertTrue(bridge.getVaultLastModified() > 0);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        D54KasaBridge bridge = start();
        assertTrue(bridge.copyToClipboard("gizli"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gizli", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(bridge.copyToClipboard(null));
    }

    @Test
    public void linkOpensInAnotherAppWithHttps() {
        D54KasaBridge bridge = start();
        // A blank URL starts nothing, and a bare host must open as https in a new task.
        bridge.openExternalUrl(" ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openExternalUrl("example.org");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hapticTickOnTheViewOnTheMainThread() {
        start();
        List<String> ticks = new ArrayList<>();
        // Each haptic call is recorded as constant/flags/main-looper, so a single string checks
        // all three.
        View view = new View(activity) {
            @Override
            public boolean performHapticFeedback(int constant, int flags) {
                ticks.add(constant + "/" + flags + "/" + (Looper.myLooper() == Looper.getMainLooper()));
                return true;
            }
        };
        activity.addContentView(view, new ViewGroup.LayoutParams(1, 1));
        new D54KasaBridge(activity, view).hapticTick();
        // This bridge has no view, and the single expected entry shows that it adds no tick.
        // Idling the main looper runs any feedback the bridge posted.
        new D54KasaBridge(activity).hapticTick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HapticFeedbackConstants.VIRTUAL_KEY + "/" + HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING + "/true"), ticks);
    }

    @Test
    public void saveIsPushedBesideTheOtherSettings() throws Exception {
        server = new SyncServer(PORT, "sync-admin", "YOUR_ADMIN_PASSWORD");
        // The unrelated theme key shows that the push keeps the other settings.
        server.setSiteSettings(new JSONObject().put("theme", "dark"));
        start().saveVaultJson(LOCAL);
        await(() -> server.getSiteSettings().has("d54_kasa_vault"));
        assertEquals("bG9jYWw=", server.getSiteSettings().getJSONObject("d54_kasa_vault").getString("ciphertext"));
        assertEquals("dark", server.getSiteSettings().getString("theme"));
    }

    @Test
    public void syncTakesANewerRemoteAndKeepsANewerLocal() throws Exception {
        server = new SyncServer(PORT, "sync-admin", "YOUR_ADMIN_PASSWORD");
        D54KasaBridge bridge = start();
        bridge.saveVaultJson(LOCAL);
        await(() -> server.getSiteSettings().has("d54_kasa_vault"));
        // The remote is made a month older, so syncNow keeps the local copy; a remote that is one
        // day newer is then both returned and stored locally.
        server.setSiteSettings(settingsWith(LOCAL.replace("bG9jYWw=", "b2xk").replace("2026-12-01", "2026-11-01")));
        assertEquals("bG9jYWw=", ciphertext(bridge.syncNow()));
        server.setSiteSettings(settingsWith(NEWER));
        assertEquals("bmV3", ciphertext(bridge.syncNow()));
        assertEquals("bmV3", ciphertext(bridge.loadVaultJson()));
    }

    @Test
    public void saveDuringAPullStaysAfterIt() throws Exception {
        server = new SyncServer(PORT, "sync-admin", "YOUR_ADMIN_PASSWORD");
        server.setSiteSettings(settingsWith(LOCAL));
        AtomicReference<Thread> saver = new AtomicReference<>();
        // No call is made on this bridge, so its own background work must reach loadVaultJson. The
        // first call saves NEWER and returns the stale local value, as if a save had landed during
        // a pull.
        D54KasaBridge bridge = new D54KasaBridge(RuntimeEnvironment.getApplication()) {
            @Override
            public String loadVaultJson() {
                String local = super.loadVaultJson();
                Thread save = new Thread(() -> saveVaultJson(NEWER));
                // Only the first call starts a saver, because the assertion's load also runs
                // through this override. The 500 ms join lets the load return even if the save is
                // blocked behind it.
                if (saver.compareAndSet(null, save)) {
                    save.start();
                    try {
                        save.join(500);
                    } catch (InterruptedException ignored) {}
                }
                return local;
            }
        };
        await(() -> saver.get() != null);
        saver.get().join();
        // Taking the bridge's monitor keeps this read from overlapping any work the bridge does
        // while synchronized on itself. NEWER must outlast the pull.
        synchronized (bridge) {
            assertEquals(NEWER, bridge.loadVaultJson());
        }
    }

    @Test
    public void refusedLoginNeitherPullsNorPushes() throws Exception {
        // This password differs from the one the other tests accept, so the bridge's login is
        // refused.
        server = new SyncServer(PORT, "sync-admin", "another");
        D54KasaBridge bridge = start();
        bridge.saveVaultJson(LOCAL);
        server.setSiteSettings(settingsWith(NEWER));
        assertEquals(LOCAL, bridge.syncNow());
        // The pause gives a background push time to happen; the remote still holding NEWER's
        // ciphertext shows that none did.
        Thread.sleep(500);
        assertEquals("bmV3", server.getSiteSettings().getJSONObject("d54_kasa_vault").getString("ciphertext"));
    }

    @Test
    public void backgroundSyncPullsWithoutACall() throws Exception {
        server = new SyncServer(PORT, "sync-admin", "YOUR_ADMIN_PASSWORD");
        D54KasaBridge bridge = start();
        // The first sync pass finds no vault on the server, so the one set next must arrive
        // through a later pass.
        Thread.sleep(500);
        server.setSiteSettings(settingsWith(LOCAL));
        await(() -> bridge.loadVaultJson().contains("bG9jYWw="));
    }
}
