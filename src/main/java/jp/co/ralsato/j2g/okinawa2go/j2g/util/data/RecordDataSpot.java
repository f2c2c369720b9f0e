/*
 * Maps spot records onto the spot table, renaming address, location and reservation tags to their
 * columns. It stores no media files itself. On update or delete it removes the files named in the
 * existing row: up to five photos, a thumbnail of the first photo and a video. It also removes the
 * stamp rally stamp image, which is keyed by the spot's item id.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;

/**
 * スポットテーブル処理クラス
 *
 */
public class RecordDataSpot extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataSpot(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "appid", "id", "language",
				"category1", "category2", "spotname", "gps_latitude",
				"gps_longitude", "photo1", "photo2", "photo3", "photo4",
				"photo5", "spotexplain", "videoname", "servicemenu",
				"postalcode", "CountryName", "AdministrativeAreaName",
				"SubAdministrativeAreaName", "LocalityName",
				"DependentLocalityName", "ThoroughfareName", "BuildingName",
				"telno", "label1", "label2", "label3", "site1", "site2",
				"site3", "searchkeyword", "business_hour", "access", "cards",
				"parking", "note", "mailaddress", "tel_reserve",
				"url_reserve", "publishing_begin", "publishing_complete",
				"snsurl", "tagid", "hashtag", "subcolumn5", "seqid",
				"course", "gpsnotice", "radius", "accuracy", "gpsmessage", "lastmodified" };
		// Each pair renames a tag to its column, for example gps_latitude is stored in latitude.
		mTagToColumns = new String[][] {
				{ "gps_latitude", "latitude" },
				{ "gps_longitude", "longitude" },
				{ "CountryName", "country_name" },
				{ "AdministrativeAreaName", "administrative_area_name" },
				{ "SubAdministrativeAreaName", "sub_administrative_area_name" },
				{ "LocalityName", "locality_name" },
				{ "DependentLocalityName", "dependent_locality_name" },
				{ "ThoroughfareName", "thoroughfare_name" },
				{ "BuildingName", "building_name" },
				{ "business_hour", "businesshour" },
				{ "tel_reserve", "telreserve" }, { "url_reserve", "urlreserve" },
				{ "publishing_begin", "publishingbegin" },
				{ "publishing_complete", "publishingcomplete" } };
		mTableName = "spot";
		// Cursor positions 1 to 7 follow this list: photo1 to photo5, then videoname, then itemid,
		// which deleteContentsFile reads by index.
		mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,videoname,itemid";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor c) {
		// 新規登録時ファイル保存なし
		// UPDATE時メディアファイル削除
		deleteContentsFile(c);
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

		// カーソルは一意なので最初のデータを取得
		c.moveToFirst();

		// 各写真ファイルを削除
		int columncnt = 6;
		String delfilename = "";
		File deletefile;
		// Indices 1 to 5 are photo1 to photo5; an empty name skips that slot.
		for (int index = 1; index < columncnt; index++) {

			// 既存ファイル名取得
			delfilename = c.getString(index);

			if (delfilename.length() > 0) {
				// ファイル名から削除用ファイルオブジェクトを作成
				deletefile = new File(mEnv.getImageFilePath(delfilename));
				// 写真ファイル削除
				deletefile.delete();
				// 空ディレクトリのため親ディレクトリ削除
				deletefile.getParentFile().delete();

				// サムネイルを削除（1枚目のみ）
				if (index == 1) {
					// Only the first photo has a thumbnail, so a thumbnail path is built only when
					// index is 1.
					deletefile = new File(mEnv.getThumbnailFilePath(delfilename));
					// 写真ファイル削除
					deletefile.delete();
					// 空ディレクトリのため親ディレクトリ削除
					deletefile.getParentFile().delete();
				}
			}
		}

		// Index 6 is videoname, deleted from the video directory rather than the image directory.
		delfilename = c.getString(6);
		if (delfilename.length() > 0) {
			// ファイル名から削除用ファイルオブジェクトを作成
			deletefile = new File(mEnv.getVideoFilePath(delfilename));
			// ビデオファイル削除
			deletefile.delete();
			// 空ディレクトリのため親ディレクトリ削除
			deletefile.getParentFile().delete();
		}

		// スタンプラリースタンプ画像削除
		String spotItemId = c.getString(7);
		// The stamp image is looked up by the spot's item id from column 7, not by a file name,
		// and this call is made whether or not any photo or video names were set.
		StampRally.Companion.deleteStampRallyStamp(mEnv, spotItemId);
	}
}
