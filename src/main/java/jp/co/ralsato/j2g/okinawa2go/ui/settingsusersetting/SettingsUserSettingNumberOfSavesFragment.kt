/*
 * Lets the user pick how many history entries to save, using four rows of a shared selection
 * layout. Row labels come from a string array, and the row whose index equals the stored
 * preference shows its check image. Tapping a row sends that row's index back to the target
 * fragment through onActivityResult with request code 200, then pops this fragment off the back
 * stack. The caller must therefore be set as target before this fragment is shown.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment

class SettingsUserSettingNumberOfSavesFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_settings_user_setting_select, container, false)
        setupUIElements(view)
        return view
    }

    /**
     * UI初期化
     */
    protected fun setupUIElements(fragmentView: View)
    {
        // 各部品を取得
        val select_views: List<FrameLayout> = listOf<FrameLayout>(

            fragmentView.findViewById<FrameLayout>(R.id.select_item_1),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_2),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_3),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_4)
        )

        // The shared layout has five rows but only four choices exist here, so the fifth is hidden
        // while still keeping its space.
        fragmentView.findViewById<FrameLayout>(R.id.select_item_5).visibility =  View.INVISIBLE

        // Entry i labels row i, so this array needs at least four entries.
        val savesNumberArray: Array<out String> = resources.getStringArray(R.array.array_app_setting_save_history)
        val sharedPreferences: SharedPreferences = getPrefs()

        for (i in 0 .. select_views.size - 1) {
            select_views[i].findViewById<TextView>(R.id.select_item_textview).text = savesNumberArray[i]
            select_views.get(i).findViewById<Button>(R.id.select_item_button).setOnClickListener(
                 View.OnClickListener { view -> onItemClick(view, i, savesNumberArray[i]) }
            )

            // The stored value is a row index, not a count; with no saved value the default 1
            // marks the second row.
            if (i == sharedPreferences.getInt(
                    "keyAppSettingSaveHistory",
                    1
                )
            ) {
                select_views[i].findViewById<ImageView>(R.id.select_item_imageview).visibility = View.VISIBLE
            }
        }
    }


    /**
     * クリックイベント
     */
    private fun onItemClick(view: View?, position: Int, positionName: String) {

        val targetFragment = targetFragment
        val intent = Intent()
        intent.putExtra(
            "keySelectNumberOfSaves",
            position
        )
        // The result is passed by a direct call; with no target fragment the choice is dropped,
        // but the screen still closes.
        targetFragment?.onActivityResult(
            200,
            Activity.RESULT_OK,
            intent
        )
        fragmentManager?.popBackStack()

    }
}
