package com.calretra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class AppUpdate implements AutoCloseable {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final int proxyPort;
    /**
     * Each result lambda is posted here, so it runs on the main thread alongside the lifecycle
     * callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means a check and a download never run at the same time. It is a
     * daemon, so it does not keep the process alive.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "App update");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Disconnects are queued here because the work thread may be blocked inside the very read
     * being cancelled.
     */
    private final ExecutorService cancellation = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "App update cancellation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts true, so a check can run before the first resume call.
     */
    private boolean resumed = true;
    private boolean ready;
    /**
     * Set before work is queued and cleared only in the posted result, so a second check or
     * download cannot overlap the first.
     */
    private boolean busy;
    /**
     * Records whether the install prompt for the verified release has been shown; resume shows it
     * again while this is false.
     */
    private boolean readyPromptShown;
    /**
     * Kept only in memory: it limits attempts to one per 600000 ms (10 minutes), whether or not
     * they succeed, and resets when the object is recreated.
     */
    private long lastAttempt;
    /**
     * Volatile because the worker thread polls this flag and cancelled between chunks and between
     * mirrors.
     */
    private volatile boolean closed;
    private volatile boolean cancelled;
    /**
     * Read and written only by checkDownload, which runs on the worker thread.
     */
    private long lastProgressAt;
    /**
     * Newest release found by a check but not yet downloaded; resume prompts for it again.
     */
    private AppUpdatePolicy.Release available;
    /**
     * Release whose APK passed every check; install acts only on this exact object.
     */
    private AppUpdatePolicy.Release verified;
    /**
     * The single tracked dialog; prompt and showReady do nothing while it is non-null.
     */
    private AlertDialog notice;
    private ProgressDialog progress;
    /**
     * Set by open and cleared by whichever reader finishes with it, so cancel and close can
     * disconnect the request in progress.
     */
    private volatile HttpsURLConnection activeConnection;
    private boolean waitingForPermission;
    /**
     * Re-arms itself through schedule, so checks repeat every 15 minutes while the page is ready
     * and the activity is resumed.
     */
    private final Runnable periodicCheck = () -> {
        if (!closed && resumed && ready) {
            check();
            schedule();
        }
    };

    AppUpdate(final Activity activity, final int proxyPort) {
        this.activity = activity;
        this.proxyPort = proxyPort;
        // Stores last_success, highest_seen, reminded_code and reminded_at across launches.
        preferences = activity.getSharedPreferences("app_updates", Activity.MODE_PRIVATE);
    }

    /**
     * check and schedule both require ready, so nothing runs over the network before the page
     * reports it has loaded.
     */
    void onPageReady() {
        if (closed) {
            return;
        }
        ready = true;
        check();
        schedule();
    }

    /**
     * After the user returns from the unknown-sources settings screen, the install prompt is shown
     * again only if the permission was granted.
     */
    void resume() {
        if (closed) {
            return;
        }
        resumed = true;
        if (waitingForPermission && verified != null) {
            waitingForPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                showReady(verified);
            } else {
                toast("尚未允许安装，可稍后重新更新");
            }
        }
        // showReady sets readyPromptShown once it actually shows a dialog, so the branch above
        // normally makes this one a no-op.
        if (verified != null && !readyPromptShown) {
            showReady(verified);
        }
        if (ready) {
            // A pending release is offered again, still subject to the reminder interval that
            // prompt enforces.
            if (available != null && !busy) {
                prompt(available);
            }
            check();
            schedule();
        }
    }

    /**
     * Only stops future periodic checks; work already queued continues and posts its result.
     */
    void pause() {
        resumed = false;
        main.removeCallbacks(periodicCheck);
    }

    private void schedule() {
        // Removing before posting keeps at most one periodic callback pending; 900000 ms is 15
        // minutes.
        main.removeCallbacks(periodicCheck);
        if (resumed && ready && !closed) {
            main.postDelayed(periodicCheck, 900000L);
        }
    }

    private boolean visible() {
        return !closed && resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void check() {
        // A proxyPort of zero or less means no proxy, so no check is attempted.
        if (!visible() || !ready || busy || proxyPort <= 0) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Two throttles apply: CHECK_INTERVAL_MS since the last successful check and 10 minutes
        // since the last attempt. For example, an attempt that fails on every mirror allows the
        // next one at the 15-minute periodic tick.
        if (!AppUpdatePolicy.due(now, preferences.getLong("last_success", 0),
                AppUpdatePolicy.CHECK_INTERVAL_MS)
                || !AppUpdatePolicy.due(now, lastAttempt, 600000L)) {
            return;
        }
        lastAttempt = now;
        busy = true;
        work.execute(() -> {
            AppUpdatePolicy.Release release = null;
            boolean trustedResponse = false;
            try {
                // A single 20-second budget is shared by all mirrors; readManifest cuts each
                // connection's timeouts to the time left.
                final long manifestDeadline = SystemClock.elapsedRealtime() + 20_000;
                for (String url : AppUpdatePolicy.MANIFEST_URLS) {
                    if (closed || SystemClock.elapsedRealtime() >= manifestDeadline) {
                        break;
                    }
                    try {
                        release = AppUpdateManifest.parse(readManifest(url, manifestDeadline));
                        // Only a manifest that parses counts as completed. If every mirror fails,
                        // last_success stays unchanged, so the next due check tries again.
                        trustedResponse = true;
                        break;
                    } catch (Exception isolated) {
                        // Each mirror is isolated; a failure moves on to the next one.
                    }
                }
            } finally {
                // Posting from finally clears busy even if an Error escapes the loop.
                final boolean completed = trustedResponse;
                final AppUpdatePolicy.Release result = release;
                main.post(() -> {
                    if (closed) {
                        return;
                    }
                    busy = false;
                    if (completed) {
                        preferences.edit().putLong("last_success",
                                System.currentTimeMillis()).apply();
                        // newer compares the release with the installed version code, the stored
                        // highest_seen and the device SDK level. When it passes, highest_seen is
                        // raised to this release's code.
                        if (AppUpdatePolicy.newer(result, BuildConfig.VERSION_CODE,
                                preferences.getLong("highest_seen", 0), Build.VERSION.SDK_INT)) {
                            preferences.edit().putLong("highest_seen", result.code).apply();
                            available = result;
                            if (visible()) {
                                prompt(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Redirects are disabled, so only the listed mirror URL is fetched. Identity encoding makes
     * Content-Length equal the body size so it can be compared with expected sizes.
     */
    private HttpsURLConnection open(final String url, final int connectTimeout, final int readTimeout) throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "WliAppUpdate/" + BuildConfig.VERSION_CODE);
        // Registered here, so cancel or close can disconnect it from another thread.
        activeConnection = connection;
        return connection;
    }

    private byte[] readManifest(final String url, final long deadline) throws IOException {
        // The minimum of 1 ms matters because a URLConnection timeout of zero means no timeout.
        // For example, with 2500 ms left, both timeouts become 2500 ms instead of 4000.
        final int remaining = (int) Math.max(1, deadline - SystemClock.elapsedRealtime());
        final int readTimeout = Math.min(4000, remaining);
        final HttpsURLConnection connection = open(url, Math.min(4000,
                remaining), readTimeout);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Manifest unavailable");
            }
            // An unknown length of -1 passes this test, so the read loop below also enforces the
            // cap.
            if (connection.getContentLengthLong() > AppUpdatePolicy.MAX_MANIFEST_BYTES) {
                throw new IOException("Manifest too large");
            }
            final String encoding = connection.getContentEncoding();
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("Manifest encoding");
            }
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                final byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each write, so the buffer never exceeds
                    // MAX_MANIFEST_BYTES. It also stops the read on close or when the deadline
                    // passes.
                    if (closed || SystemClock.elapsedRealtime() >= deadline
                            || output.size() + count > AppUpdatePolicy.MAX_MANIFEST_BYTES) {
                        throw new IOException("Manifest limit");
                    }
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
            // Cleared only if it still points here, so a connection registered later is not lost.
            if (activeConnection == connection) {
                activeConnection = null;
            }
        }
    }

    private void prompt(final AppUpdatePolicy.Release release) {
        // newer is evaluated again with the current highest_seen, so a prompt queued before a
        // later check cannot offer an older release.
        if (!visible() || busy || notice != null
                || !AppUpdatePolicy.newer(release, BuildConfig.VERSION_CODE,
                preferences.getLong("highest_seen", 0), Build.VERSION.SDK_INT)) {
            return;
        }
        final long now = System.currentTimeMillis();
        // A release with the same code is reminded at most once per REMIND_INTERVAL_MS; a release
        // with a different code is prompted at once.
        if (preferences.getInt("reminded_code", 0) == release.code
                && !AppUpdatePolicy.due(now, preferences.getLong("reminded_at", 0),
                AppUpdatePolicy.REMIND_INTERVAL_MS)) {
            return;
        }
        // The reminder is recorded before the dialog appears, so dismissing with the negative
        // button still starts the interval.
        preferences.edit().putInt("reminded_code", release.code)
                .putLong("reminded_at", now).apply();
        track(new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + release.version)
                .setMessage(AppUpdatePolicy.PUBLIC_NOTES)
                .setNegativeButton("暂不更新", (dialog, which) -> { })
                .setPositiveButton("下载更新", (dialog, which) -> download(release))
                .create());
    }

    private void openDownloadPage() {
        if (!visible()) {
            return;
        }
        // A missing browser handler throws ActivityNotFoundException, a RuntimeException, which is
        // turned into a toast.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://updates.example/download"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException unavailable) {
            toast("无法打开下载页面，可稍后从游戏内下载入口更新");
        }
    }

    private File directory() throws IOException {
        final File directory = new File(activity.getFilesDir(), "app-updates");
        // Canonical paths resolve symbolic links, so the directory is refused if app-updates
        // resolves anywhere other than directly inside the files directory.
        if (!directory.getCanonicalFile().getParentFile().equals(activity.getFilesDir().getCanonicalFile())) {
            throw new IOException("Update directory rejected");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Update storage unavailable");
        }
        return directory;
    }

    /**
     * Returns false only for URLs that AppUpdatePolicy does not treat as a download link; true
     * means the link was consumed, even when nothing was started.
     */
    boolean handleDownload(final String url) {
        if (!AppUpdatePolicy.downloadUrl(url)) {
            return false;
        }
        if (!visible()) {
            return true;
        }
        if (busy) {
            toast("正在处理更新，请稍候");
            return true;
        }
        // An APK that already passed its checks is offered for install again without fetching the
        // manifest.
        if (verified != null) {
            readyPromptShown = false;
            showReady(verified);
            return true;
        }
        busy = true;
        cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setMessage("正在检查更新…");
        progress.setCancelable(false);
        progress.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> cancel());
        progress.show();
        // A fresh manifest is fetched before downloading, so the release is current even if no
        // periodic check found one.
        work.execute(() -> {
            AppUpdatePolicy.Release release = null;
            final long manifestDeadline = SystemClock.elapsedRealtime()
                    + 20_000;
            for (String manifestUrl : AppUpdatePolicy.MANIFEST_URLS) {
                if (closed || cancelled || SystemClock.elapsedRealtime() >= manifestDeadline) {
                    break;
                }
                try {
                    release = AppUpdateManifest.parse(
                            readManifest(manifestUrl, manifestDeadline));
                    break;
                } catch (Exception ignored) {
                    // An invalid mirror must not prevent a later valid mirror from being used.
                }
            }
            final AppUpdatePolicy.Release checked = release;
            main.post(() -> {
                // busy must be false before download runs, because download refuses to start while
                // busy.
                finishProgress();
                busy = false;
                if (closed || cancelled) {
                    return;
                }
                if (checked == null) {
                    toast("检查更新失败，请稍后重新点击下载");
                    return;
                }
                if (!AppUpdatePolicy.newer(checked, BuildConfig.VERSION_CODE,
                        preferences.getLong("highest_seen", 0), Build.VERSION.SDK_INT)) {
                    toast("当前已是最新可用版本");
                    return;
                }
                available = checked;
                if (visible()) {
                    download(checked);
                } else {
                    toast("返回 APP 后请重新点击下载更新");
                }
            });
        });
        return true;
    }

    /**
     * Order inside the worker: reuse a matching cached file, otherwise try each mirror into a temp
     * file, then post the result. Every exit path dismisses the progress dialog and clears busy.
     */
    private void download(final AppUpdatePolicy.Release release) {
        if (!visible() || busy) {
            return;
        }
        busy = true;
        cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setTitle("正在下载更新");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(AlertDialog.BUTTON_NEGATIVE, "取消下载", (dialog, which) -> cancel());
        progress.show();
        work.execute(() -> {
            File partial = null;
            try {
                final File directory = directory();
                final File target = new File(directory, release.fileName());
                boolean reused = false;
                // A cached file is reused only if its size, digest and APK identity all match.
                // Otherwise it is deleted and fetched again, and a failed delete or a cancel ends
                // the download.
                if (target.isFile()) {
                    try {
                        if (target.length() != release.bytes) {
                            throw new IOException("Cached update size");
                        }
                        verifyHash(target, release);
                        verifyApk(target, release);
                        reused = true;
                    } catch (Exception invalidCache) {
                        if (cancelled || closed || !target.delete()) {
                            throw invalidCache;
                        }
                    }
                }
                if (!reused) {
                    // Requires 16 MiB beyond the APK size: a 50,000,000-byte release needs
                    // 66,777,216 usable bytes.
                    if (directory.getUsableSpace() < release.bytes + 16777216L) {
                        throw new IOException("Insufficient update storage");
                    }
                    // 1800000 ms, or 30 minutes, is shared across all mirrors.
                    final long deadline = SystemClock.elapsedRealtime()
                            + 1800000L;
                    boolean downloaded = false;
                    for (String apkUrl : release.urls) {
                        checkDownload(deadline, 0, release);
                        // Each mirror writes to a uniquely named temp file, so a partial download
                        // never overwrites the target.
                        final File next = File.createTempFile("update-", ".part", directory);
                        partial = next;
                        try {
                            fetchApk(apkUrl, next, release, deadline);
                            // Passing the full size bypasses the 250 ms throttle, so the bar shows
                            // 100%.
                            checkDownload(deadline, release.bytes, release);
                            verifyApk(next, release);
                            // renameTo is not relied on to replace a file; the target is expected
                            // to be absent here, since any cached copy was either reused or
                            // deleted.
                            if (target.exists() || !next.renameTo(target)) {
                                throw new IOException("Unable to save verified update");
                            }
                            partial = null;
                            downloaded = true;
                            break;
                        } catch (IOException mirrorFailure) {
                            // I/O failures fall through to the next mirror unless stopped or out of time.
                            partial.delete();
                            partial = null;
                            if (cancelled || closed
                                    || SystemClock.elapsedRealtime() >= deadline) {
                                throw mirrorFailure;
                            }
                        }
                    }
                    if (!downloaded) {
                        throw new IOException("Update mirrors unavailable");
                    }
                }
                // A cancel that arrives after the last byte still prevents the release from being
                // marked verified.
                if (cancelled || closed) {
                    throw new IOException("Update cancelled");
                }
                main.post(() -> {
                    finishProgress();
                    busy = false;
                    if (closed || cancelled) {
                        return;
                    }
                    verified = release;
                    android.util.Log.i("WliUpdate", "Verified update code="
                            + release.code + " bytes=" + release.bytes);
                    readyPromptShown = false;
                    // The file is checked again on the main thread, just before the install prompt
                    // is offered.
                    if (!target.isFile() || target.length() != release.bytes) {
                        toast("安装包校验失败，请重新下载");
                    } else if (visible()) {
                        showReady(release);
                    } else {
                        toast("更新下载完成，返回 APP 后可安装");
                    }
                });
            } catch (Exception | LinkageError error) {
                android.util.Log.w("WliUpdate", "Update failed: "
                        + error.getClass().getSimpleName());
                main.post(() -> {
                    finishProgress();
                    busy = false;
                    if (!closed && !cancelled) {
                        toast("更新下载或校验失败，请稍后到下载页重试");
                    }
                });
            } finally {
                if (partial != null) {
                    partial.delete();
                }
            }
        });
    }

    private void cancel() {
        // Runs on the main thread from the dialog button. busy stays true until the worker notices
        // the flag and posts its result.
        cancelled = true;
        final HttpsURLConnection connection = activeConnection;
        if (connection != null) {
            cancellation.execute(connection::disconnect);
        }
        finishProgress();
    }

    private void finishProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Called with 0 before each mirror and with each running total during copying. It throws to
     * stop the copy, and otherwise posts progress at most once per 250 ms.
     */
    private void checkDownload(final long deadline, final long bytes,
            final AppUpdatePolicy.Release release) throws IOException {
        if (closed || cancelled || SystemClock.elapsedRealtime() >= deadline) {
            throw new IOException("Update cancelled or timed out");
        }
        final long now = SystemClock.elapsedRealtime();
        if (bytes != release.bytes && now - lastProgressAt <= 250) {
            return;
        }
        lastProgressAt = now;
        // For example, 3,000,000 of 12,000,000 bytes gives 25.
        final int percent = (int) (bytes * 100 / release.bytes);
        main.post(() -> {
            if (!closed && !cancelled && progress != null) {
                progress.setProgress(percent);
            }
        });
    }

    private void fetchApk(final String url, final File target,
            final AppUpdatePolicy.Release release, final long deadline) throws IOException {
        // 5-second connect timeout; the 20-second read timeout applies to each read, and the
        // overall limit is the deadline enforced by checkDownload.
        final HttpsURLConnection connection = open(url, 5_000, 20_000);
        try {
            // The length must equal release.bytes exactly, so a response with an unknown or
            // different length is rejected before any bytes are written.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentLengthLong() != release.bytes) {
                throw new IOException("APK response rejected");
            }
            final String encoding = connection.getContentEncoding();
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("APK encoding rejected");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                AppUpdatePolicy.copyAndVerify(input, output, release,
                        written -> checkDownload(deadline, written, release));
                // Forces the bytes to disk before the file is checked and renamed.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
            if (activeConnection == connection) {
                activeConnection = null;
            }
        }
    }

    /**
     * Streams the cached file through copyAndVerify into a discarding sink, so only the length and
     * digest are checked. This uses a 60-second budget and also updates the progress bar.
     */
    private void verifyHash(final File file, final AppUpdatePolicy.Release release) throws IOException {
        final long deadline = SystemClock.elapsedRealtime() + 60_000;
        try (InputStream input = new FileInputStream(file)) {
            AppUpdatePolicy.copyAndVerify(input, new OutputStream() {
                @Override
                public void write(int oneByte) {
                    // Reading verifies length and digest without retaining data.
                }

                @Override
                public void write(byte[] buffer, int offset, int length) {
                    // Intentional discard-only stream.
                }
            }, release, written -> checkDownload(deadline, written, release));
        }
    }

    /**
     * Two independent sources are compared with the manifest. AppUpdateIntegrity extracts a signer
     * certificate from the APK, and PackageManager parses the archive for its identity fields.
     */
    private void verifyApk(final File apk,
            final AppUpdatePolicy.Release release) throws Exception {
        final byte[] sourceCertificate = AppUpdateIntegrity.verifiedSigner(apk,
                Build.VERSION.SDK_INT);
        final PackageManager packageManager = activity.getPackageManager();
        // From Android P, signing certificates come from signingInfo; older releases use the
        // deprecated signatures field.
        final int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        final PackageInfo archive = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(), signatureFlag);
        final PackageInfo current = packageManager.getPackageInfo(
                activity.getPackageName(), signatureFlag);
        final long archiveCode = archive == null ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode()
                : archive.versionCode;
        // The package name, version code and name, and minimum SDK must all match the manifest,
        // and the code must exceed the installed build.
        if (archive == null || !AppUpdatePolicy.PACKAGE.equals(archive.packageName)
                || archiveCode != release.code
                || archiveCode <= BuildConfig.VERSION_CODE
                || !release.version.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != release.minimumAndroid) {
            throw new IOException("APK identity mismatch");
        }
        final Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // A null signature array is passed on as null, and requireInstalledSigner decides that
        // case.
        final byte[][] installed = signatures == null ? null : new byte[signatures.length][];
        if (signatures != null) {
            for (int index = 0; index < signatures.length; index++) {
                installed[index] = signatures[index].toByteArray();
            }
        }
        // The installed app's signer certificates are passed as the second argument.
        AppUpdateIntegrity.requireInstalledSigner(sourceCertificate, installed);
    }

    private void showReady(final AppUpdatePolicy.Release release) {
        if (!visible() || notice != null) {
            return;
        }
        readyPromptShown = true;
        track(new AlertDialog.Builder(activity)
                .setTitle("更新下载完成")
                .setMessage("版本 " + release.version + " 已通过校验。点击安装后，请按系统提示确认更新。")
                .setNegativeButton("稍后", (dialog, which) -> { })
                .setPositiveButton("立即安装", (dialog, which) -> install(release))
                .create());
    }

    private void install(final AppUpdatePolicy.Release release) {
        // Reference comparison: a stale dialog for a release that is no longer the verified object
        // does nothing.
        if (!visible() || verified != release) {
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            track(new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在接下来的系统页面中，只允许本 APP 安装更新，然后返回继续。系统仍会要求您确认安装。")
                    .setNegativeButton("取消", (dialog, which) -> { })
                    .setPositiveButton("打开系统设置", (dialog, which) -> {
                        // Set before leaving, so resume can show the install prompt again once the
                        // user returns.
                        waitingForPermission = true;
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException unavailable) {
                            waitingForPermission = false;
                            toast("请在系统设置中允许本 APP 安装更新");
                        }
                    })
                    .create());
            return;
        }
        try {
            // The file is found again and its size checked, since it may have been removed after
            // it passed its checks.
            final File target = new File(directory(), release.fileName());
            if (!target.isFile() || target.length() != release.bytes) {
                throw new IOException("Verified update missing");
            }
            // The authority must match a FileProvider declared for this package with a path
            // covering app-updates. An uncovered file throws IllegalArgumentException, which is
            // caught below.
            final Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", target);
            final Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read grant also reaches the installer activity.
            install.setClipData(ClipData.newRawUri("verified-update", uri));
            activity.startActivity(install);
            android.util.Log.i("WliUpdate", "System installer opened code="
                    + release.code);
        } catch (IOException | RuntimeException error) {
            toast("无法打开系统安装页面，请稍后到下载页重试");
        }
    }

    private void track(final AlertDialog dialog) {
        notice = dialog;
        // notice is cleared only if it still refers to this dialog, so a late dismissal of an
        // older dialog does not forget a newer one.
        dialog.setOnDismissListener(ignored -> {
            if (notice == dialog) {
                notice = null;
            }
        });
        dialog.show();
    }

    private void toast(final String message) {
        if (!closed) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void close() {
        // The flags are set first so the worker's loops stop at their next check.
        // removeCallbacksAndMessages(null) also drops result posts that have not run yet.
        closed = true;
        cancelled = true;
        main.removeCallbacksAndMessages(null);
        final HttpsURLConnection connection = activeConnection;
        if (connection != null) {
            // shutdown, unlike shutdownNow, still runs this queued disconnect; shutdownNow
            // interrupts the worker thread.
            cancellation.execute(connection::disconnect);
        }
        if (notice != null) {
            notice.dismiss();
            notice = null;
        }
        finishProgress();
        work.shutdownNow();
        cancellation.shutdown();
    }
}
