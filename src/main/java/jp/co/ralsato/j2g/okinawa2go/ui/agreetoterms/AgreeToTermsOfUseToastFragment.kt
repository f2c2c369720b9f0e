package jp.co.ralsato.j2g.okinawa2go.ui.agreetoterms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment

/**
 * 利用規約更新トースト画面フラグメント
 *
 * Tells the user that the terms of use were updated. AgreeToTermsOfUseActivity shows it in
 * tos_toast_fragment_container and removes it again after 5 seconds.
 */
class AgreeToTermsOfUseToastFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_agree_to_terms_of_use_toast, container, false)
    }
}
