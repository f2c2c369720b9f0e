/*
 * Builds the top settings list inside SettingsActivity and routes taps to the detail screens.
 * onCreateView applies the stored in-app locale, inflates the layout and passes it to
 * setupUIElements. setupUIElements wires the two navigation buttons, fills the version footer,
 * wires two database buttons and then hides them, and sets the activity title to the top screen.
 * Each navigation tap first logs through AppLogger, using IDs read from the host activity, then
 * asks SettingsActivity to push the detail fragment by class name. The fragment casts its activity
 * to SettingsActivity, so it works only when hosted there.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.TimeZone;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.DatabaseUtilNewEE;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.FirstTierWebViewerActivity;

/**
 * Fragment for Settings first tier screen.
 *
 */
public class SettingsListFragment extends BaseFragment {
    // UI Items
    View fragmentView;
    /**
     * setupUIElements wires all four buttons, but it hides the two NewEE buttons and their
     * dividers after wiring them.
     */
    Button buttonUserSetting;
    Button buttonAppSetting;
    Button buttonResetNewEEdb;
    Button buttonExportNewEEdb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skipped when the fragment is detached. Otherwise the saved locale is applied before
        // inflation, so whatever configuration it sets is in effect when the layout resolves its
        // resources.
        if (getActivity() != null) {
            Locale locale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
            InAppLocaleUtil.setAppLocaleToAppConfig(getActivity(), locale);
        }

        fragmentView = inflater.inflate(R.layout.fragment_settings_list, container, false);

        // Setup UI Items
        setupUIElements(fragmentView);

        return fragmentView;
    }

    protected void setupUIElements(View fragmentView) {
        // button 利用
        buttonUserSetting = (Button)fragmentView.findViewById(R.id.buttonUserSetting);
        buttonAppSetting = (Button)fragmentView.findViewById(R.id.ButtonAppSetting);
                //setOnClick Listeners
        buttonUserSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonUsageSetting(v);
            }
        });
        buttonAppSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonAppSetting(v);
            }
        });

        TextView textVersionFooter = (TextView) fragmentView.findViewById(R.id.versionText);
        PackageInfo packageInfo = null;
        try {
            // The footer reads only versionName and versionCode, which the lookup fills whatever
            // flags are passed.
            packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Formats the version name, the version code and the area ID, separated by spaces; %02d
        // pads the area ID to two digits, so 7 prints as 07 while 123 stays 123.
        textVersionFooter.setText(String.format("%s %s %02d", packageInfo.versionName, packageInfo.versionCode, ServerURLUtil.getAreaId(getBaseActivity())));

        // リセット(デバッグ用)
        buttonResetNewEEdb = (Button)fragmentView.findViewById(R.id.buttonResetNewEE);
        buttonResetNewEEdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // データベースを取得する
                SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(getActivity() );
                if( db == null ){
                    return;
                }
                // The four statements run in one transaction and are committed together by
                // setTransactionSuccessful followed by endTransaction. Every activity row loses
                // its uploaded value and timelinehistory is emptied. Timeline rows with recodeType
                // 0 are deleted unless KOUDOU is 3, 4 or 9, and rows with recodeType 2 and an
                // empty PHOTOARARRAY are deleted.
                db.beginTransaction();
                db.execSQL("UPDATE activity SET uploaded = null");
                db.execSQL("DELETE FROM timelinehistory");
                db.execSQL("DELETE FROM timeline WHERE recodeType = 0 AND KOUDOU <> 3 AND KOUDOU <> 4 AND KOUDOU <> 9 ");
                db.execSQL("DELETE FROM timeline WHERE recodeType = 2 AND PHOTOARARRAY = ''");
                db.setTransactionSuccessful();
                db.endTransaction();
                // After the commit, history is rebuilt from the timestamp and timezone ID of each
                // activity row; an empty table skips the loop. TimeZone.getTimeZone returns GMT
                // for an ID it does not recognise.
                Cursor cr = db.rawQuery("SELECT timestamp,timezone FROM activity" , null);
                boolean hasRow = cr.moveToFirst();
                while (hasRow) {
                    DatabaseUtilNewEE.addTimeLineHistory(getActivity(),cr.getLong(0),TimeZone.getTimeZone(cr.getString(1)));
                    hasRow = cr.moveToNext();
                }
                // Culling runs last, after the history is rebuilt; the export handler ends with
                // the same call.
                DatabaseUtilNewEE.ActivityDataCulling(getActivity(),true);
                Toast.makeText(getActivity(), "New EE Timeline Database reset.", Toast.LENGTH_LONG).show();
            }
        });
        // Hidden together with its divider, so this handler can run only if the visibility is
        // changed.
        buttonResetNewEEdb.setVisibility(View.GONE);
        fragmentView.findViewById(R.id.ButtonResetNewEEDevider).setVisibility(View.GONE);

        buttonExportNewEEdb = (Button)fragmentView.findViewById(R.id.buttonExportNewEE);
        buttonExportNewEEdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // データベースを取得する
                SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(getActivity() );
                if( db == null ){
                    return;
                }
                // Each table is written row by row to LogEx, in the order timeline, activity,
                // location; an empty table skips its loop.
                Cursor cr = db.rawQuery("SELECT * FROM timeline" , null);
                boolean hasRow = cr.moveToFirst();
                while (hasRow) {
                    putTimeline(cr);
                    hasRow = cr.moveToNext();
                }
                cr = db.rawQuery("SELECT * FROM activity" , null);
                hasRow = cr.moveToFirst();
                while (hasRow) {
                    putActivity(cr);
                    hasRow = cr.moveToNext();
                }
                cr = db.rawQuery("SELECT * FROM location" , null);
                hasRow = cr.moveToFirst();
                while (hasRow) {
                    putLocation(cr);
                    hasRow = cr.moveToNext();
                }
                // The export ends with the same culling call as the reset handler.
                DatabaseUtilNewEE.ActivityDataCulling(getActivity(),true);
                Toast.makeText(getActivity(), "New EE Timeline Database Export.", Toast.LENGTH_LONG).show();
            }
        });
        // Hidden together with its divider, the same way as the reset button.
        buttonExportNewEEdb.setVisibility(View.GONE);
        fragmentView.findViewById(R.id.ButtonExportNewEEDevider).setVisibility(View.GONE);


        /* トップ画面のタイトルを設定 */
        ((SettingsActivity)getActivity()).setTitleName(SettingsActivity.SETTING_SCREEN_TOP);
    }

// ----------------------------------------
// Event handlers
    /**
     * ON-CLICK: button1 for GO-TO page 1.
     * @param v
     */
    protected void onClickButtonUsageSetting(View v) {
        // Log this action
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                1603, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
                null, null);

        // Navigate to user setting screen
        pushDetailFragment(SettingsUserSettingFragment.class.getName(), getString(R.string.setting_menu1));
    }
    /**
     * ON-CLICK: button2 for GO-TO page 2.
     * @param v
     */
    protected void onClickButtonAppSetting(View v) {
        // Log this action
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                1608, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
                null, null);

        // Navigate to app setting screen
        pushDetailFragment(SettingsAppSettingFragment2.class.getName(), getString(R.string.setting_menu2));
    }

    /**
     * Shared method to push a detail screen.
     * @param fragmentClassName
     */
    protected void pushDetailFragment(String fragmentClassName, String breadClumbTitle) {
        // Pushes second tier fragment onto backstack
        ((SettingsActivity)getActivity()).pushDetailFragment(fragmentClassName, breadClumbTitle, false);
    }


    /**
     * Opens Application Catalog in WebViewer.
     */
    protected void openAppCatalog() {
        // Log this action
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                506, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
                null, null);

        // The catalog URL is read from a string resource and sent as the data of the intent.
        Intent intent = new Intent(getActivity(), FirstTierWebViewerActivity.class);
        intent.setData(Uri.parse(getActivity().getResources().getString(R.string.application_catalog_url)));

        // Pass logging values for Webviewer requests
        intent.putExtra("extraFunctionID", 11);
        intent.putExtra("extraScreenID", 47);
        intent.putExtra("extraDataType", 9);

        // The mode and the logging IDs travel as extras. These IDs are fixed here, not read from
        // the host activity as the list's own logging calls are.
        intent.putExtra("extraMode", "extraAppCatalog");

        startActivity(intent);
    }

// ----------------------------------------
// Abstract methods implementation
    @Override
    public boolean shouldAdjustViewScale() {
        // Returns false to the scale check in BaseFragment, which opts this list out of view
        // scaling there.
        return false;
    }

    // タイムラインのデータをログ出力
    protected void putTimeline(Cursor cr) {
        // Every column named here must be in the query result, because getColumnIndex gives -1 for
        // a missing column and reading index -1 throws. Each row becomes one tab-separated debug
        // line.
        LogEx.d("TimeLine★:id=" + cr.getInt(cr.getColumnIndex("id"))
                        + "\ttimestamp=" + cr.getString(cr.getColumnIndex("timestamp"))
                        + "timestamp2=" + cr.getString(cr.getColumnIndex("timestamp2"))
                        + "\tname=" + cr.getString(cr.getColumnIndex("name"))
                        + "\trecodeType=" + cr.getInt(cr.getColumnIndex("recodeType"))
                        + "\ttextMain=" + cr.getString(cr.getColumnIndex("textMain"))
                        + "\tphotoArArray=" + cr.getString(cr.getColumnIndex("photoArArray"))
                        + "\t wetherNum=" + cr.getInt(cr.getColumnIndex("wetherNum"))
                        + "\ttimezone=" + cr.getString(cr.getColumnIndex("timezone"))
                        + "\tduration=" +  cr.getInt(cr.getColumnIndex("duration"))
                        + "\tisTemporry=" + cr.getInt(cr.getColumnIndex("isTemporry"))
                        + "\tlatitude=" + cr.getDouble(cr.getColumnIndex("latitude"))
                        + "\tlongitude=" + cr.getDouble(cr.getColumnIndex("longitude"))
        );
    }

    // Activityデータをログ出力
    protected void putActivity(Cursor cr) {
        // Logs one activity row in this order: the five activity and confidence pairs, the time
        // fields, the position fields with their sine and cosine columns, then id.
        LogEx.d("Activity★:activity1=" + cr.getLong(cr.getColumnIndex("activity1"))
                        + "\tconfidence1=" + cr.getLong(cr.getColumnIndex("confidence1"))
                        + "\tactivity2=" + cr.getLong(cr.getColumnIndex("activity2"))
                        + "\tconfidence2=" + cr.getLong(cr.getColumnIndex("confidence2"))
                        + "\tactivity3=" + cr.getLong(cr.getColumnIndex("activity3"))
                        + "\tconfidence3=" + cr.getLong(cr.getColumnIndex("confidence3"))
                        + "\tactivity4=" + cr.getLong(cr.getColumnIndex("activity4"))
                        + "\tconfidence4=" + cr.getLong(cr.getColumnIndex("confidence4"))
                        + "\tactivity5=" + cr.getLong(cr.getColumnIndex("activity5"))
                        + "\tconfidence5=" + cr.getLong(cr.getColumnIndex("confidence5"))
                        + "\ttimestamp=" + cr.getString(cr.getColumnIndex("timestamp"))
                        + "\ttimezone=" + cr.getString(cr.getColumnIndex("timezone"))
                        + "\tcreated=" + cr.getString(cr.getColumnIndex("created"))
                        + "\taccuracy=" + cr.getDouble(cr.getColumnIndex("accuracy"))
                        + "\tlatitude=" + cr.getDouble(cr.getColumnIndex("latitude"))
                        + "\tlongitude=" + cr.getDouble(cr.getColumnIndex("longitude"))
                        + "\tspeed=" + cr.getDouble(cr.getColumnIndex("speed"))
                        + "\tsinlat=" + cr.getDouble(cr.getColumnIndex("sinlat"))
                        + "\tcoslat=" + cr.getDouble(cr.getColumnIndex("coslat"))
                        + "\tsinlng=" + cr.getDouble(cr.getColumnIndex("sinlng"))
                        + "\tcoslng=" + cr.getDouble(cr.getColumnIndex("coslng"))
                        + "\tid=" + cr.getInt(cr.getColumnIndex("id"))
        );

    }

    // Locationデータをログ出力
    protected void putLocation(Cursor cr) {
        // Reads only the cursor's current row; the caller moves the cursor to the next row.
        LogEx.d("Location★:id=" + cr.getInt(cr.getColumnIndex("id"))
                        + "\taltitude=" + cr.getDouble(cr.getColumnIndex("altitude"))
                        + "\tlatitude=" + cr.getDouble(cr.getColumnIndex("latitude"))
                        + "\tlongitude=" + cr.getDouble(cr.getColumnIndex("longitude"))
                        + "\tcourse=" + cr.getDouble(cr.getColumnIndex("course"))
                        + "\thorizontal_accuracy=" + cr.getDouble(cr.getColumnIndex("horizontal_accuracy"))
                        + "\tspeed=" + cr.getDouble(cr.getColumnIndex("speed"))
                        + "\ttimestamp=" + cr.getString(cr.getColumnIndex("timestamp"))
                        + "\ttimezone=" + cr.getString(cr.getColumnIndex("timezone"))
                        + "\tcreated=" + cr.getString(cr.getColumnIndex("created"))
                        + "\tuploaded=" + cr.getString(cr.getColumnIndex("uploaded"))
                        + "\tsinlat=" + cr.getDouble(cr.getColumnIndex("sinlat"))
                        + "\tcoslat=" + cr.getDouble(cr.getColumnIndex("coslat"))
                        + "\tsinlng=" + cr.getDouble(cr.getColumnIndex("sinlng"))
                        + "\tcoslng" + cr.getDouble(cr.getColumnIndex("coslng"))
        );

    }
}
