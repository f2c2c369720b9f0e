#!/usr/bin/env python3
"""Builds the app's bundled data assets from the SQL text under src/main/data.

  initialData/downloaded.jar   zip: localized/<LANG>/sqlite3.db, localized/<LANG>/sqlite3_user.db,
                               localized/<LANG>/icons/..., localized/<LANG>/jtbmap/jtbmap_<LANG>.xml
                               for every code of R.array.language_list_server
  initialData/country/country.db

Usage: make_initial_data.py --data src/main/data --res src/main/res --out <assets folder>
"""
import argparse, os, re, sqlite3, struct, tempfile, zipfile, zlib

# Category and tag icons the content rows name; the app keeps them as icons/<last two URL parts>.
ICONS = {'cat_sightseeing.png': (0x2e, 0x7d, 0x32), 'cat_food.png': (0xef, 0x6c, 0x00),
         'cat_beach.png': (0x02, 0x88, 0xd1), 'cat_stamp.png': (0xc6, 0x28, 0x28),
         'tag_heritage.png': (0x6a, 0x1b, 0x9a), 'tag_night.png': (0x28, 0x35, 0x93)}


def solid_png(rgb, size=32):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def languages(res):
    text = open(os.path.join(res, 'values', 'arrays.xml'), encoding='utf-8').read()
    body = re.search(r'<string-array name="language_list_server">(.*?)</string-array>', text, re.S).group(1)
    return re.findall(r'<item>\s*([^<]+?)\s*</item>', body)


def build_db(path, scripts, setup=None):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    for script in scripts:
        db.executescript(open(script, encoding='utf-8').read())
    if setup:
        setup(db)
    db.commit()
    db.close()


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--data', default='src/main/data')
    ap.add_argument('--res', default='src/main/res')
    ap.add_argument('--out', required=True)
    a = ap.parse_args()
    d = lambda name: os.path.join(a.data, name)

    initial = os.path.join(a.out, 'initialData')
    os.makedirs(os.path.join(initial, 'country'), exist_ok=True)
    build_db(os.path.join(initial, 'country', 'country.db'), [d('country.sql')])

    jtbmap = open(d('jtbmap.xml'), encoding='utf-8').read()
    with tempfile.TemporaryDirectory() as tmp, \
            zipfile.ZipFile(os.path.join(initial, 'downloaded.jar'), 'w', zipfile.ZIP_DEFLATED) as jar:
        for lang in languages(a.res):
            def set_language(db, lang=lang):
                for table in ('spot', 'tour', 'spot_category', 'tour_category', 'modelcourse', 'topic_menu'):
                    db.execute('UPDATE %s SET language = ?' % table, (lang,))
            main_db, user_db = os.path.join(tmp, lang + '.db'), os.path.join(tmp, lang + '_user.db')
            build_db(main_db, [d('content-schema.sql'), d('content-rows.sql')], set_language)
            build_db(user_db, [d('user-schema.sql')])
            base = 'localized/%s/' % lang
            jar.write(main_db, base + 'sqlite3.db')
            jar.write(user_db, base + 'sqlite3_user.db')
            for name, rgb in sorted(ICONS.items()):
                jar.writestr(base + 'icons/icons/' + name, solid_png(rgb))
            jar.writestr(base + 'jtbmap/jtbmap_%s.xml' % lang, jtbmap)


if __name__ == '__main__':
    main()
