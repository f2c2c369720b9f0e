/*
 * Holds one lodging detail record with the same fields, types and "" or 0 defaults as the
 * restaurant detail record, but as an unrelated type with no setters. It can be filled only by
 * direct assignment or by reflection such as Gson. The two classes share no base type, so a field
 * added to one must be added to the other by hand to keep them matching, and renaming a field here
 * cuts it off from favorites already stored as JSON.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import java.io.Serializable;

/**
 * じゃらん宿泊施設の詳細データ（詳細画面へ Intent で渡し、お気に入りには Gson の JSON で保存する）。
 * The fields follow the spot detail columns; text fields start as "" and coordinates are WGS84.
 */
public class JalanDetailData implements Serializable {

    public String tags = "";
    public String id = "";
    public String appid = "";
    public String itemid = "";
    public String language = "";
    public String category1 = "";
    public String category2 = "";
    public String spotname = "";
    public String spotname_sub = "";
    /**
     * The coordinates are primitives defaulting to 0 and can never be null. The text fields can
     * become null if a caller assigns null.
     */
    public double latitude = 0;
    public double longitude = 0;
    public String photo1 = "";
    public String photo2 = "";
    public String photo3 = "";
    public String photo4 = "";
    public String photo5 = "";
    public String spotexplain = "";
    public String videoname = "";
    public String servicemenu = "";
    public String postalcode = "";
    public String country_name = "";
    public String administrative_area_name = "";
    public String sub_administrative_area_name = "";
    public String locality_name = "";
    public String dependent_locality_name = "";
    public String thoroughfare_name = "";
    public String building_name = "";
    public String telno = "";
    public String label1 = "";
    public String label2 = "";
    public String label3 = "";
    public String site1 = "";
    public String site2 = "";
    public String site3 = "";
    public String searchkeyword = "";
    public String businesshour = "";
    public String access = "";
    public String cards = "";
    public String parking = "";
    public String note = "";
    public String mailaddress = "";
    public String telreserve = "";
    public String urlreserve = "";
    public String publishingbegin = "";
    public String publishingcomplete = "";
    public String snsurl = "";
    public String cssid = "";
    public String tagid = "";
    public String hashtag = "";
    public String subcolumn5 = "";
    public String seqid = "";
    public String course = "";
    public String gpsnotice = "";
    public String radius = "";
    public String accuracy = "";
    public String gpsmessage = "";
    public String lastmodified = "";
}
