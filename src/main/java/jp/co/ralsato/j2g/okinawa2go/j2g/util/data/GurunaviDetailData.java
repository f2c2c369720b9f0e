/*
 * Holds one shop's detail record as public mutable fields, each with a setter that stores its
 * argument unchanged, so callers can fill it by direct assignment or through the setters. Nothing
 * is checked or converted: text stays text even where it holds numbers, and the two coordinates
 * are plain doubles. Instances travel by Java serialization and by Gson, and both depend on the
 * field names and types exactly as declared.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import java.io.Serializable;

/**
 * ぐるなび店舗の詳細データ（詳細画面へ Intent で渡し、お気に入りには Gson の JSON で保存する）。
 * The fields follow the spot detail columns; text fields start as "" and coordinates are WGS84.
 */
public class GurunaviDetailData implements Serializable {

    /**
     * Gson uses field names as JSON keys, so renaming a field here means stored favorites no
     * longer fill it. A key missing from stored JSON leaves the field at its initializer, because
     * Gson can call the class's no-argument constructor, which runs the initializers.
     */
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
     * Zero is also the value when nothing was set, so this class alone cannot tell a real 0,0
     * position from a position that was never filled in.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * The five photo slots are separate fields rather than a list. Code that walks the photos must
     * name each slot, and an unused slot holds "" unless a caller stored null in it.
     */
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
    /**
     * There are three label fields and three site fields; the class keeps no link between a label
     * and a site, and any pairing is up to the callers.
     */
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
    /**
     * The publishing begin and complete values are kept as raw text with no date parsing here, so
     * any comparison must parse them first.
     */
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
    /**
     * Radius and accuracy are strings, not numbers. Code that parses them needs a fallback for the
     * default "" and for non-numeric text.
     */
    public String radius = "";
    public String accuracy = "";
    public String gpsmessage = "";
    public String lastmodified = "";

    /**
     * Every setter in this class stores its argument as given, with no null check or trimming, so
     * passing null replaces the "" default. Gson writes fields directly by reflection, so loading
     * from JSON never goes through these setters.
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCategory1(String category1) {
        this.category1 = category1;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public void setSpotname(String spotname) {
        this.spotname = spotname;
    }

    public void setSpotname_sub(String spotname_sub) {
        this.spotname_sub = spotname_sub;
    }

    /**
     * The latitude and longitude setters take primitive doubles, so unlike the text setters they
     * cannot receive null.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public void setPhoto3(String photo3) {
        this.photo3 = photo3;
    }

    public void setPhoto4(String photo4) {
        this.photo4 = photo4;
    }

    public void setPhoto5(String photo5) {
        this.photo5 = photo5;
    }

    public void setSpotexplain(String spotexplain) {
        this.spotexplain = spotexplain;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public void setServicemenu(String servicemenu) {
        this.servicemenu = servicemenu;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setAdministrative_area_name(String administrative_area_name) {
        this.administrative_area_name = administrative_area_name;
    }

    public void setSub_administrative_area_name(String sub_administrative_area_name) {
        this.sub_administrative_area_name = sub_administrative_area_name;
    }

    public void setLocality_name(String locality_name) {
        this.locality_name = locality_name;
    }

    public void setDependent_locality_name(String dependent_locality_name) {
        this.dependent_locality_name = dependent_locality_name;
    }

    public void setThoroughfare_name(String thoroughfare_name) {
        this.thoroughfare_name = thoroughfare_name;
    }

    public void setBuilding_name(String building_name) {
        this.building_name = building_name;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public void setSite1(String site1) {
        this.site1 = site1;
    }

    public void setSite2(String site2) {
        this.site2 = site2;
    }

    public void setSite3(String site3) {
        this.site3 = site3;
    }

    public void setSearchkeyword(String searchkeyword) {
        this.searchkeyword = searchkeyword;
    }

    public void setBusinesshour(String businesshour) {
        this.businesshour = businesshour;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setCards(String cards) {
        this.cards = cards;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public void setTelreserve(String telreserve) {
        this.telreserve = telreserve;
    }

    public void setUrlreserve(String urlreserve) {
        this.urlreserve = urlreserve;
    }

    public void setPublishingbegin(String publishingbegin) {
        this.publishingbegin = publishingbegin;
    }

    public void setPublishingcomplete(String publishingcomplete) {
        this.publishingcomplete = publishingcomplete;
    }

    public void setSnsurl(String snsurl) {
        this.snsurl = snsurl;
    }

    public void setCssid(String cssid) {
        this.cssid = cssid;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public void setSubcolumn5(String subcolumn5) {
        this.subcolumn5 = subcolumn5;
    }

    public void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setGpsnotice(String gpsnotice) {
        this.gpsnotice = gpsnotice;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setGpsmessage(String gpsmessage) {
        this.gpsmessage = gpsmessage;
    }

    public void setLastmodified(String lastmodified) {
        this.lastmodified = lastmodified;
    }
}
