-- Schema of localized/<LANG>/sqlite3_user.db (attached as user_db by DatabaseUtil.getDataBase).
-- user_version 1 tells DatabaseUtil.checkUserDbVersion that foot_print is present.
CREATE TABLE foot_print (
  id INTEGER PRIMARY KEY, itemid TEXT, item_type INTEGER, foot_print_type INTEGER,
  created TEXT, directions_option_string TEXT);
CREATE TABLE topic_menu_registered (id integer not null, registered integer, unique(id));
CREATE TABLE stamp_chk (category2 text, spotitemid text, spotstampdate text, stamprallydate text);
PRAGMA user_version = 1;
