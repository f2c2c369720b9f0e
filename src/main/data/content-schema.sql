-- Schema of the per-language content database localized/<LANG>/sqlite3.db inside
-- assets/initialData/downloaded.jar (built by tools/make_initial_data.py).
-- Tables and columns are the ones the code reads and writes: the RecordData* tag maps
-- (server XML -> table), UpdateDBData, DatabaseUtil, the repositories and StampRally.
-- searchable has NO cosLatitude/sinLatitude/cosLongitude/sinLongitude: InitializeData adds them.

CREATE TABLE spot (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, language TEXT,
  category1 TEXT, category2 TEXT, spotname TEXT, latitude REAL, longitude REAL,
  photo1 TEXT, photo2 TEXT DEFAULT '', photo3 TEXT DEFAULT '', photo4 TEXT DEFAULT '', photo5 TEXT DEFAULT '',
  spotexplain TEXT, videoname TEXT, servicemenu TEXT, postalcode TEXT,
  country_name TEXT, administrative_area_name TEXT, sub_administrative_area_name TEXT,
  locality_name TEXT, dependent_locality_name TEXT, thoroughfare_name TEXT, building_name TEXT,
  telno TEXT, label1 TEXT, label2 TEXT, label3 TEXT, site1 TEXT, site2 TEXT, site3 TEXT,
  searchkeyword TEXT, businesshour TEXT, access TEXT, cards TEXT, parking TEXT, note TEXT,
  mailaddress TEXT, telreserve TEXT, urlreserve TEXT, publishingbegin TEXT, publishingcomplete TEXT,
  snsurl TEXT, tagid TEXT, hashtag TEXT, subcolumn5 TEXT, seqid INTEGER,
  course INTEGER, gpsnotice INTEGER, radius TEXT, accuracy TEXT, gpsmessage TEXT, lastmodified TEXT);

CREATE TABLE tour (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, language TEXT, category TEXT, title TEXT,
  photo1 TEXT, photo2 TEXT, photo3 TEXT, photo4 TEXT, photo5 TEXT, tourexplain TEXT, videoname TEXT,
  servicemenu TEXT, note TEXT, companyname TEXT, telno TEXT, telreserve TEXT, mailaddress TEXT,
  hpurl TEXT, urlreserve TEXT, label1 TEXT, label2 TEXT, label3 TEXT, site1 TEXT, site2 TEXT, site3 TEXT,
  snsurl TEXT, tagid TEXT, hashtag TEXT, seqid INTEGER, subcolumn5 TEXT, lastmodified TEXT);

CREATE TABLE spot_category (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, language TEXT, parentid TEXT, name TEXT,
  sortid INTEGER, icon TEXT, seqid INTEGER, stamprallyflg TEXT, lastmodified TEXT,
  category_attribute INTEGER DEFAULT 0);

CREATE TABLE tour_category (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, language TEXT, name TEXT, sortid INTEGER,
  seqid INTEGER, lastmodified TEXT);

CREATE TABLE tag (
  id INTEGER PRIMARY KEY, itemid TEXT, tagicon TEXT, lastmodified TEXT);

CREATE TABLE modelcourse (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, seqid INTEGER, language TEXT, sortid INTEGER,
  coursename TEXT, modelcourseexplain TEXT,
  photo1 TEXT, photo2 TEXT DEFAULT '', photo3 TEXT DEFAULT '', photo4 TEXT DEFAULT '', photo5 TEXT DEFAULT '',
  mapmode TEXT, localmap_topleft_latitude REAL, localmap_topleft_longitude REAL,
  localmap_bottomright_latitude REAL, localmap_bottomright_longitude REAL, localmapphoto TEXT,
  lastmodified TEXT, stamprallyflg TEXT DEFAULT '0', stamprally_span_fr TEXT, stamprally_span_to TEXT);

CREATE TABLE modelcourse_spot (
  id INTEGER PRIMARY KEY, modelcourseitemid TEXT, spotitemid TEXT, sortid INTEGER, lastmodified TEXT);

CREATE TABLE slideshow_resource (
  id INTEGER PRIMARY KEY, appid TEXT, itemid TEXT, language TEXT, kbn INTEGER, filename TEXT,
  label TEXT, linkurl TEXT, lastmodified TEXT);

-- id equals itemid: user_db.topic_menu_registered is keyed both ways (LauncherItemDataUtil by
-- itemid, RecordDataTopicMenu by row id).
CREATE TABLE topic_menu (
  id INTEGER PRIMARY KEY, itemid TEXT, appid TEXT, language TEXT, groupname TEXT, topicname TEXT,
  topicicon TEXT, rssurl TEXT, groupsortid INTEGER, topicsortid INTEGER, preregistration INTEGER,
  lastmodified TEXT);

-- Column order matters: UpdateDBData.checkFunction reads id at 0, itemid at 2, tablename at 3,
-- value at 4.
CREATE TABLE update_log (
  id INTEGER PRIMARY KEY, appid TEXT, itemid TEXT, tablename TEXT, update_type TEXT,
  lastmodified TEXT, applied INTEGER);

CREATE TABLE latest_update_log (lastmodified TEXT);

CREATE TABLE searchable (
  id INTEGER PRIMARY KEY, searchable_type INTEGER, itemid TEXT, title TEXT,
  category1 TEXT, category2 TEXT, latitude REAL, longitude REAL, detail TEXT, photo1 TEXT,
  search_text TEXT, tagid TEXT, seqid INTEGER, lastmodified TEXT);

CREATE TABLE location (
  id INTEGER PRIMARY KEY, altitude REAL, latitude REAL, longitude REAL, course REAL,
  horizontal_accuracy REAL, speed REAL, timestamp REAL, created TEXT);
