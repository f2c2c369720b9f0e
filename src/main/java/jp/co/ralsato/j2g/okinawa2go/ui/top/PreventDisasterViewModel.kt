/*
 * Gives a screen read access to the user's selected area and to localized disaster-tool data,
 * fetching each value from the repositories in RepositoryLocator on every call without caching it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.app.Application
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterTabs
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

class PreventDisasterViewModel(application: Application) : BaseViewModel(application) {
    // 選択済みの地域を返す
    fun getSelectedArea(): SelectedArea {
        return RepositoryLocator.instance.getUserSettingRepository().selectedArea
    }

    /**
     * 防災ツールの数を返す
     * @param language 言語
     * @return 防災ツールの数
     */
    fun getDisasterToolCount(language: String): Int {
        // The count depends on the language passed in, and nothing is stored here between calls.
        return RepositoryLocator.instance.getLocalizationRepository().getDisasterToolCount(language)
    }

    /**
     * DisasterTabs Information
     *
     * @return [DisasterTabs]
     */
    fun getDisasterTabsInfo(): DisasterTabs? {
        // May return null, as the nullable return type allows, so callers must handle a missing
        // value.
        return RepositoryLocator.instance.getLocalizationRepository().disasterTabInfoData
    }
}
