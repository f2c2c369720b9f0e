/*
 * An empty subclass of BaseFragment that declares no members of its own.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;

public class WifiBaseFragment extends BaseFragment {

}
