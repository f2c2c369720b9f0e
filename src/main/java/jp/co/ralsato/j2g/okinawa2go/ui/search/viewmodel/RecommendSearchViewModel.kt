/*
 * Builds a one-group list for recommendations: one fixed parent whose children are the tour
 * categories. It then syncs the condition's items unchanged. runBlocking holds the calling thread
 * until the tour categories arrive, so the adapter is set before setup returns.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter

import kotlinx.coroutines.runBlocking

class RecommendSearchViewModel(application: Application): BaseSearchViewModel(application){

    override fun setup(searchCondition: SearchCondition) {
        _searchItems.value = ArrayList()

        runBlocking {
            // Only one parent exists, so the single list in allSubCategories becomes its children
            // by position.
            val recommendParent = listOf(ContentsListPopupData().apply {
                this.name = "おすすめ"
                this.displayName = name
                // The parent is created already selected and flagged for recommendations.
                this.isSelected = true
                this.forRecommend = true
            })
            val allSubCategories = listOf(RepositoryLocator.getInstance().spotRepository.getTourCategoriesAsync().await().toList())

            SearchExpandableListAdapter(getApplication<Application>(), recommendParent, allSubCategories).run {
                _searchExpandableListAdapter.value = this
            }
            addTagsAndSync(searchCondition.searchItems)
        }
    }
}
