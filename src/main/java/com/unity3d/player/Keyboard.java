/*
 * Runs as an input method whose view shows a grid of stickers, GIFs and videos read from Firestore
 * and sends the tapped item into the host app's text field. An item goes in as rich content when
 * the field accepts its MIME type, and as a plain URL otherwise. onCreateInputView builds the
 * view, wires every listener and checks a cached or Play Billing subscription before the first
 * catalog load, while onStartInputView refreshes which MIME types the focused field accepts. Each
 * media type keeps a cached list of everything fetched and a displayed list that the category,
 * favourite, recent and search filters rebuild from it. A built-in character keyboard, driven by
 * onKey, types into either the keyboard's own search bar or the host field, depending on
 * systemKeyboardState. Favourites, recents and a short-lived subscription date persist in
 * SharedPreferences, and a usage counter persists in a JSON file.
 */
package com.unity3d.player;

import android.annotation.SuppressLint;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the framework key listener so the embedded KeyboardView reports presses back to
 * this service; of those callbacks only onKey does any work.
 */
public class Keyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    private static final String TAG = "Keyboard";
    private static final String AUTHORITY = "com.unity3d.player.provider";
    /**
     * Key under which saveSubscriptionToSharedPrefs writes, and isSubscribedFromSharedPrefs reads,
     * the subscription expiration day as a yyyy-MM-dd string.
     */
    private static final String SUBSCRIPTION_PREF_KEY = "subscriptionExpirationDateKey";

    /**
     * The search, category and keyboard handlers show and hide these containers; the top bar and
     * separator disappear together whenever the search bar or the typing keyboard takes over.
     */
    LinearLayout topBarContainer;
    LinearLayout exportOptionsContainer;
    LinearLayout searchBarContainer;
    View separatorView;
    /**
     * Visible from view creation and hidden only after a catalog read from Firestore succeeds.
     */
    private ProgressBar spinner;
    /**
     * Shown in place of the grid whenever a category, favourite, recent or search result comes out
     * empty.
     */
    private TextView noOjiiFound;

    private Context context;
    private GridView gridView;
    private LinearLayout gridLayout;
    private LinearLayout imageHolder;
    private EditText searchbarEditText;
    private ArrayList<String> images = new ArrayList<String>();
    private ArrayList<String> imagesPng = new ArrayList<String>();
    private ArrayList<String> videos = new ArrayList<String>();
    /**
     * Displayed sticker list. Filters replace it with a new list built from cachedStickerList, so
     * it can hold only part of the catalog.
     */
    private ArrayList<Ojii> stickerList = new ArrayList<Ojii>();
    /**
     * Every sticker the last successful fetch allowed for this user. getAllStickers serves from it
     * when it is non-empty and queries Firestore only when it is empty, so emptying it forces a
     * refetch.
     */
    private ArrayList<Ojii> cachedStickerList = new ArrayList<Ojii>();
    /**
     * Displayed and cached GIF lists; they follow the same rule as the sticker pair, filled by
     * getAllGifs.
     */
    private ArrayList<Ojii> gifList = new ArrayList<Ojii>();
    private ArrayList<Ojii> cachedGifList = new ArrayList<Ojii>();
    /**
     * Displayed and cached video lists; they follow the same rule as the sticker pair, filled by
     * getAllAnimations.
     */
    private ArrayList<Ojii> animationList = new ArrayList<Ojii>();
    private ArrayList<Ojii> cachedAnimationList = new ArrayList<Ojii>();
    /**
     * The default ANIMATION matches the first load, getAllAnimations, and the list the adapter
     * starts with. The grid tap handler branches on this field to pick the send path, so the
     * export buttons must keep it in step with the adapter's type.
     */
    private OjiiType ojiiType = OjiiType.ANIMATION;
    private RelativeLayout favouriteLayout;
    private ImageView favouriteIcon;
    private ImageView unfavouriteIcon;
    /**
     * Gates locked content. Catalog entries whose isFree is false are kept only while this is
     * true. It is set before any fetch, from the cached date or later from the billing query.
     */
    private Boolean isSubscribed = false;
    /**
     * Created only when the cached subscription date is missing or expired.
     */
    private BillingClient billingClient;

    //Second Keyboard
    android.inputmethodservice.Keyboard systemKeyboard;
    /**
     * Four XML layouts: letters and symbols for typing into the host field, and letters and
     * symbols for the search bar. Key code -6 swaps between the two layouts of the pair in use.
     */
    android.inputmethodservice.Keyboard systemKeyboardSecond;
    android.inputmethodservice.Keyboard systemKeyboardSearch;
    android.inputmethodservice.Keyboard systemKeyboardSearchSecond;
    /**
     * A single view shows whichever of the four layouts is current. It is hidden while the grid is
     * on screen.
     */
    KeyboardView systemKeyboardView;

    /**
     * Routes onKey. NONE ignores every key, SEARCH edits searchbarEditText, and MESSAGE writes to
     * the host app through the current InputConnection.
     */
    private enum SystemKeyboardState {
        NONE,
        SEARCH,
        MESSAGE
    }

    private SystemKeyboardState systemKeyboardState = SystemKeyboardState.NONE;
    /**
     * One-shot shift: while true, letters are typed upper case, and the flag clears after the next
     * character unless caps lock is on. It starts true so the first letter is capitalised.
     */
    private boolean isUpperCased = true;
    /**
     * Caps lock. Two shift presses within 500 ms set it, and while it is set isUpperCased is not
     * cleared after each character.
     */
    private boolean isUpperCasedFull = false;
    /**
     * Which layout of the current pair is shown. Key code -6 flips it, and the search and message
     * modes share it.
     */
    private boolean isSecondKeyboard = false;

    /**
     * Set in onStartInputView from the MIME types the focused field advertises. When the flag for
     * a type is false, a tapped item of that type is sent as its URL text instead of as content.
     */
    private boolean canSendSticker = false;
    private boolean canSendGifs = false;
    private boolean canSendAnimations = false;

    /**
     * A single adapter serves all three types. setType switches its type, and updateList replaces
     * what it shows.
     */
    private MyBaseAdapter baseAdapter;

    /**
     * Count read from and written back to AnalyticsData.json by shareAnalyticsData each time the
     * input view is created.
     */
    private int numberOfTimeKeyboardUsed = 0;

    private FirebaseFirestore db;

    /**
     * Favourite flags, with one preferences file per media type, keyed by the item id with a
     * boolean value. The editors are long-lived and are committed after each toggle.
     */
    SharedPreferences stickerFavouritePrefs = null;
    SharedPreferences gifFavouritePrefs = null;
    SharedPreferences animationFavouritePrefs = null;
    SharedPreferences.Editor stickerFavouriteEditor = null;
    SharedPreferences.Editor gifFavouriteEditor = null;
    SharedPreferences.Editor animationFavouriteEditor = null;

    /**
     * Recent flags, laid out like the favourites. An id is set true the first time that item is
     * sent, and nothing in this class clears it.
     */
    SharedPreferences stickerRecentPrefs = null;
    SharedPreferences gifRecentPrefs = null;
    SharedPreferences animationRecentPrefs = null;
    SharedPreferences.Editor stickerRecentEditor = null;
    SharedPreferences.Editor gifRecentEditor = null;
    SharedPreferences.Editor animationRecentEditor = null;

    /**
     * Holds a single expiration day string under SUBSCRIPTION_PREF_KEY.
     */
    SharedPreferences subscriptionExpirationDate = null;
    SharedPreferences.Editor subscriptionExpirationEditor = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Timestamps for detecting a double press of shift. firstClickTime is taken when shift is
     * pressed while lower case, and secondClickTime when it is pressed while upper case.
     */
    private long firstClickTime;
    private long secondClickTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The listener interface requires these callbacks, and they are left empty; all key handling
     * happens in onKey.
     */
    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override

    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    /**
     * Builds the whole keyboard view and its state each time the framework asks for it. The other
     * methods dereference the views, preferences and adapter set here, so they can only run after
     * this has returned.
     */
    @Override
    public View onCreateInputView() {
        Log.d(TAG, "onCreateInputView: is called...");
        // Stored for the billing builder, the download converters, the app icon intent and
        // readFromFile, which all run later from callbacks.
        context = this;
        db = FirebaseFirestore.getInstance();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        File dir = new File(this.getFilesDir(), "images");

        // Preferences and editors are opened before isSubscribedFromSharedPrefs runs below, and
        // before any tap can record a favourite or a recent.
        stickerFavouritePrefs = getApplicationContext().getSharedPreferences("stickerFavourites", MODE_PRIVATE);
        stickerFavouriteEditor = stickerFavouritePrefs.edit();
        gifFavouritePrefs = getApplicationContext().getSharedPreferences("gifFavourites", MODE_PRIVATE);
        gifFavouriteEditor = gifFavouritePrefs.edit();
        animationFavouritePrefs = getApplicationContext().getSharedPreferences("animationFavourites", MODE_PRIVATE);
        animationFavouriteEditor = animationFavouritePrefs.edit();

        stickerRecentPrefs = getApplicationContext().getSharedPreferences("stickerRecents", MODE_PRIVATE);
        stickerRecentEditor = stickerRecentPrefs.edit();
        gifRecentPrefs = getApplicationContext().getSharedPreferences("gifRecents", MODE_PRIVATE);
        gifRecentEditor = gifRecentPrefs.edit();
        animationRecentPrefs = getApplicationContext().getSharedPreferences("animationRecents", MODE_PRIVATE);
        animationRecentEditor = animationRecentPrefs.edit();

        // Mode 0 is MODE_PRIVATE's value, so this file is private like the others.
        subscriptionExpirationDate = getApplicationContext().getSharedPreferences("subscriptionExpirationDate", 0);
        subscriptionExpirationEditor = subscriptionExpirationDate.edit();

        @SuppressLint("InflateParams") RelativeLayout rootLayout = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.input, null);
        spinner = rootLayout.findViewById(R.id.loading_spinner);
        spinner.setVisibility(View.VISIBLE);
        noOjiiFound = rootLayout.findViewById(R.id.tv_no_ojii_found);
        noOjiiFound.setVisibility(View.GONE);

        systemKeyboardView = rootLayout.findViewById(R.id.custom_keyboard);
        // The four layouts are parsed once here. Switching later only swaps the KeyboardView's
        // keyboard, with no reparsing.
        systemKeyboard = new android.inputmethodservice.Keyboard(this, R.xml.keys_layout);
        systemKeyboardSecond = new android.inputmethodservice.Keyboard(this, R.xml.keys_layout_second);
        systemKeyboardSearch = new android.inputmethodservice.Keyboard(this, R.xml.keys_layout_search);
        systemKeyboardSearchSecond = new android.inputmethodservice.Keyboard(this, R.xml.keys_layout_second_search);
        systemKeyboardView.setKeyboard(systemKeyboard);
        systemKeyboardView.setOnKeyboardActionListener(this);

        // Turns off the enlarged key popup that otherwise appears while a key is held.
        systemKeyboardView.setPreviewEnabled(false);

        gridView = rootLayout.findViewById(R.id.grid_view);

        favouriteLayout = rootLayout.findViewById(R.id.rl_favourite_view);
        favouriteIcon = favouriteLayout.findViewById(R.id.iv_favourite_icon);
        unfavouriteIcon = favouriteLayout.findViewById(R.id.iv_unfavourite_icon);

        // The adapter's first list is chosen by ojiiType, which is still ANIMATION here, so it
        // starts on animationList.
        if (this.ojiiType == OjiiType.GIF) {
            baseAdapter = new MyBaseAdapter(this, gifList);
        } else if (this.ojiiType == OjiiType.ANIMATION) {
            baseAdapter = new MyBaseAdapter(this, animationList);
        } else {
            baseAdapter = new MyBaseAdapter(this, stickerList);
        }

        // Cached path: an unexpired stored day skips billing entirely and loads the animations
        // with the locked items included.
        if(isSubscribedFromSharedPrefs()) {
            isSubscribed = true;
            getAllAnimations();
        } else {
            // Purchase updates are ignored; the subscription state comes only from the query of
            // existing subscriptions below.
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                }
            };

            // Without a valid cached date, billing is connected and queried asynchronously. Every
            // outcome of that query ends in getAllAnimations, so the grid fills even when billing
            // is unavailable or fails.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Setup that does not return OK loads the catalog straight away, with
                    // isSubscribed left false.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready. You can query purchases here.
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if(!purchases.isEmpty()) {
                                                for (Purchase purchase: purchases) {
                                                    // Each PURCHASED subscription stores tomorrow's day.
                                                    // A check at 15:00 on day D stores D+1, which
                                                    // isSubscribedFromSharedPrefs parses as midnight at
                                                    // the start of D+1. The cached flag therefore holds
                                                    // for the rest of day D, and billing is queried
                                                    // again at the first view creation after that
                                                    // midnight.
                                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                        Date date = new Date();
                                                        long millis = date.getTime() + TimeUnit.DAYS.toMillis(1);
                                                        Date expirationDate = new Date(millis);
                                                        saveSubscriptionToSharedPrefs(expirationDate);
                                                        isSubscribed = true;
                                                        // The sticker cache is emptied so that the next
                                                        // getAllStickers refetches and now keeps the locked
                                                        // stickers too.
                                                        cachedStickerList.removeAll(cachedStickerList);
                                                        getAllAnimations();
                                                    }
                                                }
                                            } else {
                                                //no active subscription
                                                getAllAnimations();
                                            }
                                        } else {
                                            //the query failed
                                            getAllAnimations();
                                        }

                                    }
                                }
                        );
                    } else {
                        //no active subscription
                        getAllAnimations();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A lost connection also triggers the catalog load, so the grid is not left
                    // empty; isSubscribed stays as it was.
                    getAllAnimations();
                }
            });
        }

        // Tap handler. It branches on ojiiType and on that type's canSend flag, sends the item as
        // content or as its URL, records the id in recents and logs a share event. The share event
        // is logged right away, even on content paths whose download is still running.
        baseAdapter.setOnClickListener(new MyBaseAdapter.OnClickListener() {
            @Override
            public void onClick(int position, Ojii ojii) {
                if(ojiiType == OjiiType.STICKER) {
                    if(canSendSticker) {
                        // Sticker content path: Glide downloads the bitmap, and the bitmap is
                        // inserted into MediaStore to get a content URI, which is committed as
                        // image/png. The recent is recorded only once the bitmap has arrived.
                        Glide.with(getApplicationContext())
                                .asBitmap()
                                .load(ojii.getStickerURL())
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // insertImage returns the new MediaStore row's URI as a
                                        // string, which is parsed back into a Uri for
                                        // commitPngImage.
                                        Uri contentUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), resource, "Ojiis", null));
                                        commitPngImage(contentUri);
                                        addToRecents(OjiiType.STICKER, ojii.getId());
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    } else {
                        //send the URL as text
                        commitURL(ojii.getStickerURL());
                        addToRecents(OjiiType.STICKER, ojii.getId());
                    }
                    logShareEvent("Sticker", ojii.getName(), ojii.getId());
                } else if(ojiiType == OjiiType.GIF) {
                    if(canSendGifs) {
                        // GIF content path: GIFToURIConverter receives the GIF URL and calls back
                        // with a Uri. The commit and the recent entry both happen inside that
                        // callback.
                        new GIFToURIConverter(context, new GIFToURIConverter.OnGIFDownloadedListener() {
                            @Override
                            public void onGIFDownloaded(Uri gifUri) {
                                // Commit the downloaded GIF to the text field
                                commitGifImage(gifUri);
                                addToRecents(OjiiType.GIF, ojii.getId());
                            }
                        }).execute(ojii.getGifURL());
                    } else {
                        //send the URL as text
                        commitURL(ojii.getGifURL());
                        addToRecents(OjiiType.GIF, ojii.getId());
                    }
                    logShareEvent("Gif", ojii.getName(), ojii.getId());
                } else if(ojiiType == OjiiType.ANIMATION) {
                    if(canSendAnimations) {
                        // Video content path: MP4ToUriConverter receives the video URL and calls
                        // back with a Uri, which is committed as video/mp4 before the recent is
                        // recorded.
                        new MP4ToUriConverter(context, new MP4ToUriConverter.OnMP4DownloadedListener() {
                            @Override
                            public void onMP4Downloaded(Uri mp4Uri) {
                                // Commit the downloaded video to the text field
                                commitVideo(mp4Uri);
                                addToRecents(OjiiType.ANIMATION, ojii.getId());
                            }
                        }).execute(ojii.getAnimationURL());
                    } else {
                        //send video url
                        commitURL(ojii.getAnimationURL());
                        addToRecents(OjiiType.ANIMATION, ojii.getId());
                    }
                    logShareEvent("Video", ojii.getName(), ojii.getId());
                }
            }
        });
        // A long press toggles the favourite for the adapter's current type. The export buttons
        // set that type together with ojiiType.
        baseAdapter.setOnLongClickListener(new MyBaseAdapter.OnLongClickListener() {
            @Override
            public void onLongClick(int position, Ojii ojii) {
                handleFavourites(baseAdapter.getType(), ojii.getId(), ojii.getName());
            }
        });

        topBarContainer = rootLayout.findViewById(R.id.ll_top_bar);
        exportOptionsContainer = rootLayout.findViewById(R.id.ll_export_options);
        searchBarContainer = rootLayout.findViewById(R.id.ll_search_bar);
        separatorView = rootLayout.findViewById(R.id.v_separator);

        ImageView exportOptionSticker = exportOptionsContainer.findViewById(R.id.iv_export_sticker);
        ImageView exportOptionGif = exportOptionsContainer.findViewById(R.id.iv_export_gif);
        ImageView exportOptionAnimation = exportOptionsContainer.findViewById(R.id.iv_export_animation);

        ImageView searchIcon = rootLayout.findViewById(R.id.iv_search);

        ImageView appIcon = topBarContainer.findViewById(R.id.iv_app_icon);

        RelativeLayout rl_search_bar = searchBarContainer.findViewById(R.id.rl_search_bar);
        ImageButton clearSearchIcon = rl_search_bar.findViewById(R.id.btn_clear_search);
        searchbarEditText = searchBarContainer.findViewById(R.id.et_search_bar);

        LinearLayout category_bar = rootLayout.findViewById(R.id.ll_category_bar);

        ImageView category_all = category_bar.findViewById(R.id.iv_category_all);
        ImageView category_pets = category_bar.findViewById(R.id.iv_category_pets);
        ImageView category_new = category_bar.findViewById(R.id.iv_category_new);
        ImageView category_thematics = category_bar.findViewById(R.id.iv_category_thematics);
        ImageView category_favourites = category_bar.findViewById(R.id.iv_category_favourites);
        ImageView category_recents = category_bar.findViewById(R.id.iv_category_recents);

        ImageView deleteIcon = category_bar.findViewById(R.id.iv_delete);
        ImageView nativeKeyboardIcon = category_bar.findViewById(R.id.iv_native_keyboard);

        /* BOTTOM BAR LISTENERS HERE */
        searchIcon.setOnClickListener(new OnClickListener() {
            // Enters search mode. It hides the top bar and grid, shows the search bar and the
            // search letter layout, and switches caps lock off while keeping the one-shot shift
            // state.
            @Override
            public void onClick(View view) {
                topBarContainer.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                searchBarContainer.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                systemKeyboardView.setVisibility(View.VISIBLE);
                noOjiiFound.setVisibility(View.GONE);

                isUpperCasedFull = false;
                systemKeyboardView.setKeyboard(systemKeyboardSearch);
                systemKeyboardSearch.setShifted(isUpperCased);
                // Redraws every key so the key labels reflect the new shift state.
                systemKeyboardView.invalidateAllKeys();

                // The state is set last; onKey reads it to send keys to the search bar.
                systemKeyboardState = SystemKeyboardState.SEARCH;
            }
        });

        clearSearchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties only the search bar text; the grid stays as it is until a search is run
                // with key code 10.
                searchbarEditText.setText("");
            }
        });

        // The three export buttons share one pattern. Each highlights its own icon, resets the
        // category icons to ALL, sets the type on both ojiiType and the adapter, then loads that
        // type from the cache or Firestore.
        exportOptionSticker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exportOptionSticker.setImageResource(R.drawable.sticker_selected);
                exportOptionGif.setImageResource(R.drawable.gif);
                exportOptionAnimation.setImageResource(R.drawable.animation);

                category_all.setImageResource(R.drawable.all_selected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                gridView.setVisibility(View.VISIBLE);
                noOjiiFound.setVisibility(View.GONE);
                ojiiType = OjiiType.STICKER;
                baseAdapter.setType(ojiiType);
                // Loads the full sticker list from the cache, or fetches it when the cache is
                // empty.
                getAllStickers();

            }
        });

        exportOptionGif.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exportOptionSticker.setImageResource(R.drawable.sticker_1);
                exportOptionGif.setImageResource(R.drawable.gif_selected);
                exportOptionAnimation.setImageResource(R.drawable.animation);

                category_all.setImageResource(R.drawable.all_selected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                gridView.setVisibility(View.VISIBLE);
                noOjiiFound.setVisibility(View.GONE);
                ojiiType = OjiiType.GIF;
                baseAdapter.setType(ojiiType);
                getAllGifs();
            }
        });

        exportOptionAnimation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exportOptionSticker.setImageResource(R.drawable.sticker_1);
                exportOptionGif.setImageResource(R.drawable.gif);
                exportOptionAnimation.setImageResource(R.drawable.animation_selected);

                category_all.setImageResource(R.drawable.all_selected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                gridView.setVisibility(View.VISIBLE);
                noOjiiFound.setVisibility(View.GONE);
                ojiiType = OjiiType.ANIMATION;
                baseAdapter.setType(ojiiType);
                getAllAnimations();
            }
        });

        appIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start
                // UnityPlayerActivity into.
                Intent intent = new Intent(context, UnityPlayerActivity.class);
                intent .addFlags(Intent .FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        /* CATEGORY CLICK LISTENERS HERE*/
        OnClickListener allClickListener = new OnClickListener() {
            // The category listeners share one pattern. Each highlights its own icon, returns from
            // search or typing to the grid with state NONE, then filters the adapter's current
            // type.
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_selected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                // "ALL" makes filterOjiis call the type's loader, which refills the displayed list
                // from the cache.
                filterOjiis(baseAdapter.getType(), "ALL");
            }
        };
        category_all.setOnClickListener(allClickListener);

        OnClickListener animalClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_selected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                // Keeps the cached items whose category list contains the exact string "ANIMAL".
                filterOjiis(baseAdapter.getType(), "ANIMAL");
            }
        };
        category_pets.setOnClickListener(animalClickListener);

        OnClickListener favouriteClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_selected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                // Shows the cached items of the current type that are flagged as favourites.
                getFavourites(baseAdapter.getType());
            }
        };
        category_favourites.setOnClickListener(favouriteClickListener);

        OnClickListener recentClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_selected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                // Shows the cached items of the current type that have been sent at least once.
                getRecents(baseAdapter.getType());
            }
        };
        category_recents.setOnClickListener(recentClickListener);

        category_new.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_selected);
                category_thematics.setImageResource(R.drawable.thematics_unselected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                // "NEW" matches the items the fetch tagged because they belong to the active
                // batch.
                filterOjiis(baseAdapter.getType(), "NEW");
            }
        });

        category_thematics.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);
                category_new.setImageResource(R.drawable.new_unselected);
                category_thematics.setImageResource(R.drawable.thematics_selected);

                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;

                filterOjiis(baseAdapter.getType(), "THEMATIC");

            }
        });

        /*RL_GRID_VIEW LISTENERS */
        deleteIcon.setOnClickListener(new OnClickListener() {
            // In search mode this drops the last character of the search bar, so "abc" becomes
            // "ab" and an empty bar stays empty. In every other state it acts on the host field:
            // it deletes one character before the cursor or, when text is selected, replaces the
            // selection with nothing.
            @Override
            public void onClick(View view) {
                if(systemKeyboardState == SystemKeyboardState.SEARCH) {
                    String currentText = searchbarEditText.getText().toString();
                    if(currentText.length() > 0) {
                        String updatedText = currentText.substring(0, currentText.length() - 1);
                        searchbarEditText.setText(updatedText);
                    }
                } else {
                    InputConnection ic = getCurrentInputConnection();
                    if (ic == null) return;
                    // Flags 0 ask for the selection as plain text. TextUtils.isEmpty covers both
                    // null and an empty selection.
                    CharSequence selectedText = ic.getSelectedText(0);
                    if (TextUtils.isEmpty(selectedText)) {
                        ic.deleteSurroundingText(1, 0);
                    } else {
                        ic.commitText("", 1);
                    }
                }
            }
        });

        // Enters typing mode on the letters layout and hides the grid. Only four category icons
        // are reset; the NEW and thematic icons keep their look.
        nativeKeyboardIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                category_all.setImageResource(R.drawable.all_unselected);
                category_pets.setImageResource(R.drawable.pets_unselected);
                category_favourites.setImageResource(R.drawable.favourites_unselected);
                category_recents.setImageResource(R.drawable.recents_unselected);

                topBarContainer.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                systemKeyboardView.setVisibility(View.VISIBLE);

                isUpperCasedFull = false;
                systemKeyboardView.setKeyboard(systemKeyboard);
                systemKeyboard.setShifted(isUpperCased);
                systemKeyboardView.invalidateAllKeys();

                systemKeyboardState = SystemKeyboardState.MESSAGE;

            }
        });

        // The adapter is attached after every listener is in place.
        gridView.setAdapter(baseAdapter);

        // Bumps the persisted usage counter once per view creation.
        shareAnalyticsData();

        return rootLayout;
    }


    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        // The flags are reset first. A field that advertises no rich content, or a device below
        // API 25 where contentMimeTypes is not read, therefore falls back to URL text.
        canSendSticker = false;
        canSendGifs = false;
        canSendAnimations = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String[] mimetypes = editorInfo.contentMimeTypes;
            if (mimetypes != null && mimetypes.length > 0) {
                for (String mimeType : mimetypes) {
                    if ("image/png".equals(mimeType)) {
                        canSendSticker = true;
                    }
                    if ("image/gif".equals(mimeType)) {
                        canSendGifs = true;
                    }
                    if("video/mp4".equals(mimeType)) {
                        canSendAnimations = true;
                    }
                }
            }
        }
        // super runs after the flags are set, so they are ready before any tap on the grid.
        super.onStartInputView(editorInfo, restarting);
    }

    /**
     * Clears the adapter, then refills the displayed stickers from the cache, or, when the cache
     * is empty, runs a two-step Firestore read. The config document gives the base URL and the
     * active batch number, and then the whole ojiis collection is read and filtered. The grid uses
     * six columns with the sticker spacing.
     */
    private void getAllStickers() {
        if(baseAdapter != null) {
            baseAdapter.deleteAllItems();
        }
        stickerList.removeAll(stickerList);
        if(cachedStickerList != null && cachedStickerList.size() > 0) {
            stickerList.addAll(cachedStickerList);
            Log.d(TAG, "getAllStickers: stickerList size = " + stickerList.size());
            gridView.setNumColumns(6);
            gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_sticker));
            gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_sticker));
            gridView.destroyDrawingCache();
            gridView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            baseAdapter.updateList(stickerList);
            gridView.setAdapter(baseAdapter);
            return;
        }
        cachedStickerList.removeAll(cachedStickerList);

        // The config document supplies "url", passed into every Ojii as its path, and
        // "active_batch_number". Both must exist: the toString and the unboxing cast throw inside
        // this callback when either is missing.
        DocumentReference docRef = db.collection("config").document("aFN8WjmAA0zaSqikjFlF");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                        String path = document.get("url").toString();
                        long activeBatchNumber = (long) document.get("active_batch_number");
                        //base url is here

                        //now request to ojii catalog
                        db.collection("ojiis")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // A fetch started while another was running lists the catalog afresh.
                                            stickerList.removeAll(stickerList);
                                            cachedStickerList.removeAll(cachedStickerList);
                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                Log.d(TAG, document.getId() + " => " + document.getData());
                                                // Catalog entries without batch_no are skipped. An
                                                // entry that has one must also carry id, name,
                                                // isFree and the category and keyword fields read
                                                // below.
                                                if(document.get("batch_no") == null) {
                                                    continue;
                                                }

                                                String id = document.get("id").toString();
                                                String name = document.get("name").toString();
                                                List<String> categories = (List) document.get("categories");
                                                List<String> keywords_en = (List) document.get("keywords_en");

                                                List<String> keywords_fr = (List) document.get("keywords_fr");
                                                List<String> keywords_de = (List) document.get("keywords_de");
                                                List<String> keywords_es = (List) document.get("keywords_es");

                                                // The unboxing casts rely on Firestore returning
                                                // isFree as a Boolean and batch_no as a Long.
                                                boolean isFree = (boolean) document.get("isFree");

                                                long batchNumber = (long) document.get("batch_no");

                                                Log.d(TAG, "onComplete: activeBatchNumber = " + activeBatchNumber);

                                                if("O_192".equals(id)) {
                                                    Log.d(TAG, "onComplete: name = " + name);
                                                    Log.d(TAG, "onComplete: batch_no = " + batchNumber);
                                                }

                                                // With an active batch of 7, an item from batch 3 is
                                                // kept if it is free or the user is subscribed, an
                                                // item from batch 7 is kept on the same terms and
                                                // tagged NEW, and an item from batch 8 is dropped
                                                // regardless of subscription.
                                                if(batchNumber <= activeBatchNumber) {
                                                    if(isSubscribed || isFree) {
                                                        Ojii ojii = new Ojii(id, name, categories, isFree, (int) batchNumber, keywords_en, keywords_fr, keywords_de, keywords_es, path);
                                                        if(batchNumber == activeBatchNumber) {
                                                            // The NEW tag is added to the category list held by
                                                            // this Ojii, which is what filterOjiis("NEW")
                                                            // matches against.
                                                            ojii.getCategories().add("NEW");
                                                        }
                                                        Log.d(TAG, "onComplete: URL -> " + ojii.getStickerURL());
                                                        gridView.setNumColumns(6);
                                                        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_sticker));
                                                        gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_sticker));
                                                        // The item goes into both lists so that later
                                                        // filters read from the cache the same items the
                                                        // grid shows.
                                                        stickerList.add(ojii);
                                                        cachedStickerList.add(ojii);
                                                        gridView.destroyDrawingCache();
                                                        gridView.setVisibility(View.INVISIBLE);
                                                        gridView.setVisibility(View.VISIBLE);
                                                        // The adapter is updated after every kept item, so
                                                        // the grid grows while the loop runs.
                                                        baseAdapter.updateList(stickerList);
                                                    }
                                                }


                                            }
                                            // The spinner is hidden only after a successful
                                            // catalog read.
                                            spinner.setVisibility(View.GONE);
                                        } else {
                                            Log.d(TAG, "Error getting stickers: ", task.getException());
                                        }
                                        Log.d(TAG, "onComplete: stickerlist count = " + stickerList.size());
                                    }
                                });
                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });

    }

    /**
     * Same two-step read as getAllStickers, over the same ojiis collection and with the same batch
     * and subscription rules. It fills the GIF list pair instead and lays the grid out in five
     * columns with the GIF spacing.
     */
    private void getAllGifs() {
        if(baseAdapter != null) {
            baseAdapter.deleteAllItems();
        }
        gifList.removeAll(gifList);
        if(cachedGifList != null && cachedGifList.size() > 0) {
            gifList.addAll(cachedGifList);
            gridView.setNumColumns(5);
            gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_gif));
            gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_gif));
            gridView.destroyDrawingCache();
            gridView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            baseAdapter.updateList(gifList);
            gridView.setAdapter(baseAdapter);
            return;
        }
        cachedGifList.removeAll(cachedGifList);

        DocumentReference docRef = db.collection("config").document("aFN8WjmAA0zaSqikjFlF");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                        String path = document.get("url").toString();
                        long activeBatchNumber = (long) document.get("active_batch_number");
                        //base url is here

                        //now request to ojii catalog
                        db.collection("ojiis")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // A fetch started while another was running lists the catalog afresh.
                                            gifList.removeAll(gifList);
                                            cachedGifList.removeAll(cachedGifList);
                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                Log.d(TAG, document.getId() + " => " + document.getData());
                                                if(document.get("batch_no") == null) {
                                                    continue;
                                                }

                                                String id = document.get("id").toString();
                                                String name = document.get("name").toString();
                                                List<String> categories = (List) document.get("categories");
                                                List<String> keywords_en = (List) document.get("keywords_en");

                                                List<String> keywords_fr = (List) document.get("keywords_fr");
                                                List<String> keywords_de = (List) document.get("keywords_de");
                                                List<String> keywords_es = (List) document.get("keywords_es");

                                                boolean isFree = (boolean) document.get("isFree");

                                                long batchNumber = (long) document.get("batch_no");

                                                if(batchNumber <= activeBatchNumber) {
                                                    if(isSubscribed || isFree) {
                                                        Ojii ojii = new Ojii(id, name, categories, isFree, (int) batchNumber, keywords_en, keywords_fr, keywords_de, keywords_es, path);
                                                        // Items in the active batch get the NEW tag here as
                                                        // well, so the GIF category filter can find them.
                                                        if(batchNumber == activeBatchNumber) {
                                                            ojii.getCategories().add("NEW");
                                                        }
                                                        gridView.setNumColumns(5);
                                                        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_gif));
                                                        gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_gif));
                                                        gifList.add(ojii);
                                                        cachedGifList.add(ojii);
                                                        baseAdapter.updateList(gifList);
                                                    }
                                                }
                                            }
                                            spinner.setVisibility(View.GONE);
                                        } else {
                                            Log.d(TAG, "Error getting stickers: ", task.getException());
                                        }
                                        Log.d(TAG, "onComplete: stickerlist count = " + gifList.size());
                                    }
                                });
                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }


    /**
     * Same two-step read as getAllStickers, filling the video list pair with five columns and the
     * animation spacing. It is also the loader every startup path calls.
     */
    private void getAllAnimations() {
        if(baseAdapter != null) {
            baseAdapter.deleteAllItems();
        }
        animationList.removeAll(animationList);
        if(cachedAnimationList != null && cachedAnimationList.size() > 0) {
            animationList.addAll(cachedAnimationList);
            gridView.setNumColumns(5);
            gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_animation));
            gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_animation));
            gridView.destroyDrawingCache();
            gridView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            baseAdapter.updateList(animationList);
            gridView.setAdapter(baseAdapter);
            return;
        }
        cachedAnimationList.removeAll(cachedAnimationList);

        DocumentReference docRef = db.collection("config").document("aFN8WjmAA0zaSqikjFlF");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                        String path = document.get("url").toString();
                        long activeBatchNumber = (long) document.get("active_batch_number");
                        //base url is here

                        //now request to ojii catalog
                        db.collection("ojiis")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // A fetch started while another was running lists the catalog afresh.
                                            animationList.removeAll(animationList);
                                            cachedAnimationList.removeAll(cachedAnimationList);
                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                Log.d(TAG, document.getId() + " => " + document.getData());
                                                if(document.get("batch_no") == null) {
                                                    continue;
                                                }

                                                String id = document.get("id").toString();
                                                String name = document.get("name").toString();
                                                List<String> categories = (List) document.get("categories");
                                                List<String> keywords_en = (List) document.get("keywords_en");

                                                List<String> keywords_fr = (List) document.get("keywords_fr");
                                                List<String> keywords_de = (List) document.get("keywords_de");
                                                List<String> keywords_es = (List) document.get("keywords_es");

                                                boolean isFree = (boolean) document.get("isFree");
                                                long batchNumber = (long) document.get("batch_no");
                                                if(batchNumber <= activeBatchNumber) {
                                                    if (isSubscribed || isFree) {
                                                        Ojii ojii = new Ojii(id, name, categories, isFree, (int) batchNumber, keywords_en, keywords_fr, keywords_de, keywords_es, path);
                                                        if(batchNumber == activeBatchNumber) {
                                                            ojii.getCategories().add("NEW");
                                                        }
                                                        gridView.setNumColumns(5);
                                                        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing_animation));
                                                        gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing_animation));
                                                        animationList.add(ojii);
                                                        cachedAnimationList.add(ojii);
                                                        gridView.destroyDrawingCache();
                                                        gridView.setVisibility(View.INVISIBLE);
                                                        gridView.setVisibility(View.VISIBLE);
                                                        baseAdapter.updateList(animationList);
                                                    }
                                                }
                                            }
                                            spinner.setVisibility(View.GONE);
                                        } else {
                                            Log.d(TAG, "Error getting stickers: ", task.getException());
                                        }
                                        Log.d(TAG, "onComplete: stickerlist count = " + animationList.size());
                                    }
                                });
                    } else {
                        Log.d(TAG, "No such document");
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }

    /**
     * "ALL" goes to the type's loader. Every other category rebuilds the displayed list from the
     * cache by exact category membership and shows the empty message instead of the grid when
     * nothing matches. Because each filter reads the cache, filters do not stack: ANIMAL then NEW
     * shows every NEW item, not just the new animals. An unknown category string changes nothing.
     */
    private void filterOjiis(OjiiType type, String category) {
        gridView.setVisibility(View.VISIBLE);
        noOjiiFound.setVisibility(View.GONE);
        switch (type) {
            case STICKER:
                if("ALL".equals(category)) {
                    getAllStickers();
                } else if("ANIMAL".equals(category)) {
                    // With cached stickers tagged [ANIMAL], [THEMATIC, NEW] and [ANIMAL, NEW],
                    // this keeps the first and the third.
                    stickerList = (ArrayList<Ojii>) cachedStickerList.stream().filter(ojii -> ojii.getCategories().contains("ANIMAL")).collect(Collectors.toList());
                    if(!stickerList.isEmpty()) {
                        baseAdapter.updateList(stickerList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        // On an empty result the adapter is not updated, so it still holds its
                        // previous items behind the hidden grid.
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("NEW".equals(category)) {
                    stickerList = (ArrayList<Ojii>) cachedStickerList.stream().filter(ojii -> ojii.getCategories().contains("NEW")).collect(Collectors.toList());
                    if(!stickerList.isEmpty()) {
                        baseAdapter.updateList(stickerList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("THEMATIC".equals(category)) {
                    stickerList = (ArrayList<Ojii>) cachedStickerList.stream().filter(ojii -> ojii.getCategories().contains("THEMATIC")).collect(Collectors.toList());
                    if(!stickerList.isEmpty()) {
                        baseAdapter.updateList(stickerList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                }
                break;
            case GIF:
                if("ALL".equals(category)) {
                    getAllGifs();
                } else if("ANIMAL".equals(category)) {
                    gifList = (ArrayList<Ojii>) cachedGifList.stream().filter(ojii -> ojii.getCategories().contains("ANIMAL")).collect(Collectors.toList());
                    if(!gifList.isEmpty()) {
                        baseAdapter.updateList(gifList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("NEW".equals(category)) {
                    gifList = (ArrayList<Ojii>) cachedGifList.stream().filter(ojii -> ojii.getCategories().contains("NEW")).collect(Collectors.toList());
                    if(!gifList.isEmpty()) {
                        baseAdapter.updateList(gifList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("THEMATIC".equals(category)) {
                    gifList = (ArrayList<Ojii>) cachedGifList.stream().filter(ojii -> ojii.getCategories().contains("THEMATIC")).collect(Collectors.toList());
                    if(!gifList.isEmpty()) {
                        baseAdapter.updateList(gifList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                }
                break;
            case ANIMATION:
                if("ALL".equals(category)) {
                    getAllAnimations();
                } else if("ANIMAL".equals(category)) {
                    animationList = (ArrayList<Ojii>) cachedAnimationList.stream().filter(ojii -> ojii.getCategories().contains("ANIMAL")).collect(Collectors.toList());
                    if(!animationList.isEmpty()) {
                        baseAdapter.updateList(animationList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("NEW".equals(category)) {
                    animationList = (ArrayList<Ojii>) cachedAnimationList.stream().filter(ojii -> ojii.getCategories().contains("NEW")).collect(Collectors.toList());
                    if(!animationList.isEmpty()) {
                        baseAdapter.updateList(animationList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                } else if("THEMATIC".equals(category)) {
                    animationList = (ArrayList<Ojii>) cachedAnimationList.stream().filter(ojii -> ojii.getCategories().contains("THEMATIC")).collect(Collectors.toList());
                    if(!animationList.isEmpty()) {
                        baseAdapter.updateList(animationList);
                        noOjiiFound.setVisibility(View.GONE);
                    } else {
                        noOjiiFound.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Walks the type's cached list and keeps the items whose id is flagged true in that type's
     * favourites file. The adapter and the displayed list are updated on each hit. Favourites of
     * items missing from the cache, for example because this type has not been loaded yet, are not
     * shown.
     */
    private void getFavourites(OjiiType type) {
        gridView.setVisibility(View.VISIBLE);
        noOjiiFound.setVisibility(View.GONE);
        ArrayList<Ojii> filteredList = new ArrayList<>();
        switch (type) {
            case STICKER:
                for (int i=0; i<cachedStickerList.size(); i++){
                    // id + "" turns the id into the key string; handleFavourites writes under the
                    // same form.
                    if(stickerFavouritePrefs.getBoolean(cachedStickerList.get(i).getId()+"", false)) {
                        filteredList.add(cachedStickerList.get(i));
                        baseAdapter.updateList(filteredList);
                        stickerList = filteredList;
                    }
                }
                break;
            case GIF:
                for (Ojii val: cachedGifList){
                    if(gifFavouritePrefs.getBoolean(val.getId()+"", false)) {
                        filteredList.add(val);
                        baseAdapter.updateList(filteredList);
                        gifList = filteredList;
                    }
                }
                break;
            case ANIMATION:
                for (Ojii val: cachedAnimationList){
                    if(animationFavouritePrefs.getBoolean(val.getId()+"", false)) {
                        filteredList.add(val);
                        baseAdapter.updateList(filteredList);
                        animationList = filteredList;
                    }
                }
                break;
        }
        // No hits: the grid is hidden and the message shown, and the adapter keeps whatever it
        // last held.
        if(filteredList.isEmpty()) {
            noOjiiFound.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Same walk as getFavourites, over the recent flags. Items appear in catalog order rather than
     * send order, because only a boolean is stored per id.
     */
    private void getRecents(OjiiType type) {
        gridView.setVisibility(View.VISIBLE);
        noOjiiFound.setVisibility(View.GONE);
        ArrayList<Ojii> filteredList = new ArrayList<>();
        switch (type) {
            case STICKER:
                for (int i=0; i<cachedStickerList.size(); i++){
                    if(stickerRecentPrefs.getBoolean(cachedStickerList.get(i).getId()+"", false)) {
                        filteredList.add(cachedStickerList.get(i));
                        baseAdapter.updateList(filteredList);
                        stickerList = filteredList;
                    }
                }
                break;
            case GIF:
                for (Ojii val: cachedGifList){
                    if(gifRecentPrefs.getBoolean(val.getId()+"", false)) {
                        filteredList.add(val);
                        baseAdapter.updateList(filteredList);
                        gifList = filteredList;
                    }
                }
                break;
            case ANIMATION:
                for (Ojii val: cachedAnimationList){
                    if(animationRecentPrefs.getBoolean(val.getId()+"", false)) {
                        filteredList.add(val);
                        baseAdapter.updateList(filteredList);
                        animationList = filteredList;
                    }
                }
                break;
        }
        if(filteredList.isEmpty()) {
            noOjiiFound.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles the favourite flag for the id in the type's file, shows the matching overlay and
     * logs the change with the label "Sticker", "Gif" or "Video". It then commits, so the next
     * getFavourites sees the new value.
     */
    private void handleFavourites(OjiiType type, String id, String name) {
        switch (type) {
            case STICKER:
                if(stickerFavouritePrefs.getBoolean(id+"", false)) {
                    stickerFavouriteEditor.putBoolean(id+"", false);
                    Log.d(TAG, "handleFavourites: " + id + " is removed from favourites");
                    animateUnfavouriteIcon();
                    logFavouriteEvent(false, "Sticker", name, id);
                } else {
                    stickerFavouriteEditor.putBoolean(id+"", true);
                    Log.d(TAG, "handleFavourites: " + id + " is added to favourites");
                    animateFavouriteIcon();
                    logFavouriteEvent(true, "Sticker", name, id);
                }
                // commit writes to disk before returning. The same editor is reused for every
                // toggle of this type.
                stickerFavouriteEditor.commit();
                break;
            case GIF:
                if(gifFavouritePrefs.getBoolean(id+"", false)) {
                    gifFavouriteEditor.putBoolean(id+"", false);
                    Log.d(TAG, "handleFavourites: " + id + " is removed from favourites");
                    animateUnfavouriteIcon();
                    logFavouriteEvent(false, "Gif", name, id);
                } else {
                    gifFavouriteEditor.putBoolean(id+"", true);
                    Log.d(TAG, "handleFavourites: " + id + " is added to favourites");
                    animateFavouriteIcon();
                    logFavouriteEvent(true, "Gif", name, id);
                }
                gifFavouriteEditor.commit();
                break;
            case ANIMATION:
                if(animationFavouritePrefs.getBoolean(id+"", false)) {
                    animationFavouriteEditor.putBoolean(id+"", false);
                    Log.d(TAG, "handleFavourites: " + id + " is removed from favourites");
                    animateUnfavouriteIcon();
                    logFavouriteEvent(false, "Video", name, id);
                } else {
                    animationFavouriteEditor.putBoolean(id+"", true);
                    Log.d(TAG, "handleFavourites: " + id + " is added to favourites");
                    animateFavouriteIcon();
                    logFavouriteEvent(true, "Video", name, id);
                }
                animationFavouriteEditor.commit();
                break;
        }
    }

    /**
     * Shows the favourite overlay with the fade_out animation and hides the layout and icon 1000
     * ms later on the main looper. The timeout runs independently of the animation's own length.
     */
    private void animateFavouriteIcon() {
        favouriteLayout.setVisibility(View.VISIBLE);
        favouriteIcon.setVisibility(View.VISIBLE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        favouriteIcon.startAnimation(fadeOutAnimation);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                favouriteLayout.setVisibility(View.GONE);
                favouriteIcon.setVisibility(View.GONE);
            }
        }, 1000);

    }

    /**
     * Same as animateFavouriteIcon, but for the unfavourite icon.
     */
    private void animateUnfavouriteIcon() {
        favouriteLayout.setVisibility(View.VISIBLE);
        unfavouriteIcon.setVisibility(View.VISIBLE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        unfavouriteIcon.startAnimation(fadeOutAnimation);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                favouriteLayout.setVisibility(View.GONE);
                unfavouriteIcon.setVisibility(View.GONE);
            }
        }, 1000);

    }

    /**
     * Sets the flag only when it is not already true, so repeated sends of the same item cause no
     * further disk write.
     */
    private void addToRecents(OjiiType type, String id) {
        switch (type) {
            case STICKER:
                if(!stickerRecentPrefs.getBoolean(id+"", false)) {
                    stickerRecentEditor.putBoolean(id+"", true);
                    stickerRecentEditor.commit();
                }
                break;
            case GIF:
                if(!gifRecentPrefs.getBoolean(id+"", false)) {
                    gifRecentEditor.putBoolean(id+"", true);
                    gifRecentEditor.commit();
                }
                break;
            case ANIMATION:
                if(!animationRecentPrefs.getBoolean(id+"", false)) {
                    animationRecentEditor.putBoolean(id+"", true);
                    animationRecentEditor.commit();
                }
                break;
        }
    }

    @SuppressLint("WrongConstant")
    private void searchOjiis(OjiiType type, String text) {

        // Leaves search mode with the grid showing the results.
        topBarContainer.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.GONE);
        searchBarContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        systemKeyboardView.setVisibility(View.GONE);
        noOjiiFound.setVisibility(View.GONE);


        // An item matches when any keyword in any of its four languages contains the query, with
        // both sides lower-cased under Locale.ROOT. The search runs over the current displayed
        // list, so an earlier category or favourite filter narrows it. The query "Cat" matches the
        // keyword "wildcat".
        ArrayList<Ojii> returnedList = new ArrayList<>();
        List<String> list;
        switch (type) {
            case STICKER:
                for (Ojii val: stickerList) {
                    // The English list is copied before the others are added, so the item's own
                    // keyword lists stay unchanged. All four lists must be non-null, or the copy
                    // or addAll throws.
                    list = new ArrayList<String>(val.getKeywords_en());
                    list.addAll(val.getKeywords_fr());
                    list.addAll(val.getKeywords_de());
                    list.addAll(val.getKeywords_es());
                    // Every string contains an empty query, so an empty search keeps every item
                    // that has at least one keyword.
                    list = list.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
                    Log.d(TAG, "searchOjiis: returnedList size = " + list.size());
                    if(list != null && list.size() > 0) {
                        returnedList.add(val);
                        baseAdapter.updateList(returnedList);
                    }
                }
                break;
            case GIF:
                for (Ojii val: gifList) {
                    list = new ArrayList<String>(val.getKeywords_en());
                    list.addAll(val.getKeywords_fr());
                    list.addAll(val.getKeywords_de());
                    list.addAll(val.getKeywords_es());
                    list = list.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
                    if(list != null && list.size() > 0) {
                        returnedList.add(val);
                        baseAdapter.updateList(returnedList);
                    }
                }
                break;
            case ANIMATION:
                for (Ojii val: animationList) {
                    list = new ArrayList<String>(val.getKeywords_en());
                    list.addAll(val.getKeywords_fr());
                    list.addAll(val.getKeywords_de());
                    list.addAll(val.getKeywords_es());
                    list = list.stream().filter(p -> p.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
                    if(list != null && list.size() > 0) {
                        returnedList.add(val);
                        baseAdapter.updateList(returnedList);
                    }
                }
                break;
        }

        // No match: the grid is hidden and the message shown. updateList runs only on hits, so the
        // adapter keeps its previous contents.
        if(returnedList.size() == 0) {
            Log.d(TAG, "searchOjiis: Hide grid view!!!");
            gridView.setVisibility(View.GONE);
            noOjiiFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the public Pictures/Ojiis directory. mkdirs returns false both on failure and when
     * the directory already exists, so isDirectory tells the two apart. A failure is only logged,
     * and the path is returned anyway.
     */
    private static File getImagesDirectory() {
        File root = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "Ojiis");
        if (!root.mkdirs() && !root.isDirectory()) {
            Log.e("mkdir", "Directory not created");
        }
        return root;
    }

    //Builds a timestamped file path in the Ojiis pictures directory
    public static File generateImagePath(String uniqueImageName, String fileExtension){
        // The name part is day-month-year followed by hour-minute-second, with hh on a 12-hour
        // clock. The name "sticker" with extension "png" gives sticker_ followed by that stamp and
        // ".png".
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
        return new File(getImagesDirectory(), uniqueImageName + "_"
                + format.format(new Date()) + "." + fileExtension);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. Returns the result of
     * compress, or false when opening or closing the stream throws IOException.
     */
    public boolean compressAndSaveImage(File file, Bitmap bitmap){
        boolean isSaved = false;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            isSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            if (isSaved) {
                Log.w("image manager", "Compression success");
            }
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    /**
     * Registers an existing file with MediaStore through its DATA path, using fixed title and
     * display-name values. The MIME type is built from the extension, so "gif" gives "image/gif".
     * Returns whatever insert returns for the new row.
     */
    public Uri addImageToGallery(ContentResolver cr, String fileExtension, File file){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "test1");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "test2");
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + fileExtension);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATA, file.toString());
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes the raw GIF bytes held in the drawable's buffer to outputFile. get consumes the
     * remaining bytes and advances the buffer's position. FileNotFoundException is caught and
     * printed; other IOExceptions propagate to the caller.
     */
    private void gifDrawableToFile(GifDrawable gifDrawable, File outputFile) throws IOException {
        final ByteBuffer buffer = gifDrawable.getBuffer();
        FileOutputStream stream = null;
        try
        {
            stream = new FileOutputStream(outputFile);
            final byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            stream.write(data, 0, data.length);
            stream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads the array with zeros to at least 8 bytes. An input of length 3 gives 5 leading
     * zeros followed by the 3 original bytes; an input of length 10 comes back as a same-length
     * copy.
     */
    public static byte[] extendByteArray(byte[] inputArray){
        int inputSize = inputArray.length;
        int desiredSize = Math.max(inputSize, 8);
        byte[] outputArray = new byte[ desiredSize ];
        int index = 0;
        int difference = desiredSize - inputSize;
        // pad out new leading elements with 0
        while(index < difference) {
            outputArray[index] = 0;
            index++;
        }
        // copy old elements
        System.arraycopy( inputArray,0,outputArray,difference,inputSize);

        return outputArray;
    }

    /**
     * Writes the bytes to a temp file in the cache directory, wraps the file's Uri with an
     * image/gif description and commits it to the host field. Without an input connection nothing
     * is committed, but the temp file has already been written.
     */
    private void sendGifAsContent(byte[] gifBytes) {
        // Save the GIF bytes as a temporary file
        try {
            File tempFile = File.createTempFile("temp_gif", ".gif", getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(gifBytes);
            fos.flush();
            fos.close();

            // Get the URI of the temporary file
            Uri gifUri = Uri.fromFile(tempFile);

            // Send the GIF as content using the InputConnection's commitContent method
            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                InputContentInfoCompat inputContentInfo = new InputContentInfoCompat(
                        gifUri,
                        new ClipDescription("temp", new String[]{"image/gif"}),
                        null
                );
                InputConnectionCompat.commitContent(
                        inputConnection,
                        getCurrentInputEditorInfo(),
                        inputContentInfo,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ? InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION : 0,
                        null
                );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the URI as image/png content and commits it to the host field. On API 25 and up the
     * flag grants the host app temporary read access to the URI.
     */
    private void commitPngImage(Uri imageUri) {
        InputContentInfoCompat inputContentInfo = new InputContentInfoCompat(
                imageUri,
                new ClipDescription("", new String[]{"image/png"}),
                null
        );
        InputConnectionCompat.commitContent(
                getCurrentInputConnection(),
                getCurrentInputEditorInfo(),
                inputContentInfo,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ? InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION : 0,
                null
        );
    }

    /**
     * Same as commitPngImage, but with an image/gif description, and it logs the URI's scheme and
     * path first.
     */
    private void commitGifImage(Uri imageUri) {
            // Commit the GifImage to the InputConnection
        Log.d(TAG, "commitGifImage: contentUri scheme = " + imageUri.getScheme());
        Log.d(TAG, "commitGifImage: contentUri = " + imageUri.getPath());
            InputContentInfoCompat inputContentInfo = new InputContentInfoCompat(
                    imageUri,
                    new ClipDescription("test", new String[]{"image/gif"}),
                    null
            );
            InputConnectionCompat.commitContent(
                    getCurrentInputConnection(),
                    getCurrentInputEditorInfo(),
                    inputContentInfo,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ? InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION : 0,
                    null
            );
    }

    /**
     * Same as commitPngImage, but with a video/mp4 description.
     */
    private void commitVideo(Uri videoUri) {
        InputContentInfoCompat inputContentInfo = new InputContentInfoCompat(
                videoUri,
                new ClipDescription("", new String[]{"video/mp4"}),
                null
        );
        InputConnectionCompat.commitContent(
                getCurrentInputConnection(),
                getCurrentInputEditorInfo(),
                inputContentInfo,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ? InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION : 0,
                null
        );
    }

    /**
     * Fallback for fields that do not accept the item's type. The URL is inserted as text with the
     * cursor placed after it, and nothing happens when no field is connected.
     */
    private void commitURL(String url) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }
        // Insert the URL into the input field
        inputConnection.commitText(url, 1);
    }

    /**
     * Scans the DATA paths of external MediaStore images and keeps those ending in ".gif". The
     * match is case-sensitive, so "a.GIF" is left out. The bucket column is requested but never
     * read.
     */
    private ArrayList<String> indexImages() {
        ArrayList<String> images = new ArrayList<String>();

        Uri allImagesuri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(allImagesuri, projection, null, null, null);

        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(dataColumnIndex);
                if(absolutePathOfImage.endsWith(".gif")) {
                    images.add(absolutePathOfImage);
                }
            }
            cursor.close();
        }

        return images;
    }

    /**
     * Same scan as indexImages, keeping paths that end in ".png".
     */
    private ArrayList<String> indexPngImages() {
        ArrayList<String> images = new ArrayList<String>();

        Uri allImagesuri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(allImagesuri, projection, null, null, null);

        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(dataColumnIndex);
                if(absolutePathOfImage.endsWith(".png")) {
                    images.add(absolutePathOfImage);
                }
            }
            cursor.close();
        }

        return images;
    }

    /**
     * Same scan over external MediaStore videos, logging every path and keeping those that end in
     * ".mp4".
     */
    private ArrayList<String> indexVideos() {
        ArrayList<String> videos = new ArrayList<String>();

        Uri allVideosuri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(allVideosuri, projection, null, null, null);

        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(dataColumnIndex);
                Log.d(TAG, "indexVideos: absolutePathOfImage for video = " + absolutePathOfImage);
                if(absolutePathOfImage.endsWith(".mp4")) {
                    videos.add(absolutePathOfImage);
                }
            }
            cursor.close();
        }

        return videos;
    }

    /**
     * Copies a raw resource into outputDirectory/fileName in 4 KiB chunks and returns the file.
     * Any IOException returns null and may leave a partly written file behind.
     */
    private static File getFileForResource(Context context, int resourceId, File outputDirectory, String fileName) {
        // Create a new file for the output
        File file = new File(outputDirectory, fileName);

        // Read the data from the resource and save it to the file
        try {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getResources().openRawResource(resourceId);
                out = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 4];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                // Close the streams in a finally block to ensure that they are closed
                // even if an exception is thrown
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Downloads the URL into outputDirectory/fileName in 4 KiB chunks. HTTP error statuses surface
     * as an IOException from getInputStream, which ends in null. The connection is blocking, so
     * this must not be called on the main thread.
     */
    private static File getFileFromURL(Context context, URL url, File outputDirectory, String fileName) {
        // Create a new file for the output
        File file = new File(outputDirectory, fileName);

        // Download the data from the URL and save it to the file
        try {
            InputStream in = null;
            OutputStream out = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Get the input stream for the file download
                in = new BufferedInputStream(connection.getInputStream());
                out = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 4];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                // Close the streams in a finally block to ensure that they are closed
                // even if an exception is thrown
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /***** SECOND KEYBOARD HANDLER *****/
    @Override
    public void onKey(int keyCode, int[] keyCodes) {
        // Keys do nothing in the NONE state. SEARCH and MESSAGE both handle the same special
        // codes: -111 returns to the grid with state NONE, KEYCODE_DELETE deletes, KEYCODE_SHIFT
        // cycles the shift state, and -6 swaps the layout pair. Any other code is treated as a
        // character.
        if(systemKeyboardState == SystemKeyboardState.SEARCH) {
            if(keyCode == -111) {
                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;
            } else if(keyCode == android.inputmethodservice.Keyboard.KEYCODE_DELETE) {
                // Removes the last character of the search bar; an empty bar is left alone.
                String currentText = searchbarEditText.getText().toString();
                if(currentText.length() > 0) {
                    String updatedText = currentText.substring(0, currentText.length() - 1);
                    searchbarEditText.setText(updatedText);
                }
            } else if(keyCode == android.inputmethodservice.Keyboard.KEYCODE_SHIFT) {
                // Shift from caps lock turns everything off. Otherwise one time is recorded:
                // firstClickTime when lower case, secondClickTime when upper case. A gap of 1 to
                // 500 ms between the two turns on caps lock; any other gap toggles the one-shot
                // shift.
                if(isUpperCasedFull) {
                    isUpperCased = false;
                    isUpperCasedFull = false;
                    systemKeyboardSearch.setShifted(isUpperCased);
                    systemKeyboardView.invalidateAllKeys();
                } else {
                    if(!isUpperCased) {
                        firstClickTime = System.currentTimeMillis();
                    } else {
                        secondClickTime = System.currentTimeMillis();
                    }
                    // Starting lower case, a press at 10,000 ms records firstClickTime and, with
                    // the gap negative or stale, toggles to upper. A press at 10,200 ms records
                    // secondClickTime, giving a gap of 200, so caps lock turns on. Had the second
                    // press come at 10,800 ms, the gap of 800 would simply toggle back to lower.
                    if(secondClickTime - firstClickTime > 0 && secondClickTime - firstClickTime <= 500) {
                        isUpperCasedFull = true;
                        isUpperCased = true;
                        systemKeyboardSearch.setShifted(isUpperCased);
                        systemKeyboardView.invalidateAllKeys();
                    } else {
                        isUpperCasedFull = false;
                        isUpperCased = !isUpperCased;
                        systemKeyboardSearch.setShifted(isUpperCased);
                        systemKeyboardView.invalidateAllKeys();
                    }
                }
            } else if(keyCode == -6) {
                // switch between the letter and symbol layouts
                isSecondKeyboard = !isSecondKeyboard;
                if (isSecondKeyboard) {
                    systemKeyboardView.setKeyboard(systemKeyboardSearchSecond);
                } else {
                    systemKeyboardView.setKeyboard(systemKeyboardSearch);
                }
                systemKeyboardView.invalidateAllKeys();
            } else if(keyCode == 10) {
                //search for existing ojiis here
                String userInput = searchbarEditText.getText().toString();
                if (userInput == null) return;
                // Key code 10 runs the search over the adapter's current type. Only search mode
                // handles it this way.
                searchOjiis(baseAdapter.getType(), userInput);
            }
            else {
                // Handle other key codes
                char enteredChar = (char) keyCode;
                char newChar = enteredChar;
                // Only letters are upper-cased. Digits and symbols pass through unchanged but
                // still clear the one-shot shift below.
                if(Character.isLetter(enteredChar) && isUpperCased) {
                    newChar = Character.toUpperCase(enteredChar);
                }
                // The search bar lives inside the keyboard's own view, so characters are appended
                // to it directly instead of going through getCurrentInputConnection, which targets
                // the host app's field.
                searchbarEditText.setText(searchbarEditText.getText().toString() + String.valueOf(newChar));
                if(!isUpperCasedFull) {
                    isUpperCased = false;
                    systemKeyboardSearch.setShifted(isUpperCased);
                    systemKeyboardView.invalidateAllKeys();
                }
            }
        } else if(systemKeyboardState == SystemKeyboardState.MESSAGE) {
            // Typing mode needs the host's connection. Without one the method returns early, so
            // even -111 does nothing then.
            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection == null) return;

            if (keyCode == -111) {
                topBarContainer.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                searchBarContainer.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                systemKeyboardView.setVisibility(View.GONE);
                systemKeyboardState = SystemKeyboardState.NONE;
            } else if(keyCode == android.inputmethodservice.Keyboard.KEYCODE_DELETE) {
                // Same deletion as the delete icon: one character before the cursor, or the whole
                // selection.
                CharSequence selectedText = inputConnection.getSelectedText(0);
                if (TextUtils.isEmpty(selectedText)) {
                    inputConnection.deleteSurroundingText(1, 0);
                } else {
                    inputConnection.commitText("", 1);
                }
            } else if(keyCode == android.inputmethodservice.Keyboard.KEYCODE_SHIFT) {
                // Same shift cycle as in search mode, applied to the message letter layout.
                if(isUpperCasedFull) {
                    isUpperCased = false;
                    isUpperCasedFull = false;
                    systemKeyboard.setShifted(isUpperCased);
                    systemKeyboardView.invalidateAllKeys();
                } else {
                    if(!isUpperCased) {
                        firstClickTime = System.currentTimeMillis();
                    } else {
                        secondClickTime = System.currentTimeMillis();
                    }
                    if(secondClickTime - firstClickTime > 0 && secondClickTime - firstClickTime <= 500) {
                        isUpperCasedFull = true;
                        isUpperCased = true;
                        systemKeyboard.setShifted(isUpperCased);
                        systemKeyboardView.invalidateAllKeys();
                    } else {
                        isUpperCasedFull = false;
                        isUpperCased = !isUpperCased;
                        systemKeyboard.setShifted(isUpperCased);
                        systemKeyboardView.invalidateAllKeys();
                    }
                }
            } else if(keyCode == -6) {
                // switch between the letter and symbol layouts
                isSecondKeyboard = !isSecondKeyboard;
                if (isSecondKeyboard) {
                    systemKeyboardView.setKeyboard(systemKeyboardSecond);
                } else {
                    systemKeyboardView.setKeyboard(systemKeyboard);
                }
                systemKeyboardView.invalidateAllKeys();
            } else {
                // Handle other key codes
                char enteredChar = (char) keyCode;
                // In this mode key code 10 also arrives here and is committed as character 10.
                char newChar = enteredChar;
                if(Character.isLetter(enteredChar) && isUpperCased) {
                    newChar = Character.toUpperCase(enteredChar);
                }
                // newCursorPosition 1 puts the cursor right after the inserted character.
                inputConnection.commitText(String.valueOf(newChar), 1);
                if(!isUpperCasedFull) {
                    isUpperCased = false;
                    systemKeyboard.setShifted(isUpperCased);
                    systemKeyboardView.invalidateAllKeys();
                }
            }
        }
    }

    /**
     * Stores only the day part of the date, formatted with the default locale. apply writes
     * asynchronously, so the in-memory value changes at once and the disk copy follows.
     */
    private void saveSubscriptionToSharedPrefs(Date expirationDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String expirationDateString = dateFormat.format(expirationDate);
        subscriptionExpirationEditor.putString(SUBSCRIPTION_PREF_KEY, expirationDateString);
        subscriptionExpirationEditor.apply();
    }

    /**
     * Returns false when no day is stored or the stored string does not parse. Otherwise it
     * returns true until midnight at the start of the stored day.
     */
    private boolean isSubscribedFromSharedPrefs() {
        String expirationDateString = subscriptionExpirationDate.getString(SUBSCRIPTION_PREF_KEY, "");
        if (expirationDateString.isEmpty()) {
            // No expiration date found, not subscribed
            return false;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date expirationDate = dateFormat.parse(expirationDateString);
            Date currentDate = new Date();

            // Check if the current date is before the expiration date
            return expirationDate.after(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Status_Enabled is true when an item is added to favourites and false when it is removed. The
     * media label and the asset's name and id go with it.
     */
    private void logFavouriteEvent(boolean action, String type, String ojiiName, String ojiiId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("Status_Enabled", action);
        bundle.putString("Media_Type", type);
        bundle.putString("Asset_Name", ojiiName);
        bundle.putString("Asset_ID", ojiiId);
        mFirebaseAnalytics.logEvent("Favorite_Interacted_K2", bundle);
    }

    /**
     * Logs one event per tap in the grid, with the same media label and asset fields as the
     * favourite event.
     */
    private void logShareEvent(String type, String ojiiName, String ojiiId) {
        Bundle bundle = new Bundle();
        bundle.putString("Media_Type", type);
        bundle.putString("Asset_Name", ojiiName);
        bundle.putString("Asset_ID", ojiiId);
        mFirebaseAnalytics.logEvent("Shared_Interacted_K2", bundle);
    }

    /**
     * Writes sBody to VersionFiles/Jsons/sFileName under the internal files directory, creating
     * the folders when needed and replacing earlier content. Exceptions are printed, not thrown.
     */
    private void writeFileOnInternalStorage(Context context, String sFileName, String sBody){
        File dir = new File(context.getFilesDir(), "VersionFiles/Jsons");
        Log.d(TAG, "writeFileOnInternalStorage: " + dir.getPath());
        if(!dir.exists()){
            dir.mkdirs();
        }

        try{
            File file = new File(dir, sFileName);
            FileWriter writer = new FileWriter(file);
            writer.write(sBody);
            writer.flush();
            writer.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes to the app-specific external VersionFiles/Jsons directory. FileWriter replaces the
     * file's content, so the file holds only the latest record.
     */
    private void writeFileOnExternalStorage(Context context, String sFileName, String sBody){
        File dir = new File(getExternalFilesDir("VersionFiles/Jsons").getPath());
        Log.d(TAG, "writeFileOnExternalStorage: " + dir.getPath());
        if(!dir.exists()){
            dir.mkdirs();
        }

        try{
            File file = new File(dir, sFileName);
            if(!file.exists()) {
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(file);
            writer.write(sBody);
            writer.flush();
            writer.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs the internal file names, then reads AnalyticsData.json one character at a time from the
     * external VersionFiles/Jsons directory, the same file writeFileOnExternalStorage writes.
     * Returns an empty string when the file is missing or unreadable.
     */
    private String readFromFile() {

        String ret = "";
        FileReader fReader = null;
        try {
            String[] fileList = context.fileList();
            for(String file : fileList) {
                Log.d(TAG, "readFromFile: file -> " + file);
            }
            File dir = getExternalFilesDir("VersionFiles");
            File file = new File(dir, "/Jsons/AnalyticsData.json");
            fReader = new FileReader(file);
            int intCh;
            while ((intCh = fReader.read()) != -1) {
                ret += (char)intCh;
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        } finally {
            try {
                // Catching any Exception also covers the case where the reader was never opened
                // because the file was missing.
                fReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Builds the record by string concatenation, such as
     * {"lastTimeKeyboardUsed":"<stamp>","count":3}. The stamp is formatted in the default time
     * zone, with a literal Z appended.
     */
    private void sendAnalyticsData() {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String todayDate = format.format(today);

        String fileContent = "{\"lastTimeKeyboardUsed\":\""+ todayDate +"\",\"count\":"+ numberOfTimeKeyboardUsed +"}";

        writeFileOnExternalStorage(context, "AnalyticsData.json", fileContent);
    }

    /**
     * Throws JSONException when the file content is empty, is not JSON or lacks count; the counter
     * then keeps its previous in-memory value.
     */
    private void fetchAnalyticsData() throws JSONException {
        // Read the existing data from the text file

        String existingData = readFromFile();

        JSONObject jsonObject = new JSONObject(existingData);

        // Get the count from the JSON object
        numberOfTimeKeyboardUsed = jsonObject.getInt("count");

    }

    /**
     * Read, increment, write. A stored count of 4 becomes 5. When the read fails, the in-memory
     * value is incremented instead, so a missing file on a fresh service starts the count at 1.
     */
    private void shareAnalyticsData() {
        try {
            fetchAnalyticsData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        numberOfTimeKeyboardUsed++;

        sendAnalyticsData();
    }
}
