/*
 * Holds one record that is filled tag by tag and then written to a single SQLite table, keyed by
 * itemid. setData accepts only tags listed in mCheckTagNames, maps them to column names through
 * mTagToColumns and stores them in mData; the tag "id" goes to itemid and txtId. execUpdateData
 * looks up itemid and then inserts or updates with SQL built from mData, calling file hooks that
 * do nothing here. clearData empties the values for the next item.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil;

/**
 * DB操作用のレコードデータ抽象クラス
 *
 */
public abstract class AbstractRecordData {

    protected String mTableName;        ///< テーブル名
    /**
     * Inserted right after "id" in the SELECT, so it must be empty or start with a comma:
     * ",photo1" gives "SELECT id,photo1 FROM ...".
     */
    protected String mGetCulumn;        ///< 検索時にidと合わせて取得するカラム
    /**
     * Each row is a {tag, column} pair; only indexes 0 and 1 are read.
     */
    protected String[][] mTagToColumns; ///< タグ→カラム名変換マップ
    /**
     * Has no default in this class and must be set before setData, or the loop there throws
     * NullPointerException.
     */
    protected String[] mCheckTagNames;  ///< 受け取ったタグの種類のチェック用
    /**
     * "0" means no id has been set since construction or clearData.
     */
    protected String txtId;             ///< ID
    protected HashMap<String, String> mData = new HashMap<String, String>();    ///< 取得データの項目・値
    /**
     * Set true in execUpdateData and never reset in this class.
     */
    protected boolean mIsDataUpdated;   ///< データが追加・更新されたか

    protected AppEnvironment mEnv;      ///< 環境設定クラス
    protected Context mContext;

    /**
     *  コンストラクタ
     *
     */
    public AbstractRecordData(Context context, AppEnvironment env) {
        mTableName = "";
        mGetCulumn = "";
        mEnv = env;
        mContext = context;
        txtId = "0";
        mTagToColumns = new String[0][];
        mIsDataUpdated = false;
    }

    /**
     * データのセット
     * @param tagName タグ名
     * @param value   値
     */
    public boolean setData(String tagName, String value) {

        // 処理対象のタグの種類
        boolean isDataAssigned = false;
        // Exact, case-sensitive match against each allowed tag.
        for (int i = 0; i < mCheckTagNames.length; ++i) {
            if (tagName.equals(mCheckTagNames[i])) {
                isDataAssigned = true;
                break;
            }
        }
        // Unknown tags are dropped and false is returned, leaving mData unchanged.
        if (isDataAssigned != true) {
            return isDataAssigned;
        }

        // id以外
        if (tagName.equals("id") != true) {

            // タグ名をDBカラム名に変換
            for (int i = 0; i < mTagToColumns.length; ++i) {
                // The first matching pair wins; a tag with no pair is stored under its own name.
                if (tagName.equals(mTagToColumns[i][0])) {
                    tagName = mTagToColumns[i][1];
                    break;
                }
            }

            // データのセット
            mData.put(tagName, value);

        } else {                   // idの場合　→　itemidにセット

            // "id" is stored under the column itemid, not id, and kept in txtId for the WHERE
            // clauses.
            txtId = value;
            mData.put("itemid", value);
        }

        return isDataAssigned;
    }

    /**
     * データクリア
     */
    public void clearData() {

        // Table name and mapping tables stay as they are; only values are dropped.
        txtId = "0";
        mData.clear();
    }

    /**
     * データが追加・更新されたか
     * @return True:追加・更新あり / False:追加・更新なし
     */
    public boolean getDateUpdated() {

        return mIsDataUpdated;
    }

    /**
     * ID
     * @return ID
     */
    protected String getItemId() {

        return txtId;
    }

    /**
     * タグ名の存在チェックと値の状態を確認して取得する
     * @param tagName タグ名
     * @return        タグが無い場合 : 空文字
     * 　　　　        タグがある場合 : 値の文字列
     */
    protected String getNdValue(String tagName) {

        // Returns "" both for missing keys and for keys stored with a null value.
        String value = mData.get(tagName);
        return (value == null ? "" : value);
    }

    /**
     * SQL文字列リテラル用にシングルクォートをエスケープする
     * @param value 値
     * @return      エスケープ済みの値
     */
    private static String escapeQuote(String value) {

        // String.valueOf turns null into the text "null", and each quote is doubled, so O'Neil
        // becomes O''Neil and can sit inside '...'.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 新規データの登録・更新
     *
     * @param db SQLiteDatabaseクラス
     */
    public void execUpdateData(SQLiteDatabase db) {

        // The SELECT only chooses between insert and update; its cursor is handed to
        // updateContentsFile for reading the id and extra columns.
        Cursor cursor = db.rawQuery(StringUtil.format("SELECT id%s FROM %s WHERE itemid='%s'", mGetCulumn, mTableName, escapeQuote(getItemId())), null);
        // Set before the write, so it is true even if the SQL below throws.
        mIsDataUpdated = true;

        try {
            // Zero rows means a new item; if several rows share the itemid, the UPDATE's WHERE
            // changes them all.
            if (cursor.getCount() == 0) {

                // テーブルにデータがない
                insertDBData(db);
                insertContentsFile();
            } else {

                // テーブルに該当のIDでデータがある
                updateDBData(db);
                updateContentsFile(cursor);
            }
        } finally {
            // Closed after the hooks run, so updateContentsFile must not keep the cursor.
            cursor.close();
        }

        // Only the topic_menu table also updates the launcher registration for this item id.
        if (mTableName.equals("topic_menu") == true) {
            LauncherItemDataUtil.updateRegistered(mContext, getItemId(), LauncherItem.UPDATE);
        }
    }

    /**
     * 該当するデータのコンテンツファイル削除
     *
     * @param db     SQLiteDatabaseクラス
     * @param itemId 該当するコンテンツID
     */
    public void execDeleteData(SQLiteDatabase db, String itemId) {

        // Only the content-file hook runs here; this method issues no DELETE.
        Cursor cursor = db.rawQuery(StringUtil.format("SELECT id%s FROM %s WHERE itemid='%s'", mGetCulumn, mTableName, escapeQuote(itemId)), null);

        try {
            if (cursor.getCount() > 0) {
                deleteContentsFile(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * テーブルに対してデータの追加
     * @param db SQLiteDatabaseクラス
     */
    protected void insertDBData(SQLiteDatabase db) {

        db.execSQL(getInsertSQL());
    }

    /**
     * テーブルに対してデータの更新
     * @param db SQLiteDatabaseクラス
     */
    protected void updateDBData(SQLiteDatabase db) {

        db.execSQL(getUpdateSQL());
    }

    /**
     * データの登録 / 当該コンテンツIDのコンテンツファイル作成（無ければ）
     */
    protected void insertContentsFile() {
    }

    /**
     * データの更新 /　画像の差し替え（あれば）
     * @param cursor 検索結果のカーソル
     */
    protected void updateContentsFile(Cursor cursor) {
    }

    /**
     * データの削除 / 画像の削除（あれば）
     * @param cursor 検索結果のカーソル
     */
    protected void deleteContentsFile(Cursor cursor) {
    }

    /**
     * 登録SQLの取得
     * @return 登録SQL
     */
    protected String getInsertSQL() {

        // Columns and values are built in the same keySet pass, so they line up: {itemid="7",
        // name="A'B"} gives INSERT INTO t(itemid,name) VALUES('7','A''B'), in map order.
        String sqlField = "";
        String sqlValue = "";

        for (String key : mData.keySet()) {
            sqlField = sqlField + key + ",";
            // A null value in mData throws NullPointerException here.
            sqlValue = sqlValue + "'" + mData.get(key).replaceAll("'", "''") + "',";
        }

        // substring drops the trailing comma; an empty mData makes the index -1 and substring
        // throws.
        return StringUtil.format("INSERT INTO %s(%s) VALUES(%s)",
                mTableName,
                sqlField.substring(0, sqlField.length() - 1),
                sqlValue.substring(0, sqlValue.length() - 1));
    }

    /**
     * 更新SQLの取得
     * @return 更新SQL
     */
    protected String getUpdateSQL() {

        String sqlSet = "";

        for (String key : mData.keySet()) {
            // Every stored column, itemid included, is rewritten.
            sqlSet = sqlSet + key + " ='" + mData.get(key).replaceAll("'", "''") + "',";
        }

        return StringUtil.format("UPDATE %s SET %s WHERE itemid = '%s'",
                mTableName,
                sqlSet.substring(0, sqlSet.length() - 1),
                escapeQuote(txtId));
    }
}
