/*
 * Maps topic menu records onto the topic_menu table and mirrors each one into
 * user_db.topic_menu_registered. Insert builds its own INSERT with literal values. It then sets
 * the registration flag to 1 when an item with the same itemid is already in the launcher settings
 * kept in preferences. Deleting removes only that registration row, which is found through
 * topic_menu by item id.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil;

public class RecordDataTopicMenu extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataTopicMenu(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "appid", "language", "group",
				"topicname", "topicicon", "rssurl", "groupsortid",
				"topicsortid", "defaultflg", "lastmodified" };

		mTagToColumns = new String[][] {
				{ "group", "groupname" },
				{ "defaultflg", "preregistration" } };

		mTableName = "topic_menu";
		mGetCulumn = ",topicicon";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #getInsertSQL()
	 */
	@Override
	protected String getInsertSQL() {

		//値設定用文字列
		String col = "";
		// Both strings end with a trailing comma that substring drops; with empty mData,
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		String val = "";

		//mapから値設定SQL文を作成
		for (String keyname : mData.keySet()) {
			col += keyname + ",";
			// Single quotes are doubled for SQL string literals, so O'Hara becomes 'O''Hara'; col
			// and val are built in the same loop, so their orders match.
			val += "'" + mData.get(keyname).replaceAll("'", "''") + "',";
		}

		//SQL文を作成
		return StringUtil.format("INSERT INTO %s(%s) VALUES(%s)", mTableName, col.substring(0, col.length() - 1), val.substring(0, val.length() - 1));
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #insertDBData(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected void insertDBData(SQLiteDatabase db) {

		//キャッシュテーブル登録
		db.execSQL(getInsertSQL());

		//レジ情報テーブル登録
		//ランチャー設定に登録されているか調べる
		int registered = 0;
		for (LauncherItem launcherItem : LauncherItemDataUtil.toLauncherItemArrayFromPreference(mContext)) {
			if (launcherItem.getItemid().equals(mData.get("itemid"))) {
				registered = 1;
				break;
			}
		}
		// When the item is not registered, the registered column is left out so its table default
		// applies; the subselect finds the topic_menu row inserted above, so the cache insert must
		// come first.
		String sql = registered == 0 ?
				"INSERT INTO user_db.topic_menu_registered(id) VALUES((SELECT id FROM topic_menu WHERE itemid = ?))" :
				String.format("INSERT INTO user_db.topic_menu_registered(id,registered) VALUES((SELECT id FROM topic_menu WHERE itemid = ?),%s)",
						registered);
		db.execSQL(sql, new Object[] { mData.get("itemid") });
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #execDeleteData(android.database.sqlite.SQLiteDatabase, java.lang.String)
	 */
	@Override
	public void execDeleteData(SQLiteDatabase db, String itemId) {

		//レジー情報があれば削除
		SQLiteStatement statement = db
				.compileStatement(" DELETE FROM user_db.topic_menu_registered WHERE "
						+ "user_db.topic_menu_registered.id = "
						+ "(SELECT id FROM " + mTableName + " WHERE itemid = ?)"
						+ " ");
		// The statement is closed in finally even if execute throws.
		try {
			statement.bindString(1, itemId);
			statement.execute();
		} finally {
			statement.close();
		}
	}
}
