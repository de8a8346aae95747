/*
 * Runs the create screen: a child generator fragment collects input in the preview container, and
 * the generate toolbar action puts a child result fragment in the result container. onCreate reads
 * the arguments (type index, history id, contact mode, random text), and onCreateView uses that
 * state to open on the generator, a saved contact or a restored result. showResult,
 * backToGenerator and dismissResult switch the two containers, the isShowingResult flag and the
 * host toolbar items together. An icon popup over the result drives the favorite, save, share and
 * close actions.
 */
package app.qrcreate.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import result.RawResult;
import common.HostActivity;
import common.ItemSpacing;
import generator.FavoriteGeneratorFragment;
import generator.GeneratorFactory;
import generator.GeneratorFragment;
import storage.HistoryItemExtras;
import parsed.ContactResult;
import parsed.ParsedResult;
import parser.ResultParser;
import qr.create.GeneratorTypes;
import qr.create.R;
import scan.ScanFormat;

public class QrCreateFragment extends Fragment {

    /**
     * onResume reports one of these three tags to the host: MY_QR_TAG in contact mode, PREV_TAG
     * while a result fragment is attached, TAG otherwise.
     */
    public static final String TAG = QrCreateFragment.class.getName();
    public static final String PREV_TAG = QrCreateFragment.class.getName() + "prev";

    public static final String MY_QR_TAG = QrCreateFragment.class.getName() + "my_qr";

    /**
     * Selects the generator; values past the icon list are folded back by getNormalizedIndex and
     * switch to the raw text generator.
     */
    int generateIndex;
    int topMenuColor;
    /**
     * A history item id passed to the result fragment; -1 means none.
     */
    int insertDataId = -1;
    boolean contactMode = false;
    /**
     * Holds the bundle for the next generator that is created, and after showResult the bundle of
     * the shown result, so onCreateView can show that result again when the view is rebuilt.
     */
    Bundle pendingArgs = null;
    boolean useRawText = false;
    /**
     * Stays null unless the arguments carry random_text or index 0 sets it to an empty string;
     * when non-null outside random mode, the screen opens on a result.
     */
    String randomText = null;

    /**
     * Bottom padding that the layout listener puts back on the content view when no large shrink
     * is seen.
     */
    int navBarHeight;

    Toolbar toolbar;

    View rootView;
    ViewGroup previewContainer, resultContainer;
    TextView titleText;
    ImageView iconView;
    
    GeneratorFragment generatorFragment;
    ResultFragment resultFragment;

    ContactResult contactData;

    View contentView;

    boolean favOnly = false;
    boolean isRandomMode = false;
    boolean isShowingResult = false;
    boolean showFavMenu;
    public static QrCreateFragment newInstance(int generateIndex, int topMenuColor, int insertDataId,
                                               boolean favOnly, String randomText) {
        QrCreateFragment fragment = new QrCreateFragment();
        Bundle args = new Bundle();
        args.putInt("generate_index", generateIndex);
        args.putInt("topmenucolor", topMenuColor);
        args.putInt("insert_data", insertDataId);
        args.putBoolean("fav_only", favOnly);
        // random_text is only stored when non-null, so onCreate can check with containsKey whether
        // it was given.
        if (randomText != null) {
            args.putString("random_text", randomText);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the result and always builds a fresh generator, dropping the old one. Returns false
     * and changes nothing when no result fragment is attached or this fragment has no view.
     */
    public boolean dismissResult() {
        if (resultFragment != null && resultFragment.isAdded() && isAdded() && getView() != null) {
            isShowingResult = false;
            // commit throws once the host state is saved; the retry with commitAllowingStateLoss
            // still removes the fragment, and a second failure is ignored so the container switch
            // below still runs.
            try {
                getChildFragmentManager().beginTransaction().remove(resultFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
                } catch (Throwable e2) {}
            }
            previewContainer.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.GONE);
            updateMenu();
            showGenerator(getView());
            return true;
        }
        return false;
    }

    int getNormalizedIndex() {
        // Subtracts the icon count once from an index past the last icon; e.g. with 12 icons, 14
        // becomes 2 while 11 stays 11.
        return (generateIndex > GeneratorTypes.icons.length - 1) ? (generateIndex - GeneratorTypes.icons.length ) : generateIndex;
    }

    public void forwardPermissionResult(int requestCode, int[] grantResult) {
        // Permission results that arrive while no result fragment is attached are dropped.
        if (resultFragment != null && resultFragment.isAdded()) {
            resultFragment.handlePermissionResult(requestCode, grantResult);
        }
    }

    /**
     * Unlike dismissResult, this needs an existing generator fragment and keeps it if still added,
     * so its input survives. insertDataId takes the result's dataId, so the next result is created
     * with that id.
     */
    public boolean backToGenerator() {
        if (resultFragment != null && resultFragment.isAdded()) {
            if (generatorFragment != null) {
                isShowingResult = false;
                if (getArguments() != null) {
                    insertDataId = resultFragment.dataId;
                }
                try {
                    getChildFragmentManager().beginTransaction().remove(resultFragment).commit();
                } catch (Throwable e) {
                    try {
                        getChildFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
                    } catch (Throwable e2) {}
                }

                previewContainer.setVisibility(View.VISIBLE);
                resultContainer.setVisibility(View.GONE);
                updateMenu();
                // The empty branch keeps the attached generator; only a removed or detached one is
                // rebuilt.
                if (generatorFragment != null && generatorFragment.isAdded()) {} else {
                    showGenerator(getView());
                }

                return true;
            }
        }

        return false;
    }

    public void resetResult() {
        if (resultFragment != null && resultFragment.isAdded()) {
            try {
                resultFragment.reset();
            } catch (Throwable e) {}
        }
    }

    /**
     * Re-adds the generate item (order 2) and, when enabled, the favorites item (order 1) only if
     * they are missing, so repeated calls add no duplicates; then ends result mode in the host.
     */
    void updateMenu() {
        if (toolbar != null && toolbar.getMenu() != null) {
            if (toolbar.getMenu().findItem(R.id.action_generate) == null) {
                MenuItem menuItem = toolbar.getMenu().add(Menu.NONE, R.id.action_generate, 2, "");
                menuItem.setIcon(R.drawable.ic_generate);
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (showFavMenu) {
                if (toolbar.getMenu().findItem(R.id.action_favorites) == null) {
                    MenuItem menuItem = toolbar.getMenu().add(Menu.NONE, R.id.action_favorites, 1, "");
                    menuItem.setIcon(R.drawable.ic_favorites);
                    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        if (hostListener != null) {
            hostListener.setResultMode(false);
        }
    }

    void showGenerator(View view) {
        // barcode types past the generator list all use the raw text generator (type 11)
        generatorFragment = new GeneratorFactory().create(useRawText ? 11 : getNormalizedIndex());
        // pendingArgs, whether a loaded history item or the last shown result, prefills this
        // generator once and is then cleared; without it, a raw text generator gets the entry's
        // name under TYPE instead.
        if (pendingArgs != null) {
            generatorFragment.setArguments(pendingArgs);
            pendingArgs = null;
        } else if (useRawText) {
            Bundle bundle = new Bundle();
            bundle.putString(ResultParser.TYPE, GeneratorTypes.names[getNormalizedIndex()].toString());
            generatorFragment.setArguments(bundle);
        }
        if (generatorFragment != null) {
            // When the view lacks the container, the new generator is created but never attached.
            if (view.findViewById(R.id.generator_container) != null) {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.generator_container, generatorFragment).commit();
                } catch (Throwable e) {
                    try {
                        getChildFragmentManager().beginTransaction().replace(R.id.generator_container, generatorFragment).commitAllowingStateLoss();
                    } catch (Throwable e2) {}
                }
            }
        }
    }

    HostListener hostListener;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host callbacks and the toolbar come only from an activity that implements
        // HostListener; otherwise they stay null and the null checks below skip those calls.
        if (context instanceof HostListener) {
            hostListener = (HostListener) context;
            toolbar = hostListener.getToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: a history item (index -1 with an id) replaces generateIndex before the
        // raw text check, and a random text is unpacked last, so its type index overrides both
        // while any earlier pendingArgs are kept.
        if (getArguments() != null) {
            generateIndex = getArguments().getInt("generate_index");
            // Index 0 is random mode; the empty randomText makes the unpack below run even when no
            // random_text argument is given.
            if (0 == generateIndex) {
                isRandomMode = true;
                if (randomText == null) {
                    randomText = "";
                }
            }
            topMenuColor = getArguments().getInt("topmenucolor");
            insertDataId = getArguments().getInt("insert_data");
            favOnly = getArguments().getBoolean("fav_only", false);
            // Index 10 turns on contact mode; index 3 or contact mode shows the favorites action.
            contactMode = 10 == generateIndex;
            showFavMenu = (3 == generateIndex || contactMode);
            if (getArguments().containsKey("random_text")) {
                randomText = getArguments().getString("random_text");
            }
            if (generateIndex == -1 && insertDataId >= 0) {
                // unpack returns an array whose element 0 is the generator bundle and element 2
                // the type index.
                Object[] parts = ResultBundles.unpack(HistoryItemExtras.loadItem(getActivity(), insertDataId));
                if (pendingArgs == null) {
                    pendingArgs = (Bundle) parts[0];
                }
                generateIndex = (int) parts[2];
            }
            // Checked against the index after any history lookup; e.g. an index equal to the icon
            // count means raw text for entry 0.
            if (generateIndex > GeneratorTypes.icons.length - 1){
                useRawText = true;
            }
            if (randomText != null) {
                Object[] parts = ResultBundles.unpack(new RawResult(randomText, null, BarcodeFormat.QR_CODE));
                if (pendingArgs == null) {
                    pendingArgs = (Bundle) parts[0];
                }
                generateIndex = (int) parts[2];
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no actions in contact mode once the stored contact is loaded. Generate only appears
        // with no fixed random text (or in random mode) and while no result is shown.
        if (!contactMode || contactData == null) {
            if (randomText == null || isRandomMode) {
                if (!isShowingResult) {
                    MenuItem menuItem = menu.add(Menu.NONE, R.id.action_generate, 2, "");
                    menuItem.setIcon(R.drawable.ic_generate);
                    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            if (showFavMenu) {
                MenuItem menuItem = menu.add(Menu.NONE, R.id.action_favorites, 1, "");
                menuItem.setIcon(R.drawable.ic_favorites);
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_create, container, false);
        // The host activity is cast to HostActivity without a check, so this fragment must be
        // placed in such an activity.
        navBarHeight = (getActivity() != null) ? ((HostActivity) getActivity()).getNavigationBarHeight() : 0;
        contentView = view;
        ItemSpacing.applySpacing(view, navBarHeight);

        if (getActivity() != null && getActivity().getWindow() != null) {
            // globalLayoutListener compares the height of the activity's content view with that of
            // its root view.
            rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        }

        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

        // The options menu and the colored action bar background are only set when the activity
        // has a support action bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {

            this.setHasOptionsMenu(true);
            ColorDrawable colorDrawable = new ColorDrawable(topMenuColor);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        previewContainer = view.findViewById(R.id.preview_container);
        resultContainer = view.findViewById(R.id.result_container);
        titleText = view.findViewById(R.id.title_text);
        iconView = view.findViewById(R.id.type_icon);

        // Title and icon are only set for an index in range: raw text needs it within the names
        // list, other types within both titles and icons; otherwise the layout's defaults stay.
        if (getNormalizedIndex() >= 0 && getNormalizedIndex() < GeneratorTypes.names.length && useRawText
                || getNormalizedIndex() < GeneratorTypes.titles.length && getNormalizedIndex() < GeneratorTypes.icons.length) {

            if (useRawText) {
                titleText.setText(GeneratorTypes.names[getNormalizedIndex()].toString());
            } else {
                titleText.setText(GeneratorTypes.titles[getNormalizedIndex()]);
            }

            iconView.setImageResource((useRawText) ? R.drawable.ic_raw_text : GeneratorTypes.icons[getNormalizedIndex()]);
        }



        if (contactMode) {
            // The stored contact id comes from the my_contact preferences, default -1. Only a
            // parsed ContactResult is kept, so any other item leaves contactData null and the
            // generator opens.
            SharedPreferences prefs = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
            int contactId = prefs.getInt("db_id", -1);
            RawResult result = HistoryItemExtras.loadItem(getActivity(), contactId);
            if (result != null) {
                ParsedResult parsed = ResultParser.parseResult(result);
                if (parsed instanceof ContactResult) {
                    contactData = (ContactResult) parsed;
                }
            }
        }

        // Precedence: a result already shown (with its bundle), then the saved contact, then a
        // fixed random text, else the generator.
        if (isShowingResult && pendingArgs != null) {
            showResult(pendingArgs);
        } else if (contactData != null) {
            showContactResult();
        } else if (randomText != null && !isRandomMode) {
            restoreResult();
        } else {
            showGenerator(view);
        }

        if (hostListener != null) {
            hostListener.setNavigationVisible(true);
        }

        if (getActivity() != null && !isDetached()) {
            ((HostActivity) getActivity()).onFragmentViewCreated(view, null, TAG);
        }
        return view;
    }

    /**
     * When the content view is shorter than its root by more than 34% of the root height, as with
     * an open soft keyboard, bottom padding and host navigation are dropped; e.g. root 2000 px,
     * content 1200 px: 800 > 680, so navigation hides. Exceptions are ignored so a layout pass
     * does not crash.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            try {
                // The listener can still fire after detach; a null contentView means no view has
                // been created yet.
                if (isDetached() || contentView == null) {
                    return;
                }
                double heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                double windowHeight = rootView.getRootView().getHeight();
                if (heightDiff > windowHeight * 0.34) {
                    contentView.setPadding(0, 0, 0, 0);
                    if (hostListener != null) {
                        hostListener.setNavigationVisible(false);
                    }
                } else {
                    if (hostListener != null) {
                        hostListener.setNavigationVisible(true);
                    }
                    contentView.setPadding(0, 0, 0, navBarHeight);
                }
            } catch (Throwable e) {}
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {

            // Removing the listener stops the activity's view tree from calling into this fragment
            // once its view is gone.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        // Navigation is shown again in case the layout listener hid it.
        if (hostListener != null) {
            hostListener.setNavigationVisible(true);
        }
        if (getActivity() != null && !isDetached()) {
            ((HostActivity) getActivity()).onFragmentViewDestroyed(null, TAG);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so callbacks that run after detach make no host calls.
        hostListener = null;
        super.onDetach();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.action_generate) {
            try {
                // Any exception while building the bundle, a null generator included, shows an
                // error toast instead of a result; the text differs for raw text.
                showResult(generatorFragment.getResultBundle());
            } catch (Throwable e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(useRawText ? R.string.error_generate_text : R.string.error_generate), Toast.LENGTH_LONG).show();
                }
            }
        } else if (item.getItemId() == R.id.action_favorites) {
            // Favorites only open for a generator that supports them.
            if (generatorFragment != null && generatorFragment instanceof FavoriteGeneratorFragment) {
                ((FavoriteGeneratorFragment) generatorFragment).showFavorites();
            }
        }
        return true;
    }

    public static BarcodeFormat convertFormat(ScanFormat format) {
        // Maps each ScanFormat constant to the BarcodeFormat of the same name; a constant with no
        // case falls back to QR_CODE, and a null format throws from the switch.
        switch (format) {
            case AZTEC:
                return BarcodeFormat.AZTEC;
            case CODABAR:
                return BarcodeFormat.CODABAR;
            case CODE_39:
                return BarcodeFormat.CODE_39;
            case CODE_93:
                return BarcodeFormat.CODE_93;
            case CODE_128:
                return BarcodeFormat.CODE_128;
            case DATA_MATRIX:
                return BarcodeFormat.DATA_MATRIX;
            case EAN_8:
                return BarcodeFormat.EAN_8;
            case EAN_13:
                return BarcodeFormat.EAN_13;
            case ITF:
                return BarcodeFormat.ITF;
            case MAXICODE:
                return BarcodeFormat.MAXICODE;
            case PDF_417:
                return BarcodeFormat.PDF_417;
            case QR_CODE:
                return BarcodeFormat.QR_CODE;
            case RSS_14:
                return BarcodeFormat.RSS_14;
            case RSS_EXPANDED:
                return BarcodeFormat.RSS_EXPANDED;
            case UPC_A:
                return BarcodeFormat.UPC_A;
            case UPC_E:
                return BarcodeFormat.UPC_E;
            case UPC_EAN_EXTENSION:
                return BarcodeFormat.UPC_EAN_EXTENSION;
        }
        return BarcodeFormat.QR_CODE;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !isDetached()) {
            ((HostActivity) getActivity()).onFragmentChanged(this, true, (resultFragment == null || !resultFragment.isAdded() || contactMode) ?
                            ((contactMode) ? MY_QR_TAG : TAG) : PREV_TAG
                    );
        }
        // While a result is shown, each resume applies the result mode toolbar state again.
        if (isShowingResult) {
            removeToolbarItems();
        }
    }

    void showContactResult() {
        // Builds the result bundle from the loaded contact: first name or empty string, array
        // fields as they are, and email and note as one-element arrays only when non-empty;
        // ENCODE_TYPE marks the bundle as a contact.
        if (contactData != null) {
            Bundle bundle = new Bundle();
            if (contactData.getNames() != null) {
                // An empty names array gives an empty name instead of an index error.
                bundle.putString(ResultParser.NAME, (contactData.getNames() != null && contactData.getNames().length > 0)  ? contactData.getNames()[0] : "");
            }
            if (contactData.getPhones() != null)
                bundle.putStringArray(ResultParser.PHONES, contactData.getPhones());
            if (contactData.getEmail() != null && !"".equals(contactData.getEmail())) {
                bundle.putStringArray(ResultParser.EMAIL, new String[]{contactData.getEmail()});
            }

            if (contactData.getAddresses() != null)
                bundle.putStringArray(ResultParser.ADDRESSES, contactData.getAddresses());
            if (contactData.getOrganization() != null)
                bundle.putStringArray(ResultParser.ORGANIZATION, contactData.getOrganization());
            if (contactData.getURLs() != null)
                bundle.putStringArray(ResultParser.URLS, contactData.getURLs());
            if (contactData.getNote() != null && !"".equals(contactData.getNote())) {
                bundle.putStringArray(ResultParser.NOTE, new String[]{contactData.getNote()});
            }

            bundle.putString("ENCODE_TYPE", "CONTACT_TYPE");

            showResult(bundle);

            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.action_generate);
                if (showFavMenu) {
                    toolbar.getMenu().removeItem(R.id.action_favorites);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void showPopupMenu(final View anchorView) {
        // The order of this array defines the actions in the click handler: 0 favorite, 1 save, 2
        // share, 3 close.
        final ActionPopup iconMenu = new ActionPopup(getActivity(), new int[]{
                R.drawable.ic_menu_favorite,
                R.drawable.ic_menu_save,
                R.drawable.ic_menu_share,
                R.drawable.ic_menu_close
        });
        iconMenu.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popup_background)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            iconMenu.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.popup_elevation));
        }

        iconMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        iconMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        iconMenu.setOutsideTouchable(true);
        iconMenu.setFocusable(true);

        iconMenu.showAsDropDown(anchorView,
                -getActivity().getResources().getDimensionPixelSize(R.dimen.popup_offset_x),
                -getActivity().getResources().getDimensionPixelSize(R.dimen.popup_offset_y));

        iconMenu.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {

                // Taps are ignored once the result fragment is gone.
                if (resultFragment == null || !resultFragment.isAdded()) {
                    return;
                }

                switch (position) {
                    case 0:
                        iconMenu.dismiss();
                        resultFragment.saveFavorite(favOnly);
                        // Clears the history id in both the field and the arguments, so a fragment
                        // rebuilt from its arguments also starts without it.
                        insertDataId = -1;
                        if (getArguments() != null) {
                            getArguments().putInt("insert_data", -1);
                        }
                        // Contact results return through dismissResult, which rebuilds the
                        // generator; others keep the existing generator.
                        if (contactMode && contactData != null) {
                            dismissResult();
                        } else {
                            backToGenerator();
                        }

                        break;
                    case 1:

                        // Save and share open the format choice; the icon popup stays open until a
                        // format is chosen from the format popup.
                        showSaveOptions(iconMenu, view, false);
                        break;
                    case 2:

                        showSaveOptions(iconMenu, view, true);
                        break;
                    case 3:
                        iconMenu.dismiss();
                        if (contactMode && contactData != null) {
                            dismissResult();
                        } else {
                            backToGenerator();
                        }
                        break;
                }
            }
        });

    }

    /**
     * A null bundle is ignored. Stores the bundle in pendingArgs for view rebuilds, hides the
     * keyboard, swaps the containers and replaces any earlier result fragment; the last argument
     * is 1 for a loaded contact, 0 for contact mode without one and -1 otherwise.
     */
    void showResult(Bundle bundle) {
        if (bundle != null) {
            isShowingResult = true;
            pendingArgs = bundle;
            try {
                // Hiding the keyboard is best effort; failures are ignored so the result still
                // shows.
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            } catch (Throwable e) {}

            previewContainer.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            resultFragment = ResultFragment.newInstance(bundle,
                    generateIndex, insertDataId, (contactMode) ? ((contactData != null) ? 1 : 0) : -1
            );
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.result_container, resultFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.result_container, resultFragment).commitAllowingStateLoss();
                } catch (Throwable e2) {}
            }

            removeToolbarItems();
        }
    }

    /**
     * Reverse of updateMenu: removes the generate item and, when enabled, the favorites item, then
     * puts the host into result mode.
     */
    void removeToolbarItems() {
        if (toolbar != null && toolbar.getMenu() != null) {
            toolbar.getMenu().removeItem(R.id.action_generate);
            if (showFavMenu) {
                toolbar.getMenu().removeItem(R.id.action_favorites);
            }
        }
        if (hostListener != null) {
            hostListener.setResultMode(true);
        }
    }

    void restoreResult() {
        // Replays the bundle prepared in onCreate; does nothing when there is none.
        if (pendingArgs != null) {
            showResult(pendingArgs);
            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.action_generate);
                if (showFavMenu) {
                    toolbar.getMenu().removeItem(R.id.action_favorites);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void showSaveOptions(final PopupWindow parentPopup, final View view, final boolean share) {
        // On Lollipop and later a popup with the two default format icons opens by the tapped
        // icon; if building or showing it throws, a single-choice dialog with the same two formats
        // is used. Either way, a choice past the first passes true to save.
        boolean useDialog = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                final ActionPopup actionPopup = new ActionPopup(getActivity());
                actionPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    actionPopup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.popup_elevation));
                }

                actionPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                actionPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                actionPopup.setOutsideTouchable(true);
                actionPopup.setFocusable(true);
                // Moves the popup left by 97% of the anchor's width and up by its height; e.g. an
                // anchor 100 px wide and 60 px tall gives offsets (-97, -60).
                actionPopup.showAsDropDown(view, (int) (-view.getWidth() * 0.97), -view.getHeight());

                actionPopup.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        resultFragment.save(share, position > 0);
                        actionPopup.dismiss();
                        parentPopup.dismiss();
                    }
                });
                useDialog = false;
            } catch (Throwable e) {}
        }
        if (useDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(new String[]{
                    getActivity().getString(R.string.format_primary),
                    getActivity().getString(R.string.format_secondary)}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The dialog path closes only the dialog; the icon popup stays open.
                    resultFragment.save(share, i > 0);
                    dialogInterface.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
}
