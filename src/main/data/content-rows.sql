-- A few invented items for the bundled content database (the same rows for every language;
-- tools/make_initial_data.py sets the language column). Pictures are served by the stub content
-- server (stubs/data/resources/...). The stub's own data set (stubs/data/j2g/) holds newer items
-- that arrive through the data update.

INSERT INTO spot_category (itemid, appid, language, parentid, name, sortid, icon, seqid, stamprallyflg, lastmodified, category_attribute) VALUES
 ('1001', 'okinawa2go', '', '0', 'Sightseeing', 1, 'http://127.0.0.1:18080/resources/1/icons/cat_sightseeing.png', 1001, '0', '2024-04-01 09:00:00', 0),
 ('1002', 'okinawa2go', '', '0', 'Food and drink', 2, 'http://127.0.0.1:18080/resources/1/icons/cat_food.png', 1002, '0', '2024-04-01 09:00:00', 0),
 ('1003', 'okinawa2go', '', '0', 'Beaches', 3, 'http://127.0.0.1:18080/resources/1/icons/cat_beach.png', 1003, '0', '2024-04-01 09:00:00', 0),
 ('1009', 'okinawa2go', '', '0', 'Stamp rally', 9, 'http://127.0.0.1:18080/resources/1/icons/cat_stamp.png', 1009, '1', '2024-04-01 09:00:00', 1),
 ('8425', 'okinawa2go', '', '0', 'Disaster prevention', 8, 'http://127.0.0.1:18080/resources/1/icons/cat_shelter.png', 8425, '0', '2024-04-01 09:00:00', 0),
 ('8426', 'okinawa2go', '', '8425', 'Evacuation shelters', 1, '', 8426, '0', '2024-04-01 09:00:00', 0),
 ('8427', 'okinawa2go', '', '8425', 'Emergency hospitals', 2, '', 8427, '0', '2024-04-01 09:00:00', 0),
 ('1101', 'okinawa2go', '', '1001', 'Castles and history', 1, '', 1101, '0', '2024-04-01 09:00:00', 0),
 ('1102', 'okinawa2go', '', '1001', 'Museums and crafts', 2, '', 1102, '0', '2024-04-01 09:00:00', 0),
 ('1201', 'okinawa2go', '', '1002', 'Okinawan food', 1, '', 1201, '0', '2024-04-01 09:00:00', 0),
 ('1202', 'okinawa2go', '', '1002', 'Cafes', 2, '', 1202, '0', '2024-04-01 09:00:00', 0),
 ('1301', 'okinawa2go', '', '1003', 'City beaches', 1, '', 1301, '0', '2024-04-01 09:00:00', 0),
 ('1901', 'okinawa2go', '', '1009', 'Rally checkpoints', 1, '', 1901, '1', '2024-04-01 09:00:00', 1);

INSERT INTO spot (itemid, appid, language, category1, category2, spotname, latitude, longitude, photo1, spotexplain, videoname, postalcode, country_name, administrative_area_name, sub_administrative_area_name, locality_name, dependent_locality_name, thoroughfare_name, building_name, telno, searchkeyword, businesshour, access, cards, parking, note, tagid, seqid, course, gpsnotice, gpsmessage, lastmodified) VALUES
 ('2001', 'okinawa2go', '', '1001', '1101', 'Shurijo Castle Park', 26.2170, 127.7195, 'http://127.0.0.1:18080/resources/1/images/spot_castle.png', 'The hilltop castle of the old Ryukyu kings, with gates, walls and a view over Naha.', '', '903-0815', 'Japan', 'Okinawa', '', 'Naha', 'Shuri', '1-2 Kinjo-cho', '', '098-000-0001', 'castle;history;world heritage', '8:30-18:00', '15 min walk from Shuri Station', 'Visa, Mastercard', 'Yes', 'Open every day.', '5001', 2001, 0, 0, 'You are near Shurijo Castle Park.', '2024-04-01 10:00:00'),
 ('2002', 'okinawa2go', '', '1001', '1102', 'Okinawa Prefectural Museum', 26.2270, 127.6950, 'http://127.0.0.1:18080/resources/1/images/spot_museum.png', 'History, nature and art of the islands under one roof.', 'http://127.0.0.1:18080/resources/1/movies/museum.mp4', '900-0006', 'Japan', 'Okinawa', '', 'Naha', 'Omoromachi', '3-1-1 Omoromachi', '', '098-000-0002', 'museum;art;history', '9:00-18:00 (closed Mondays)', '10 min walk from Omoromachi Station', 'Visa', 'Yes', '', '', 2002, 0, 0, '', '2024-04-01 10:00:00'),
 ('2003', 'okinawa2go', '', '1002', '1201', 'Kokusai Street', 26.2150, 127.6870, 'http://127.0.0.1:18080/resources/1/images/spot_street.png', 'A mile of shops, food stalls and live music in the heart of Naha.', '', '900-0013', 'Japan', 'Okinawa', '', 'Naha', 'Makishi', '3 Makishi', '', '', 'shopping;street food', '10:00-22:00', 'Next to Makishi Station', '', 'No', '', '5002', 2003, 0, 1, 'Kokusai Street is right here: shops, food stalls and live music.', '2024-04-01 10:00:00'),
 ('2004', 'okinawa2go', '', '1002', '1201', 'Makishi Public Market', 26.2140, 127.6900, 'http://127.0.0.1:18080/resources/1/images/spot_market.png', 'Buy fish downstairs and have it cooked upstairs.', '', '900-0014', 'Japan', 'Okinawa', '', 'Naha', 'Matsuo', '2-10-1 Matsuo', '', '098-000-0004', 'market;seafood;food', '8:00-21:00', '5 min walk from Kokusai Street', 'Cash only', 'No', '', '', 2004, 0, 1, 'Makishi Public Market is close by: fresh fish downstairs, cooked upstairs.', '2024-04-01 10:00:00'),
 ('2005', 'okinawa2go', '', '1002', '1202', 'Harbor View Cafe', 26.2100, 127.6800, 'http://127.0.0.1:18080/resources/1/images/spot_cafe.png', 'Coffee and brown sugar cakes with a view of the port.', '', '900-0036', 'Japan', 'Okinawa', '', 'Naha', 'Nishi', '1-1 Nishi', '', '098-000-0005', 'cafe;coffee;sweets', '9:00-19:00', '10 min walk from Asahibashi Station', 'Visa', 'No', '', '', 2005, 0, 0, '', '2024-04-01 10:00:00'),
 ('2006', 'okinawa2go', '', '1003', '1301', 'Naminoue Beach', 26.2210, 127.6710, 'http://127.0.0.1:18080/resources/1/images/spot_beach.png', 'The only beach in central Naha, below a shrine on a cliff.', '', '900-0031', 'Japan', 'Okinawa', '', 'Naha', 'Wakasa', '1-25 Wakasa', '', '', 'beach;swimming', 'Swimming 9:00-18:00 (April to October)', '15 min walk from Asahibashi Station', '', 'Yes', 'Lifeguards in summer.', '', 2006, 0, 0, '', '2024-04-01 10:00:00'),
 ('2007', 'okinawa2go', '', '1001', '1102', 'Tsuboya Pottery Street', 26.2130, 127.6920, 'http://127.0.0.1:18080/resources/1/images/spot_pottery.png', 'A stone-paved lane of potters'' workshops and shops.', '', '903-0815', 'Japan', 'Okinawa', '', 'Naha', 'Tsuboya', '1 Tsuboya', '', '', 'pottery;crafts;shopping', '10:00-18:00', '10 min walk from Makishi Station', '', 'No', '', '', 2007, 0, 0, '', '2024-04-01 10:00:00'),
 ('2008', 'okinawa2go', '', '1001', '1101', 'Fukushuen Garden', 26.2160, 127.6800, 'http://127.0.0.1:18080/resources/1/images/spot_garden.png', 'A Chinese-style garden with ponds, bridges and a waterfall.', '', '900-0012', 'Japan', 'Okinawa', '', 'Naha', 'Kume', '2-29-19 Kume', '', '098-000-0008', 'garden;history', '9:00-18:00 (closed Wednesdays)', '10 min walk from Kenchomae Station', '', 'No', '', '', 2008, 0, 0, '', '2024-04-01 10:00:00'),
 ('2101', 'okinawa2go', '', '8425', '8426', 'Naha City Hall shelter', 26.2125, 127.6811, '', 'Evacuation shelter for the Izumizaki area.', '', '900-8585', 'Japan', 'Okinawa', '', 'Naha', 'Izumizaki', '1-1-1 Izumizaki', '', '098-000-2101', 'shelter;evacuation', '', '', '', '', '', '', 2101, 0, 0, '', '2024-04-01 10:00:00'),
 ('2102', 'okinawa2go', '', '8425', '8426', 'Jogakuin school gym shelter', 26.2205, 127.6905, '', 'Evacuation shelter in the school gymnasium.', '', '900-0015', 'Japan', 'Okinawa', '', 'Naha', 'Kumoji', '3-1 Kumoji', '', '', 'shelter;evacuation', '', '', '', '', '', '', 2102, 0, 0, '', '2024-04-01 10:00:00'),
 ('2103', 'okinawa2go', '', '8425', '8427', 'Naha City Hospital', 26.2270, 127.7050, '', 'Emergency hospital open day and night.', '', '902-8511', 'Japan', 'Okinawa', '', 'Naha', 'Furujima', '2-31-1 Furujima', '', '098-000-2103', 'hospital;emergency', '24 hours', '', '', '', '', '', 2103, 0, 0, '', '2024-04-01 10:00:00'),
 ('2104', 'okinawa2go', '', '8425', '8426', 'Miyakojima City Hall shelter', 24.8055, 125.2811, '', 'Evacuation shelter for central Hirara.', '', '906-8501', 'Japan', 'Okinawa', '', 'Miyakojima', 'Hirara', '186 Hirara-Nishizato', '', '', 'shelter;evacuation', '', '', '', '', '', '', 2104, 0, 0, '', '2024-04-01 10:00:00');

INSERT INTO tour_category (itemid, appid, language, name, sortid, seqid, lastmodified) VALUES
 ('3001', 'okinawa2go', '', 'Half-day tours', 1, 3001, '2024-04-01 09:00:00'),
 ('3002', 'okinawa2go', '', 'Evening tours', 2, 3002, '2024-04-01 09:00:00');

INSERT INTO tour (itemid, appid, language, category, title, photo1, tourexplain, companyname, telno, hpurl, tagid, seqid, lastmodified) VALUES
 ('3101', 'okinawa2go', '', '3001', 'Naha old town walk', 'http://127.0.0.1:18080/resources/1/images/tour_walk.png', 'A three-hour guided walk from Tsuboya to Shuri.', 'Naha Walking Guides', '098-000-3101', 'http://127.0.0.1:18080/tours/3101.html', '', 3101, '2024-04-01 10:00:00'),
 ('3102', 'okinawa2go', '', '3002', 'Sunset harbor cruise', 'http://127.0.0.1:18080/resources/1/images/tour_cruise.png', 'Ninety minutes on the water with dinner on board.', 'Naha Bay Cruises', '098-000-3102', 'http://127.0.0.1:18080/tours/3102.html', '', 3102, '2024-04-01 10:00:00');

INSERT INTO tag (itemid, tagicon, lastmodified) VALUES
 ('5001', 'http://127.0.0.1:18080/resources/1/icons/tag_heritage.png', '2024-04-01 09:00:00'),
 ('5002', 'http://127.0.0.1:18080/resources/1/icons/tag_night.png', '2024-04-01 09:00:00');

INSERT INTO modelcourse (itemid, appid, seqid, language, sortid, coursename, modelcourseexplain, photo1, mapmode, localmapphoto, lastmodified, stamprallyflg, stamprally_span_fr, stamprally_span_to) VALUES
 ('4001', 'okinawa2go', 4001, '', 1, 'A day in Naha', 'Castle in the morning, museum after lunch, market for dinner.', 'http://127.0.0.1:18080/resources/1/images/course_day.png', '0', '', '2024-04-01 10:00:00', '0', '', ''),
 ('4002', 'okinawa2go', 4002, '', 2, 'Beach and cafe afternoon', 'Swim at Naminoue, then cake by the harbor.', 'http://127.0.0.1:18080/resources/1/images/course_beach.png', '0', '', '2024-04-01 10:00:00', '0', '', ''),
 ('4003', 'okinawa2go', 4003, '', 3, 'Naha history stamp rally', 'Collect a stamp at each of the three history spots.', 'http://127.0.0.1:18080/resources/1/images/course_rally.png', '0', '', '2024-04-01 10:00:00', '1', '2024-01-01 00:00:00', '2030-12-31 23:59:59'),
 ('4004', 'okinawa2go', 4004, '', 4, 'Market town stamp card', 'Get a stamp at the market and the beach, then pick up your prize at the cafe.', 'http://127.0.0.1:18080/resources/1/images/course_market.png', '11', '', '2024-04-01 10:00:00', '1', '2024-01-01 00:00:00', '2030-12-31 23:59:59'),
 ('4005', 'okinawa2go', 4005, '', 5, 'Character stamp rally', 'Find the character at each spot and tap it for a stamp.', 'http://127.0.0.1:18080/resources/1/images/course_rally.png', '12', '', '2024-04-01 10:00:00', '1', '2024-01-01 00:00:00', '2030-12-31 23:59:59');

INSERT INTO modelcourse_spot (modelcourseitemid, spotitemid, sortid, lastmodified) VALUES
 ('4001', '2001', 1, '2024-04-01 10:00:00'),
 ('4001', '2002', 2, '2024-04-01 10:00:00'),
 ('4001', '2004', 3, '2024-04-01 10:00:00'),
 ('4002', '2006', 1, '2024-04-01 10:00:00'),
 ('4002', '2005', 2, '2024-04-01 10:00:00'),
 ('4003', '2008', 1, '2024-04-01 10:00:00'),
 ('4003', '2007', 2, '2024-04-01 10:00:00'),
 ('4003', '2001', 3, '2024-04-01 10:00:00'),
 ('4004', '2004', 1, '2024-04-01 10:00:00'),
 ('4004', '2006', 2, '2024-04-01 10:00:00'),
 ('4004', '2005', 3, '2024-04-01 10:00:00'),
 ('4005', '2003', 1, '2024-04-01 10:00:00'),
 ('4005', '2007', 2, '2024-04-01 10:00:00'),
 ('4005', '2008', 3, '2024-04-01 10:00:00');

INSERT INTO topic_menu (id, itemid, appid, language, groupname, topicname, topicicon, rssurl, groupsortid, topicsortid, preregistration, lastmodified) VALUES
 (6001, '6001', 'okinawa2go', '', 'Guide', 'Model courses', 'http://127.0.0.1:18080/resources/1/icons/topic_course.png', 'ogapp://modellist', 1, 1, 1, '2024-04-01 09:00:00'),
 (6002, '6002', 'okinawa2go', '', 'Guide', 'Stamp rally', 'http://127.0.0.1:18080/resources/1/icons/topic_stamp.png', 'ogapp://stamplist', 1, 2, 1, '2024-04-01 09:00:00'),
 (6003, '6003', 'okinawa2go', '', 'News', 'Naha news', 'http://127.0.0.1:18080/resources/1/icons/topic_news.png', 'http://127.0.0.1:18080/rss/naha_news.xml', 2, 1, 0, '2024-04-01 09:00:00');

-- searchable is what the lists and the map search; the app rebuilds it after each data update
-- with the same statements (UpdateDBData.initializeSearchable).
INSERT INTO searchable (searchable_type, itemid, title, category1, category2, latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified)
 SELECT 1, itemid, spotname, category1, category2, latitude, longitude, spotexplain, photo1,
  (spotname || ';' || searchkeyword || ';' || (SELECT name FROM spot_category WHERE itemId=category1)), tagid, seqid, lastmodified
 FROM spot WHERE (course = 0 OR course IS NULL);
INSERT INTO searchable (searchable_type, itemid, title, category1, detail, photo1, search_text, tagid, seqid, lastmodified)
 SELECT 2, itemid, title, category, tourexplain, photo1,
  title || ';' || (SELECT name FROM tour_category WHERE itemId=category), tagid, seqid, lastmodified
 FROM tour;
