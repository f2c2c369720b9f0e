/*
 * Configures the tour_category table and its accepted tags; it adds no tag renaming, extra columns
 * or media file handling to the base class.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;

public class RecordDataTourCategory extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataTourCategory(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "appid", "language", "name",
				"sortid", "seqid", "lastmodified" };
		mTableName = "tour_category";
	}
}
