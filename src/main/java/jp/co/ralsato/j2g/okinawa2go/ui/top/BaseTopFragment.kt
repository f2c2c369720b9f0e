package jp.co.ralsato.j2g.okinawa2go.ui.top

import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment

/**
 * ログ出力用に各Fragmentが継承する基底Fragment
 */
open class BaseTopFragment : BaseFragment() {
    /**
     * get FunctionID
     * @return FunctionID
     */
    open fun getFunctionID(): Int {
        // -1 marks a screen that sets no ID. Subclasses override all three getters for their log
        // calls.
        return -1
    }

    /**
     * get DataType
     * @return DataType
     */
    open fun getDataType(): Int {
        return -1
    }
    /**
     * get ScreenID
     * @return ScreenID
     */
    open fun getScreenID(): Int {
        return -1
    }
}
