/*
 * Robolectric tests that take AppActivity from its consent dialog through the permission request
 * and on into AdsHelper. A local MockWebServer answers the HTTP calls, and its address reaches the
 * SDK through the tapsdk.http.baseUrl system property. setUp clears the AdsHelper singleton and
 * any Koin context, and tearDown restores the reward ID and the LoginManager flag and stops Koin
 * again, so each test starts from the same static state. Tests that need the app past consent
 * launch through startAgreed. The ad tests then call showVideoAd or showFullVideoAd and compare
 * the whole ordered list of strings their listener collected.
 */
package org.cocos2dx.javascript;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import login.LoginManager;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import org.cocos2dx.javascript.common.AdsConfig;
import org.cocos2dx.javascript.common.Constants;
import org.cocos2dx.javascript.utils.SplashUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The exact JSON the listener gets when a reward ad is shown before one is ready; assertions
     * compare it verbatim, so its text and field order must match.
     */
    private static final String NOT_READY = "{\"success\":0,\"errMsg\":\"广告还未准备好\"}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Each show call's result string is appended here in arrival order, so an assertion checks the
     * whole sequence and not just the last result.
     */
    private final List<String> results = new ArrayList<>();
    private final AdsHelper.AdResultListener listener = results::add;

    @Before
    public void setUp() throws Exception {
        // Nulls AdsHelper's private static instance by reflection, so no helper and none of its
        // loaded ads carry over from the previous test.
        field(AdsHelper.class, "instance").set(null, null);
        // A context left running by an earlier test would make this launch's Koin start fail,
        // since a second start fails inside Koin.
        GlobalContext.INSTANCE.stopKoin();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        // Port 0 lets the system pick a free port on loopback; the chosen port is read back on the
        // next line.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // This must come after start, because getPort is only known once the server is bound.
        System.setProperty("tapsdk.http.baseUrl", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() throws Exception {
        // loadErrorReachesListener blanks the reward ID; restoring it here keeps that change from
        // reaching later tests.
        AdsConfig.rewardID = "YOUR_REWARD_ID";
        // Resets LoginManager's private static flag, so a later launch does not find it already
        // set by this one.
        field(LoginManager.class, "initialized").set(null, false);
        GlobalContext.INSTANCE.stopKoin();
        server.close();
    }

    /**
     * Looks up a declared field, including a private one, and lifts the access check so tests can
     * read or overwrite it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs everything queued on the paused main looper, so callbacks posted by clicks, permission
     * results and ad loads have run before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup drives create, start, resume and making the activity visible, so it is on screen as at
     * a normal launch.
     */
    private static ActivityController<AppActivity> start() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * A launch after an earlier consent with every permission granted: OnFinish comes at once.
     * Waits for the SDK's gatekeeper query, so it reaches the server before the test ends.
     */
    private ActivityController<AppActivity> startAgreed() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the consent flag is on disk before the activity reads
        // preferences during setup.
        app.getSharedPreferences("bd_userAgreementResult", Context.MODE_PRIVATE).edit()
                .putBoolean("bd_userAgreementResult", true).commit();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        ActivityController<AppActivity> controller = start();
        // takeRequest gives null after 10 s instead of failing, so a launch that sends no query
        // only slows the test down.
        server.takeRequest(10, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void startShowsConsentDialog() {
        // The consent dialog appears during setup itself, so it is the latest dialog without
        // idling the looper.
        AppActivity activity = start().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // AppActivity.self is a static that must point at the activity just launched.
        assertSame(activity, AppActivity.self);
        assertTrue(dialog.isShowing());
        assertEquals("个人信息保护指引", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(activity.getString(R.string.agree_content), ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("同意", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        // The window and button backgrounds are checked by the drawable resource they were created
        // from, as Robolectric's drawable shadow records it.
        assertEquals(R.drawable.frame_bg_day2, shadowOf(shadowOf(dialog.getWindow()).getBackgroundDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.frame_bg_day, shadowOf(dialog.getButton(BUTTON_POSITIVE).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.frame_bg_day2, shadowOf(dialog.getButton(BUTTON_NEGATIVE).getBackground()).getCreatedFromResId());
    }

    @Test
    public void agreeIsStoredAndLeadsToPermissions() {
        AppActivity activity = start().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before the dialog, stored consent and permission request
        // are checked.
        idle();

        assertFalse(dialog.isShowing());
        assertTrue(SplashUtil.isAgreenment(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 100 is the code that onRequestPermissionsResult is later called with, as
        // permissionResultStartsSdks does.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        // After consent, a second launch shows no new dialog (the latest is still the first) and
        // goes straight to the permission request.
        AppActivity next = start().get();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(100, shadowOf(next).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalKeepsDialogOpen() {
        AppActivity activity = start().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both refusing and pressing back are tried; neither closes the dialog, stores consent or
        // leads to a permission request.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        dialog.onBackPressed();
        idle();

        assertTrue(dialog.isShowing());
        assertFalse(SplashUtil.isAgreenment(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionResultStartsSdks() throws Exception {
        AppActivity activity = start().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Both permissions are reported denied, yet the SDKs still start, as the gatekeeper
        // request and the client ID checked below show.
        activity.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();

        // The first request the server sees is the gatekeeper query, sent through the base URL set
        // in setUp.
        assertEquals("/sdk-core/v1/gatekeeper", server.takeRequest(10, TimeUnit.SECONDS).getUrl().encodedPath());
        assertEquals("YOUR_CLIENT_ID", LoginManager.instance.getClientId());
    }

    @Test
    public void linksOpenPagesThatCloseOnUp() throws Exception {
        AppActivity activity = start().get();
        TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Spanned text = (Spanned) message.getText();
        // Each row holds the text at which a link starts in the dialog message, the URL its page
        // must load and the title its action bar must show.
        String[][] pages = {
                {"《隐", Constants.privacyUrl, "隐私政策"},
                {"《用", "http://agreement.example/user_agreement.html", "用户协议"}};
        for (String[] page : pages) {
            // getSpans over an empty range at the link's first character returns the clickable
            // span covering that offset.
            int at = text.toString().indexOf(page[0]);
            text.getSpans(at, at, ClickableSpan.class)[0].onClick(message);
            // Robolectric only records the started intent, so its target class is resolved by name
            // and the activity is built by hand with that intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(type, intent).setup().get();

            WebView wb = shown.findViewById(R.id.wb);
            assertEquals(page[1], shadowOf(wb).getLastLoadedUrl());
            assertEquals(page[2], ((TextView) shown.getActionBar().getCustomView()).getText().toString());
            // Clicking home in the action bar must finish the page.
            shadowOf(shown).clickMenuItem(android.R.id.home);
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void rewardedAdPlaysAndReloads() throws Exception {
        // Two shows in a row both succeed, so after the first ad plays a new one is loaded and
        // ready by the second show.
        startAgreed();
        idle();
        AdsHelper.getInstance().showVideoAd(listener);
        idle();
        AdsHelper.getInstance().showVideoAd(listener);
        idle();

        assertEquals(Arrays.asList("{\"success\":1}", "{\"success\":1}"), results);
    }

    @Test
    public void videoErrorReloads() throws Exception {
        startAgreed();
        idle();
        // Reads the loaded ad and the private listener it was given, then fires a video error on
        // that listener directly.
        Object ad = field(AdsHelper.class, "rewardVideoAd").get(AdsHelper.getInstance());
        ((TTRewardVideoAd.RewardAdInteractionListener) field(TTRewardVideoAd.class, "listener").get(ad)).onVideoError();
        idle();

        // A different ad object afterwards shows that the error led to a new load.
        assertNotSame(ad, field(AdsHelper.class, "rewardVideoAd").get(AdsHelper.getInstance()));
    }

    /** Waits out the 3 s before AdsHelper reloads a reward ad that was not ready. */
    private static void awaitReload() throws InterruptedException {
        Thread.sleep(3500);
        idle();
    }

    @Test
    public void loadErrorReachesListener() throws Exception {
        // With an empty reward ID the first show finds no ad ready; after the reload delay the
        // load error's message reaches the same listener.
        AdsConfig.rewardID = "";
        startAgreed();
        AdsHelper.getInstance().showVideoAd(listener);
        awaitReload();

        assertEquals(Arrays.asList(NOT_READY, "{\"success\":0,\"errMsg\":\"code id is empty\"}"), results);
    }

    @Test
    public void interstitialShowsAndReloads() throws Exception {
        startAgreed();
        idle();
        AdsHelper.getInstance().showFullVideoAd(listener);
        idle();
        AdsHelper.getInstance().showFullVideoAd(listener);
        idle();

        assertEquals(Arrays.asList("全屏插屏广告关闭", "全屏插屏广告关闭"), results);
    }

    @Test
    public void destroyDropsAdsAndEachShowLoadsAgain() throws Exception {
        // After destroy, the reward show gets the not-ready reply and the interstitial show adds
        // nothing to the results.
        startAgreed().destroy();
        idle();
        AdsHelper.getInstance().showVideoAd(listener);
        AdsHelper.getInstance().showFullVideoAd(listener);
        idle();
        assertEquals(Arrays.asList(NOT_READY), results);

        // By now the reload has finished, so the next reward show succeeds.
        awaitReload();
        AdsHelper.getInstance().showVideoAd(listener);
        idle();
        assertEquals(Arrays.asList(NOT_READY, "{\"success\":1}"), results);
        // The interstitial show above only started a load; the next show plays what it loaded.
        AdsHelper.getInstance().showFullVideoAd(listener);
        idle();
        assertEquals(Arrays.asList(NOT_READY, "{\"success\":1}", "全屏插屏广告关闭"), results);
    }
}
