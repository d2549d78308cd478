/*
 * Capacitor plugin that lets the web layer fetch, verify and install a newer APK of this app from
 * a fixed JSON feed. prepare reads and validates the feed and compares its versionCode with the
 * installed one. If the feed is newer, it downloads the APK into cache/app-update, hashing it on
 * the way, and remembers the verified Release in prepared. install re-hashes that file, streams it
 * into a PackageInstaller session and commits with a broadcast to AppUpdateReceiver. The call
 * waits in static pendingInstall until finishInstall settles it. Both prepare and install run on
 * one worker thread, so they never overlap and prepared is only touched there.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Also the base URL the APK's relative file name is resolved against when downloading. The
     * syrolio.update.feed property points it at another server, such as a local stand-in.
     */
    static final String FEED_URL = System.getProperty("syrolio.update.feed",
        "https://releases.example/downloads/android.json");

    /** Upper bound on the APK size accepted from the feed. */
    private static final long MAX_APK_BYTES = 300L * 1024 * 1024;
    /** The feed is a small JSON document; refuse anything unreasonable. */
    private static final int MAX_FEED_BYTES = 16 * 1024;
    /**
     * matches() needs the whole string, so "2.4.10" passes while "2.4" or "2.4.10-beta" fail.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");
    /**
     * Lowercase only, the same form hex() produces, so a plain String.equals compares the feed
     * hash with computed hashes.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * A single thread queues prepare and install one after the other, so prepared needs no
     * locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** A verified APK already on disk and awaiting installation. */
    private Release prepared;

    /** The call waiting for Android to report how the prepared session ended. */
    private static PluginCall pendingInstall;

    private static final class Release {
        final String version;
        final long versionCode;
        final String file;
        final String sha256;
        final long size;

        /**
         * A missing field throws JSONException and a failed check throws IOException, so no
         * half-valid Release exists. Version "2.4.10" requires file "syrolio-2.4.10.apk". Since the
         * version is only digits and dots, the file name cannot hold a path separator when it is
         * resolved against the feed URL and the cache folder.
         */
        Release(JSONObject feed) throws JSONException, IOException {
            version = feed.getString("version");
            versionCode = feed.getLong("versionCode");
            file = feed.getString("file");
            sha256 = feed.getString("sha256");
            size = feed.getLong("size");
            // The feed itself decides which bytes are installed, so every field is
            // validated rather than trusted.
            if (!VERSION.matcher(version).matches()
                || !file.equals("syrolio-" + version + ".apk")
                || !SHA256.matcher(sha256).matches()
                || size <= 0 || size > MAX_APK_BYTES) {
                throw new IOException("The published Android release is malformed.");
            }
        }
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // The call is resolved or rejected from the worker thread. A null version tells the caller
        // there is nothing to install.
        worker.execute(() -> {
            try {
                Release release = prepareRelease();
                JSObject result = new JSObject();
                // JSONObject.NULL makes the key present with a null value rather than absent.
                result.put("version", release == null ? JSONObject.NULL : release.version);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not download the new Syrolio release.", error);
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        // Reports whether the user has let this app install unknown apps. Without it, install only
        // opens Settings.
        result.put("canInstall", getContext().getPackageManager().canRequestPackageInstalls());
        result.put("notifies", AppInstalledReceiver.canNotify(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity work without relying on the context being an Activity.
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(settings);
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not open Android Settings.", error);
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                // On success installRelease leaves the call unresolved; finishInstall settles it
                // later from the session's status broadcast.
                installRelease(call);
            } catch (Exception error) {
                call.reject("Could not install the update.", error);
            }
        });
    }

    /** Settled by {@link AppUpdateReceiver} when Android reports the session's fate. */
    static synchronized void finishInstall(int status, String message) {
        // Taking and clearing the call under the class lock means a repeated or late status finds
        // null and is ignored.
        PluginCall call = pendingInstall;
        pendingInstall = null;
        if (call == null) return;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            call.resolve();
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            call.reject("The update was cancelled.");
        } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            call.reject("Android could not install the update: not enough space.");
        } else {
            // Any other status adds Android's message when present, e.g. a conflict with message
            // "x" rejects with "Android could not install the update: x".
            call.reject("Android could not install the update"
                + (message == null ? "." : ": " + message));
        }
    }

    /**
     * Downloads and verifies the current published release. Returns null when the
     * build is debuggable or no newer version is published; a verified download is
     * kept for installation and reused while the feed's hash is unchanged.
     */
    private Release prepareRelease() throws Exception {
        Context context = getContext();
        // Debuggable builds return null before any network access, so they are never offered an
        // update.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return null;
        Release release = new Release(new JSONObject(readFeed()));
        File updates = new File(context.getCacheDir(), "app-update");
        // When the feed's versionCode is not newer, e.g. 41 published and 41 installed, the cached
        // state and folder are dropped and null is returned.
        if (release.versionCode <= installedVersionCode()) {
            prepared = null;
            deleteFolder(updates);
            return null;
        }
        // The cached download is reused without re-hashing here; installRelease hashes it again
        // before installing.
        if (prepared != null && prepared.sha256.equals(release.sha256)
            && apk(prepared).isFile()) return prepared;

        prepared = null;
        deleteFolder(updates);
        // mkdirs returns false when the folder still exists, so a folder that could not be emptied
        // and removed fails the prepare here.
        if (!updates.mkdirs()) throw new IOException("Could not create " + updates);
        // Bytes go to a ".partial" name first and are renamed to the final name only after
        // download has checked size and hash.
        File apk = new File(updates, release.file + ".partial");
        try {
            // Resolving against the feed URL swaps its last path segment, so the APK is fetched
            // from the feed's own directory.
            download(new URL(new URL(FEED_URL), release.file), apk, release);
            if (!apk.renameTo(apk(release))) {
                throw new IOException("Could not keep the downloaded APK.");
            }
        } finally {
            apk.delete(); // a *.partial that failed verification is never installed
        }
        // prepared is set only once the verified file sits under its final name.
        prepared = release;
        return release;
    }

    private void installRelease(PluginCall call) throws Exception {
        Context context = getContext();
        Release release = prepared;
        File apk = release == null ? null : apk(release);
        // The file is hashed again so that a cache file changed or truncated since prepare is
        // refused, and the stale Release is forgotten.
        if (apk == null || !apk.isFile() || !release.sha256.equals(sha256(apk))) {
            prepared = null;
            call.reject("Download the new Syrolio release first.");
            return;
        }
        PackageManager manager = context.getPackageManager();
        // Without the permission, the user is sent to Settings and this call is rejected; they
        // have to call install again afterwards.
        if (!manager.canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            call.reject("Allow Syrolio to install apps, then tap Update again.");
            return;
        }
        PackageInstaller installer = manager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // With a package name set, the system rejects the session if the APK declares a different
        // package.
        params.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ this lets the system skip the confirmation prompt where it allows.
            // Otherwise a STATUS_PENDING_USER_ACTION broadcast arrives and AppUpdateReceiver shows
            // the prompt.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                // No limit is needed here because the file's length and hash were just checked.
                // fsync flushes the written bytes to the session before commit.
                copy(input, output, Long.MAX_VALUE);
                session.fsync(output);
            }
            Intent completed = new Intent(context, AppUpdateReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On API 31+ the intent must be mutable because the installer adds the status extras
            // to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            synchronized (AppUpdatePlugin.class) {
                // At most one call waits; a superseded one is settled, never leaked.
                PluginCall superseded = pendingInstall;
                if (superseded != null) superseded.reject("Another update replaced this one.");
                pendingInstall = call;
            }
            // The flag is set before commit, so it is already stored when the package-replaced
            // broadcast arrives.
            AppInstalledReceiver.requested(context, true);
            // Using the session id as the request code gives each session its own PendingIntent.
            session.commit(PendingIntent.getBroadcast(context, sessionId, completed, flags)
                .getIntentSender());
        } catch (Exception error) {
            // Any failure undoes the flag and abandons the session. pendingInstall is cleared only
            // if it still holds this call, so a newer call that replaced it keeps waiting. The
            // rethrow reaches install's reject.
            AppInstalledReceiver.requested(context, false);
            installer.abandonSession(sessionId);
            synchronized (AppUpdatePlugin.class) {
                if (pendingInstall == call) pendingInstall = null;
            }
            throw error;
        }
    }

    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        Context context = getContext();
        // PackageInfoCompat returns the long version code on every API level, for comparison with
        // the feed's versionCode.
        return PackageInfoCompat.getLongVersionCode(
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    private File apk(Release release) {
        // The same path prepareRelease renames the verified download to.
        return new File(new File(getContext().getCacheDir(), "app-update"), release.file);
    }

    /** HTTPS only, with timeout-guarded reads, and no silent redirects. */
    private static HttpURLConnection open(URL url) throws IOException {
        // The check also covers the resolved APK URL, not just the feed.
        if (!"https".equals(url.getProtocol())) {
            throw new IOException("Releases must use HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false); // a redirect fails the 200 check below
        connection.setUseCaches(false);
        // 15 s to connect and 60 s for each read, so a stalled server fails instead of blocking
        // the worker forever.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // getResponseCode sends the request; any status other than 200, including a redirect,
        // throws.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    private static String readFeed() throws IOException {
        HttpURLConnection connection = open(new URL(FEED_URL));
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A feed over 16384 bytes throws in copy rather than being truncated into JSON that
            // would fail to parse later.
            copy(input, bytes, MAX_FEED_BYTES);
            return bytes.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    private static void download(URL url, File destination, Release release)
        throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream();
             OutputStream file = new FileOutputStream(destination)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The limit makes copy throw as soon as the stream exceeds the published size. The
            // equality check catches a short stream, e.g. size 1000 with 999 bytes received.
            long copied = copy(input, new DigestOutput(file, digest), release.size);
            if (copied != release.size) throw new IOException("Download size mismatch.");
            // The digest covers exactly the bytes written to the file, so a match proves the file
            // on disk is the published APK.
            if (!release.sha256.equals(hex(digest.digest()))) {
                throw new IOException("Download SHA-256 mismatch.");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies at most {@code limit} bytes, so no input can exhaust the device's space. */
    private static long copy(InputStream input, OutputStream output, long limit)
        throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            // Checked before writing, so bytes beyond the limit never reach the output. With limit
            // 100 and reads of 64 then 40, the total of 104 throws before the second write.
            if (total > limit) throw new IOException("Download size mismatch.");
            output.write(buffer, 0, read);
        }
        return total;
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The whole file is read, whatever its size, and the hash comes back in the same
                // lowercase hex as the feed's.
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // %02x formats negative bytes as their unsigned value, so -1 gives "ff" and 15 gives
            // "0f". Every byte becomes exactly two characters, 64 for SHA-256.
            text.append(String.format("%02x", value));
        }
        return text.toString();
    }

    private static void deleteFolder(File folder) {
        // listFiles returns null when the folder is missing, so nothing is deleted. Only direct
        // entries are deleted; a leftover subfolder makes the final delete fail silently.
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) entry.delete();
        }
        folder.delete();
    }

    @Override
    protected void handleOnDestroy() {
        // The queue's thread ends once its queued work is done, so a destroyed plugin leaves none.
        worker.shutdown();
    }

    /** Hashes every byte written to the download, in the same pass that writes it. */
    private static final class DigestOutput extends OutputStream {
        private final OutputStream out;
        private final MessageDigest digest;

        DigestOutput(OutputStream out, MessageDigest digest) {
            this.out = out;
            this.digest = digest;
        }

        @Override
        public void write(int value) throws IOException {
            digest.update((byte) value);
            out.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            digest.update(buffer, offset, length);
            out.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            // Closing passes through to the file stream; the digest needs no closing.
            out.close();
        }
    }
}
