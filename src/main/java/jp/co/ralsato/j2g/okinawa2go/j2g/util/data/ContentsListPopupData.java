/*
 * One entry of a selection box, with its id, name, layer, parent id, count and selection flags;
 * isNecessaryToShowCount decides whether the count is shown.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

/**
 * 選択ボックス用データクラス
 *
 */
public class ContentsListPopupData {

    public String itemid = null;
    public String name = null;
    public int layer=0;
    public String parentid=null;
    public int count = 0;
    public boolean forRecommend = false;
    public String displayName = "";
    public boolean isSelected = false;
    public Boolean isNecessaryToShowCount() {
        // カウントを必要とする項目を告げる
        if(itemid != null && parentid != null){
            // Runs only when both ids are non-null; these ids hide the count for the group itself
            // and its children, while FREEWIFI hides it only for children.
            if (itemid.equals("GURUNAVI") || parentid.equals("GURUNAVI"))
                return false;
            if (itemid.equals("JALAN") || parentid.equals("JALAN"))
                return false;
            if (itemid.equals("SEASONINFO") || parentid.equals("SEASONINFO"))
                return false;
            if (parentid.equals("FREEWIFI"))
                return false;
        }
        return true;
    }
}
