package jp.co.ralsato.j2g.okinawa2go.j2g.util;

/**
 * アプリ共通の定数
 */
public class Const {

    /**
     * Function switches the server can turn on and off. Each is an item id of the update log's
     * "function" table, stored by UpdateDBData under the same name in the default preferences
     * ("0" when the server sends no entry for it).
     */
    public static final String[] FUNCTION_LIST = {
            "app_function_emergency",
            "app_function_eventinfo",
            "app_function_list_gurunavi",
            "app_function_list_jalan",
            "app_function_list_free_wifi_passport",
    };
}
