/*
 * Lets the user choose the app language from a shared five-row selection layout. Rows are labelled
 * from the language display-name array. The row matching the stored language index, or else the
 * current locale's index, gets a check image. A tap returns the row index to the target fragment
 * through onActivityResult with request code 100 and pops the back stack. Setup also casts the
 * host activity to SettingsActivity to set the title, so this fragment only works inside that
 * activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting

import android.app.Activity
import android.content.Context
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
import jp.co.ralsato.j2g.okinawa2go.ApplicationShare
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment

/**
 * 言語選択のフラグメント
 */
class SettingsUserSettngLanguageFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_settings_user_setting_select, container, false)
        setupUIElements(view)
        return view
    }

    private fun setupUIElements(fragmentView: View)
    {
        // 各部品を取得
        val select_views: List<FrameLayout> = listOf<FrameLayout>(
            fragmentView.findViewById<FrameLayout>(R.id.select_item_1),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_2),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_3),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_4),
            fragmentView.findViewById<FrameLayout>(R.id.select_item_5)
        )

        val language_names: Array<out String> = resources.getStringArray(R.array.language_list_displayname)
        val sharedPreferences: SharedPreferences = getPrefs()
        // Each language name in the display-name array is bound, in order, to the row with the
        // same index.
        for (i in 0 .. language_names.size - 1) {
            select_views[i].findViewById<TextView>(R.id.select_item_textview).text = language_names[i]

            select_views.get(i).findViewById<Button>(R.id.select_item_button).setOnClickListener {
                    view -> onItemClick(view, i)
            }

            // The fallback getLanguageConfigInit is evaluated on every iteration, even when a
            // language is already stored.
            if (i == sharedPreferences.getInt("keyAppSettingAppLanguage", getLanguageConfigInit())) {
                select_views[i].findViewById<ImageView>(R.id.select_item_imageview).visibility = View.VISIBLE
            }
        }

        (activity as SettingsActivity).setTitleName(SettingsActivity.SETTING_SCREEN_LAN)
    }

    private fun onItemClick(view: View?, selectedLanguageNumber: Int) {
        val targetFragment = targetFragment
        val intent = Intent()
        intent.putExtra(
            "keySelectLanguageNumber",
            selectedLanguageNumber
        )
        // The selected index travels under keySelectLanguageNumber; nothing is written to
        // preferences here, so saving is left to the receiving fragment.
        targetFragment?.onActivityResult(
            100,
            Activity.RESULT_OK,
            intent
        )
        fragmentManager?.popBackStack()
    }

    /**
     * Finds the position of the preference locale in the application's locale list by equality.
     * For example, if that list holds three locales and the second matches, it returns 1; with no
     * match it returns the application's default index.
     */
    private fun getLanguageConfigInit(): Int {
        // アプリケーションから言語を取得する。
        val application = requireActivity().applicationContext as ApplicationShare

        // 言語取得
        val langConfig = InAppLocaleUtil.getLocaleFromPreference(
            activity as Context?
        )

        // コンフィグの一覧から現在の言語を判別する
        for (i in 0 .. application.mLangListAndroidLocale.size - 1) {
            if (application.mLangListAndroidLocale.get(i) == langConfig) {
                // 合致した
                return i
            }
        }

        // なんかイレギュラー。デフォルト値を返す。
        return application.mDefaltLocaleIndex
    }
}
