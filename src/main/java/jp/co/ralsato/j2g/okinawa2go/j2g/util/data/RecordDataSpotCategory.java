/*
 * Maps spot category records onto the spot_category table and keeps each category's icon file in
 * the icon directory. Insert downloads the icon when one is named. Update deletes the old icon and
 * then downloads the new one, and delete removes the icon named in the existing row.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.HttpRequestUtil;

public class RecordDataSpotCategory extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataSpotCategory(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "appid", "language",
				"parentid", "name", "sortid", "icon", "seqid", "stamprallyflg", "lastmodified", "category_attribute" };
		mTableName = "spot_category";
		mGetCulumn = ",icon";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #insertContentsFile()
	 */
	@Override
	protected void insertContentsFile() {
		//リソースファイル生存確認を省略（日付が同じでも更新されるため）

		//ファイル名取得
		String filename = getNdValue("icon");

		// An empty icon name skips the download, and mIsDataUpdated is left unchanged.
		if (filename.length() > 0) {

			//ファイルを作成
			File file = new File(mEnv.getIconFilePath(filename));

			//ファイルをダウンロード
			HttpRequestUtil.getServerFile(mContext, mEnv.getServerIconURL(filename), file);

			//ダウンロードできた場合
			mIsDataUpdated = file.exists();
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile(android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor c) {
		//UPDATE時メディアファイルを削除
		deleteContentsFile(c);

		//リソースを取得
		insertContentsFile();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #deleteContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void deleteContentsFile(Cursor c) {

		//カーソルは一意なので最初のデータを取得
		c.moveToFirst();

		//ファイルを取得
		String filename = c.getString(1);

		// Column 1 is icon, the only column in mGetCulumn; only the file is deleted here, not its
		// parent directory.
		if (filename.length() > 0) {
			//ファイルを削除
			new File(mEnv.getIconFilePath(filename)).delete();
		}
	}
}
