/*
 * Lets the user pick an area and hands the choice back to the calling screen. It reads the
 * currently displayed area id from the launch intent, then passes it to the view model, which
 * builds the list. The list's adapter and layout manager arrive through LiveData observers. When
 * the view model publishes a selected area, the screen logs the choice, puts its name, id and
 * coordinates into a result intent and finishes. setUp has to follow the view model's setup, and
 * onResume relies on both having run.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

class WeatherWarningSelectAreaActivity : BaseActivity() {
  private lateinit var weatherWarningSelectAreaViewModel: WeatherWarningSelectAreaViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_area)

    findViewById<TextView>(R.id.title_text_view).text = resources.getString(R.string.area_designation)

    weatherWarningSelectAreaViewModel = ViewModelProviders.of(this).get(WeatherWarningSelectAreaViewModel::class.java)
    // A missing extra gives -1, which tells the view model to fall back to the area stored in the
    // user's settings.
    weatherWarningSelectAreaViewModel.setup(this, intent.getIntExtra(WeatherWarningFragment.KEY_SELECT_AREA_DISPLAYED_WEATHER, -1))

    setUp()
  }

  override fun onResume() {
    super.onResume()
    // Runs after onCreate, so the selected id is already stored; if the adapter is not yet
    // attached to the list, the scroll does nothing.
    weatherWarningSelectAreaViewModel.scrollToSelectedArea()
  }

  fun setUp() {
    // setup has already filled the adapter and layout manager, so these observers receive them as
    // soon as the activity starts.
    weatherWarningSelectAreaViewModel.recyclerAdapter.observe(this, Observer {
      findViewById<RecyclerView>(R.id.prefectureList).adapter = it
    })

    weatherWarningSelectAreaViewModel.linearLayoutManager.observe(this, Observer {
      findViewById<RecyclerView>(R.id.prefectureList).layoutManager = it
    })

    // Each emitted area closes the screen, so one tap produces exactly one result.
    weatherWarningSelectAreaViewModel.selectedArea.observe(this, Observer {
      AppLogger.getInstance(this).log(
          this.getFunctionID(),
          this.getScreenID(),
          1503,
          1,
          this.getDataType(),
          this.getScreenID(),
          null,
          null
      )
      val data = Intent()
      data.putExtra(KEY_AREA_SELECT_NAME_WEATHER, it.name)
      data.putExtra(KEY_AREA_SELECT_ID_WEATHER, it.id)
      data.putExtra(KEY_AREA_SELECT_LAT_WEATHER, it.latitude)
      data.putExtra(KEY_AREA_SELECT_LON_WEATHER, it.longitude)
      // The caller must match this custom code of 100 rather than RESULT_OK to read the extras.
      setResult(RESULT_CODE_AREA_SELECT_WEATHER, data)
      finish()
    })

    // Listener for the close button
    findViewById<Button>(R.id.select_area_close_button).setOnClickListener {
      this.onBackPressed()
      finish()
    }
  }

  override fun getFunctionID(): Int {
    return 118
  }

  override fun getDataType(): Int {
    return 118
  }

  override fun getScreenID(): Int {
    return 1702
  }

  companion object {
    const val KEY_AREA_SELECT_NAME_WEATHER = "key_area_select_name_weather"
    const val KEY_AREA_SELECT_ID_WEATHER = "key_area_select_id_weather"
    const val KEY_AREA_SELECT_LAT_WEATHER = "key_area_select_lat_weather"
    const val KEY_AREA_SELECT_LON_WEATHER = "key_area_select_lon_weather"
    const val RESULT_CODE_AREA_SELECT_WEATHER = 100
  }
}
