/*
 * Tests the rating prompt panel, `rate_panel`. Before a start, the tests seed the preferences
 * `launch_count`, set to 10, and `has_rated_1`. Firebase Remote Config defaults switch the prompt
 * on for back-from-result (`show_rate_result_back`) and for app start (`show_rate_appstart`). The
 * `@After` method sets both values back to false so they do not carry over to the next test.
 * Covered cases: the prompt shows and Rate opens the store; it shows on the second qualifying
 * start; it never shows once rated; and at the root it pauses scanning until closed.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.scanteam.qrcodereader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import common.PrefsUtil;
import result.RawResult;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    BarcodeCaptureActivity activity;

    /** Starts after enough launches for the rating prompt, with has_rated_1 as given. */
    void launch(boolean rated) {
        // `commit()` writes synchronously, so the activity sees these values when it starts
        // reading preferences at launch.
        PrefsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("launch_count", 10).putBoolean("has_rated_1", rated).commit();
        activity = AppStartTest.launch(true).get();
    }

    /** A start in a new process: the config is fetched again, this time with show_rate_appstart true. */
    void startWithPromptAtStart() {
        // Clearing `initialized` makes `RemoteConfigManager` set itself up again during the next
        // create, as a fresh process would.
        RemoteConfigManager.getInstance().initialized = false;
        ActivityController<BarcodeCaptureActivity> start = Robolectric.buildActivity(BarcodeCaptureActivity.class).create();
        // This runs after `create()`, so it replaces whatever defaults the create step registered.
        // The start and resume that follow then read `show_rate_appstart` as true.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_rate_appstart", true));
        activity = start.start().postCreate(null).resume().visible().get();
    }

    void backFromResult() {
        // A QR result is shown and then left with back, which is the path that can show the prompt
        // when `show_rate_result_back` is true.
        activity.showResult(new RawResult("hello", null, BarcodeFormat.QR_CODE), true, -1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The remote value, set after the start registered the in-app defaults. */
    void allowPromptOnResultBack() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_rate_result_back", true));
    }

    View prompt() {
        return activity.findViewById(R.id.rate_panel);
    }

    @After
    public void resetRemoteValue() {
        // `FirebaseRemoteConfig.getInstance()` gives the same shared instance across tests, so
        // both flags are reset here.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("show_rate_result_back", false, "show_rate_appstart", false));
    }

    @Test
    public void backFromResultShowsThePromptAndRateOpensTheStore() {
        launch(false);
        allowPromptOnResultBack();
        backFromResult();
        assertEquals(View.VISIBLE, prompt().getVisibility());

        activity.findViewById(R.id.rate_now).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens the store page for this package, marks `has_rated_1` and hides the panel.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(PrefsUtil.getPreferences(activity).getBoolean("has_rated_1", false));
        assertEquals(View.GONE, prompt().getVisibility());
    }

    @Test
    public void startPromptShowsFromTheSecondQualifyingStart() {
        PrefsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("launch_count", 10).commit();
        // This test does not call `launch`, so the camera and permission are set up here directly.
        AppStartTest.phone(true);
        startWithPromptAtStart();
        // The first start with the flag on leaves the panel hidden, and the second start shows it.
        assertEquals(View.GONE, prompt().getVisibility());
        startWithPromptAtStart();
        assertEquals(View.VISIBLE, prompt().getVisibility());
    }

    @Test
    public void noPromptAfterRating() {
        launch(true);
        allowPromptOnResultBack();
        backFromResult();
        assertEquals(View.GONE, prompt().getVisibility());
        // Once the user has rated, back at the root finishes the activity and no prompt is shown.
        activity.onBackPressed();
        assertEquals(View.GONE, prompt().getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtTheRootPausesScanningUntilThePromptIsClosed() {
        launch(false);
        // When the user has not rated, back at the root shows the prompt instead of finishing.
        // Scanning is switched off while the prompt is visible.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, prompt().getVisibility());
        assertFalse(activity.scanEnabled);
        assertFalse(activity.isFinishing());

        // "Later" hides the panel and turns scanning back on, but it leaves `has_rated_1` false.
        activity.findViewById(R.id.rate_later).performClick();
        assertTrue(activity.scanEnabled);
        assertEquals(View.GONE, prompt().getVisibility());
        assertFalse(PrefsUtil.getPreferences(activity).getBoolean("has_rated_1", false));
    }
}
