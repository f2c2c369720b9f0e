/*
 * Runs a two-level category filter for content list and map screens. A first-layer button
 * (buttonSearchRecommendation) and a second-layer button (buttonSearchCategory) open one shared
 * popup ListView. popupCreateCategoryList fills that list from the spot_category, tour_category
 * and searchable tables, plus fixed entries chosen by flags inherited from the superclass.
 * Choosing a row in popupOnItemClickCategoryList stores the choice in mSearchLayer, mSearchItemId
 * and mButtonNameBackup, switches those flags, calls search() and writes AppLogger entries;
 * mapCreateSearchSql later turns the same state and the keyword box into SQL conditions for the
 * map query. setupUIElements must run first: it wires the views, creates both scroll-position
 * holders and loads the category lists that mapCreateSearchSql iterates. Subclasses choose which
 * popup entries appear by overriding isIncludeRecommendation and the shouldShowList hooks, which
 * return null or false here.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on MapBaseActivity and uses members not declared in this class, such as mMap, mEnv,
 * mIsUsingOSM, mSearchMode and the flag getters and setters like getSeasonsInfoFlg, so those come
 * from the superclass chain.
 */
public class ContentsBaseActivity extends MapBaseActivity {

    /**
     * Remembers where the popup list was scrolled so it can be reopened at the same place through
     * ListView.setSelectionFromTop. It is an inner (non-static) class, so instances are created
     * from the activity in setupUIElements.
     */
    public class ListViewScrollPosition {
        private int position = 0;
        private int offset = 0;

        public ListViewScrollPosition() {

        }

        /**
         * Stores the adapter index of the first visible row and the top edge of the first child
         * view. The top edge is negative when that row is partly scrolled off, e.g. -12 means the
         * row sits 12 px above the list's top. A list with no child views stores offset 0, and a
         * null list resets both values.
         */
        public void setListViewScrollPosition(ListView listView) {
            if (listView == null) {
                resetListViewScrollPosition();
                return;
            }

            this.position = listView.getFirstVisiblePosition();
            if (listView.getChildAt(0) != null) {
                this.offset = listView.getChildAt(0).getTop();
            } else {
                this.offset = 0;
            }
        }

        /**
         * Returns to the top of the list; used when the set of rows changes so an old offset would
         * point at the wrong row.
         */
        public void resetListViewScrollPosition() {
            this.position = 0;
            this.offset = 0;
        }

        public int getPosition() {
            return position;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Layer numbers used throughout: 0 is the "All" row or no filter, 1 is a first-layer (parent
     * or recommendation-side) entry, 2 is a second-layer (child or genre) entry. The same numbers
     * index mSearchItemId and mButtonNameBackup.
     */
    protected static final int POPUP_NO_POPUP = 0;
    protected static final int POPUP_LAYER_1 = 1;
    protected static final int POPUP_LAYER_2 = 2;
    protected static final int POPUP_MAX_LAYER_RECOMMENDATION = 1;
    protected static final int POPUP_MAX_LAYER_CATEGORY = 2;
    /**
     * Row-count threshold in popupCreateCategoryList: below it the popup height fits the rows, at
     * or above it the height is fixed at 250 dp, and above it the down arrow can show.
     */
    protected static final int POPUP_MAX_DISPLAY_ITEM = 7;       ///< ポップアップ表示アイテム数

    ///   絞込ボタン
    protected TintableImageButton mButtonSearch;
    protected Button buttonSearchAll;
    protected Button buttonSearchRecommendation;
    protected Button buttonSearchCategory;
    protected Button buttonSeasonsInfo;
    protected Button buttonGurunavi;
    protected Button buttonJalan;


    /**
     * mSearchLayer is the depth of the active filter (0 to 2) and picks which slot of
     * mSearchItemId and mButtonNameBackup is current. mPopupLayer is the layer of the popup row
     * last chosen.
     */
    protected int mSearchLayer = 0;
    protected int mPopupLayer = 0;
    /**
     * Id of the filter button that last went through initializeSearchButton; used both to toggle
     * the popup on a second tap and to reject item clicks that belong to another button.
     */
    protected int mClickButtonId;
    /**
     * Item ids by layer. "0" marks no selection at that layer, and "" is stored for rows without a
     * database id (recommendation, external and "All" entries), which mapCreateSearchSql then
     * treats as having no category condition at layer 1.
     */
    protected String[] mSearchItemId = {"0", "0", "0"};
    /**
     * Display names by layer, written in step with mSearchItemId and read back for button labels
     * and log parameters.
     */
    protected String[] mButtonNameBackup = {"", "", ""};
    /**
     * Copy of mClickButtonId taken at ACTION_DOWN on the popup list; compared against
     * mClickButtonId when the click arrives.
     */
    protected int mPopupTouchButtonId;
    /**
     * Two separate holders, so the first-layer popup and the second-layer popup each reopen at
     * their own scroll position.
     */
    protected ListViewScrollPosition mRecommendationPopupListViewPosition = null;
    protected ListViewScrollPosition mCategoryPopupListViewPosition = null;
    /**
     * Category rows loaded once in setupUIElements; each map is read by its "itemid" and
     * "parentid" keys in mapCreateSearchSql, where parentid "0" marks a top-level category.
     */
    protected List<Map<String, String>> mCategoriesNotIncludedAll;
    protected List<Map<String, String>> mCategoriesNotIncludedParent;
    protected List<Map<String, String>> mCategoriesIncludedStampRally;
    protected ContentsListPopupArrayAdapter mPopupAdapter;  ///< カテゴリポップアップのアダプタ
    protected LinearLayout popupCategory;                   ///< ポップアップレイアウト
    protected EditText editTextSearch;
    /**
     * Values returned by getDataType, getFunctionID and getScreenID and passed to AppLogger on
     * every log call in this class.
     */
    protected int dataType;
    protected int functionID;
    protected int screenID;

    /**
     * "-1" means no first-layer selection has been decided yet; popupCreateCategoryList replaces
     * it on the first build, and selecting a first-layer row overwrites it with that row's id.
     */
    protected String mRecommendationSelectedItemId = "-1";
    protected String mSelectedRecommendationName = "";

    /**
     * Set true by search(); every filter-button handler returns at once while it is true, so a
     * second tap cannot start a second search.
     */
    protected boolean mIsSearching;

    protected SupportMapFragment mGoogleMapFragment = null;

    /**
     * Spot category ids read from the asset JSON; selecting a first-layer category whose id is in
     * one of these sets turns on the matching merge setting.
     */
    HashSet<String> mGurunaviDisplayCategories = null;
    HashSet<String> mJalanDisplayCategories = null;

    @Override
    public void adjustViewScale(View rootView) {
        // Runs the superclass scaling first, then also enforces the minimum size on the two filter
        // buttons so the shared scale utility covers them.
        super.adjustViewScale(rootView);

        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonSearchRecommendation);
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonSearchCategory);
    }

    ///   UI部品拾い設定
    @Override
    protected void setupUIElements() {
        // The popup layout is optional; when it is absent none of the popup or button wiring runs,
        // so mPopupAdapter and the filter button fields stay null.
        popupCategory = (LinearLayout) findViewById(R.id.contentsPopupCategory);
        if (popupCategory != null) {
            ///   キーワードエリア設定
            popupSetupUIElements();
            updateLogIDs();
        }

        // Created unconditionally because popupHideCategoryList and popupCreateCategoryList
        // dereference both holders without null checks.
        mRecommendationPopupListViewPosition = new ListViewScrollPosition();
        mCategoryPopupListViewPosition = new ListViewScrollPosition();

        // Google Maps is set up only when OSM is not in use, Play Services report SUCCESS and the
        // layout has the map fragment. When OSM is in use setupOSM runs instead, and when neither
        // applies no map is prepared and mMap stays null.
        if (!mIsUsingOSM
                && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            SupportMapFragment supportMapFragment =
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contentsMap));
            if (supportMapFragment != null) {
                setUpMapIfNeeded();
            }
        } else if (mIsUsingOSM) {
            setupOSM();
        }

        ///   SQL事前整形
        mCategoriesNotIncludedAll = DatabaseUtil.getCategoriesNotIncludedAll(mEnv);
        // These lists are read on every call of mapCreateSearchSql without a null check, so that
        // method depends on setupUIElements having run.
        mCategoriesNotIncludedParent = DatabaseUtil.getCategoriesNotIncludedParent(mEnv);
        mCategoriesIncludedStampRally = DatabaseUtil.getCategoriesIncludedStampRally(mEnv);

        // Both sets come from the same asset file and are empty, not null, when reading fails,
        // because the loaders catch every exception.
        mGurunaviDisplayCategories = getGurunaviDisplayCategories();
        mJalanDisplayCategories = getJalanDisplayCategories();
    }

    protected void popupSetupUIElements() {
        ///   ポップアップ
        ArrayList<ContentsListPopupData> popupArray = new ArrayList<>();
        // The adapter starts empty; popupCreateCategoryList clears and refills it each time a
        // popup is built, and the click, touch and scroll listeners below all work through it.
        mPopupAdapter = new ContentsListPopupArrayAdapter(this, popupArray);
        ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
        listView.setAdapter(mPopupAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                popupOnItemClickCategoryList(parent, view, pos, id);
            }
        });
        // Returning false keeps the normal scroll and click handling; the listener only records
        // which button owned the popup when the finger went down.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return popupOnTouchCategoryList(view, event);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops with the last row on screen, the "more below" arrow is
                // hidden; reshowing it is decided only when the list is rebuilt.
                ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    switchDisplayPopupDownArrow(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        ///   検索
        mButtonSearch = (TintableImageButton) findViewById(R.id.contentsSearchButton);
        // Every control below is looked up by id and may be missing from a given layout; a missing
        // one leaves its field null and gets no listener.
        if (mButtonSearch != null) {
            mButtonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickEventSearchButton(v);
                }
            });
        }
        editTextSearch = (EditText) findViewById(R.id.contentsSearchText);
        if (editTextSearch != null) {
            // The keyboard's editor action is routed to onEditorActionEventSearch, which starts a
            // search only for the search action.
            editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    return onEditorActionEventSearch(v, actionId, keyEvent);
                }
            });
        }
        ///   絞込ボタン
        ///   すべて
        buttonSearchAll = (Button) findViewById(R.id.contentsSearchAllButton);
        if (buttonSearchAll != null) {
            buttonSearchAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonSearchAll(v);
                }
            });
        }
        ///   おすすめボタン
        buttonSearchRecommendation = (Button) findViewById(R.id.contentsSearchRecommendationButton);
        if (buttonSearchRecommendation != null) {
            // END ellipsizing combined with horizontal scrolling keeps the label on one line and
            // cuts a long category name with an ellipsis instead of wrapping.
            buttonSearchRecommendation.setEllipsize(TextUtils.TruncateAt.END);
            buttonSearchRecommendation.setHorizontallyScrolling(true);
            buttonSearchRecommendation.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButtonSearchRecommendation(v);
                        }
                    }
            );
        }

        ///   時期の特集ボタン
        buttonSeasonsInfo = (Button) findViewById(R.id.contentsSeasonsInfoButton);
        if (buttonSeasonsInfo != null) {
            buttonSeasonsInfo.setEllipsize(TextUtils.TruncateAt.END);
            buttonSeasonsInfo.setHorizontallyScrolling(true);
            buttonSeasonsInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonSeasonsInfo(v);
                }
            });
        }

        ///   おいしい店 ぐるなび
        buttonGurunavi = (Button) findViewById(R.id.contentsGurunaviButton);
        if (buttonGurunavi != null) {
            buttonGurunavi.setEllipsize(TextUtils.TruncateAt.END);
            buttonGurunavi.setHorizontallyScrolling(true);
            buttonGurunavi.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickbuttonGurunavi(v);
                        }
                    }
            );
        }
        ///   じゃらん
        buttonJalan = (Button) findViewById(R.id.contentsJalanButton);
        if (buttonJalan != null) {
            buttonJalan.setEllipsize(TextUtils.TruncateAt.END);
            buttonJalan.setHorizontallyScrolling(true);
            buttonJalan.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickbuttonJalan(v);
                        }
                    }
            );
        }
        ///   カテゴリボタン
        buttonSearchCategory = (Button) findViewById(R.id.contentsSearchCategoryButton);
        if (buttonSearchCategory != null) {
            buttonSearchCategory.setEllipsize(TextUtils.TruncateAt.END);
            buttonSearchCategory.setHorizontallyScrolling(true);
            buttonSearchCategory.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButtonSearchCategory(v);
                        }
                    }
            );
        }
    }

    protected void initializeSearchButton(Button button) {
        // Closes any open popup first and saves its scroll position, then stops if the button is
        // null or is the same one handled last time, which keeps the current state on repeat taps.
        popupHideCategoryList();
        if (button != null && this.mClickButtonId != button.getId()) {
            // Only a new button gets past this point, so the resets below happen once per change
            // of button.
            mClickButtonId = button.getId();
        } else {
            return;
        }
        if (buttonSearchAll != null) {
            buttonSearchAll.setText(getResources().getText(R.string.all));

            // Only the "All" button itself resets mSearchLayer to 0; any other button leaves the
            // current depth as it was.
            if (button.equals(buttonSearchAll)) {
                buttonSearchAll.setSelected(true);
                mSearchLayer = 0;
            } else {
                buttonSearchAll.setSelected(false);
            }
        }

        // Slot 0 of the backups holds the label of the button just pressed, with item id "0"; the
        // popup layer is reset until a row is chosen.
        mButtonNameBackup[0] = button.getText().toString();
        mSearchItemId[0] = "0";
        mPopupLayer = 0;

        // At layer 0 or 1 there is no second-layer choice, so the category button returns to its
        // placeholder caption and is enabled.
        if (POPUP_LAYER_1 >= mSearchLayer) {
            buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
            buttonSearchCategory.setEnabled(true);
        }

        // At layer 0 the first-layer button shows the name of the active external flag, checked in
        // the order seasons info, gurunavi, jalan, free Wi-Fi, else the placeholder caption; every
        // branch disables the category button.
        if (mSearchLayer == 0) {
            if (super.getSeasonsInfoFlg() == true) {
                buttonSearchRecommendation.setText(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
                buttonSearchCategory.setEnabled(false);
            } else if (super.getGurunaviFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.gurunavi_category_name));
                buttonSearchCategory.setEnabled(false);
            } else if (super.getJalanFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.jalan_category_name));
                buttonSearchCategory.setEnabled(false);
            } else if (super.getFreeWiFiPassportFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.free_wifi_passport));
                buttonSearchCategory.setEnabled(false);
            } else {
                buttonSearchRecommendation.setText(getResources().getString(R.string.category_caption_1));
                buttonSearchCategory.setEnabled(false);
            }
        }
    }

    ///   カテゴリーIDをURLから抽出
    protected String getCategoryIDString(String categoryURL) {
        String basePath = "\\/";
        String[] basePathArray = categoryURL.split(basePath);
        return basePathArray[basePathArray.length - 1];
    }

    ///   指定カテゴリを絞込ボタンに設定する（カテゴリが存在しない場合は何もしない）
    protected void setMyInfoForJ2GCategory(String categoryItemID) {
        // Unknown ids leave every filter field unchanged, because this check runs before the reset
        // below.
        if (!DatabaseUtil.existCategory(mEnv, categoryItemID)) {
            return;
        }

        ///   各種フラグのリセット
        initializeSearchButton(buttonSearchCategory);

        ///   カテゴリ情報セットの準備
        ContentsListPopupData categoryInfo = getCategoryData(categoryItemID);
        if (categoryInfo == null) {
            return;
        }

        // A top-level category (layer 1) shows its own name on the first button and becomes the
        // first-layer selection. A child category shows its parent's name, looked up by
        // getCategoryName, on the first button and its own name on the second, and the parent id
        // becomes the first-layer selection, so the first popup highlights the parent.
        if (categoryInfo.layer == POPUP_LAYER_1) {
            setCategoryInfo(categoryInfo, categoryInfo.name);
            buttonSearchCategory.setEnabled(true);
            mRecommendationSelectedItemId = categoryItemID;
        } else {
            setCategoryInfo(categoryInfo, getCategoryName(categoryInfo.parentid));
            buttonSearchCategory.setEnabled(true);
            mRecommendationSelectedItemId = categoryInfo.parentid;
        }
    }

    protected ContentsListPopupData getCategoryData(String categoryItemID) {
        // Reads name and parentid for the item id; parentid "0" means top level, giving layer 1,
        // and anything else gives layer 2. With no matching row the new object comes back with
        // none of these fields filled.
        ContentsListPopupData categoryData = new ContentsListPopupData();
        String sql = "SELECT name ,parentid FROM spot_category WHERE itemid = ?";
        Cursor cursor = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemID)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            categoryData.itemid = categoryItemID;
            categoryData.name = cursor.getString(0);
            categoryData.parentid = cursor.getString(1);
            categoryData.layer = categoryData.parentid.equals("0") ? POPUP_LAYER_1 : POPUP_LAYER_2;
        }
        // The cursor is closed on both the found and not-found paths.
        cursor.close();
        return categoryData;
    }

    protected String getCategoryName(String categoryItemID) {
        // Returns null when no spot_category row has this item id.
        String categoryName = null;
        String sql = "SELECT name FROM spot_category WHERE itemid = ?";
        Cursor cursor = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemID)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            categoryName = cursor.getString(0);
        }
        cursor.close();
        return categoryName;
    }

    protected void setMyInfoForFreeWifi() {
        // Builds a synthetic first-layer entry with an empty item id and count -1, so
        // setCategoryInfo sets mSearchLayer to 1 and mSearchItemId[1] to "", and
        // mapCreateSearchSql then adds no category condition for it.
        String categoryName = getResources().getString(R.string.free_wifi_passport);
        ContentsListPopupData categoryInfo = new ContentsListPopupData();
        categoryInfo.itemid = "";
        categoryInfo.name = categoryName;
        categoryInfo.layer = POPUP_LAYER_1;
        categoryInfo.parentid = "";
        categoryInfo.count = -1;
        setFreeWiFiPassportFlg(true);
        mSelectedRecommendationName = categoryName;
        setCategoryInfo(categoryInfo, categoryName);
        buttonSearchCategory.setEnabled(true);
    }

    protected void setMyInfoForSeasonsInfo(String itemID) {
        // An empty sub-category name for itemID means the id does not match a sub-category: the
        // entry becomes layer 1 with an empty id. Otherwise it is layer 2 with that id and sub
        // name. Either way the first button shows the seasons category name, since setCategoryInfo
        // uses layer1Name for layer 2 and categoryInfo.name, which is also the category name, for
        // layer 1.
        String categoryName = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName();

        String subCategoryName = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(itemID);

        ContentsListPopupData categoryInfo = new ContentsListPopupData();
        categoryInfo.itemid = subCategoryName.equals("") ? "" : itemID;
        categoryInfo.name = subCategoryName.equals("") ? categoryName : subCategoryName;
        categoryInfo.layer = subCategoryName.equals("") ? POPUP_LAYER_1 : POPUP_LAYER_2;
        categoryInfo.parentid = "";
        setSeasonsInfoFlg(true);
        mSelectedRecommendationName = categoryName;
        setCategoryInfo(categoryInfo, categoryName);
        // Stores "" when there is no sub-category, keeping the superclass value consistent with
        // mSearchItemId.
        setSeasonsInfoSubCategoryItemID(categoryInfo.itemid);
        buttonSearchCategory.setEnabled(true);
    }

    protected void setCategoryInfo(ContentsListPopupData categoryInfo, String layer1Name) {
        // Layer 1 writes only slot 1 of the id and name arrays and leaves slot 2 as it was. Layer
        // 2 writes the parent into slot 1 (id from parentid, name from layer1Name) and the child
        // into slot 2, then labels both buttons.
        if (categoryInfo.layer == POPUP_LAYER_1) {
            ///   第1層カテゴリ
            mSearchLayer = POPUP_LAYER_1;
            mPopupLayer = POPUP_LAYER_1;

            mSearchItemId[POPUP_LAYER_1] = categoryInfo.itemid;
            mButtonNameBackup[mSearchLayer] = categoryInfo.name;

            buttonSearchRecommendation.setText(categoryInfo.name);
        } else {
            ///   第2層カテゴリ
            mSearchLayer = POPUP_LAYER_2;
            mPopupLayer = POPUP_LAYER_2;

            mSearchItemId[POPUP_LAYER_1] = categoryInfo.parentid;
            mButtonNameBackup[POPUP_LAYER_1] = layer1Name;
            buttonSearchRecommendation.setText(layer1Name);

            mSearchItemId[mSearchLayer] = categoryInfo.itemid;
            mButtonNameBackup[mSearchLayer] = categoryInfo.name;

            buttonSearchCategory.setText(categoryInfo.name);
        }
    }

    ///   ポップアップ表示
    protected void popupShowCategoryList(View v) {
        // Positions the popup under the tapped button by padding the full-screen container rather
        // than moving it. x starts 30 px left of the button, and y is the button's bottom edge
        // measured from below the status bar.
        int[] buttonPosition = new int[2];
        v.getLocationOnScreen(buttonPosition);
        LinearLayout contentsPopupCategoryContents = (LinearLayout) findViewById(R.id.contentsPopupCategoryContents);

        ///   スクリーンサイズの取得
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        ///   ステータスバーの高さ
        Rect rect = new Rect();
        // The top of the window's visible frame is taken as the status bar height, because the
        // padding is measured inside the content area while getLocationOnScreen counts from the
        // top of the screen.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusHeight = rect.top;

        ///   カテゴリポップアップ枠の幅を取得
        int popupWidth = contentsPopupCategoryContents.getWidth();

        ///   枠のレイアウト類を設定
        int x = buttonPosition[0] - 30; ///   クリックされたボタンの画面上のX ーポップアップのpadding left
        int y = buttonPosition[1] - statusHeight + v.getHeight();   ///   クリックされたボタンの画面上のYーステータスバーの高さ + ボタンの高さ

        ///   はみ出る場合は位置を内側に寄せる
        if (x + popupWidth > screenWidth) {
            x = screenWidth - popupWidth - 3;
        }
        // A button near the left edge can make x negative after subtracting 30, so it is clamped
        // to 0.
        if (x < 0) {
            x = 0;
        }
        popupCategory.setPadding(x, y, 0, 0);
        popupCategory.setVisibility(View.VISIBLE);
        // Raised so the popup draws above the list or map that shares its parent.
        popupCategory.bringToFront();
    }

    ///   ポップアップ非表示
    protected void popupHideCategoryList() {
        // Works only while the popup is showing. INVISIBLE keeps its layout space, and the scroll
        // position is saved to the holder matching the list type: a first row with layer 0 or 1
        // marks the first-layer popup, and anything else, including an empty adapter, counts as
        // the category popup.
        if (popupCategory != null && popupCategory.getVisibility() == View.VISIBLE) {
            popupCategory.setVisibility(View.INVISIBLE);

            ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);

            if (0 < mPopupAdapter.getCount() && mPopupAdapter.getItem(0).layer <= POPUP_LAYER_1) {
                // おすすめの場合
                mRecommendationPopupListViewPosition.setListViewScrollPosition(listView);
            } else {
                // カテゴリーの場合
                mCategoryPopupListViewPosition.setListViewScrollPosition(listView);
            }
        }
    }

    ///   ポップアップリスト構築
    @SuppressWarnings("deprecation")
    protected void popupCreateCategoryList(final String id, Boolean isRecommend, String refineSearchText) {
        // id "0" builds the first-layer popup, "" builds the tour-category list or the sub-genres
        // of an active external flag, and any other id builds the children of that spot category.
        // A null isRecommend only logs, so the adapter stays empty but the sizing and selection
        // steps below still run.
        SQLiteDatabase sdb = DatabaseUtil.getDataBase(mEnv);

        StringBuilder searchWhereRefined = new StringBuilder();
        // The keyword narrows the counts only when the hide-empty-categories resource is true;
        // otherwise counts ignore the keyword. refineSearchText must not be null, which is why
        // callers pass "" when there is no search box.
        if (!refineSearchText.equals("") && getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
            ///   絞込条件の準備
            String text = refineSearchText.replace("'", "''").trim();
            // The character class matches a full-width space, a '|' or an ASCII space. Two
            // separators in a row yield an empty word, e.g. "naha  beach" gives "naha", "",
            // "beach", and the empty word adds a LIKE that matches any text.
            String[] chunks = text.split("[　| ]");	///< 全角空白を空白文字と同等に扱う

            ///   AND句作成
            for (String word : chunks) {
                // Each word adds its own AND condition, so a row must contain every word to be
                // counted.
                searchWhereRefined.append(StringUtil.format(" AND search_text LIKE '%%%s%%' ", word));
            }
        }

        ///   アダプタの再構築
        mPopupAdapter.clear();
        // The adapter is cleared before any row is added, so each build replaces the previous list
        // rather than appending to it.
        mPopupAdapter.setCountVisible(getResources().getBoolean(R.bool.app_function_content_category_count_visible));

        StringBuilder rowSQL;
        Cursor cc;
        if (isRecommend == null) {
            LogEx.d("popupCreateCategoryList:isMap Null");
        } else {
            ///   すべて指定
            if (id.equals("0")) {
                ///   件数
                rowSQL = new StringBuilder();
                // The "All" row counts searchable_type '1' rows plus the keyword conditions,
                // leaving out the stamp-rally category when it has an id. The id is inserted
                // unquoted into the SQL.
                rowSQL.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='1' %s ", searchWhereRefined.toString()));

                String categoryStampRally = StampRally.Companion.getStampRallyCategoryId(mEnv);
                if (categoryStampRally.length() != 0) {
                    rowSQL.append(StringUtil.format(" AND searchable.category1 <> %s ", categoryStampRally));
                }

                cc = sdb.rawQuery(rowSQL.toString(), null);

                ///   表示情報作成
                ContentsListPopupData popupData = new ContentsListPopupData();
                popupData.itemid = "";
                popupData.name = getResources().getString(R.string.all);
                popupData.layer = 0;
                popupData.parentid = "";

                // With the all-count resource off, count is -1; with it on but an empty cursor,
                // count keeps the object's default.
                if (getResources().getBoolean(R.bool.app_function_content_category_all_count_visible)) {
                    if (cc.moveToFirst()) {
                        popupData.count = cc.getInt(0);
                    }
                } else {
                    popupData.count = -1;
                }
                cc.close();

                mPopupAdapter.add(popupData);
            }

            ///   おすすめの表示情報設定
            if (isRecommend && id.equals("0")) {
                // The recommendation row counts searchable_type '2' rows. isRecommend is unboxed
                // here, which the null check above makes possible, and the row is dropped only
                // when its count is 0 and hiding empty categories is on.
                rowSQL = new StringBuilder();
                rowSQL.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='2' %s ", searchWhereRefined.toString()));

                cc = sdb.rawQuery(rowSQL.toString(), null);

                ContentsListPopupData popupData = new ContentsListPopupData();
                popupData.itemid = "";
                popupData.name = getResources().getString(R.string.recommendation);
                popupData.layer = POPUP_LAYER_1;
                popupData.parentid = "";

                if (cc.moveToFirst()) {
                    popupData.count = cc.getInt(0);
                }
                cc.close();

                ///   件数が0でないとき、または件数0のカテゴリも表示する設定のとき
                if (popupData.count != 0 || !getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                    mPopupAdapter.add(popupData);
                }
            }

            ///   フリーWi-Fiパスポート
            if (true == getResources().getBoolean(R.bool.app_function_list_free_wifi_passport) &&
                    (refineSearchText.length() == 0 || getFreeWiFiPassportFlg())) {
                // The free Wi-Fi entry appears only when its resource is on and there is no
                // keyword or the flag is already active. For "0" it adds one layer-1 row; for ""
                // with the flag active it adds one layer-2 row per string in the resource array.
                if (id.equals("0")) {
                    ContentsListPopupData popupData = new ContentsListPopupData();
                    popupData.itemid = "";
                    popupData.name = getResources().getString(R.string.free_wifi_passport);
                    popupData.layer = POPUP_LAYER_1;
                    popupData.parentid = "";
                    popupData.count = -1;
                    mPopupAdapter.add(popupData);

                } else if (id.equals("") && super.getFreeWiFiPassportFlg()) {
                    String[] free_wifi_passport_sub_category_list = getResources().getStringArray(R.array.free_wifi_sub_category_list);

                    // ジャンル
                    for (int index = 0; index < free_wifi_passport_sub_category_list.length; index++) {
                        ContentsListPopupData popupData = new ContentsListPopupData();
                        // Ids come from the array position plus one, zero-padded to two digits:
                        // index 0 gives "01" and index 9 gives "10".
                        popupData.itemid = String.format("%02d", index + 1);
                        popupData.name = free_wifi_passport_sub_category_list[index];
                        popupData.layer = POPUP_LAYER_2;
                        popupData.parentid = "";
                        popupData.count = -1;
                        mPopupAdapter.add(popupData);
                    }
                }
            }

            ///   時期の特集
            if (true == shouldShowListSeasonsInfo()) {
                // Seasons info entries need the hook, a non-empty category name, and either no
                // keyword, the flag already active, or this activity being ContentsMapActivity,
                // compared by getLocalClassName. The sub-category names and ids are read from two
                // lists by the same index, so the id list must be at least as long as the name
                // list.
                if (!SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName().equals("") && (refineSearchText.length() == 0 || getSeasonsInfoFlg() || getLocalClassName().equals("ContentsMapActivity"))) {
                    if (id.equals("0")) {
                        ContentsListPopupData popupData = new ContentsListPopupData();
                        popupData.itemid = "";
                        popupData.name = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName();

                        popupData.layer = POPUP_LAYER_1;
                        popupData.parentid = "";
                        popupData.count = -1;
                        mPopupAdapter.add(popupData);

                    } else if (id.equals("") && super.getSeasonsInfoFlg()) {

                        ArrayList<String> subCategoryNameList = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryNames();
                        ArrayList<String> subCategoryIDList = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryIDs();

                        for (int index = 0; index < subCategoryNameList.size(); index++) {
                            ContentsListPopupData popupData = new ContentsListPopupData();
                            popupData.itemid = subCategoryIDList.get(index);
                            popupData.name = subCategoryNameList.get(index);
                            popupData.layer = POPUP_LAYER_2;
                            popupData.parentid = "";
                            popupData.count = -1;
                            mPopupAdapter.add(popupData);
                        }
                    }
                }
            }

            ///   カテゴリ
            rowSQL = new StringBuilder();
            if (!id.equals("")) {
                ///   スポットカテゴリ
                if (id.equals("0")) {
                    // The top-level list counts matches on category1; a child list counts matches
                    // on category2, because a sub-category id is stored in that column.
                    rowSQL.append(StringUtil.format("SELECT itemid, name ,parentid ," +
                            "(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) AS count ", searchWhereRefined.toString()));
                } else {
                    rowSQL.append(StringUtil.format("SELECT itemid, name ,parentid ," +
                            "(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) AS count ", searchWhereRefined.toString()));
                }

                rowSQL.append("FROM spot_category ");

                ///   第1層の場合はアイコン有、第2層は無条件となる
                rowSQL.append(StringUtil.format("WHERE parentid = %s ", DatabaseUtils.sqlEscapeString(id)));
                if (id.equals("0")) {
                    rowSQL.append("AND length(icon) > 0 ");
                    if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                        rowSQL.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) > 0 ", searchWhereRefined.toString()));
                    }
                } else {
                    if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                        rowSQL.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) > 0 ", searchWhereRefined.toString()));
                    }
                }
            } else {
                ///   ツアーカテゴリ
                rowSQL.append(StringUtil.format("SELECT itemid, name," +
                        "(SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) AS count ", searchWhereRefined.toString()));
                // Tour categories count searchable_type '2' rows, select no parentid column and
                // are filtered on category1 only.
                rowSQL.append("FROM tour_category ");
                if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                    rowSQL.append(StringUtil.format("WHERE (SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) > 0 ", searchWhereRefined.toString()));
                }
            }
            // Applied to whichever table was chosen, so both lists follow their sortid column.
            rowSQL.append("ORDER BY sortid ");

            ///   SQL文の実行
            if ((!super.getSeasonsInfoFlg() && !super.getGurunaviFlg() && !super.getJalanFlg() && !super.getFreeWiFiPassportFlg()) || id.equals("0")) {
                // The database rows are read only when no external flag is active, or when
                // building the first layer. Opening the category popup while, say, the free Wi-Fi
                // flag is active therefore shows only its genres and not the tour categories.
                cc = sdb.rawQuery(rowSQL.toString(), null);

                ///   表示情報の作成
                for (boolean flg = cc.moveToFirst(); flg; flg = cc.moveToNext()) {
                    ContentsListPopupData popupData = new ContentsListPopupData();
                    // Rows from "0" become layer 1, and every other list, tour categories
                    // included, becomes layer 2. parentid is read only for spot categories because
                    // the tour query does not select it.
                    popupData.itemid = cc.getString(cc.getColumnIndex("itemid"));
                    popupData.name = cc.getString(cc.getColumnIndex("name"));
                    popupData.layer = id.equals("0") ? POPUP_LAYER_1 : POPUP_LAYER_2;

                    if (!id.equals("")) {
                        popupData.parentid = cc.getString(cc.getColumnIndex("parentid"));
                    }

                    // The subquery count is stored even when the count display is off, since the
                    // adapter's setCountVisible decides whether it appears.
                    popupData.count = cc.getInt(cc.getColumnIndex("count"));
                    mPopupAdapter.add(popupData);
                }
                cc.close();
            }

            ///   おいしい店 グルメ
            if (true == shouldShowListGurunavi()) {
                // Same visibility rule as seasons info: no keyword, the flag already active, or
                // the map activity.
                if ((refineSearchText.length() == 0 || getGurunaviFlg() || getLocalClassName().equals("ContentsMapActivity"))) {

                    if (id.equals("0")) {
                        ContentsListPopupData popupData = new ContentsListPopupData();
                        popupData.itemid = "";
                        popupData.name = getResources().getString(R.string.gurunavi_category_name);
                        popupData.layer = POPUP_LAYER_1;
                        popupData.parentid = "";
                        popupData.count = -1;
                        mPopupAdapter.add(popupData);

                    } else if (id.equals("") && super.getGurunaviFlg()) {
                        // Genre rows are added only when mGurunaviSubCategoryList is non-null;
                        // choosing the gurunavi row replaces it with an empty list, so right after
                        // that choice there are no genres to show. setMinTextSize(12) is applied
                        // only on this path.
                        if (mGurunaviSubCategoryList != null) {
                            mPopupAdapter.setMinTextSize(12);
                            // ジャンル
                            for (int index = 0; index < mGurunaviSubCategoryList.size(); index++) {
                                GurunaviGetUtil.GurunaviCategoryData _categoryData = mGurunaviSubCategoryList.get(index);
                                ContentsListPopupData popupData = new ContentsListPopupData();
                                popupData.itemid = _categoryData.getCode();
                                popupData.name = _categoryData.getName();
                                popupData.layer = POPUP_LAYER_2;
                                popupData.parentid = "";
                                popupData.count = -1;
                                mPopupAdapter.add(popupData);
                            }
                        }
                    }
                }
            }

            ///   じゃらん(日本語のみ)
            if (true == shouldShowListJalan()) {
                // Requires mEnv's language code to be "JP" in addition to the same keyword rule as
                // the other external entries.
                if (mEnv.getLangCode().equals("JP") && (refineSearchText.length() == 0 || getJalanFlg() || getLocalClassName().equals("ContentsMapActivity"))) {

                    if (id.equals("0")) {
                        ContentsListPopupData popupData = new ContentsListPopupData();
                        popupData.itemid = "";
                        popupData.name = getResources().getString(R.string.jalan_category_name);
                        popupData.layer = POPUP_LAYER_1;
                        popupData.parentid = "";
                        popupData.count = -1;
                        mPopupAdapter.add(popupData);

                    } else if (id.equals("") && super.getJalanFlg()) {
                        String[] jalan_sub_category_list = getResources().getStringArray(R.array.jalan_sub_category_list);

                        // ジャンル
                        for (int index = 0; index < jalan_sub_category_list.length; index++) {
                            ContentsListPopupData popupData = new ContentsListPopupData();
                            // Same two-digit numbering as the free Wi-Fi genres: the first array
                            // entry gets "01".
                            popupData.itemid = String.format("%02d", index + 1);
                            popupData.name = jalan_sub_category_list[index];
                            popupData.layer = POPUP_LAYER_2;
                            popupData.parentid = "";
                            popupData.count = -1;
                            mPopupAdapter.add(popupData);
                        }
                    }
                }
            }
        }

        // Below the threshold the height fits the rows. Example at density 2 with 3 rows:
        // rowHeight 64, 64 × 3.5 = 224, plus 0.5 and 2 × 5 × 2 = 20 gives 244.5, cast to 244 px.
        // At or above the threshold it is 250 × 2 + 0.5 = 500.5, cast to 500 px.
        float density = this.getResources().getDisplayMetrics().density;
        LinearLayout contentsPopupCategoryContents = (LinearLayout) findViewById(R.id.contentsPopupCategoryContents);
        if (mPopupAdapter.getCount() < POPUP_MAX_DISPLAY_ITEM) {
            ///   要素数が最大表示アイテム数以下の場合、リストの要素数に応じた高さにする（リストの上下は余分にpadding5ずつとる）
            float rowHeight = 32.0f * density;    ///<   1アイテムの高さ 32dp をピクセルに変換
            contentsPopupCategoryContents.getLayoutParams().height = (int) (((rowHeight * (mPopupAdapter.getCount() + 0.5f)) + 0.5f + density * 5 * 2));
        } else {
            ///   要素数が最大表示アイテム数より多い場合、リストをスクロールさせるためにリストの高さを固定し、下方向に続きがあることを表す矢印を表示する
            contentsPopupCategoryContents.getLayoutParams().height = (int) (250.0f * density + 0.5f);
        }

        // The pixel height is then passed through the app's view scale, the same utility used by
        // adjustViewScale.
        contentsPopupCategoryContents.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(contentsPopupCategoryContents.getLayoutParams().height);

        ///   選択状態の設定
        Intent intent = getIntent();
        ///	  カテゴリ連携されていない場合、全スポットを選択状態にする
        if (mRecommendationSelectedItemId.equals("-1") && intent.getDataString() == null) {
            // Runs only while the selection is still the "-1" sentinel. Without launch data the
            // "All" row is highlighted by name; with a data URI, the highlighted name follows its
            // prefix, compared in lower case.
            mRecommendationSelectedItemId = "";
            mPopupAdapter.setSelectedItemName(getResources().getString(R.string.all));
        }else if (mRecommendationSelectedItemId.equals("-1") && intent.getDataString() != null) {
            ///   カテゴリ連携されている場合
            String url = intent.getDataString();
            if (url.toLowerCase().startsWith("ogmap://category/freewifipassport")) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.free_wifi_passport));

            } else if (url.toLowerCase().startsWith("ogapp://seasonsinfo") || url.toLowerCase().startsWith("ogmap://seasonsinfo")) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());

            } else if (url.toLowerCase().startsWith("ogapp://recommendation")) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.recommendation));

            } else if (url.toLowerCase().startsWith("ogapp://category") || url.toLowerCase().startsWith("ogmap://category")) {
                mRecommendationSelectedItemId = "";
                // A URI matching none of the prefixes leaves the sentinel at "-1", so this check
                // runs again on the next build.
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.all));
            }
        }

        // The first-layer popup highlights mRecommendationSelectedItemId; every other popup
        // highlights the current second-layer id.
        mPopupAdapter.setSelectedItemId(id.equals("0") ? mRecommendationSelectedItemId : mSearchItemId[POPUP_LAYER_2]);

        ///   下矢印の表示、非表示を設定
        final ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
        // Posted so the saved scroll position is restored after the new adapter contents are laid
        // out. The inner post waits one more pass so getLastVisiblePosition reflects the restored
        // position before the arrow is decided: it shows only with more than seven rows and the
        // last row off screen.
        listView.post(new Runnable() {
            @Override
            public void run() {
                ListViewScrollPosition listViewScrollPosition;
                listViewScrollPosition = id.equals("0") ? mRecommendationPopupListViewPosition : mCategoryPopupListViewPosition;
                listView.setSelectionFromTop(listViewScrollPosition.getPosition(), listViewScrollPosition.getOffset());

                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
                        if (mPopupAdapter.getCount() > POPUP_MAX_DISPLAY_ITEM && listView.getLastVisiblePosition() < listView.getCount() - 1) {
                            switchDisplayPopupDownArrow(View.VISIBLE);
                        } else {
                            switchDisplayPopupDownArrow(View.GONE);
                        }
                    }
                });
            }
        });
        // Needed because the height was changed by editing the existing LayoutParams in place,
        // which does not request a layout by itself.
        contentsPopupCategoryContents.requestLayout();
    }

    ///   絞り込み情報で検索
    protected void search() {
        // Hides the soft keyboard, relabels the filter buttons for the current depth, calls
        // updateLogIDs and sets mIsSearching; no query runs in this method itself.
        if (editTextSearch != null) {
            ((InputMethodManager) (getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // At layer 0 or 1 the first button takes the selection label of the active flag, and the
        // category button is always reset and enabled afterwards.
        if (POPUP_LAYER_1 >= mSearchLayer) {
            if (super.getSeasonsInfoFlg() == true) {
                buttonSearchRecommendation.setText(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());

            } else if (super.getGurunaviFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.cate_select_gurunavi));
            } else if (super.getJalanFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.cate_select_jalan));
            } else if (super.getFreeWiFiPassportFlg() == true) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.cate_selsect_free_wifi_passport));
            } else {
                buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
            }
            buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
            buttonSearchCategory.setEnabled(true);
        }

        // At layer 0 this replaces the label just set with the placeholder caption and disables
        // the category button again.
        if (mSearchLayer == 0) {
            buttonSearchRecommendation.setText(getResources().getString(R.string.category_caption_1));
            buttonSearchCategory.setEnabled(false);
        }

        updateLogIDs();

        // Once set, all filter-button handlers in this class return early.
        mIsSearching = true;
    }

    /**
     * Empty hook, called from setupUIElements and search(), so subclasses can refresh their log
     * identifiers at those points.
     */
    protected void updateLogIDs() {
    }

    protected void onClickEventSearchButton(View v) {
        HashMap<String, String> optionParamMap = new HashMap<>();
        // The keyword is logged even when the box is absent, as an empty string.
        optionParamMap.put("SEARCH_FREEWORD", editTextSearch != null ? editTextSearch.getText().toString() : "");

        // Screen IDs 7 and 13 log only the keyword; other screens also get the category fields
        // from appendCategoryInfoToLog.
        if (getScreenID() != 7
            && getScreenID() != 13) {
            ///   カテゴリ情報を収集する。 (ログ出力用)
            appendCategoryInfoToLog(optionParamMap);
        }
        ///   ログ送信
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 19, 1, getDataType(), getScreenID(), null, optionParamMap);

        // Set before search() so code reading mSearchMode during the search sees the new mode.
        mSearchMode = true;

        ///   絞込検索
        search();

        // mMap is null until the map callback fires or when no Google map was set up, so the
        // north-up reset is skipped then.
        if (mMap != null) {
            mapForceModeChangeNorthup();
        }
    }

    ///   すべて画面検索用中継
    protected void onClickButtonSearchAll(View v) {
        ///   二重コール対策
        if (mIsSearching) {
            // Guard shared with the other filter-button handlers: once search() has set
            // mIsSearching, taps are ignored.
            return;
        }
        // Marks the "All" selection and asks for seasons info results to be merged into it, before
        // logging and searching.
        setAllCategoryFlg(true);
        setShouldMergeSeasonsInfoSearchToAllFromConfig(true);

        HashMap<String, String> optionParamMap = new HashMap<>();
        if (editTextSearch != null) {
            optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        }
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 20, 1, getDataType(), getScreenID(), null,
                optionParamMap);

        ///   検索で画面が切り替わる場合に備えて、現在の値を保持しておく
        int currentFunctionID = getFunctionID();
        // The IDs are captured before search() so a change of screen during the search can be
        // logged as a leave entry followed by an enter entry.
        int currentScreenID = getScreenID();
        int currentDataType = getDataType();

        ///   全スポットボタンの選択状態を反映
        mSearchLayer = 0;
        // Set explicitly because initializeSearchButton returns early when this button was also
        // the last one clicked, and would then skip its own reset to layer 0.
        mSearchItemId[0] = "0";
        mSearchItemId[1] = "0";
        initializeSearchButton((Button) v);

        ///   表示件数更新
        search();

        ///   ボタンの表示も変更
        buttonSearchRecommendation.setText(getResources().getString(R.string.all));

        ///   カテゴリボタンの処理を反映
        buttonSearchCategory.setEnabled(false);

        ///   画面遷移させている場合ログ出力
        if (currentScreenID != getScreenID()) {
            // Two entries: one for the old screen pointing at the new one, then one for the new
            // screen naming the old.
            AppLogger.getInstance(this).log(currentFunctionID, currentScreenID, 2, 2, currentDataType, currentScreenID, getScreenID(), null);
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), currentScreenID, null, null);
        }
    }

    protected void onClickButtonSearchCategory(View v) {
        ///   二重コール対策
        if (mIsSearching) {
            // A second tap on the button whose popup is open closes it; otherwise the popup is
            // rebuilt. popupCategory is dereferenced here without a null check.
            return;
        }
        ///   選択された項目、検索文字列を引数としポップアップ描画
        if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
            popupHideCategoryList();
        } else {
            initializeSearchButton((Button) v);
            // The children of the first-layer selection are listed. When that id is ""
            // (recommendation or external entries) the tour-category or genre list is built
            // instead.
            String layer1Item = mSearchItemId[POPUP_LAYER_1];
            String searchString = editTextSearch != null ? editTextSearch.getText().toString() : "";
            popupCreateCategoryList(layer1Item, true, searchString);
            popupShowCategoryList(v);
        }
    }

    protected void onClickButtonSearchRecommendation(View v) {
        ///   二重コール対策
        if (mIsSearching) {
            // Same toggle rule as the category button, but always builds the first-layer ("0")
            // list.
            return;
        }
        ///   選択された項目、検索文字列を引数としポップアップ描画
        if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
            popupHideCategoryList();
        } else {
            initializeSearchButton((Button) v);

            ///   カテゴリボタンの処理を反映
            if (super.getAllCategoryFlg() == true) {
                // When the "All" flag is set, the label and disabled state set by
                // initializeSearchButton are overwritten with the "All" state.
                buttonSearchRecommendation.setText(getResources().getString(R.string.all));
                buttonSearchCategory.setEnabled(false);
            }

            String searchString = editTextSearch != null ? editTextSearch.getText().toString() : "";

            // With the null default from isIncludeRecommendation, the popup opens with an empty
            // list; a subclass returning false builds every entry except the recommendation row.
            popupCreateCategoryList("0", isIncludeRecommendation(), searchString);
            popupShowCategoryList(v);
        }
    }

    protected Boolean isIncludeRecommendation() {
        // サブクラスで指定する（null の場合はポップアップ項目を作成しない）
        return null;
    }

    protected void onClickButtonSeasonsInfo(View v) {

        ///   二重コール対策
        if (mIsSearching) {
            // These three handlers show the popup without rebuilding it, so it shows whatever list
            // the last popupCreateCategoryList call left in the adapter.
            return;
        }
        ///   選択された項目、検索文字列を引数としポップアップ描画
        if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
            popupHideCategoryList();
        } else {
            initializeSearchButton((Button) v);
            popupShowCategoryList(v);
        }
    }

    protected void onClickbuttonGurunavi(View v) {

        ///   二重コール対策
        if (mIsSearching) {
            return;
        }
        ///   選択された項目、検索文字列を引数としポップアップ描画
        if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
            popupHideCategoryList();
        } else {
            initializeSearchButton((Button) v);
            popupShowCategoryList(v);
        }
    }

    protected void onClickbuttonJalan(View v) {

        ///   二重コール対策
        if (mIsSearching) {
            return;
        }
        ///   選択された項目、検索文字列を引数としポップアップ描画
        if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
            popupHideCategoryList();
        } else {
            initializeSearchButton((Button) v);
            popupShowCategoryList(v);
        }
    }

    ///   絞り込み実行
    @SuppressWarnings("unused")
    protected boolean onEditorActionEventSearch(TextView v, int actionId, KeyEvent event) {
        // Only the search action starts a search, but every action returns true, so the event
        // counts as handled for all actions.
        boolean returnedToCaller = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                onClickEventSearchButton(v);
                returnedToCaller = true;
                break;
            default:
                returnedToCaller = true;
                break;
        }
        return returnedToCaller;
    }

    ///   ポップアップ選択時の処理を実判定のみ行う
    @SuppressWarnings("rawtypes")
    protected void popupOnItemClickCategoryList(AdapterView<?> parent, View view, int position, long id) {
        ///   時期の特集の統合検索を解除
        setShouldMergeSeasonsInfoSearch(false);

        ///	  ダブル起動対策
        if (mPopupTouchButtonId != mClickButtonId) {
            // The touch began while a different button owned the popup, so the click belongs to a
            // list that is no longer current and is ignored.
            LogEx.d("POPUP ItemClick Cancel");
            return;
        }

        // Rows are matched below by display name against resource strings, not by id.
        ContentsListPopupData item = (ContentsListPopupData) parent.getItemAtPosition(position);
        ///   選択された項目を取得、表示内容に反映
        if (item.layer <= 1) {
            ///   おすすめ選択ポップアップフラグの初期化
            super.setAllCategoryFlg(false);
            // Any layer 0 or 1 choice clears all external flags first, so at most one is set again
            // by the name checks that follow.
            super.setGurunaviFlg(false);
            super.setJalanFlg(false);
            super.setSeasonsInfoFlg(false);
            super.setFreeWiFiPassportFlg(false);
        }

        ///   ログアクションタイプの設定
        int logActionType = 22;
        if (item.name.equals(getResources().getString(R.string.all))) {
            // onClickButtonSearchAll runs its own reset and search (and returns at once if
            // mIsSearching is already true); the "All" flag is then set again because the loop
            // above cleared it.
            logActionType = 1;

            ///   すべてボタン押された時の処理
            onClickButtonSearchAll(buttonSearchAll);
            super.setAllCategoryFlg(true);

        } else if (item.name.equals(getResources().getString(R.string.recommendation))) {
            logActionType = 2;
        } else if (item.name.equals(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName())) {
            super.setSeasonsInfoFlg(true);
        } else if (item.name.equals(getResources().getString(R.string.gurunavi_category_name))) {
            super.setGurunaviFlg(true);
            // A fresh empty list, so the gurunavi genre popup has no rows until the list is filled
            // again.
            mGurunaviSubCategoryList = new ArrayList<>();
        } else if (item.name.equals(getResources().getString(R.string.jalan_category_name))) {
            super.setJalanFlg(true);
        } else if (item.name.equals(getResources().getString(R.string.free_wifi_passport))) {
            super.setFreeWiFiPassportFlg(true);
        } else {
            // 21 applies only to a second-layer row chosen while the first button still reads the
            // recommendation label.
            if ((buttonSearchRecommendation.getText().equals(getResources().getString(R.string.recommendation)) && 2 == item.layer)) {
                logActionType = 21;
            }
        }

        Button parentButton;
        // The layer-1 button gets the label and the second-layer id resets to "0". Layers 0 and 2
        // both pick the category button, but for the layer-0 "All" row no label is written because
        // logActionType is 1.
        mPopupLayer = item.layer;
        if (POPUP_LAYER_1 == mPopupLayer) {
            ///   第1層ボタン（おすすめ側）を選択状態にする
            parentButton = (Button) findViewById(R.id.contentsSearchRecommendationButton);
            mSearchItemId[POPUP_LAYER_2] = "0";
        } else {
            ///   第2層ボタン（カテゴリ側）を選択状態にする
            parentButton = (Button) findViewById(R.id.contentsSearchCategoryButton);
        }

        String parentButtonText = item.name;
        // A second-layer row's id is given to the setter of whichever external flag is active,
        // checked in order seasons info, gurunavi, jalan, free Wi-Fi; plain categories have none
        // active and skip this.
        if (POPUP_LAYER_2 == item.layer) {
            if (super.getSeasonsInfoFlg() == true) {
                super.setSeasonsInfoSubCategoryItemID(item.itemid);
            } else if (super.getGurunaviFlg() == true) {
                super.setGurunaviGenreCode(item.itemid);
            } else if (super.getJalanFlg() == true) {
                super.setJalanGenreCode(item.itemid);
            } else if (super.getFreeWiFiPassportFlg()) {
                super.setFreeWiFiGenreCode(item.itemid);
            }
        }

        ///   選択されたボタンのテキストを設定
        mSearchLayer = mPopupLayer;
        // The "All" row has layer 0, so its name and id land in slot 0.
        mButtonNameBackup[mSearchLayer] = item.name;
        mSearchItemId[mSearchLayer] = item.itemid;
        String textBackup = mButtonNameBackup[mSearchLayer];   ///< 選択された項目を保存（セットバックさせる）
        if (1 != logActionType) {
            ///   「すべて」選択時はボタンの表示を変更しない
            parentButton.setText(parentButtonText);
        }
        ///   第1階層の場合は保持するコンテンツIDをクリア
        if (mSearchLayer <= POPUP_LAYER_1) {
            // A first-layer choice becomes the highlighted selection. Rows without an id are
            // highlighted by name, and a database category by id with the name cleared, so only
            // one of the two matches at a time.
            mRecommendationSelectedItemId = mSearchItemId[mSearchLayer];

            ///   全スポット選択時はボタン名表示はクリア
            if (mRecommendationSelectedItemId.equals("")) {
                mPopupAdapter.setSelectedItemName(item.name);
                mSelectedRecommendationName = item.name;
            } else {
                mPopupAdapter.setSelectedItemName("");
                mSelectedRecommendationName = "";
            }

            // The child list changes with the new parent, so its saved scroll position is cleared.
            mCategoryPopupListViewPosition.resetListViewScrollPosition();


            ///   カテゴリ選択時の処理
            if (item.itemid.length() > 0 && mGurunaviDisplayCategories != null && mGurunaviDisplayCategories.size() > 0) {
                // Merging is on only for a non-empty id found in a non-empty set. Example: set
                // {"12"} and item "12" gives true, item "30" gives false, and an entry with id ""
                // always gives false.
                setShouldMergeGurunaviSearchToEatFromConfig(mGurunaviDisplayCategories.contains(item.itemid));
            } else {
                setShouldMergeGurunaviSearchToEatFromConfig(false);
            }

            if (item.itemid.length() > 0 && mJalanDisplayCategories != null && mJalanDisplayCategories.size() > 0) {
                setShouldMergeJalanSearchToHotelFromConfig(mJalanDisplayCategories.contains(item.itemid));
            } else {
                setShouldMergeJalanSearchToHotelFromConfig(false);
            }
        }

        ///   ぐるなびかじゃらんの統合検索の場合
        if (mShouldMergeGurunaviSearch || (mShouldMergeJalanSearch && item.layer == 2)) {
            // When merging, the chosen name is passed as search text (for jalan only on a
            // second-layer row); otherwise the search text is cleared.
            super.setSearchText(textBackup);

        } else {
            super.setSearchText("");
        }

        ///   検索で画面が切り替わる場合に備えて、現在の値を保持しておく
        int currentFunctionID = getFunctionID();
        // Captured before search() for the same reason as in onClickButtonSearchAll.
        int currentScreenID = getScreenID();
        int currentDataType = getDataType();

        ///   表示件数更新
        search();

        ///   ログ出力
        if (1 != logActionType && 2 != logActionType) {
            ///   カテゴリ情報を収集(ログ出力用)
            HashMap<String, String> optionParamMap = new HashMap<>();
            // Category fields come from the state just written, so the log describes the new
            // selection, stamped with the screen that was showing when it was chosen.
            appendCategoryInfoToLog(optionParamMap);
            ///   検索実行のログ出力
            AppLogger.getInstance(this).log(currentFunctionID, currentScreenID, logActionType, 1, currentDataType, currentScreenID, null, optionParamMap);
            ///   強制的に画面遷移した場合、必ずログ出力を行う
            if (currentScreenID != getScreenID()) {
                // Leave and enter entries are written only when the screen ID changed during the
                // search.
                AppLogger.getInstance(this).log(currentFunctionID, currentScreenID, 2, 2, currentDataType, currentScreenID, getScreenID(), null);
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), currentScreenID, null, null);
            }
        }

        ///   選択肢非表示
        popupHideCategoryList();
    }

    ///   ポップアップをタッチした瞬間のボタンIDを保持する
    public boolean popupOnTouchCategoryList(View v, MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            // Only the down event updates the snapshot, and returning false lets the list scroll
            // and deliver the click as usual.
            mPopupTouchButtonId = mClickButtonId;
        }
        return false;
    }

    ///   選択中のカテゴリ情報を引数の optionParamMap に追加する（ログ出力用）
    ///   第2階層の場合、第1階層のカテゴリ情報を挿入
    protected void appendCategoryInfoToLog(HashMap<String, String> optionParamMap) {
        // Screen 8 logs the tour-category id at the current depth; screens 9 and 14 log spot
        // categories with parent details; any other screen gets only the keyword.
        if (getScreenID() == 8) {
            ///   ツアーカテゴリ一覧はツアーカテゴリのIDを指定
            optionParamMap.put("CATEGORY_ID", AppLogger.getInstance(this).getTourCategoryIDForLog(mSearchItemId[mSearchLayer]));
            if (mSearchLayer > POPUP_LAYER_1) {
                ///   なんかしら選択された場合、カテゴリ名を付与する
                optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer]);
            }
        } else if (getScreenID() == 9 || getScreenID() == 14) {
            ///   スポットカテゴリのIDを指定
            optionParamMap.put("CATEGORY_ID", AppLogger.getInstance(this).getSpotCategoryIDForLog(mSearchItemId[mSearchLayer]));
            // At layer 2 the parent comes from slot mSearchLayer - 1, i.e. slot 1, as REMARKS_CODE
            // and CATEGORY_NAME1, and the child name goes in CATEGORY_NAME2.
            if (mSearchLayer > POPUP_LAYER_1) {  ///< 第2階層の場合

                ///   第1階層のカテゴリを挿入する
                optionParamMap.put("REMARKS_CODE", AppLogger.getInstance(this).getSpotCategoryIDForLog(mSearchItemId[mSearchLayer - 1]));
                optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer - 1]);

                ///   カテゴリ名も付与する
                optionParamMap.put("CATEGORY_NAME2", mButtonNameBackup[mSearchLayer]);

            } else {
                ///   第1階層で「すべて」 が選択されていた場合
                if (mSearchItemId[mSearchLayer].equals("0")) {
                    // Id "0" means nothing is chosen at that layer, so the name comes from a fixed
                    // string resource instead of the button backup.
                    optionParamMap.put("CATEGORY_NAME1", getString(R.string.str10_4));
                } else {
                    ///   なんかしら選択された場合、カテゴリ名を付与する
                    optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer]);
                }
            }
        }

        ///   検索ボックスがあるときにはキーワードを付加する
        if (editTextSearch != null) {
            // Written last, so it replaces any keyword the caller already put in the map.
            optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        }
    }

    ///   ログ情報作成（リストデータからカテゴリ情報を作成）
    protected void appendCategoryInfoToLog(HashMap<String, String> optionParamMap, ContentsListData data) {
        // Builds log fields from one list entry. searchableType 3, 5, 6 and 7 map to fixed names
        // (6 uses the seasons info category name), and any other type gives an empty name.
        optionParamMap.put("REMARKS_CODE", data.itemId);

        String categoryName1;
        if (data.searchableType == 3) {
            categoryName1 = "Gurunavi";
        } else if (data.searchableType == 5) {
            // FreeWifiPassport
            categoryName1 = "FreeWifiPassport";
        } else if (data.searchableType == 6) {
            // SeasonsInfo
            categoryName1 = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName();
        } else if (data.searchableType == 7) {
            categoryName1 = "Jalan";
        } else {
            categoryName1 = "";
        }

        optionParamMap.put("CATEGORY_NAME1", categoryName1);
        // On screen 7 only the item id and first name are logged; other screens add the current
        // filter's name and id.
        if (getScreenID() != 7) {
            ///   第2階層のカテゴリ名は選択中ボタンのテキストからとる
            optionParamMap.put("CATEGORY_NAME2", mButtonNameBackup[mSearchLayer]);
            optionParamMap.put("CATEGORY_ID", AppLogger.getInstance(this).getSpotCategoryIDForLog(mSearchItemId[mSearchLayer]));
        }
    }

    ///   マップの初期化
    protected void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contentsMap)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Assigned only when the asynchronous callback arrives; until then mMap stays
                    // null and the map-dependent checks elsewhere skip their work. setUpMap and
                    // onResumeMapChange(0) run after the assignment.
                    mMap = map;
                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        // The Map is verified. It is now safe to manipulate the map.
                        setUpMap();
                        ///   表示状態の復帰
                        onResumeMapChange(0);
                    }
                }
            });
        }
    }

    ///   テキスト検索の追加
    @Override
    @SuppressWarnings("deprecation")
    protected String mapCreateSearchSql(double lat, double lng, int maxItem) {

        // Builds the extra WHERE fragment from the keyword and the filter state, then hands it to
        // the superclass overload that takes a condition builder.
        StringBuilder searchWhereRefined = new StringBuilder();
        String editContents = "";
        ///   テキスト検索条件指定
        if (editTextSearch != null) {
            editContents = editTextSearch.getText().toString();
            ///   検索条件指定を適用
            if (!editContents.isEmpty()) {
                // Same quote doubling and separator set as the popup counts, so the map and the
                // popup counts use the same keyword conditions.
                String text = editContents.replace("'", "''").trim();
                String[] chunks = text.split("[　| ]");	///< 全角空白を空白文字と同等に扱う

                for (String word : chunks) {
                    searchWhereRefined.append(StringUtil.format(" AND search_text LIKE '%%%s%%' ", word));
                }
            }
        }

        //	絞り込みフォームの適応
        if (mSearchLayer == 0) {
            // Layer 0 always leaves out the stamp-rally category. With no keyword it also leaves
            // out every category in the two preloaded lists: parentid "0" entries are compared
            // with category1 and the rest with category2.
            String categoryStampRally = StampRally.Companion.getStampRallyCategoryId(mEnv);
            if (categoryStampRally.length() != 0) {
                searchWhereRefined.append(StringUtil.format(" AND searchable.category1 <> %s ", categoryStampRally));
            }
            ///   キーワード未入力時は除外カテゴリを適用
            if (editContents.isEmpty()) {
                for (Map<String, String> category : mCategoriesNotIncludedAll) {
                    if (category.get("parentid").equals("0")) {
                        searchWhereRefined.append(StringUtil.format(" AND searchable.category1 <> %s ", category.get("itemid")));
                    } else {
                        searchWhereRefined.append(StringUtil.format(" AND searchable.category2 <> %s ", category.get("itemid")));
                    }
                }
                for (Map<String, String> category : mCategoriesIncludedStampRally) {
                    if (category.get("parentid").equals("0")) {
                        searchWhereRefined.append(StringUtil.format(" AND searchable.category1 <> %s ", category.get("itemid")));
                    } else {
                        searchWhereRefined.append(StringUtil.format(" AND searchable.category2 <> %s ", category.get("itemid")));
                    }
                }
            }
        } else if (mSearchLayer == 1 && !mSearchItemId[mSearchLayer].equals("")) {
            // A first-layer choice with a real id keeps only that category1. With no keyword, its
            // children listed in mCategoriesNotIncludedParent are then left out. An empty id
            // (recommendation or external entry) adds no condition at all.
            searchWhereRefined.append(StringUtil.format(" AND searchable.category1 = %s ", DatabaseUtils.sqlEscapeString(mSearchItemId[mSearchLayer])));
            if (editContents.isEmpty()) {
                for (Map<String, String> category : mCategoriesNotIncludedParent) {
                    if (category.get("parentid").equals(mSearchItemId[1])) {
                        searchWhereRefined.append(StringUtil.format(" AND searchable.category2 <> %s ", category.get("itemid")));
                    }
                }
            }
        } else if (mSearchLayer == 2) {
            // A second-layer choice keeps only that category2, e.g. id "45" adds " AND
            // searchable.category2 = '45' ", quoted by sqlEscapeString; no exclusion lists apply
            // here.
            searchWhereRefined.append(StringUtil.format(" AND searchable.category2 = %s ", DatabaseUtils.sqlEscapeString(mSearchItemId[mSearchLayer])));
        }

        ///   親クラスのメソッドを実行
        return super.mapCreateSearchSql(lat, lng, maxItem, searchWhereRefined);
    }

    ///   下方向にまだ要素があることを示す矢印の表示、非表示を切り替える
    protected void switchDisplayPopupDownArrow(int visibility) {
        // Shows or hides the "more below" arrow under the popup list.
        TextView downArrow = (TextView) findViewById(R.id.contentsListPopupListViewDownArrow);
        downArrow.setVisibility(visibility);

        ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        // With the arrow visible the list's bottom margin is 0 so the arrow sits right below it;
        // with the arrow hidden the bottom margin copies the top margin so the list is padded
        // evenly.
        int bottomMarginInPixel = visibility == View.VISIBLE ? 0 : layoutParams.topMargin;
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMarginInPixel);
    }

    @Override
    public int getFunctionID() {
        return functionID;
    }

    @Override
    public int getScreenID() {
        return screenID;
    }

    @Override
    public int getDataType() {
        return dataType;
    }


    ///   集約するぐるなび飲食店のカテゴリ
    private HashSet<String> getGurunaviDisplayCategories() {

        // Expects a root object with an "api" array whose entries have "identifier" and
        // "spotcategory" keys. Ids from every entry named "gurunavi" are merged into one set, and
        // any exception stops reading and returns what was gathered so far, possibly an empty set.
        HashSet<String> categories = new HashSet<>();
        try {
            String jsonString = AssetUtil.readAssetFile(this, "appDefinitions/api/apiDisplayCategory.json");
            JSONObject jsonRoot = new JSONObject(jsonString);
            JSONArray datas = jsonRoot.getJSONArray("api");
            for (int i = 0; i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                if (data.getString("identifier").equals("gurunavi")) {
                    JSONArray spotCategories = data.getJSONArray("spotcategory");
                    for (int j = 0; j < spotCategories.length(); j++) {
                        categories.add(spotCategories.getString(j));
                    }
                }
            }
        } catch (Exception e) {
            ///   do-nothing
        }

        return categories;
    }

    ///   じゃらんのカテゴリ
    private HashSet<String> getJalanDisplayCategories() {

        // Same reading as the gurunavi loader, but keeps entries whose identifier is "jalan", with
        // the same partial-result behaviour on errors.
        HashSet<String> categories = new HashSet<>();
        try {
            String jsonString = AssetUtil.readAssetFile(this, "appDefinitions/api/apiDisplayCategory.json");
            JSONObject jsonRoot = new JSONObject(jsonString);
            JSONArray datas = jsonRoot.getJSONArray("api");
            for (int i = 0; i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                if (data.getString("identifier").equals("jalan")) {
                    JSONArray spotCategories = data.getJSONArray("spotcategory");
                    for (int j = 0; j < spotCategories.length(); j++) {
                        categories.add(spotCategories.getString(j));
                    }
                }
            }
        } catch (Exception e) {
            ///   do-nothing
        }

        return categories;
    }

    /**
     * These hooks default to false, so the gurunavi, jalan and seasons info entries stay out of
     * the popup unless a subclass turns them on.
     */
    protected boolean shouldShowListGurunavi() {
        return false;
    }

    protected boolean shouldShowListJalan() {
        return false;
    }

    protected boolean shouldShowListSeasonsInfo() {
        return false;
    }
}
