/*
 * Runs the location fetch as periodic WorkManager work. schedule enqueues one unique request named
 * by TAG. Each run calls LocationRepository.getLocation on the IO dispatcher. The constructor
 * takes a repository, so WorkManager needs a custom WorkerFactory that supplies one.
 */
package jp.co.ralsato.j2g.okinawa2go.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class UpdateLocationWorker (val context:Context, params:WorkerParameters, private val locationRepository:LocationRepository) :
    CoroutineWorker(context, params) {

    override suspend fun doWork():Result = withContext(Dispatchers.IO) {
            try {
                locationRepository.getLocation()

                // Success only means the request started; a missing location or a failed save does
                // not change it.
                Result.success()
            } catch (e: Exception) {

                Result.failure()
            }

    }

    companion object {
        private const val TAG = "UpdateLocationWorker"
        /**
         * 15 minutes is WorkManager's minimum periodic interval.
         */
        private const val DEFAULT_MIN_INTERVAL = 15L // min interval of 15 minutes
        @JvmStatic
        fun schedule(context:Context) {
                val request = PeriodicWorkRequest.Builder(
                    UpdateLocationWorker::class.java,
                    DEFAULT_MIN_INTERVAL,
                    TimeUnit.MINUTES
                ).addTag(TAG).build()
                // REPLACE cancels any already scheduled run under this name, so repeated calls
                // keep a single schedule.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                        TAG, ExistingPeriodicWorkPolicy.REPLACE, request
                    )
        }
    }
}
