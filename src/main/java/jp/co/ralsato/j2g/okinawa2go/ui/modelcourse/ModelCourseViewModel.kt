/*
 * Holds the current model course as LiveData, loaded by id through the model course repository
 * found via RepositoryLocator.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

/**
 * モデルコースのデータを管理する
 */

class ModelCourseViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Only this class writes the course; observers see it through the read-only modelCourseData.
     */
    private val _modelCourseData = MutableLiveData<ModelCourseData>()
    val modelCourseData: LiveData<ModelCourseData> = _modelCourseData

    fun loadModelCourseData(modelCourseId: String) {
        // A null result leaves the value unchanged, so observers keep the previous course and get
        // no update; setting value must happen on the main thread.
        RepositoryLocator.getInstance().modelCourseRepository.getModelCourseData(modelCourseId)?.let {
            _modelCourseData.value = it
        }
    }
}
