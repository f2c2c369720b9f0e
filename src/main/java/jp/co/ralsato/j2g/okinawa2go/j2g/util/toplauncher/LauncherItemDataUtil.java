/*
 * Gives static access to launcher items: it queries topic_menu joined with
 * user_db.topic_menu_registered, turns item lists into JSON strings and back, stores that JSON in
 * the default SharedPreferences, and inserts or updates per-item registration values. The
 * getLauncherItemList overloads all end in the four-flag version, which every list read shares.
 * The preference key includes the current language code, so a list saved under one language is not
 * found after the code changes. getLauncherItem uses the same join as the list query but returns a
 * single row or null.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * LauncherItemデータアクセス支援ユーティリティクラス.
 */
public class LauncherItemDataUtil {

    /**
     * ランチャーアイテムリスト取得<br>
     * 事前登録必須フラグによって絞り込みをする。
     * @param context コンテキスト
     * @param isOnlyMandatory 事前登録必須のみに絞り込むか
     * @return ランチャーアイテムリスト
     * <br>
     */
    public static List<LauncherItem> getLauncherItemList(Context context, boolean isOnlyMandatory) {
        // Applies no registration filter.
        return getLauncherItemList(context, isOnlyMandatory, false);
    }

    /**
     * ランチャーアイテムリスト取得<br>
     * 事前登録必須フラグ、ユーザ登録済みフラグによって絞り込みをする。
     * @param context コンテキスト
     * @param isOnlyMandatory 事前登録必須フラグを使うか
     * @param registeredOnly ユーザ登録済みフラグを使うか
     * @return ランチャーアイテムリスト
     * <br>
     */
    public static List<LauncherItem> getLauncherItemList(Context context, boolean isOnlyMandatory,
                                                         boolean registeredOnly) {
        // Applies no update-only filter.
        return getLauncherItemList(context, isOnlyMandatory, registeredOnly, false);
    }

    /**
     * ランチャーアイテムリスト取得<br>
     * 事前登録必須フラグ、ユーザ登録済みフラグ、更新フラグによって絞り込みをする。
     * @param context コンテキスト
     * @param isOnlyMandatory 事前登録必須フラグを使うか
     * @param registeredOnly ユーザ登録済みフラグを使うか
     * @param updateOnly 更新ありのみに絞り込むか
     * @return ランチャーアイテムリスト
     * <br>
     */
    public static List<LauncherItem> getLauncherItemList(Context context, boolean isOnlyMandatory,
                                                         boolean registeredOnly, boolean updateOnly) {
        // Builds one SELECT whose optional WHERE clauses are joined with AND, then turns each row
        // into a LauncherItem through applyCursor.
        List<LauncherItem> ret = new ArrayList<LauncherItem>();

        AppEnvironment appEnv = new AppEnvironment(context);
        SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

        StringBuilder query = new StringBuilder();
        query.append(" SELECT ");
        query.append("topic_menu.* ");
        // applyCursor reads the registration value from this alias, not from a topic_menu column.
        query.append(",user_db.topic_menu_registered.registered AS user_registered");
        query.append(" FROM topic_menu");
        // An outer join keeps items that have no registration row; their user_registered is NULL.
        query.append(" LEFT OUTER JOIN user_db");
        query.append(".topic_menu_registered");
        query.append(" ON (user_db.topic_menu_registered.id = topic_menu.itemid)");

        // 条件
        if (isOnlyMandatory || registeredOnly || updateOnly) {

            StringBuilder wheres = new StringBuilder();

            // 事前登録必須のみの場合
            if (isOnlyMandatory) {
                wheres.append(" topic_menu.preregistration > 0 ");
            }

            // registeredOnly takes precedence: if both it and updateOnly are true, only "> 0" is
            // applied. For example, isOnlyMandatory plus updateOnly gives "WHERE
            // topic_menu.preregistration > 0 AND user_registered = 2". Rows with a NULL
            // user_registered fail either comparison and are left out.
            if (registeredOnly) {
                // ユーザ登録のみの場合
                if (wheres.length() > 0) {
                    wheres.append(" AND ");
                }
                // Matches both REGISTERED (1) and UPDATE (2).
                wheres.append(" user_registered > 0 ");
            } else if (updateOnly) {
                if (wheres.length() > 0) {
                    wheres.append(" AND ");
                }
                wheres.append(" user_registered = " + LauncherItem.UPDATE);
            }

            query.append(" WHERE " + wheres.toString());
        }

        // Sorts by group order, then group name within equal group orders, then topic order, so
        // items of one group stay together.
        query.append(" ORDER BY ");
        query.append("topic_menu.groupsortid, topic_menu.groupname, ");
        query.append("topic_menu.topicsortid ");

        Cursor c = db.rawQuery(query.toString(), null);

        // moveToFirst returns false on an empty result, so the loop does not run and an empty list
        // is returned.
        boolean isCont = c.moveToFirst();
        while (isCont) {
            LauncherItem item = new LauncherItem();
            item.applyCursor(c);
            ret.add(item);
            isCont = c.moveToNext();
        }
        c.close();

        return ret;
    }

    /**
     * LauncherItemのJSONArrayを取得.
     *
     * @param listLauncherItem LauncherItemのリスト
     * @return LauncherItemのJSONArray文字列
     */
    public static String toJSONObjectFromLauncherItemArray(List<LauncherItem> listLauncherItem) {
        JSONArray jsonArray = new JSONArray();
        for (LauncherItem item : listLauncherItem) {
            jsonArray.put(item.toJSONObject());
        }
        return jsonArray.toString();
    }

    /**
     * LauncherItem設定リストのJSON文字列を取得
     *
     * @param context アプリケーションコンテキスト
     * @param isOnlyMandatory 事前登録必須のみに絞り込むか
     * @return LauncherItem設定リストのJSON文字列
     */
    public static String getLauncherItemJSON(Context context, boolean isOnlyMandatory) {
        // Filters only by the mandatory flag; registration state is not used.
        return toJSONObjectFromLauncherItemArray(getLauncherItemList(context, isOnlyMandatory));
    }

    /**
     * LauncherItemのJSONArrayのデータからLauncherItemリストを作成.
     *
     * @param json LauncherItemのJSONArray文字列
     * @return LauncherItemのリスト
     */
    public static List<LauncherItem> toLauncherItemArrayFromJSONString(String json) {
        // Malformed input, including the empty string returned when no preference exists, yields
        // an empty list. If a later element is not an object, the items parsed before it are kept
        // and the rest are dropped.
        List<LauncherItem> ret = new ArrayList<LauncherItem>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                ret.add(new LauncherItem(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * LauncherItemリストを取得<br>
     * PreferenceのJSONデータからLauncherItemリストを作成する。
     *
     * @param context アプリケーションコンテキスト
     * @return LauncherItemのリスト
     */
    public static List<LauncherItem> toLauncherItemArrayFromPreference(Context context) {
        String json;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The "" default makes a missing preference produce an empty list.
        json = pref.getString(getLauncherItemPrefKey(context), "");
        return toLauncherItemArrayFromJSONString(json);
    }

    /**
     * LauncherItemのJSON情報をPreferenceに保存<br>
     * ランチャーアイコンの設定をPreferenceに保存する。
     *
     * @param context アプリケーションコンテキスト
     * @param listLauncherItem LauncherItemのリスト
     */
    public static void saveLauncherItemArrayToPreference(Context context,
            List<LauncherItem> listLauncherItem) {
        String json = toJSONObjectFromLauncherItemArray(listLauncherItem);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getLauncherItemPrefKey(context), json);
        // commit writes synchronously, so the data is stored before this method returns.
        editor.commit();
    }

    /**
     * LauncherItem保存用のキーを取得.
     *
     * @param context アプリケーションコンテキスト
     * @return 言語コード+サフィックス名
     */
    public static String getLauncherItemPrefKey(Context context) {
        // With a language code X, the key becomes "X_keyTopLauncherItems".
        String key = "keyTopLauncherItems";
        AppEnvironment appenv = new AppEnvironment(context);
        return appenv.getLangCode() + "_" + key;
    }

    /**
     * ユーザ登録済みフラグ更新<br>
     * @param context コンテキスト
     * @param item LauncherItem
     * @param registered オンオフ
     * <br>
     */
    public static void updateRegistered(Context context, LauncherItem item, boolean registered) {
        // Maps the boolean to REGISTERED (1) or NOT_REGISTERED (0); this overload never writes
        // UPDATE.
        updateRegistered(context, item.getItemid(), (registered ? LauncherItem.REGISTERED : LauncherItem.NOT_REGISTERED));
    }

    /**
     * ユーザ登録済みフラグ更新<br>
     * @param context コンテキスト
     * @param itemid アイテムID
     * @param registered 登録状態
     * <br>
     */
    public static void updateRegistered(Context context, String itemid, int registered) {
        // Performs an upsert: it checks whether a registration row exists for itemid, then runs an
        // UPDATE or an INSERT. Both statements place registered at parameter 1 and id at parameter
        // 2, so one set of bindings fits either.
        AppEnvironment appEnv = new AppEnvironment(context);
        SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

        // Runs only to test whether a row exists; the selected value is not used.
        Cursor c = db.rawQuery(
            "SELECT id FROM user_db.topic_menu_registered WHERE id = ?",
            new String[] {itemid});

        StringBuilder query = new StringBuilder();
        if (c.moveToFirst()) {
            query.append("UPDATE user_db.topic_menu_registered SET registered = ? WHERE id = ? ");
        } else {
            query.append("INSERT INTO user_db.topic_menu_registered(registered,id) VALUES(?,?) ");
        }
        c.close();

        // Statement compiled only after the cursor is closed; bound values are passed as
        // parameters rather than joined into the SQL.
        SQLiteStatement sqlStat = db.compileStatement(query.toString());
        sqlStat.bindLong(1, registered);
        sqlStat.bindString(2, itemid);
        sqlStat.execute();
        sqlStat.close();
    }

    /**
     * Returns the item with this itemid, with its registration value joined in, or null when no
     * topic_menu row matches. If several rows share the itemid, only the first row the cursor
     * returns is used, and the query sets no ORDER BY.
     */
    public static LauncherItem getLauncherItem(Context context, String itemid) {
        AppEnvironment appEnv = new AppEnvironment(context);
        SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

        String query =
            " SELECT topic_menu.*"
            + ",user_db.topic_menu_registered.registered AS user_registered"
            + " FROM topic_menu"
            + " LEFT OUTER JOIN user_db"
            + ".topic_menu_registered"
            + " ON (user_db.topic_menu_registered.id = topic_menu.itemid)"
            + " WHERE topic_menu.itemid = ? ";

        Cursor c = db.rawQuery(query, new String[] {itemid});

        LauncherItem ret;
        if (c.moveToFirst()) {
            ret = new LauncherItem();
            ret.applyCursor(c);
        } else {
            ret = null;
        }
        c.close();
        return ret;
    }
}
