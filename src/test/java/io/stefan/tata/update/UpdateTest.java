/*
 * Robolectric tests of the version check MainActivity runs when it starts, and of the download and
 * install in AppUpdateManagerActivity. startMain stores an Android AppVersion row, starts
 * MainActivity and returns the showing update alert, or null. Version 1.12 is treated as the
 * running one and 1.13 as newer. The download tests serve the APK from a MockWebServer and open
 * the update screen through the dialog's update-now button. They poll with waitFor, which idles
 * the main looper between checks, until the background work reaches the UI. assertInstaller then
 * compares the saved bytes and checks the install intent.
 */
package io.stefan.tata.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import io.stefan.tata.AppTestRunner;
import io.stefan.tata.AppUpdateManagerActivity;
import io.stefan.tata.R;
import io.stefan.tata.TestData;
import io.stefan.tata.po.AppVersion;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.util.event.LogoutEvent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at MainActivity's start, and the download and install of the new APK. */
@RunWith(AppTestRunner.class)
public class UpdateTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Counts the LogoutEvents onLogout receives while this test is registered on the default
     * EventBus.
     */
    private int logouts;

    /** The support FileProvider keeps each authority's folders in a static cache; each test has its own files folder. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The cache is a private static field, so reflection is the only way to reach it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering here stops this instance from still receiving events after the test.
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        logouts++;
    }

    @Test
    public void normalUpdateOffersUpdateNowAndLater() {
        // The URL is never fetched here, because the test answers later.
        AlertDialog dialog = startMain("1.13", false, "修复了一些问题", "http://127.0.0.1:9/tata.apk");
        assertEquals("修复了一些问题", text(dialog, android.R.id.message));
        assertEquals(string(R.string.update_immediately), button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals(string(R.string.update_later), button(dialog, DialogInterface.BUTTON_NEGATIVE));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestData.idle();
        assertFalse(dialog.isShowing());
        // Update later only closes the dialog: nothing is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateLogsOutAndOffersOnlyUpdateNow() {
        TestData.user("13800000012", "secret12", "小明", true);
        EventBus.getDefault().register(this);
        AlertDialog dialog = startMain("1.13", true, null, "http://127.0.0.1:9/tata.apk");
        // A forced update clears the current user and posts exactly one LogoutEvent before the
        // dialog is read.
        assertNull(AVUser.getCurrentUser());
        assertEquals(1, logouts);
        assertEquals(string(R.string.upate_force), text(dialog, android.R.id.message));
        assertEquals(string(R.string.update_immediately), button(dialog, DialogInterface.BUTTON_POSITIVE));
        // button returns an empty string for a hidden button, so a forced update offers no later
        // option.
        assertEquals("", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        // The forced dialog can't be dismissed with back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionShowsNothing() {
        TestData.user("13800000012", "secret12", "小明", true);
        EventBus.getDefault().register(this);
        assertNull(startMain("1.12", true, null, "http://127.0.0.1:9/tata.apk"));
        // When the versions are the same, the user stays logged in and no logout is posted.
        assertTrue(AVUser.getCurrentUser() != null && logouts == 0);
    }

    @Test
    public void offWifiAsksThenDownloadsAndInstallsAfterThePermission() throws Exception {
        byte[] apk = new byte[100_000];
        // Seeded, so the served bytes are the same on each run; assertInstaller compares them byte
        // for byte.
        new Random(12).nextBytes(apk);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        // No Wi-Fi is set up here, so the screen first asks before downloading.
        Activity update = openUpdate(server.url("/tata.apk").toString());
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.not_is_wifi_point), text(ask, android.R.id.message));
        click(ask, DialogInterface.BUTTON_POSITIVE);

        // Android 8+: the app may not install yet, so the user is sent to the setting first.
        waitFor(() -> latestAlert() != ask);
        // The server got one request, for the APK path.
        assertEquals("/tata.apk", server.takeRequest().getPath());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(update);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The settings intent targets this app's own package through a package: URI.
        assertEquals("package:io.stefan.tata", settings.intent.getDataString());
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertInstaller(update, shadow.getNextStartedActivity(), apk);
    }

    @Test
    public void onWifiDownloadsWithoutAskingAndInstalls() throws Exception {
        // On Wi-Fi with installs already allowed, there is no question and no settings detour: the
        // screen downloads, starts the installer and finishes.
        onWifi(true);
        byte[] apk = "PK tata 1.13".getBytes("UTF-8");
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        Activity update = openUpdate(server.url("/tata.apk").toString());

        waitFor(update::isFinishing);
        assertInstaller(update, shadowOf(update).getNextStartedActivity(), apk);
    }

    @Test
    public void mainLeftBeforeTheVersionAnswerShowsNoDialog() {
        saveVersion("1.13", false, null, "http://127.0.0.1:9/tata.apk");
        // The activity is destroyed before the looper runs, so the version answer arrives after it
        // is gone and no dialog must show.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        TestData.idle();
        assertNull(latestAlert());
    }

    @Test
    public void errorStatusIsNotInstalled() throws Exception {
        onWifi(true);
        // A 404 response gives a failure toast, starts nothing, and the screen still finishes.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.start();
        Activity update = openUpdate(server.url("/tata.apk").toString());
        waitFor(update::isFinishing);
        assertEquals("下载失败，请重试", TestData.toast());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    /** Going back from the setting answers RESULT_CANCELED, also when the user allowed installs there. */
    @Test
    public void installsAfterThePermissionThoughTheSettingAnswersCanceled() throws Exception {
        onWifi(false);
        byte[] apk = "PK tata 1.13".getBytes("UTF-8");
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        Activity update = openUpdate(server.url("/tata.apk").toString());
        waitFor(() -> latestAlert() != null);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(update);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        // Installs are allowed while the user is in the setting, then the setting answers
        // RESULT_CANCELED, and the test still expects the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertInstaller(update, shadow.getNextStartedActivity(), apk);
    }

    @Test
    public void missingApkInfoFailsAndCloses() {
        // No ApkFileInfo extra: the screen shows update_fail_param_null and finishes.
        Activity update = Robolectric.buildActivity(AppUpdateManagerActivity.class).setup().get();
        TestData.idle();
        assertEquals(string(R.string.update_fail_param_null), TestData.toast());
        assertTrue(update.isFinishing());
    }

    /** Wi-Fi, so no question before the download, and whether the app may install packages. */
    private static void onWifi(boolean canInstall) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network reported as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(canInstall);
    }

    /** Saves the newest Android AppVersion row (its APK at url), opens the app and returns the update dialog, if any. */
    private static AlertDialog startMain(String version, boolean force, String content, String url) {
        saveVersion(version, force, content, url);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the version query and its dialog finish before the alert is read.
        TestData.idle();
        return latestAlert();
    }

    private static void saveVersion(String version, boolean force, String content, String url) {
        AVObject row = new AVObject(AppVersion.CLASS_NAME);
        row.put(AppVersion.platform, AppVersion.platform_android);
        row.put(AppVersion.Version, version);
        row.put(AppVersion.ForceUpdate, force);
        row.put(AppVersion.Content, content);
        row.put(AppVersion.ApkFile, new AVFile("tata.apk", url, null));
        TestData.save(row);
    }

    /** "Update now" in the update dialog, then the screen it starts (off Wi-Fi unless a test says otherwise). */
    private static Activity openUpdate(String url) {
        // Version 1.13 and not forced, so the dialog has an update-now button to press.
        click(startMain("1.13", false, null, url), DialogInterface.BUTTON_POSITIVE);
        // The update screen is started from the application context, so its intent is read from
        // the application's queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppUpdateManagerActivity.class.getName(), intent.getComponent().getClassName());
        Activity update = Robolectric.buildActivity(AppUpdateManagerActivity.class, intent).setup().get();
        TestData.idle();
        return update;
    }

    private static void assertInstaller(Activity update, Intent install, byte[] served) throws Exception {
        // The file name comes from the ApkFileInfo the dialog put in the intent, and the download
        // is saved under getFilesDir with that name.
        String name = ((AppUpdateManagerActivity.ApkFileInfo) update.getIntent()
                .getSerializableExtra(AppUpdateManagerActivity.param_name_apk_info)).apkFileName;
        assertArrayEquals(served, Files.readAllBytes(new File(update.getFilesDir(), name).toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI uses the android7.fileprovider authority and a files path for
        // getFilesDir. For a name like tata.apk, the URI is that prefix plus tata.apk.
        assertEquals("content://io.stefan.tata.android7.fileprovider/files/" + name, install.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(update.isFinishing());
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null covers no dialog, a dismissed one, or one that is not an AlertDialog, so waitFor
        // can detect when a new alert shows.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestData.idle();
    }

    private static String button(AlertDialog dialog, int which) {
        View button = dialog.getButton(which);
        return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : "";
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds and idles the main looper each round, so the UI
        // work posted by the download can run. If the time runs out, the test fails with "timed
        // out".
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestData.idle();
        }
    }
}
