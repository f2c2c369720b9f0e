/*
 * Reads category rows from the spot_category table of the app database, each with a count of
 * searchable rows of type '1' in that category. Every function here opens the database through the
 * repository's appEnvironment and runs one parameterised raw query. It copies columns 0 to 3 into
 * ContentsListPopupData and closes the cursor before returning. A child category is a row whose
 * parentid is not '0'; children are counted over category2, and parents over category1.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData

/**
 * 指定した子カテゴリIDのカテゴリを取得する。
 * An unknown id, or the id of a top-level category, gives an entry whose itemid is null.
 */
fun specificChildCategory(childCategoryID: String, spotRepository: SpotRepositoryImpl): ContentsListPopupData {
    val data = ContentsListPopupData()
    // The count subquery counts searchable rows whose category2 equals this item, so a child with
    // no spots still comes back, with count 0.
    val sql = "SELECT itemid, name, parentid, (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid ) AS count FROM spot_category WHERE itemid = ? AND parentid != '0'"
    val cursor = DatabaseUtil.getDataBase(spotRepository.appEnvironment).rawQuery(sql, arrayOf(childCategoryID))
    // Only the first row is read; if itemid ever matched several rows, the later ones would be
    // ignored.
    if (cursor.moveToFirst()) {
        data.itemid = cursor.getString(0)
        data.name = cursor.getString(1)
        data.parentid = cursor.getString(2)
        data.count = cursor.getInt(3)
        data.displayName = data.name
    }
    cursor.close()
    return data
}

/**
 * 子カテゴリIDから親カテゴリを取得する。
 * The list holds the parent row, or is empty when categoryID is not a child category.
 */
fun parentCategoryFromChildCategory(categoryID: String, spotRepository: SpotRepositoryImpl): List<ContentsListPopupData> {
    val categories = arrayListOf<ContentsListPopupData>()
    // A self-join: child is the row for categoryID, and parent is the row whose itemid equals
    // child.parentid. The parent's count is taken over category1, not category2.
    val sql = "SELECT parent.itemid, parent.name, parent.parentid, (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = parent.itemid ) AS count FROM spot_category child INNER JOIN spot_category parent ON parent.itemid = child.parentid WHERE child.itemid = ? AND child.parentid != '0'"
    val cursor = DatabaseUtil.getDataBase(spotRepository.appEnvironment).rawQuery(sql, arrayOf(categoryID))
    // Only the first joined row is kept, so the list has at most one entry; displayName is left at
    // its default here.
    if (cursor.moveToFirst()) {
        val data = ContentsListPopupData()
        data.itemid = cursor.getString(0)
        data.name = cursor.getString(1)
        data.parentid = cursor.getString(2)
        data.count = cursor.getInt(3)
        categories.add(data)
    }
    cursor.close()
    return categories
}

/**
 * 親カテゴリの子カテゴリを取得する。
 * Same rows as getSubCategoriesAsync, without the leading label entry and without caching.
 */
fun simpleSubCategories(parentId: String, spotRepository: SpotRepositoryImpl): List<ContentsListPopupData> {
    val categories = arrayListOf<ContentsListPopupData>()
    // Lists only children that have at least one type-'1' searchable row, ordered by sortid. The
    // count subquery appears twice, once as the column and once as the filter.
    val sql = "SELECT itemid, name, parentId, (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = ? AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid ) > 0 ORDER BY sortid"
    val cursor = DatabaseUtil.getDataBase(spotRepository.appEnvironment).rawQuery(sql, arrayOf(parentId))
    // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
    // skipped and an empty list is returned.
    cursor.moveToFirst()
    while (!cursor.isAfterLast) {
        val data = ContentsListPopupData()
        data.itemid = cursor.getString(0)
        data.name = cursor.getString(1)
        data.parentid = cursor.getString(2)
        data.count = cursor.getInt(3)
        data.displayName = data.name
        categories.add(data)
        cursor.moveToNext()
    }
    cursor.close()
    return categories
}
