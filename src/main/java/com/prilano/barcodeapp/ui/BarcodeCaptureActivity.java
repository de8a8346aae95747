/*
 * Hosts every screen of the scanner in one container, R.id.camera_content: the live camera
 * scanner, a ZXing scanner used as fallback, the scan result, history, settings and the QR create
 * screens. Screens are swapped by showFragment, which also keeps a private back stack in tagStack
 * and fragmentStack; onBackPressed unwinds that stack before handing back to the system. Both
 * scanners feed the same decision path: bulk mode stores the scan, an enabled auto-load link opens
 * a URI at once, and otherwise a MainResultFragment is shown, with resultShown and scanEnabled
 * keeping repeated scans from opening it twice. Camera permission uses request code 4 for the
 * ZXing scanner and 8 for the camera scanner; a grant sets a flag that onResume consumes to start
 * the matching scanner. onFragmentChanged, the listener hook for screen changes, records the
 * active tag and sets the toolbar, HUD and title for that screen.
 */
package com.prilano.barcodeapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.qrcreate.ui.HostListener;
import app.qrcreate.ui.QrCreateFragment;
import app.scanui.ScanToolbar;
import app.scanui.ScanToolbarSetup;

import result.RawResult;
import com.google.zxing.ResultMetadataType;

import com.google.zxing.Result;

import com.google.zxing.client.result.ParsedResultType;

import com.scanteam.qrcodereader.R;

import state.AppState;

import common.EventLogger;
import common.HostActivity;
import common.ItemSpacing;
import common.PrefsUtil;

import fragments.FragmentCallbacks;

import history.HistoryFavoriteTags;

import storage.HistoryItemExtras;

import parsed.ParsedResult;
import parser.ResultParser;

import lifecycle.LifecycleHelper;

import image.ImageHandler;

import common.Analytics;
import core.MainResultFragment;
import core.SettingsFragmentTags;

import qr.create.CreateOptionFragment;

import scanner.CameraCallback;
import scanner.CameraFragment;
import scanner.ValueCallback;

import vision.CameraReadyCallback;
import vision.FrameCallback;
import vision.ScanFragmentTags;
import vision.ScanListener;

import text.TextExtractor;

import session.ScanSession;

import com.google.mlkit.vision.barcode.common.Barcode;

import fallback.ResultFragmentTags;

import views.ViewHelper;

import com.prilano.barcodeapp.ui.camera.CameraFragmentTags;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeCaptureActivity extends AppCompatActivity implements HostActivity, FragmentCallbacks.Listener, CreateOptionFragment.Listener, HostListener
{
    /**
     * Grant flags for request codes 4 and 8. onRequestPermissionsResult sets them on a grant, and
     * the OK branch of showPermissionDialog sets them when the rationale no longer applies.
     * onResume reads and clears them to open the matching scanner.
     */
    boolean zxingPermissionGranted = false;
    boolean visionPermissionGranted = false;

    /**
     * Set true once a scan has opened a result screen or a link, so later frames of the same code
     * do nothing. It is cleared whenever the scanner, settings or a stored result is shown again,
     * or when back reaches the root.
     */
    public boolean resultShown = false;

    /**
     * scanListener is the listener built in startCamera and attached to the camera fragment.
     * frameCallback is attached to that fragment only when the vision engine is enabled.
     */
    ScanListener scanListener;
    FrameCallback frameCallback;

    /**
     * Preferences loaded in onCreate. They supply the bulk-mode, auto-load-link, internal-browser
     * and theme keys read below.
     */
    SharedPreferences preferences;

    /**
     * The activity's own back stack. tagStack keeps the order and fragmentStack maps each tag to
     * its fragment instance. showFragment removes an existing entry before pushing, so a tag
     * appears at most once. onBackPressed tests the map's size but pops from the list, so both
     * must always be changed together.
     */
    public HashMap<String, Fragment> fragmentStack;
    public ArrayList<String> tagStack;
    /**
     * When true, scans are stored through imageHandler.saveBulkResult and no result screen opens.
     * onFragmentChanged switches it off whenever the toolbar's bulk button disagrees with the
     * bulk-mode preference.
     */
    public boolean bulkMode = false;

    /**
     * currentFragment and visibleTag are the fragment last passed to showFragment and its tag.
     * They are pushed onto the stack when the next replacing call arrives.
     */
    Fragment currentFragment;
    String visibleTag;
    /**
     * activeTag is the tag last reported to onFragmentChanged. Menus, extra actions and back
     * handling use it to find the fragment on screen. lastTag holds the tag reported before it,
     * for the rating check made on leaving the result screen.
     */
    String activeTag;
    String lastTag;
    public ScanToolbar toolbarController;

    ViewGroup cameraContainer;

    ViewHelper viewHelper = new ViewHelper();

    /**
     * Started just before a result screen opens, closed in onPause, and resumed in onResume and
     * when the settings view is destroyed.
     */
    ScanSession scanSession;
    ResultFragmentTags.ResultCallback zxingCallback;
    /**
     * Gate checked first by both scan callbacks. onBackPressed clears it when it shows the rating
     * prompt at the root, and onSlide sets it again.
     */
    boolean scanEnabled = true;
    LifecycleHelper lifecycleHelper;
    AppState appState = new AppState();
    /**
     * Set when leaving the result screen brought up a rating prompt. The next screen change clears
     * it, which skips onPageShown for that change.
     */
    boolean rateRequested = false;
    /**
     * frameCallback is built here, before onCreate, so it already exists when startCamera attaches
     * it. The lambda only forwards to forwardScanResult.
     */
    public BarcodeCaptureActivity()
    {
        frameCallback = (result, bitmap, timestampMs) -> this.forwardScanResult(result, bitmap, timestampMs);
    }
    boolean cameraStarting = false;

    /**
     * When the system says a rationale should be shown, the app's own dialog appears first and its
     * OK button makes the request. Otherwise the system request is made directly. The result comes
     * back to onRequestPermissionsResult under requestId.
     */
    private void requestCameraPermission(final int requestId)
    {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        boolean permissionRationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        if(permissionRationaleRequired)
        {
            showPermissionDialog(requestId);
        }
        else
        {
            ActivityCompat.requestPermissions(this, permissions, requestId);
        }
    }

    /**
     * Created in onCreate right after setContentView. Most callers use it without a null check, so
     * they must not run before onCreate.
     */
    ImageHandler imageHandler;

    // Passes live frames from the vision camera to an open result screen.
    private void forwardScanResult(Barcode result, Bitmap bitmap, long timestampMs)
    {
        // Live frames are forwarded only in vision mode. They are dropped unless a result fragment
        // is attached and not detached, so frames that arrive while another screen is shown go
        // nowhere.
        if(!ScanFragmentTags.isVisionEnabled()) return;
        MainResultFragment f = (MainResultFragment) getSupportFragmentManager()
            .findFragmentByTag("MainResultFragment");
        if(f != null && f.isAdded() && !f.isDetached())
        {
            f.onScanResult(result, bitmap, timestampMs);
        }
    }

    /**
     * With the permission granted, the camera scanner starts at once. On API 23 and above without
     * it, code 8 is requested and nothing is started here; once the grant sets
     * visionPermissionGranted, onResume starts the camera. Below API 23 the permission comes with
     * installation, so the camera is started directly. Both callbacks passed to startCamera are
     * no-ops.
     */
    public void initCameraIfPermitted()
    {
        int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(hasPerm != PackageManager.PERMISSION_GRANTED)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestCameraPermission(8);
                this.onCameraPermissionDenied();
            }
            else
            {
                this.startCamera(new CameraCallback() {
                    @Override
                    public void onCameraReady(CameraFragment f) { }
                });
            }
            return;
        }

        this.startCamera(new CameraCallback() {
            @Override
            public void onCameraReady(CameraFragment f) { }
        });
    }

    /**
     * Makes the ZXing scanner the root screen: both stacks and the current fragment are cleared
     * first, so the showFragment call below pushes nothing. The returned fragment already has its
     * result callback set.
     */
    public ResultFragmentTags openZxingScanner()
    {
        this.fragmentStack.clear();
        this.tagStack.clear();
        this.currentFragment = null;
        this.visibleTag = null;

        final ResultFragmentTags resultFragment = ResultFragmentTags.create();
        this.zxingCallback = new ResultFragmentTags.ResultCallback()
        {
            @Override
            public void onResult(int type, Result rawResult, Bitmap captured)
            {
                // Results are ignored while scanEnabled is false, for example while the rating
                // prompt from the back button is up.
                if(!BarcodeCaptureActivity.this.scanEnabled) return;

                // The metadata is copied into a fresh EnumMap, mapping each key again by its name.
                // Absent or empty metadata leaves meta null rather than an empty map. Any failure
                // is swallowed, leaving meta null or holding the entries copied so far.
                Map<ResultMetadataType, Object> meta = null;
                try
                {
                    if(rawResult.getResultMetadata() != null && rawResult.getResultMetadata().size() > 0)
                    {
                        meta = new EnumMap<>(ResultMetadataType.class);
                        for(Map.Entry<ResultMetadataType, Object> e : rawResult.getResultMetadata().entrySet())
                        {
                            meta.put(ResultMetadataType.valueOf(e.getKey().name()), e.getValue());
                        }
                    }
                }
                catch(Throwable ignored) { }

                String resultText = TextExtractor.textOf(rawResult);
                // The ZXing path passes null raw bytes, while the camera path in startCamera
                // passes the barcode's bytes.
                RawResult resultVal = new RawResult(
                    resultText,
                    null,
                    ResultFragmentTags.getFormat(rawResult),
                    meta);

                // Bulk scans go to imageHandler together with the session, the active tag and this
                // scanner fragment. The scanner then gets delay(5L), and resultShown is left
                // untouched, so scanning goes on.
                if(BarcodeCaptureActivity.this.bulkMode)
                {
                    Analytics.getInstance().logEvent("bulk_scan");
                    BarcodeCaptureActivity.this.imageHandler.saveBulkResult(
                        BarcodeCaptureActivity.this.scanSession,
                        resultVal,
                        resultText,
                        BarcodeCaptureActivity.this.activeTag,
                        resultFragment);
                    resultFragment.delay(5L);
                    return;
                }

                boolean handled = false;
                // With auto-load link on and no result shown yet, a scan that parses as a URI is
                // opened straight away. resultShown is then set so the following frames of the
                // same code do not open it again. Any other type falls through to the result
                // screen.
                if(BarcodeCaptureActivity.this.isAutoLoadLinkEnabled() && !BarcodeCaptureActivity.this.resultShown)
                {
                    ParsedResult parsed = ResultParser.parseResult(resultVal);
                    if(parsed.getType() == ParsedResultType.URI)
                    {
                        BarcodeCaptureActivity.this.openResultUri(resultVal, parsed);
                        BarcodeCaptureActivity.this.resultShown = true;
                        handled = true;
                    }
                }

                if(!handled)
                {
                    MainResultFragment f = (MainResultFragment) BarcodeCaptureActivity.this.getSupportFragmentManager()
                        .findFragmentByTag("MainResultFragment");
                    // A result screen opens only if none is marked shown and none is attached. If
                    // MainResultFragment.create returns null, resultShown stays false and the next
                    // scan can try again.
                    if(!BarcodeCaptureActivity.this.resultShown && (f == null || !f.isAdded()))
                    {
                        BarcodeCaptureActivity.this.scanSession.start(BarcodeCaptureActivity.this.preferences, BarcodeCaptureActivity.this);
                        MainResultFragment created = MainResultFragment.create(
                            resultVal,
                            captured,
                            false,
                            false,
                            System.currentTimeMillis(),
                            -1);
                        if(created != null)
                        {
                            BarcodeCaptureActivity.this.resultShown = true;
                            // With replaced set to true, the scanner is pushed onto the back
                            // stack, so back returns to it.
                            BarcodeCaptureActivity.this.showFragment(created, "MainResultFragment", true, false);
                        }
                    }
                }
            }
        };
        // The callback is attached before the fragment is shown, so the first decoded result
        // already has a handler.
        resultFragment.callback = this.zxingCallback;

        this.showFragment(resultFragment, ResultFragmentTags.RESULT_TAG, false, false);
        return resultFragment;
    }

    /**
     * Returns null on API 23 and above when the permission is missing. In that case code 4 is
     * requested, and onResume opens the scanner after the grant. Callers such as startCamera's
     * ready callback pass this null on, and their callbacks must check for it.
     */
    public ResultFragmentTags openZxingScannerIfPermitted()
    {
        int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(hasPerm != PackageManager.PERMISSION_GRANTED)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestCameraPermission(4);
                this.onCameraPermissionDenied();
                return null;
            }
            return this.openZxingScanner();
        }

        return this.openZxingScanner();
    }

    boolean shouldAskRating()
    {
        SharedPreferences prefs = PrefsUtil.getPreferences(this);
        // A missing "has_rated_1" key counts as not rated, so the prompt stays allowed until that
        // flag is stored as true.
        return !prefs.getBoolean("has_rated_1", false);
    }

    /**
     * An attached fragment is reused only when it is found under HISTORY_TAG and its favoritesOnly
     * and batchId match the request; anything else creates a new fragment. The tag is chosen with
     * favourites first, then batch, then history. For example, isFav false with location -1 gives
     * HISTORY_TAG, location 3 gives BATCH_TAG, and isFav true with location 3 gives FAVORITES_TAG.
     */
    public HistoryFavoriteTags showHistoryFragment(long location, long timestamp, int filter, boolean isFav)
    {
        Fragment existing = this.getSupportFragmentManager().findFragmentByTag(HistoryFavoriteTags.HISTORY_TAG);
        if(existing != null && existing.isAdded())
        {
            HistoryFavoriteTags h = (HistoryFavoriteTags) existing;
            if(h.favoritesOnly == isFav && h.batchId == location)
            {
                return h;
            }
        }

        HistoryFavoriteTags frag = HistoryFavoriteTags.create(location, timestamp, filter, isFav);
        String tag;
        if(isFav)
        {
            tag = HistoryFavoriteTags.FAVORITES_TAG;
        }
        else if(location >= 0L)
        {
            tag = HistoryFavoriteTags.BATCH_TAG;
        }
        else
        {
            tag = HistoryFavoriteTags.HISTORY_TAG;
        }
        // With replaced set to true, the screen being left is pushed, so back returns to it.
        this.showFragment(frag, tag, true, false);
        return frag;
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK or Cancel. Cancel finishes the
     * activity. OK asks again while a rationale still applies. Otherwise it records the denial
     * through PrefsUtil and sets the grant flag for code 4 or 8, which onResume reads.
     */
    public void showPermissionDialog(final int requestId)
    {
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if(ActivityCompat.shouldShowRequestPermissionRationale(
                    BarcodeCaptureActivity.this, Manifest.permission.CAMERA))
                {
                    String[] perms = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, perms, requestId);
                }
                else
                {
                    PrefsUtil.markPermissionDenied(BarcodeCaptureActivity.this);
                    if(requestId == 4) zxingPermissionGranted = true;
                    else if(requestId == 8) visionPermissionGranted = true;
                }
            }
        };

        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                BarcodeCaptureActivity.this.finish();
            }
        };

        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.permission_pop_up_title)
            .setMessage(R.string.no_camera_permission)
            .setPositiveButton(R.string.ok, positive)
            .setNegativeButton(R.string.button_cancel, negative)
            .setCancelable(false)
            .create();
        dlg.show();
    }

    /**
     * Swaps in a fresh settings fragment under activeTag without going through showFragment. The
     * back stack is left as it is, and currentFragment and visibleTag are updated by hand at the
     * end. resultShown is cleared and the toolbar's navigation tint applied again.
     */
    public void recreateSettingsFragment()
    {
        this.resultShown = false;
        ScanToolbarSetup.applyNavigationTint(this.toolbarController, this);

        SettingsFragmentTags f = (SettingsFragmentTags) this.getSupportFragmentManager().findFragmentByTag(SettingsFragmentTags.SETTINGS_TAG);
        try
        {
            if(f != null && f.isAdded())
            {
                this.getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
            f = new SettingsFragmentTags();
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            t.replace(R.id.camera_content, f, this.activeTag);
            t.commit();
        }
        catch(IllegalStateException e)
        {
            try
            {
                FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
                t.replace(R.id.camera_content, f, this.activeTag);
                t.commitAllowingStateLoss();
            }
            catch(Throwable t2)
            {
            }
        }
        // The bulk button and the batch arrow are tinted again with the colour resolved from the
        // theme's colorAccent at the time of the call.
        this.toolbarController.tintBulkScanButton(this);
        ImageView batchArrow = this.findViewById(R.id.batch_color_arrow);
        ImageViewCompat.setImageTintList(batchArrow, ColorStateList.valueOf(
            ItemSpacing.resolveColor(this, R.attr.colorAccent)));
        this.currentFragment = f;
        this.visibleTag = this.activeTag;
    }

    /**
     * Routes the toolbar's menu anchor to the fragment on screen, chosen by activeTag. All three
     * QR tags look up the fragment stored under QrCreateFragment.TAG. Nothing happens when that
     * fragment is missing or detached, or when the tag matches none of the cases.
     */
    public void showContextMenu(View anchor)
    {
        if(HistoryFavoriteTags.HISTORY_TAG.equals(this.activeTag)
           || HistoryFavoriteTags.FAVORITES_TAG.equals(this.activeTag)
           || HistoryFavoriteTags.BATCH_TAG.equals(this.activeTag))
        {
            HistoryFavoriteTags f = (HistoryFavoriteTags) this.getSupportFragmentManager().findFragmentByTag(this.activeTag);
            if(f == null || f.isDetached()) return;
            f.showItemMenu(anchor);
        }
        else if(QrCreateFragment.TAG.equals(this.activeTag)
                || QrCreateFragment.PREV_TAG.equals(this.activeTag)
                || QrCreateFragment.MY_QR_TAG.equals(this.activeTag))
        {
            QrCreateFragment f = (QrCreateFragment) this.getSupportFragmentManager().findFragmentByTag(QrCreateFragment.TAG);
            if(f == null || f.isDetached()) return;
            f.showPopupMenu(anchor);
        }
        else if("MainResultFragment".equals(this.activeTag))
        {
            MainResultFragment f = (MainResultFragment) this.getSupportFragmentManager().findFragmentByTag("MainResultFragment");
            if(f == null || f.isDetached()) return;
            f.showMenu(anchor);
        }
    }

    public void stopCameraPreview()
    {
        this.imageHandler.release();
    }

    public void setScanPaused(boolean paused)
    {
        this.imageHandler.setPaused(paused);
    }

    /**
     * Ignored while imageHandler does not exist yet.
     */
    public void setImageUris(ArrayList<Uri> uris)
    {
        if(this.imageHandler != null)
        {
            this.imageHandler.pendingUris = uris;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to imageHandler, whatever its request code.
        this.imageHandler.handleActivityResult(requestCode, resultCode, data);
    }

    public void resetCameraState()
    {
    }

    @Override
    public void onFragmentViewDestroyed(ViewGroup container, String tag)
    {
        // When the result view goes, the view helper drops its result state and binds to the
        // activity again. When the settings view goes, the scan session is resumed.
        if("MainResultFragment".equals(tag))
        {
            this.viewHelper.clearResult();
            this.viewHelper.bindActivity(this);
            return;
        }

        if(SettingsFragmentTags.SETTINGS_TAG.equals(tag))
        {
            this.scanSession.resume();
        }
    }

    @Override
    public void onFragmentViewCreated(View root, ViewGroup container, String tag)
    {
        // The scan overlay and its controls are attached only inside the result fragment's
        // container.
        if("MainResultFragment".equals(tag))
        {
            this.addScanOverlay(container);
        }
    }

    public boolean isAutoLoadLinkEnabled()
    {
        // Defaults to off when the key has never been written.
        return this.preferences.getBoolean("g_preferences_auto_load_link", false);
    }

    public void onExtraAction(View anchor)
    {
        // Only history-type fragments answer the extra action. Other screens, or a missing or
        // detached fragment, do nothing.
        Fragment f = this.getSupportFragmentManager().findFragmentByTag(this.activeTag);
        if(f == null || f.isDetached()) return;
        if(f instanceof HistoryFavoriteTags)
        {
            HistoryFavoriteTags history = (HistoryFavoriteTags) f;
            history.showExtraMenu(anchor);
        }
    }

    @Override
    public void setResultMode(boolean visible)
    {
        if(this.toolbarController != null)
        {
            this.toolbarController.setContextMenuVisible(visible);
        }
    }

    @Override
    public void setNavigationVisible(boolean visible)
    {
        this.viewHelper.setHudVisible(visible);
    }

    @Override
    public void onSizeChanged(int width, int height, boolean portrait)
    {
        this.imageHandler.updateLayout(width, height, portrait);
    }

    public void onCameraPermissionDenied()
    {
    }

    @Override
    public void onSlide(float offset, boolean collapsed, int minOffset)
    {
        // Sliding re-enables scanning that the back-button rating prompt had turned off. The view
        // helper receives !collapsed as its expanded state.
        this.scanEnabled = true;
        this.viewHelper.updateSlide(this, !collapsed, offset, minOffset);
    }

    @Override
    public Toolbar getToolbar()
    {
        // Returns null until the toolbar controller is bound in onCreate.
        return this.toolbarController != null ? this.toolbarController.getToolbar() : null;
    }

    /**
     * The bottom navigation's height, which screens keep their content clear of.
     */
    @Override
    public int getNavigationBarHeight()
    {
        // Returns 0 while the toolbar controller is not yet bound.
        return this.toolbarController != null ? this.toolbarController.bottomNavigation.getHeight() : 0;
    }

    @Override
    public int getOrientation()
    {
        return this.viewHelper.currentOrientation();
    }

    @Override
    public void onFragmentChanged(Fragment fragment, boolean replaced, String tag)
    {
        // activeTag is recorded first, because the toolbar sync and all the branches below depend
        // on it. The context menu starts hidden and is shown again only by the listing and result
        // branches.
        this.activeTag = tag;
        if(this.toolbarController != null)
        {
            this.toolbarController.syncForScreen(tag, this);
            this.toolbarController.setContextMenuVisible(false);
        }

        // Leaving both scanner screens resets imageHandler.
        if(!ScanFragmentTags.getTag().equals(tag) && !ResultFragmentTags.RESULT_TAG.equals(tag))
        {
            imageHandler.reset();
        }

        if(ScanFragmentTags.getTag().equals(tag) || ResultFragmentTags.RESULT_TAG.equals(tag))
        {
            // The bulk button is reconciled with the preference each time a scanner shows. If they
            // differ, the toolbar takes the preference's value and bulk mode is switched off, both
            // here and on the camera fragment. For example, a preference turned on in settings
            // while the button was hidden makes the button appear with bulk mode off.
            if(this.toolbarController != null && this.toolbarController.isBulkScanVisible() != this.preferences.getBoolean("g_preferences_bulk_mode", false))
            {
                this.bulkMode = false;
                this.toolbarController.setBulkScanState(this.preferences.getBoolean("g_preferences_bulk_mode", false), this.bulkMode);
                CameraFragment cam = this.getCurrentCameraFragment();
                if(cam != null)
                {
                    cam.setBulkMode(this.bulkMode);
                }
            }
            // Returning to a scanner re-arms it, so the next scan can open a result again.
            this.resultShown = false;
            if(this.toolbarController != null)
            {
                this.toolbarController.setBackMode(false);
            }
            this.viewHelper.showCameraControls();
            this.viewHelper.hideCameraControls();
            this.viewHelper.setHudVisible(true);
            // The scanner shows an empty title, with force passed as true.
            this.setToolbarTitle("", true);
        }
        else if(SettingsFragmentTags.SETTINGS_TAG.equals(tag))
        {
            if(this.toolbarController != null)
            {
                this.toolbarController.setBackMode(true);
            }
            this.viewHelper.hideOverlays();
            this.viewHelper.resetOverlays();
            this.viewHelper.setHudVisible(true);
            this.setToolbarTitle(this.getResources().getString(R.string.prefs_screen_title), false);
        }
        else if(HistoryFavoriteTags.HISTORY_TAG.equals(tag)
                || HistoryFavoriteTags.FAVORITES_TAG.equals(tag)
                || HistoryFavoriteTags.BATCH_TAG.equals(tag)
                || CreateOptionFragment.TAG.equals(tag)
                || QrCreateFragment.TAG.equals(tag)
                || QrCreateFragment.PREV_TAG.equals(tag)
                || QrCreateFragment.MY_QR_TAG.equals(tag))
        {
            if(this.toolbarController != null)
            {
                this.toolbarController.setBackMode(true);
            }
            this.viewHelper.hideOverlays();
            this.viewHelper.resetOverlays();
            this.viewHelper.setHudVisible(true);
            String title;
            // The cast relies on BATCH_TAG being given only to HistoryFavoriteTags by
            // showHistoryFragment. A batch title with a non-negative batchId shows its batchCount.
            // Every create and QR tag falls to drawer_entry_create.
            if(HistoryFavoriteTags.BATCH_TAG.equals(tag) && ((HistoryFavoriteTags) fragment).batchId >= 0L)
            {
                HistoryFavoriteTags hf = (HistoryFavoriteTags) fragment;
                title = this.getResources().getString(R.string.batch_scan_his_title, hf.batchCount);
            }
            else
            {
                Resources res = this.getResources();
                if(HistoryFavoriteTags.HISTORY_TAG.equals(tag)) title = res.getString(R.string.screen_title_history);
                else if(HistoryFavoriteTags.FAVORITES_TAG.equals(tag)) title = res.getString(R.string.drawer_entry_favorites);
                else if(CreateOptionFragment.TAG.equals(tag)) title = res.getString(R.string.drawer_entry_create);
                else if(QrCreateFragment.TAG.equals(tag)) title = res.getString(R.string.drawer_entry_create);
                else title = res.getString(R.string.drawer_entry_create);
            }
            this.setToolbarTitle(title, false);
            // History, favourites, batch and the QR preview screen show the context menu; the
            // other create screens keep it hidden.
            if(HistoryFavoriteTags.HISTORY_TAG.equals(tag)
               || QrCreateFragment.PREV_TAG.equals(tag)
               || HistoryFavoriteTags.FAVORITES_TAG.equals(tag)
               || HistoryFavoriteTags.BATCH_TAG.equals(tag))
            {
                if(this.toolbarController != null)
                {
                    this.toolbarController.setContextMenuVisible(true);
                }
            }
        }
        else if("MainResultFragment".equals(tag))
        {
            this.viewHelper.setHudVisible(false);
            this.viewHelper.hideOverlays();
            this.viewHelper.resetOverlays();
            this.setToolbarTitle(this.getResources().getString(R.string.drawer_entry_scan), false);
            if(this.toolbarController != null)
            {
                this.toolbarController.setBackMode(true);
                this.toolbarController.setContextMenuVisible(true);
            }
        }

        // This runs when the screen just left was the result screen. maybeShowRating is tried only
        // if remote config allows it, and a shown prompt sets rateRequested. Otherwise onPageShown
        // runs when leaving the result screen without a pending request, and a pending request is
        // cleared. For example, result, then scanner with the prompt shown, then history: the
        // second change only clears the flag.
        if("MainResultFragment".equals(this.lastTag)
           && RemoteConfigManager.getInstance().shouldShowRateResultBack()
           && this.viewHelper.maybeShowRating(this, 2))
        {
            if(!this.rateRequested)
            {
                this.rateRequested = true;
            }
        }
        else
        {
            if(!this.rateRequested && "MainResultFragment".equals(this.lastTag))
            {
                this.viewHelper.onPageShown(this);
            }
            if(this.rateRequested)
            {
                this.rateRequested = false;
            }
        }
        // lastTag is updated last, so every check above sees the previous screen.
        this.lastTag = tag;
    }

    void setToolbarTitle(String title, boolean force)
    {
        if(this.toolbarController != null)
        {
            this.toolbarController.updateActionBar(title, force);
        }
    }

    public void addScanOverlay(ViewGroup container)
    {
        this.viewHelper.attachOverlay(container);
        this.viewHelper.attachOverlayControls(container);
    }

    /**
     * Returns true when the share was taken over. Only the image branch receives afterHandled. A
     * null intent or type, an unknown type, or any exception returns false.
     */
    public boolean handleShareIntent(Intent intent, Runnable afterHandled)
    {
        if(intent == null) return false;

        String mime = intent.getType();
        if(mime == null) return false;
        try {
            // An image share passes its EXTRA_STREAM URI to imageHandler, together with
            // afterHandled.
            if(mime.startsWith("image/"))
            {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                this.imageHandler.loadImageUri(this, uri, false, afterHandled);
                return true;
            }

            // A CSV share opens the plain history screen and hands the data to HistoryItemExtras.
            // The refresh runnable checks that the history fragment is still added. A CSV share
            // with neither clip data nor a data URI falls through to the text branch below.
            if("text/comma-separated-values".equals(mime) || "text/csv".equals(mime))
            {
                if((intent.getClipData() != null && intent.getClipData().getItemCount() > 0) || intent.getData() != null)
                {
                    HistoryFavoriteTags history = this.showHistoryFragment(-1L, -1L, -1, false);
                    this.imageHandler.pendingUris = HistoryItemExtras.createForIntent(this, intent, false, 16, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(history != null && history.isAdded()) history.refresh();
                        }
                    });
                    return true;
                }
            }

            if(mime.startsWith("text/"))
            {
                // Only the first clip item is used. When it has no text, its URI is read instead.
                if(intent.getClipData() != null && intent.getClipData().getItemCount() > 0)
                {
                    CharSequence text = intent.getClipData().getItemAt(0).getText();
                    if(text == null)
                    {
                        Uri uri = intent.getClipData().getItemAt(0).getUri();
                        StringBuilder sb = new StringBuilder();
                        InputStream is = this.getContentResolver().openInputStream(uri);
                        try(BufferedReader r = new BufferedReader(new InputStreamReader(is)))
                        {
                            String line;
                            boolean first = true;
                            // Lines are joined with "\r\n" and no trailing break, so the source's
                            // line endings become CRLF. For example, lines "a" and "b" give
                            // "a\r\nb".
                            while((line = r.readLine()) != null)
                            {
                                if(first)
                                {
                                    first = false;
                                    sb.append(line);
                                }
                                else
                                {
                                    sb.append("\r\n").append(line);
                                }
                            }
                        }
                        text = sb.toString();
                    }

                    if(text != null)
                    {
                        QrCreateFragment f = (QrCreateFragment) this.getSupportFragmentManager().findFragmentByTag(QrCreateFragment.TAG);
                        // The text is passed to imageHandler only when no QR create fragment
                        // exists. The share still counts as handled either way.
                        if(f == null)
                        {
                            this.imageHandler.handleText(text.toString());
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * parsed must be a URI result whose display text is the link. History is written only after a
     * successful launch, and not for a null raw: an item that is already stored.
     */
    public void openResultUri(RawResult raw, ParsedResult parsed)
    {
        if(parsed == null) return;
        CharSequence label = parsed.getDisplayText();
        // The intent is built before the try so that the SecurityException and
        // ActivityNotFoundException catch can pass it to the fallback.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(label.toString()));
        try
        {
            // The stored preference chooses a Custom Tab over an external app. When the key is
            // absent, the default comes from remote config.
            boolean useBrowser = this.preferences.getBoolean("g_preferences_open_internal_browser",
                    RemoteConfigManager.getInstance().isFeatureDisabled());

            if(useBrowser)
            {
                CustomTabsIntent tabs = ScanToolbarSetup.buildCustomTabsIntent(this);
                tabs.launchUrl(this, Uri.parse(label.toString()));
            }
            else
            {
                // FLAG_ACTIVITY_NEW_DOCUMENT lets the launched page open as its own task entry in
                // recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                this.startActivity(intent);
            }
            if(raw != null)
            {
                HistoryItemExtras hist = new HistoryItemExtras(this.getApplicationContext(), false);
                hist.bind(this, raw, parsed);
                hist.start();
            }
        }
        catch(SecurityException | ActivityNotFoundException e)
        {
            // A launch that is refused or has no handler goes to ParsedResult.showFallback with
            // the intent and the link text. Other failures are ignored and leave no history entry.
            ParsedResult.showFallback(this, intent, label.toString());
        }
        catch(Throwable ignored)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The stacks and preferences are set up first, because the theme choice below and
        // showFragment both need them.
        this.fragmentStack = new HashMap<>();
        this.tagStack = new ArrayList<>();
        this.preferences = PrefsUtil.getPreferences(this);

        // The theme must be set before setContentView inflates the layout. A value of 0 keeps the
        // manifest theme, and a value above 0 indexes ImageHandler.themes.
        int themeMode = this.preferences.getInt("g_current_light_theme", 0);
        if(themeMode > 0)
        {
            this.setTheme(ImageHandler.themes[themeMode]);
        }

        // A value of 2 leaves night mode alone; 0 forces light, 1 forces dark, and any other value
        // follows the system. It is applied only on a fresh start, not when the activity is
        // recreated from saved state.
        int nightMode = this.preferences.getInt("g_preferences_force_theme_preff_mode", 2);
        if(nightMode != 2 && savedInstanceState == null)
        {
            int mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            if(nightMode == 0) mode = AppCompatDelegate.MODE_NIGHT_NO;
            else if(nightMode == 1) mode = AppCompatDelegate.MODE_NIGHT_YES;
            AppCompatDelegate.setDefaultNightMode(mode);
        }

        this.setContentView(R.layout.barcode_capture);
        this.imageHandler = new ImageHandler(this, this.preferences);

        this.cameraContainer = this.findViewById(R.id.camera_content);

        Analytics.getInstance().init(this.getApplicationContext());
        Analytics.getInstance().logEvent("MainScreen");
        // Events logged through EventLogger are routed to Analytics from here on.
        EventLogger.sink = new EventLogger.Sink()
        {
            @Override
            public void log(String event, String... params)
            {
                Analytics.getInstance().logEvent(event, params);
            }
        };

        this.lifecycleHelper = new LifecycleHelper();
        this.lifecycleHelper.attach(this);
        this.scanSession = new ScanSession(this);
        this.toolbarController = ScanToolbarSetup.bindToolbar(this, this.preferences);

        // Without the permission, the share is not handled and initCameraIfPermitted requests
        // access. With it, an unhandled share starts the camera now, and an image share starts it
        // through afterHandled once the image is dealt with.
        boolean hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if(!hasPerm || !this.handleShareIntent(this.getIntent(), new Runnable()
        {
            @Override
            public void run()
            {
                BarcodeCaptureActivity.this.initCameraIfPermitted();
            }
        }))
        {
            this.initCameraIfPermitted();
        }

        this.appState.init(this);
        this.viewHelper.setupLayout(this, this.getResources().getBoolean(R.bool.is_right_to_left), this.appState.isRatingBlocked(this));
        this.viewHelper.initTouch(this);

        // The experiment id is logged whether or not the fetch succeeded.
        RemoteConfigManager.getInstance().fetchConfig(new RemoteConfigManager.ConfigFetchCallback()
        {
            @Override
            public void onFetchComplete(boolean fetched)
            {
                Analytics.getInstance().logEvent("experiment_id", "experiment_id_param",
                    RemoteConfigManager.getInstance().getExperimentId());

                SharedPreferences prefs = PrefsUtil.getPreferences(BarcodeCaptureActivity.this);
                // On the very first qualifying launch the flag is only cleared; the rating prompt
                // is tried from the second qualifying launch on.
                if(RemoteConfigManager.getInstance().shouldShowRateAppStart()
                        && !BarcodeCaptureActivity.this.appState.isRatingBlocked(BarcodeCaptureActivity.this)
                        && BarcodeCaptureActivity.this.shouldAskRating())
                {
                    // "first_open_ratee" defaults to true, so the first qualifying launch only
                    // stores false, and later qualifying launches try the prompt.
                    if(prefs.getBoolean("first_open_ratee", true))
                    {
                        prefs.edit().putBoolean("first_open_ratee", false).apply();
                    }
                    else
                    {
                        BarcodeCaptureActivity.this.viewHelper.maybeShowRating(BarcodeCaptureActivity.this, 2);
                    }
                }
            }
        });

        if(!this.shouldAskRating() || this.appState.isRatingBlocked(this))
        {
            this.viewHelper.setLoading(true);
        }

        // Only the settings screen is rebuilt from the saved "tag". force removes any settings
        // fragment the fragment manager restored, then adds a fresh one.
        if(savedInstanceState != null && savedInstanceState.containsKey("tag"))
        {
            String tag = savedInstanceState.getString("tag");
            if(SettingsFragmentTags.SETTINGS_TAG.equals(tag))
            {
                this.openPreferences(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestId, @NonNull String[] permissions, @NonNull int[] results)
    {
        super.onRequestPermissionsResult(requestId, permissions, results);
        // For codes 4 and 8, a grant sets the flag that onResume consumes. A denial, or an empty
        // results array from an interrupted request, is logged and falls through to
        // showPermissionDialog with the same code. For example, code 8 with results
        // [PERMISSION_DENIED] logs denied and shows the dialog for 8.
        if(requestId == 4)
        {
            if(results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                Analytics.getInstance().logEvent("permission", "type", "zxing_camera", "action", "granted");
                this.zxingPermissionGranted = true;
                return;
            }
            Analytics.getInstance().logEvent("permission", "type", "zxing_camera", "action", "denied");
        }
        else if(requestId == 8)
        {
            if(results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                Analytics.getInstance().logEvent("permission", "type", "vision_camera", "action", "granted");
                this.visionPermissionGranted = true;
                return;
            }
            else
            {
                Analytics.getInstance().logEvent("permission", "type", "vision_camera", "action", "denied");
                // fall through to show permission dialog
            }
        }
        else
        {
            // Any other request code belongs to imageHandler and skips the dialog.
            this.imageHandler.handlePermissionResult(this, requestId, results);
            return;
        }

        this.showPermissionDialog(requestId);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A share arriving at a running activity has no follow-up runnable.
        this.handleShareIntent(intent, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's home arrow behaves exactly like the back button.
        if(id == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing while isTitleShown() is true or imageHandler has pending work.
        if(this.toolbarController != null && this.toolbarController.isTitleShown()) return;
        if(this.imageHandler.hasPendingWork()) return;

        Fragment f = this.getSupportFragmentManager().findFragmentByTag(this.activeTag);
        boolean consumed = false;
        // A history screen may consume back itself; only then is the private stack left alone.
        if(f != null && !f.isDetached())
        {
            if(f instanceof HistoryFavoriteTags)
            {
                HistoryFavoriteTags history = (HistoryFavoriteTags) f;
                consumed = history.handleBackPress();
            }
        }

        if(!consumed)
        {
            // The most recent tag is popped and its fragment shown with replaced set to false, so
            // the screen being left is not pushed again. For example, scanner then result leaves
            // [scanner] on the stack, and back shows the scanner and empties it.
            if(this.fragmentStack.size() > 0)
            {
                String tag = this.tagStack.remove(this.tagStack.size() - 1);
                Fragment back = this.fragmentStack.remove(tag);
                if(back != null)
                {
                    this.showFragment(back, tag, false, false);
                }
            }
            else
            {
                // An empty stack means a root screen is showing. With no fragment-manager back
                // stack either, camera hints are dismissed and a rating prompt may take the back
                // press; scanning then stays off until onSlide.
                this.resultShown = false;

                if(this.getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    this.viewHelper.dismissCameraHints();
                    if(this.viewHelper.maybeShowRating(this, 1))
                    {
                        this.scanEnabled = false;
                        return;
                    }
                }

                try
                {
                    super.onBackPressed();
                }
                catch(IllegalStateException e)
                {
                    try
                    {
                        this.runWithCameraFragment(new CameraCallback() {
                            @Override
                            public void onCameraReady(CameraFragment cam)
                            {
                                if(cam == null || !cam.isAdded()) return;
                                BarcodeCaptureActivity.this.getSupportFragmentManager().beginTransaction().remove(cam).commitAllowingStateLoss();
                            }
                        });
                        super.onBackPressed();
                    }
                    catch(Throwable ignored){}
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        this.viewHelper.onDestroyed();
        this.lifecycleHelper.release();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // The scan session is closed before super.onPause. onResume and the settings view teardown
        // resume it.
        this.scanSession.close();
        this.viewHelper.onPaused();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.viewHelper.onResumed();
        this.lifecycleHelper.resume();

        if(this.scanSession != null)
        {
            this.scanSession.resume();
        }

        // Uses the grant flags set by the permission result. Each flag is cleared once handled so
        // the scanner is started only once per grant. The zxing flag (code 4) opens the ZXing
        // scanner and the vision flag (code 8) the camera scanner.
        boolean hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if(hasPerm)
        {
            if(this.zxingPermissionGranted)
            {
                Analytics.getInstance().logEvent("load_zxing");
                this.resetCameraState();
                this.openZxingScanner();
                this.zxingPermissionGranted = false;
            }
            else if(this.visionPermissionGranted)
            {
                Analytics.getInstance().logEvent("load_mobilevision");
                this.resetCameraState();
                this.startCamera(new CameraCallback() {
                    @Override
                    public void onCameraReady(CameraFragment cameraFragment) { }
                });
                this.visionPermissionGranted = false;
            }
        }
        else if(this.visionPermissionGranted || this.zxingPermissionGranted)
        {
            int requestCode;
            if(this.visionPermissionGranted)
            {
                requestCode = 8;
            }
            else
            {
                requestCode = 4;
            }
            this.showPermissionDialog(requestCode);
        }

        this.viewHelper.onResumeChecks(this);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state)
    {
        super.onSaveInstanceState(state);
        // "tag" is what onCreate reads to rebuild the settings screen.
        state.putStringArrayList("tags", this.tagStack);
        state.putString("tag", this.activeTag);
    }

    /**
     * Opens a stored result without a bitmap, using the item's own timestamp and historyIndex.
     * resultShown is cleared and, unlike the scan paths, not set again. Nothing opens if a result
     * fragment is already attached.
     */
    public void showResult(RawResult text, boolean showContext, int historyIndex)
    {
        this.resultShown = false;
        MainResultFragment f = (MainResultFragment) this.getSupportFragmentManager()
            .findFragmentByTag("MainResultFragment");
        if(f == null || !f.isAdded())
        {
            MainResultFragment result = MainResultFragment.create(
                text,
                null,
                true,
                showContext,
                text.getTimestamp(),
                historyIndex);

            if(result != null)
            {
                this.showFragment(result, "MainResultFragment", true, false);
            }
        }
    }

    /**
     * Looks up the camera fragment for the active engine, then falls back to the ZXing scanner,
     * which is also a CameraFragment.
     */
    public CameraFragment getCurrentCameraFragment()
    {
        CameraFragment cam;
        if(ScanFragmentTags.isVisionEnabled())
        {
            cam = (CameraFragmentTags) this.getSupportFragmentManager().
                findFragmentByTag(ScanFragmentTags.getTag());
        }
        else
        {
            cam = (CameraFragmentTags) this.getSupportFragmentManager().findFragmentByTag(ScanFragmentTags.getTag());
        }

        // Returns null when neither scanner fragment is found.
        if(cam == null)
        {
            cam = (ResultFragmentTags) this.getSupportFragmentManager().findFragmentByTag(ResultFragmentTags.RESULT_TAG);
        }

        return cam;
    }

    /**
     * force removes an attached settings fragment first, so a fresh one is always shown. Without
     * force, settings opens only if none is attached. With replaced set to true, the current
     * screen is pushed.
     */
    public void openPreferences(boolean force)
    {
        this.resultShown = false;
        SettingsFragmentTags f = (SettingsFragmentTags) this.getSupportFragmentManager().findFragmentByTag(SettingsFragmentTags.SETTINGS_TAG);
        if(f != null && force)
        {
            this.getSupportFragmentManager().beginTransaction().remove(f).commit();
            f = null;
        }
        if(f == null || !f.isAdded())
            this.showFragment(new SettingsFragmentTags(), SettingsFragmentTags.SETTINGS_TAG, true, false);
    }

    /**
     * force empties the stack, making f the new root. With replaced set and a screen already
     * shown, that screen is pushed. First any entry for the new tag and for the visible tag is
     * removed, so each tag appears once and a revisited screen moves to the top. For example,
     * stack [scan] with result visible: opening history gives [scan, result].
     */
    public void showFragment(Fragment f, String tag, boolean replaced, boolean force) {
        if (force) {
            this.tagStack.clear();
            this.fragmentStack.clear();
        }

        if (this.currentFragment != null && replaced) {
            if (this.fragmentStack.containsKey(tag)) {
                this.tagStack.remove(tag);
                this.fragmentStack.remove(tag);
            }

            if (this.fragmentStack.containsKey(this.visibleTag)) {
                this.tagStack.remove(this.visibleTag);
                this.fragmentStack.remove(this.visibleTag);
            }

            this.tagStack.add(this.visibleTag);
            this.fragmentStack.put(this.visibleTag, currentFragment);
        }
        try {
            // The transaction is retried with commitAllowingStateLoss when commit throws after
            // state was saved. currentFragment and visibleTag are updated even if both attempts
            // fail.
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            t.replace(R.id.camera_content, f, tag);
            t.commit();
        } catch (IllegalStateException e) {
            try {
                FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
                t.replace(R.id.camera_content, f, tag);
                t.commitAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        }
        this.currentFragment = f;
        this.visibleTag = tag;
    }

    CameraFragment createCameraFragment() {
        if (ScanFragmentTags.isVisionEnabled()) {
            return CameraFragmentTags.newInstance();
        }
        return CameraFragmentTags.newInstance();
    }

    /**
     * Exactly one path runs. An existing camera or ZXing fragment gets the callback now. Otherwise
     * startCamera creates one and its ready callback later passes the camera fragment, the ZXing
     * fallback, or null.
     */
    void runWithCameraFragment(CameraCallback callback) {
        CameraFragment cam = this.getCurrentCameraFragment();
        if (cam == null) {
            this.startCamera(callback);
        }
        if (cam != null) {
            callback.onCameraReady(cam);
        }
    }

    /**
     * Makes the camera scanner the root screen: both stacks and the current fragment are cleared
     * before the new fragment is created.
     */
    public void startCamera(final CameraCallback callback) {
        this.fragmentStack.clear();
        this.tagStack.clear();
        this.currentFragment = null;
        this.visibleTag = null;

        final CameraFragment fragment = this.createCameraFragment();
        this.cameraStarting = true;

        fragment.scanListener = this.scanListener = new ScanListener() {
            @Override
            public boolean onScanned(Barcode result, Bitmap capture, long timestampMs) {
                if (!BarcodeCaptureActivity.this.scanEnabled) {
                    return false;
                }

                // Unlike the ZXing path, the raw barcode bytes are kept and the metadata is null.
                String value = TextExtractor.textOfScan(result);
                RawResult rawValue = new RawResult(value, result.getRawBytes(),
                        ScanFragmentTags.formatOf(result), null);
                // Bulk scans are stored and return false, and the scanner stays open.
                if (BarcodeCaptureActivity.this.bulkMode) {
                    Analytics.getInstance().logEvent("bulk_scan");
                    BarcodeCaptureActivity.this.imageHandler.saveBulkResult(BarcodeCaptureActivity.this.scanSession, rawValue, value, BarcodeCaptureActivity.this.activeTag, fragment);
                    return false;
                }

                boolean handled = false;
                if (BarcodeCaptureActivity.this.isAutoLoadLinkEnabled() && !BarcodeCaptureActivity.this.resultShown) {
                    ParsedResult parsedResult = ResultParser.parseResult(rawValue);
                    if (parsedResult.getType() == ParsedResultType.URI) {
                        BarcodeCaptureActivity.this.openResultUri(rawValue, parsedResult);
                        BarcodeCaptureActivity.this.resultShown = true;
                        handled = true;
                    }
                }

                if (!handled) {
                    MainResultFragment f = (MainResultFragment) BarcodeCaptureActivity.this.getSupportFragmentManager().
                            findFragmentByTag("MainResultFragment");
                    if (!BarcodeCaptureActivity.this.resultShown && (f == null || !f.isAdded())) {
                        BarcodeCaptureActivity.this.scanSession.start(BarcodeCaptureActivity.this.preferences, BarcodeCaptureActivity.this);
                        MainResultFragment mainFragment = MainResultFragment.create(rawValue, capture, false, false,
                                timestampMs, -1);
                        if (mainFragment != null) {
                            BarcodeCaptureActivity.this.resultShown = true;
                            BarcodeCaptureActivity.this.showFragment(mainFragment, "MainResultFragment", true, false);
                            // true is returned only when this scan opened a result screen; bulk,
                            // auto-opened links and ignored scans return false.
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        if (ScanFragmentTags.isVisionEnabled()) {
            // Live frames reach forwardScanResult only in vision mode.
            fragment.frameCallback = this.frameCallback;
        }

        // If the chosen camera fragment cannot start, the scanner falls back to the ZXing scanner.
        // That call can return null when permission is still being requested, and the
        // callback is then passed null; every caller checks for it.
        fragment.readyCallback = new CameraReadyCallback() {
            @Override
            public void onReady(boolean initialized) {
                // When the camera fragment fails to start, the ZXing fallback is opened and passed
                // to the callback, and cameraStarting is cleared.
                if (!initialized) {
                    // The camera fragment could not start; fall back to the ZXing scanner
                    ResultFragmentTags resultFragment = BarcodeCaptureActivity.this.openZxingScannerIfPermitted();
                    callback.onCameraReady(resultFragment);
                    BarcodeCaptureActivity.this.cameraStarting = false;
                }
                else {
                    callback.onCameraReady(fragment);
                }
            }
        };

        // replaced is false, and the stacks were cleared above, so nothing is pushed.
        this.showFragment(fragment, ScanFragmentTags.getTag(), false, false);
    }

    /**
     * The toggle is logged before any fragment check. The callback gets toggleTorch's return
     * value, and only when a scanner fragment is attached.
     */
    public void toggleTorch(final ValueCallback<Boolean> callback) {
        Analytics.getInstance().logEvent("toggle_torch");
        this.runWithCameraFragment(new CameraCallback() {
            @Override
            public void onCameraReady(CameraFragment cam) {
                if(cam == null || !cam.isAdded()) return;
                callback.accept(cam.toggleTorch());
            }
        });
    }

    /**
     * Does nothing when no scanner fragment is attached, including while the fallback waits for
     * the permission.
     */
    public void switchCamera() {
        Analytics.getInstance().logEvent("switch_camera");
        this.runWithCameraFragment(new CameraCallback() {
            @Override
            public void onCameraReady(CameraFragment cam) {
                if(cam == null || !cam.isAdded()) return;
                cam.switchCamera();
            }
        });
    }

    /**
     * resultShown is cleared first, so the scanner can open a result screen again once it is back.
     */
    public void showCameraFragment() {
        this.resultShown = false;
        this.runWithCameraFragment(new CameraCallback() {
            @Override
            public void onCameraReady(CameraFragment f) {
                // An attached fragment is already on screen. Otherwise it becomes the new root
                // (force clears both stacks); the empty commits that follow add no change of their
                // own. f is null when the fallback waits for the permission.
                if(f == null || f.isAdded()) return;
                BarcodeCaptureActivity.this.showFragment(f, f.getFragmentTag(), false, true);
                try
                {
                    BarcodeCaptureActivity.this.getSupportFragmentManager().beginTransaction().commit();
                }
                catch(Throwable e)
                {
                    try
                    {
                        BarcodeCaptureActivity.this.getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
                    }
                    catch(Throwable e2)
                    {
                    }
                }
            }
        });
    }
}
