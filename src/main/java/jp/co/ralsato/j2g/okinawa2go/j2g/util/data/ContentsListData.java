/*
 * One row of the contents list screen, as a public mutable record. kind tells whether the row is a
 * spot, a heading, a location-lookup row or a recommendation; the other fields carry display text,
 * position, event dates, stamp counts, categories and optional detail objects. Both constructors
 * give the same defaults except for kind and title. Equality compares itemId only.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import java.util.List;

/**
 * コンテンツ一覧画面のデータ用クラス
 *
 */
public class ContentsListData {

    // リスト表示項目
    public int kind;                    ///< 種別
    /**
     * Allowed values of kind; the no-argument constructor picks KIND_SPOT.
     */
    public static final int KIND_SPOT = 0;      ///< 地点情報
    public static final int KIND_HEADING = 1;   ///< 見出し
    public static final int KIND_GEODECODE = 2; ///< 位置情報取得
    public static final int KIND_RECOMMEND = 3; ///< おすすめ

    public String itemId;               ///< アイテムID（SearchableSuggestionID）
    public int searchableType;          ///< 本アプリでの種別
    public String title;                ///< タイトル
    public String address;              ///< 住所
    public String detail;               ///< 詳細
    public String lastModified;         ///< 最終更新日時
    public double latitude;             ///< 緯度
    public double longitude;            ///< 経度
    public double distcos;              ///< 距離
    public String photo1;               ///< サムネイル番号
    public String tags;                 ///< タグ情報
    public String searchableId;         ///< SearchableId
    public String fromDate;             ///< イベント開始日時
    public String toDate;               ///< イベント終了日時
    public int totalStamp;              ///< 取得可能スタンプ数
    public int checkedStamp;            ///< チェック済みのスタンプ数
    public List <String> eventDate;     ///< イベント期日
    public String showDetailDate;       ///< イベント開催期間
    public int stamprallyDesignType;    ///< 紙台紙の種別
    public String categoryName;         ///< カテゴリ名
    public String category1;            ///< カテゴリ1
    public String category2;            ///< カテゴリ2
    public String icon;                 ///< アイコン
    public String searchText;           ///< 画面表示用テキスト
    public String likeSearchText;       ///< 画面表示用テキスト
    public GurunaviDetailData gurunaviDetailData;   ///< ぐるなび用詳細データ
    public JalanDetailData jalanDetailData;         ///< じゃらん用詳細データ

    // コンストラクタ
    public ContentsListData() {
        // Strings start null except categoryName, which starts as "". checkedStamp, showDetailDate
        // and stamprallyDesignType are not set here and keep the Java defaults 0, null and 0.
        kind = KIND_SPOT;
        itemId = null;
        searchableType = 0;
        title = null;
        address = null;
        detail = null;
        lastModified = null;
        latitude = 0;
        longitude = 0;
        distcos = 0;
        photo1 = null;
        tags = null;
        searchableId = null;
        fromDate = null;
        toDate = null;
        totalStamp = 0;
        eventDate = null;
        categoryName ="";
        gurunaviDetailData = null;
        jalanDetailData = null;
        category1 = null;
        category2 = null;
        icon = null;
        searchText = null;
        likeSearchText = null;
    }
    /**
     * Sets kind and title from the arguments and leaves every other field as the no-argument
     * constructor does.
     */
    public ContentsListData(int _kind, String _title) {
        itemId = null;
        searchableType = 0;
        address = null;
        detail = null;
        lastModified = null;
        latitude = 0;
        longitude = 0;
        distcos = 0;
        photo1 = null;
        tags = null;
        searchableId = null;
        fromDate = null;
        toDate = null;
        totalStamp = 0;
        eventDate = null;
        categoryName = "";
        gurunaviDetailData = null;
        jalanDetailData = null;
        category1 = null;
        category2 = null;
        icon = null;
        searchText = null;
        likeSearchText = null;
        kind = _kind;
        title = _title;
    }
    // 同値の判断
    @Override
    public boolean equals(Object obj) {

        // Two rows with the same itemId count as equal whatever their other fields, so
        // List.contains and indexOf match them. obj must be a non-null ContentsListData and this
        // itemId non-null, or the call throws.
        ContentsListData other_obj = (ContentsListData)obj;

        return itemId.equals(other_obj.itemId);
    }

}
