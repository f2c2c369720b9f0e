/*
 * Holds one launcher entry as a row of topic_menu plus the user's registration value, and moves it
 * between three forms: a database Cursor row (applyCursor), a JSON object (the JSON constructor or
 * applyFromJSONObject) and back to JSON (toJSONObject). The JSON reader and writer use the same
 * key names, so a toJSONObject result fed back through applyFromJSONObject restores the fields it
 * carries. The registration value is read from the cursor column user_registered but stored in
 * JSON under "registered". isDeleted has no column at all and survives only through JSON.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * トップランチャーアイテム.<br>
 * topic_menuテーブルのレコードに対応するデータクラス。
 */
public class LauncherItem {

    /**
     * Values of the registered field: LauncherItemDataUtil writes 0 or 1 from a boolean and
     * filters on 2, while its "> 0" filter matches both 1 and 2.
     */
    public static final int NOT_REGISTERED = 0;
    public static final int REGISTERED = 1;
    public static final int UPDATE = 2;

    // 内部ID
    private int id;
    // topic_menu : id

    // アプリID
    private String appid;
    // topic_menu : appid

    // アイテムID
    private String itemid;
    // topic_menu : itemid

    private String language;
    // topic_menu : language

    // グループ順
    private int groupsortid;
    // topic_menu : groupsortid

    // グループ名
    private String groupname;
    // topic_menu : groupname

    // 事前登録必須フラグ
    private int preregistration;
    // topic_menu : preregistration

    // 連番
    private int topicsortid;
    // topic_menu : topicsortid

    // ニックネーム
    private String topicname;
    // topic_menu : topicname

    // RSSURL
    private String rssurl;
    // topic_menu : rssurl

    // アイコンFILE名
    private String topicicon;
    // topic_menu : topicicon

    // ユーザ登録済みフラグ
    private int registered;

    // topic_menu : lastmodified
    private String lastmodified;

    /**
     * Not backed by a database column: applyCursor always resets it to false, so it keeps a value
     * only while items travel as JSON.
     */
    private boolean isDeleted;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppid() {
        return this.appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getItemid() {
        return this.itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getGroupsortid() {
        return this.groupsortid;
    }

    public void setGroupsortid(int groupsortid) {
        this.groupsortid = groupsortid;
    }

    public String getGroupname() {
        return this.groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public int getPreregistration() {
        return this.preregistration;
    }

    public void setPreregistration(int preregistration) {
        this.preregistration = preregistration;
    }

    public int getTopicsortid() {
        return this.topicsortid;
    }

    public void setTopicsortid(int topicsortid) {
        this.topicsortid = topicsortid;
    }

    public String getTopicname() {
        return this.topicname;
    }

    public void setTopicname(String topicname) {
        this.topicname = topicname;
    }

    public String getRssurl() {
        return this.rssurl;
    }

    public void setRssurl(String rssurl) {
        this.rssurl = rssurl;
    }

    public String getTopicicon() {
        return this.topicicon;
    }

    public void setTopicicon(String topicicon) {
        this.topicicon = topicicon;
    }

    public int getRegistered() {
        return this.registered;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public String getLastmodified() {
        return this.lastmodified;
    }

    public void setLastmodified(String lastmodified) {
        this.lastmodified = lastmodified;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public LauncherItem() {
    }

    /**
     * Fields whose keys are absent from json keep their defaults: 0 for ints, null for strings and
     * false for isDeleted.
     */
    public LauncherItem(JSONObject json) {
        this();
        this.applyFromJSONObject(json);
    }

    /**
     * Each key is read only when present, so a partial object updates just those fields and leaves
     * the rest as they were. A value of the wrong type, such as a non-numeric "id", throws
     * JSONException; fields assigned before that key keep their new values, every later key is
     * skipped, and the exception is swallowed without notice.
     */
    public void applyFromJSONObject(JSONObject json) {
        try {
            if (json.has("id")) {
                this.id = json.getInt("id");
            }
            if (json.has("appid")) {
                this.appid = json.getString("appid");
            }

            if (json.has("itemid")) {
                this.itemid = json.getString("itemid");
            }
            if (json.has("language")) {
                this.language = json.getString("language");
            }

            if (json.has("groupsortid")) {
                this.groupsortid = json.getInt("groupsortid");
            }
            if (json.has("groupname")) {
                this.groupname = json.getString("groupname");
            }
            if (json.has("preregistration")) {
                this.preregistration = json.getInt("preregistration");
            }

            if (json.has("topicsortid")) {
                this.topicsortid = json.getInt("topicsortid");
            }
            if (json.has("topicname")) {
                this.topicname = json.getString("topicname");
            }
            if (json.has("rssurl")) {
                this.rssurl = json.getString("rssurl");
            }
            if (json.has("topicicon")) {
                this.topicicon = json.getString("topicicon");
            }

            if (json.has("registered")) {
                this.registered = json.getInt("registered");
            }

            if (json.has("lastmodified")) {
                this.lastmodified = json.getString("lastmodified");
            }

            if (json.has("isDeleted")) {
                this.isDeleted = json.getBoolean("isDeleted");
            }

        } catch (JSONException e) {
            // nop
        }
    }

    /**
     * Reads the cursor's current row by column name, so the query must select every topic_menu
     * column plus a column aliased user_registered; both queries in LauncherItemDataUtil provide
     * that alias.
     */
    public void applyCursor(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.appid = cursor.getString(cursor.getColumnIndex("appid"));

        this.itemid = cursor.getString(cursor.getColumnIndex("itemid"));
        this.language = cursor.getString(cursor.getColumnIndex("language"));

        this.groupsortid = cursor.getInt(cursor.getColumnIndex("groupsortid"));
        this.groupname = cursor.getString(cursor.getColumnIndex("groupname"));

        this.preregistration = cursor.getInt(cursor.getColumnIndex("preregistration"));

        this.topicsortid = cursor.getInt(cursor.getColumnIndex("topicsortid"));
        this.topicname = cursor.getString(cursor.getColumnIndex("topicname"));
        this.rssurl = cursor.getString(cursor.getColumnIndex("rssurl"));
        this.topicicon = cursor.getString(cursor.getColumnIndex("topicicon"));

        // Comes from the LEFT OUTER JOIN, so an item with no registration row has SQL NULL here,
        // which an SQLite cursor reads as 0 (NOT_REGISTERED).
        this.registered = cursor.getInt(cursor.getColumnIndex("user_registered"));

        this.lastmodified = cursor.getString(cursor.getColumnIndex("lastmodified"));

        // The database holds only live items, so a row loaded from it is never marked deleted.
        this.isDeleted = false;
    }

    /**
     * Writes the same keys that applyFromJSONObject reads. With org.json, putting a null String
     * removes the key, so a null topicname, for example, is simply absent from the output and
     * stays null when read back.
     */
    public JSONObject toJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", this.id);
            ret.put("appid", this.appid);
            ret.put("itemid", this.itemid);
            ret.put("language", this.language);
            ret.put("groupsortid", this.groupsortid);
            ret.put("groupname", this.groupname);
            ret.put("preregistration", this.preregistration);
            ret.put("topicsortid", this.topicsortid);

            ret.put("topicname", this.topicname);
            ret.put("rssurl", this.rssurl);
            ret.put("topicicon", this.topicicon);

            ret.put("registered", this.registered);

            ret.put("lastmodified", this.lastmodified);

            ret.put("isDeleted", this.isDeleted);
        } catch (JSONException e) {
            // nop
        }
        return ret;
    }

}
