package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;

public class RecordDataUpdateLog extends AbstractRecordData {

	/**
	 * Holds the lastmodified value from the current XML record for the lookup in execUpdateData.
	 */
	private String mLastmodified;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataUpdateLog(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "appid", "tablename", "id",
				"UpdateType", "lastmodified" };
		// Maps the XML tag UpdateType to the update_type column.
		mTagToColumns = new String[][] { { "UpdateType", "update_type" } };
		mTableName = "update_log";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #setData(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean setData(String name, String data) {

		// lastmodified is kept only when the base class accepted the value.
		boolean ret = super.setData(name, data);

		//データがセットされた時
		if (ret == true) {
			//lastmodified情報を保持
			if (name.equals("lastmodified")) {
				mLastmodified = data;
			}
		}

		return ret;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #execUpdateData(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void execUpdateData(SQLiteDatabase db) {

		//既存データの検索
		Cursor cursor = db.rawQuery(
				"SELECT id FROM " + mTableName + " WHERE itemid=? and lastmodified=?",
				new String[] { String.valueOf(getItemId()), String.valueOf(mLastmodified) });

		//データを登録
		db.execSQL(getInsertSQL());

		cursor.close();
	}
}
