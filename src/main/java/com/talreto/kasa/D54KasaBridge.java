/*
 * Keeps an encrypted vault file in the app's private storage and exposes it, along with clipboard,
 * haptic and link helpers, to a WebView's JavaScript. The vault is also kept in step with a remote
 * JSON settings store. The constructor installs a cookie manager as the default CookieHandler, so
 * cookies from the login response go with the later content and settings requests. It then starts
 * a daemon thread that logs in and pulls the remote envelope every six seconds. Envelopes are
 * D54-KASA-V1 JSON objects holding Base64 salt, nonce and ciphertext, encrypted with a
 * PBKDF2-derived AES-GCM key. JavaScript builds them with encryptPayloadNative, stores them with
 * saveVaultJson (which writes the file and then pushes it in the background), and reads them back
 * with loadVaultJson and decryptEnvelopeNative.
 */
package com.talreto.kasa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Android JavascriptInterface bridge.
 *
 * Provides vault file IO on local disk and remote synchronization:
 * - Background synchronization with the remote server every 6 seconds over HTTP.
 * - PBKDF2-HMAC-SHA256 key derivation and AES-256-GCM encryption and decryption
 *   of vault envelopes.
 */
public class D54KasaBridge {

    /**
     * File name inside the app's private files directory; the load, save, pull and last-modified
     * paths all use this one file.
     */
    private static final String VAULT_FILE = "vault.d54kasa";
    /**
     * The action query parameter picks the endpoint (login, content or settings); the kasa.api.url
     * system property overrides the default.
     */
    private static final String API_URL = System.getProperty("kasa.api.url", "https://kasa-sync.example/api.php");
    /**
     * Sent as the username and password fields in the JSON body of every login request.
     */
    private static final String ADMIN_USER = "sync-admin";
    private static final String ADMIN_PASS = "YOUR_ADMIN_PASSWORD";

    /**
     * Iteration count written into every new envelope, and used when decrypting an envelope that
     * has no iterations field.
     */
    private static final int DEFAULT_ITERS = 600_000;

    private final Context context;
    /**
     * Null when the single-argument constructor is used, in which case hapticTick does nothing.
     */
    private final View webView;
    private final CookieManager cookieManager;

    /**
     * Keyed by password, Base64 salt and iteration count, so repeated calls with the same inputs
     * skip the costly derivation; entries are never removed.
     */
    private final Map<String, SecretKeySpec> keyCache = new ConcurrentHashMap<>();
    private final SecureRandom secureRandom = new SecureRandom();

    public D54KasaBridge(Context context, View webView) {
        this.context = context;
        this.webView = webView;
        // Accepts every cookie, and because it becomes the process-wide default handler it applies
        // to all HttpURLConnection requests, not only this bridge's.
        this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        // Polling begins as soon as the bridge is constructed, before JavaScript calls anything.
        startCloudSyncDaemon();
    }

    public D54KasaBridge(Context context) {
        this(context, null);
    }

    // =====================================================================
    // BACKGROUND CLOUD SYNCHRONIZATION (Every 6 Seconds)
    // =====================================================================
    private void startCloudSyncDaemon() {
        // Each cycle tries a pull, discards any error and sleeps six seconds; only an interrupt
        // during the sleep ends the loop.
        Thread daemonThread = new Thread(() -> {
            while (true) {
                try {
                    pullFromElithostIfNewer();
                } catch (Exception ignored) {}
                try {
                    Thread.sleep(6000); // Poll every 6 seconds
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        // Daemon status means this loop never keeps the process alive on its own.
        daemonThread.setDaemon(true);
        daemonThread.start();
    }

    /**
     * Reads until end of stream, closes the stream and decodes the bytes as UTF-8; every HTTP
     * response body is read this way.
     */
    private String readStream(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try (InputStream in = is) {
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        }
        return bos.toString("UTF-8");
    }

    /**
     * Returns true only for an HTTP 200 whose JSON body has success set to true; any other status,
     * a timeout or an exception gives false.
     */
    private boolean loginElithost() {
        try {
            URL url = new URL(API_URL + "?action=login");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "D54-Kasa-Android/1.2");

            JSONObject body = new JSONObject();
            body.put("username", ADMIN_USER);
            body.put("password", ADMIN_PASS);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }

            if (conn.getResponseCode() == 200) {
                String resp = readStream(conn.getInputStream());
                return new JSONObject(resp).optBoolean("success", false);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shares the instance lock with saveVaultJson, so a pull and a local save never write the file
     * at the same time. Returns true when the local copy is already current or has been replaced,
     * and false when login, the fetch or the format check fails.
     */
    private synchronized boolean pullFromElithostIfNewer() {
        try {
            if (!loginElithost()) return false;

            // The millisecond timestamp makes every content request URL distinct.
            URL url = new URL(API_URL + "?action=content&t=" + System.currentTimeMillis());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setRequestProperty("User-Agent", "D54-Kasa-Android/1.2");

            if (conn.getResponseCode() != 200) return false;

            String resp = readStream(conn.getInputStream());
            JSONObject data = new JSONObject(resp);
            JSONObject siteSettings = data.optJSONObject("site_settings");
            if (siteSettings == null) return false;

            // The envelope lives at site_settings.d54_kasa_vault; a missing envelope or any format
            // other than D54-KASA-V1 returns false and leaves the local file untouched.
            JSONObject remoteEnv = siteSettings.optJSONObject("d54_kasa_vault");
            if (remoteEnv != null && "D54-KASA-V1".equals(remoteEnv.optString("format"))) {
                String remoteUpdated = remoteEnv.optString("updated_at", "");
                
                String localRaw = loadVaultJson();
                // If the local file is empty, or holds text that does not parse as JSON, both
                // checks are skipped and the remote envelope overwrites it.
                if (!localRaw.isEmpty()) {
                    try {
                        JSONObject localEnv = new JSONObject(localRaw);
                        String localUpdated = localEnv.optString("updated_at", "");
                        
                        // Identical ciphertext means the copies already match, so nothing is
                        // written.
                        if (remoteEnv.optString("ciphertext", "").equals(localEnv.optString("ciphertext", ""))) {
                            return true;
                        }
                        // The timestamps are compared as strings, which orders them correctly for
                        // the fixed-width format encryptPayloadNative writes. For example, a
                        // remote 09:15:00 sorts before a local 10:05:00, so the local copy is
                        // kept. Equal timestamps with different ciphertext, or a missing timestamp
                        // on either side, fall through and the remote copy wins.
                        if (!remoteUpdated.isEmpty() && !localUpdated.isEmpty() && remoteUpdated.compareTo(localUpdated) < 0) {
                            return true; // Local copy is newer
                        }
                    } catch (Exception ignored) {}
                }

                // Replaces the whole local file with the remote envelope.
                File internalFile = new File(context.getFilesDir(), VAULT_FILE);
                try (FileOutputStream fos = new FileOutputStream(internalFile)) {
                    fos.write(remoteEnv.toString().getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read-modify-write of the remote settings: fetches the current site_settings, replaces only
     * the d54_kasa_vault entry and posts the whole object back, so other keys survive. Runs on a
     * fresh thread per call, and every failure is silently dropped.
     */
    private void pushToElithostAsync(String envelopeJsonStr) {
        new Thread(() -> {
            try {
                JSONObject envObj = new JSONObject(envelopeJsonStr);
                if (!"D54-KASA-V1".equals(envObj.optString("format"))) return;

                if (!loginElithost()) return;

                URL getUrl = new URL(API_URL + "?action=content&t=" + System.currentTimeMillis());
                HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                getConn.setRequestMethod("GET");
                getConn.setConnectTimeout(7000);
                getConn.setReadTimeout(7000);

                // If the current settings cannot be fetched, nothing is posted, so the remote keys
                // are never replaced by a vault-only object.
                if (getConn.getResponseCode() != 200) return;
                String getResp = readStream(getConn.getInputStream());
                JSONObject db = new JSONObject(getResp);
                JSONObject siteSettings = db.optJSONObject("site_settings");
                // When the response has no site_settings, the post will contain only the vault
                // key.
                if (siteSettings == null) siteSettings = new JSONObject();

                siteSettings.put("d54_kasa_vault", envObj);

                JSONObject postPayload = new JSONObject();
                postPayload.put("site_settings", siteSettings);

                URL postUrl = new URL(API_URL + "?action=settings");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setConnectTimeout(7000);
                postConn.setReadTimeout(7000);
                postConn.setDoOutput(true);
                postConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                try (OutputStream os = postConn.getOutputStream()) {
                    os.write(postPayload.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status forces the request to complete; its value is not checked.
                postConn.getResponseCode(); // Sends the request
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Derives a 256-bit AES key with PBKDF2WithHmacSHA256. For example, a second call with the
     * same password, the same 16-byte salt and 600000 iterations returns the cached key without
     * deriving again.
     */
    private SecretKeySpec deriveOrGetKey(String password, byte[] salt, int iterations) throws Exception {
        String saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP);
        String cacheKey = password + ":" + saltB64 + ":" + iterations;
        SecretKeySpec cached = keyCache.get(cacheKey);
        if (cached != null) return cached;

        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] keyBytes = skf.generateSecret(spec).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        keyCache.put(cacheKey, keySpec);
        return keySpec;
    }

    /**
     * Returns the plaintext, or an empty string on any failure: wrong format, a missing field, bad
     * Base64, or a wrong password (which makes the GCM tag check in doFinal throw). Callers cannot
     * tell these cases apart.
     */
    @JavascriptInterface
    public String decryptEnvelopeNative(String envelopeJson, String password) {
        try {
            JSONObject env = new JSONObject(envelopeJson);
            if (!"D54-KASA-V1".equals(env.optString("format"))) return "";

            byte[] salt = Base64.decode(env.getString("salt"), Base64.DEFAULT);
            byte[] nonce = Base64.decode(env.getString("nonce"), Base64.DEFAULT);
            byte[] ciphertext = Base64.decode(env.getString("ciphertext"), Base64.DEFAULT);
            int iters = env.optInt("iterations", DEFAULT_ITERS);

            SecretKeySpec keySpec = deriveOrGetKey(password, salt, iters);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag; the ciphertext field holds the encrypted bytes with the tag appended,
            // which is the layout Java's GCM doFinal produces and expects.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            byte[] plainBytes = cipher.doFinal(ciphertext);

            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a new envelope JSON string, or an empty string on failure. Passing the existing salt
     * with the same password reuses the cached key, so only the first save pays for the
     * derivation.
     */
    @JavascriptInterface
    public String encryptPayloadNative(String plainJson, String password, String existingSaltB64) {
        try {
            byte[] salt;
            if (existingSaltB64 != null && !existingSaltB64.isEmpty()) {
                salt = Base64.decode(existingSaltB64, Base64.DEFAULT);
            } else {
                // A fresh 16-byte random salt is used when none is supplied, which forces a new
                // key derivation.
                salt = new byte[16];
                secureRandom.nextBytes(salt);
            }

            // A new 12-byte nonce is drawn on every call, because reusing the salt gives the same
            // key, and GCM must never repeat a nonce under one key.
            byte[] nonce = new byte[12];
            secureRandom.nextBytes(nonce);

            SecretKeySpec keySpec = deriveOrGetKey(password, salt, DEFAULT_ITERS);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);
            byte[] cipherBytes = cipher.doFinal(plainJson.getBytes(StandardCharsets.UTF_8));

            // Fixed-width local time with no zone; pullFromElithostIfNewer relies on this format
            // when it compares timestamps as strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JSONObject env = new JSONObject();
            env.put("format", "D54-KASA-V1");
            env.put("kdf", "PBKDF2-HMAC-SHA256");
            env.put("cipher", "AES-256-GCM");
            env.put("iterations", DEFAULT_ITERS);
            env.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
            env.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            env.put("ciphertext", Base64.encodeToString(cipherBytes, Base64.NO_WRAP));
            env.put("updated_at", sdf.format(new Date()));
            env.put("license", "Lisans ve Kodlama: kasa-sync.example - Ornek Gelistirici");

            return env.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts to the view's UI thread, because JavaScript interface methods are called on a
     * background thread. FLAG_IGNORE_GLOBAL_SETTING makes the tick fire even when system touch
     * feedback is off.
     */
    @JavascriptInterface
    public void hapticTick() {
        if (webView != null) {
            webView.post(() -> {
                try {
                    webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Returns true only when the clip was set, and then also plays a haptic tick; a null text or a
     * missing clipboard service returns false.
     */
    @JavascriptInterface
    public boolean copyToClipboard(String text) {
        if (text == null) return false;
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("D54 Kasa", text);
                cm.setPrimaryClip(clip);
                hapticTick();
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;
        try {
            String target = url.trim();
            if (!target.contains("://")) target = "https://" + target;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Runs the pull on the caller's thread, waiting on the instance lock if the daemon is
     * mid-pull. It then returns whatever the file holds, whether or not the pull changed it.
     */
    @JavascriptInterface
    public String syncNow() {
        hapticTick();
        pullFromElithostIfNewer();
        return loadVaultJson();
    }

    /**
     * Modification time in milliseconds, or 0 when the file is absent or cannot be read.
     */
    @JavascriptInterface
    public long getVaultLastModified() {
        try {
            File internalFile = new File(context.getFilesDir(), VAULT_FILE);
            if (internalFile.exists()) return internalFile.lastModified();
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Reads the file into a buffer sized from its length; returns an empty string when the file is
     * missing, empty or unreadable.
     */
    @JavascriptInterface
    public String loadVaultJson() {
        try {
            File internalFile = new File(context.getFilesDir(), VAULT_FILE);
            if (internalFile.exists() && internalFile.length() != 0) {
                byte[] data = new byte[(int) internalFile.length()];
                try (FileInputStream fis = new FileInputStream(internalFile)) {
                    if (fis.read(data) <= 0) return "";
                }
                return new String(data, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Returns the file's modification time after writing, or 0 for null or empty input or a write
     * failure. The push starts only after the local write succeeds. Content that is not a
     * D54-KASA-V1 envelope is still saved locally, but the push drops it.
     */
    @JavascriptInterface
    public synchronized long saveVaultJson(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) return 0;
        try {
            File internalFile = new File(context.getFilesDir(), VAULT_FILE);
            try (FileOutputStream fos = new FileOutputStream(internalFile)) {
                fos.write(jsonContent.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            pushToElithostAsync(jsonContent);
            return internalFile.lastModified();
        } catch (Exception e) {
            return 0;
        }
    }
}
