#!/usr/bin/env python3
"""The Android resource step of the Maven build (generate-sources), with Debian's aapt v1.

1. Unpacks every AAR on the class path: its classes into target/classes (test-only AARs into
   target/test-classes), its res/ (with the small rewrites aapt v1 needs) into target/aapt/res.
2. Writes a public.xml that keeps the ids of the committed library R classes (androidx.cardview.R,
   com.google.android.gms.maps.R). Those ids use aapt2's type numbers (attr = 0x04), and aapt v1
   wants attr = 0x01: the public.xml lowers every type byte by 3, and the built table, compiled
   XML and R get 3 added back (three empty type names lead the type string pool).
3. Merges the AARs' manifest entries into the app's manifest (no merge rules), runs aapt once,
   writes R.java for the app and for each AAR package (not for the two committed ones), the
   resources apk and Robolectric's com/android/tools/test_config.properties.
"""
import argparse, os, re, shutil, struct, subprocess, sys, zipfile
from xml.dom import minidom

SHIFT = 3
COMMITTED_R = ('androidx.cardview', 'com.google.android.gms.maps')
APP_PACKAGE = 'jp.co.ralsato.j2g.okinawa2go'


def read_classpath(path):
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith('.aar')] if text else []


def aar_name(path):
    return os.path.basename(path)[:-4]


def unpack_classes(jar, dest, seen, owner):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n.startswith('META-INF/') or n.endswith('module-info.class'):
                continue
            if n.endswith('.class'):
                if n in seen and seen[n] != owner:
                    sys.exit(f'android_resources: {n} is in {seen[n]} and {owner}')
                seen[n] = owner
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(info))


def unpack_aar(aar, work, classes, seen):
    name = aar_name(aar)
    d = os.path.join(work, 'aar', name)
    if not os.path.isdir(d) or os.path.getmtime(d) < os.path.getmtime(aar):
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
    libs = os.path.join(d, 'libs')
    jars = [os.path.join(d, 'classes.jar')]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            unpack_classes(jar, classes, seen, name)
    return d


def rewrite_res(src, dest):
    """Copies an AAR's res/ with the rewrites aapt v1 needs."""
    shutil.rmtree(dest, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, folder))
        for fn in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, fn), os.path.join(dest, folder, fn)
            if not fn.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(d, 'w', encoding='utf-8').write(text)


def committed_ids(source_root):
    """{(type, name): id} of the committed library R classes."""
    ids = {}
    for pkg in COMMITTED_R:
        path = os.path.join(source_root, *pkg.split('.'), 'R.java')
        if not os.path.exists(path):
            continue
        rtype = None
        for line in open(path):
            m = re.search(r'static final class (\w+)', line)
            if m:
                rtype = m.group(1)
            m = re.search(r'public static final int (\w+) = (\d+);', line)
            if m and rtype != 'styleable':
                ids[(rtype, m.group(1))] = int(m.group(2))
    return ids


def write_public_xml(ids, dest, res_dirs):
    # style names hold dots where R fields hold underscores
    styles = {}
    for d in res_dirs:
        for folder in os.listdir(d):
            if folder.startswith('values'):
                for fn in os.listdir(os.path.join(d, folder)):
                    for n in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(d, folder, fn), encoding='utf-8').read()):
                        styles[n.replace('.', '_')] = n
    ids = {(t, styles.get(n, n) if t == 'style' else n): v for (t, n), v in ids.items()}
    os.makedirs(os.path.join(dest, 'values'), exist_ok=True)
    with open(os.path.join(dest, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (rtype, name), rid in sorted(ids.items(), key=lambda kv: kv[1]):
            f.write(f'  <public type="{rtype}" name="{name}" id="0x{rid - (SHIFT << 16):08x}"/>\n')
        f.write('</resources>\n')


def merge_manifest(app_manifest, aar_dirs, dest):
    """The app's manifest plus the AARs' permissions and application entries (no providers)."""
    app = minidom.parse(app_manifest)
    root = app.documentElement
    application = root.getElementsByTagName('application')[0]
    names = {e.getAttribute('android:name') for e in root.getElementsByTagName('*')}
    for d in aar_dirs:
        mf = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(mf):
            continue
        lib = minidom.parseString(open(mf, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGE))
        lib_root = lib.documentElement
        picked = [(root, e) for e in lib_root.childNodes
                  if e.nodeType == e.ELEMENT_NODE and e.tagName == 'uses-permission']
        for la in lib_root.getElementsByTagName('application'):
            picked += [(application, e) for e in la.childNodes if e.nodeType == e.ELEMENT_NODE
                       and e.tagName in ('activity', 'service', 'receiver', 'meta-data')]
        for parent, e in picked:
            name = e.getAttribute('android:name')
            if name in names:
                continue
            names.add(name)
            for el in [e] + list(e.getElementsByTagName('*')):
                for attr in list(el.attributes.keys()):
                    if attr.startswith('tools:') or attr.startswith('xmlns:tools'):
                        el.removeAttribute(attr)
            node = app.importNode(e, True)
            if parent is root:
                root.insertBefore(node, application)
            else:
                parent.appendChild(node)
    with open(dest, 'w', encoding='utf-8') as f:
        f.write(app.toxml())


# ---- shifting the type byte of the package's ids in the built table and XML ----

def shift_id(v):
    return v + (SHIFT << 16) if (v >> 24) == 0x7f else v


def patch_value(buf, off):
    """A Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    dtype = buf[off + 3]
    if dtype in (0x01, 0x02, 0x07, 0x08):
        v = struct.unpack_from('<I', buf, off + 4)[0]
        struct.pack_into('<I', buf, off + 4, shift_id(v))


def string_pool_with_empty_lead(pool):
    """A string pool chunk with SHIFT empty strings put before the others."""
    htype, hsize, size, count, styles, flags, sstart, stystart = struct.unpack_from('<HHIIIIII', pool, 0)
    assert styles == 0
    utf8 = bool(flags & 0x100)
    offsets = list(struct.unpack_from(f'<{count}I', pool, hsize))
    data = bytes(pool[sstart:size])
    empty = b'\x00\x00\x00' if utf8 else b'\x00\x00\x00\x00'
    new_data = empty + data
    new_offsets = [0] * SHIFT + [o + len(empty) for o in offsets]
    # the SHIFT empty strings share one entry
    new_count = count + SHIFT
    new_sstart = hsize + 4 * new_count
    body = struct.pack(f'<{new_count}I', *new_offsets) + new_data
    while (new_sstart + len(new_data)) % 4:
        new_data += b'\x00'
        body += b'\x00'
    new_size = hsize + len(body)
    head = struct.pack('<HHIIIIII', htype, hsize, new_size, new_count, 0, flags, new_sstart, 0)
    return bytearray(head + pool[28:hsize] + body)


def shift_arsc(arsc):
    buf = bytearray(arsc)
    out = bytearray(buf[:12])
    off = 12
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        chunk = bytearray(buf[off:off + csize])
        if ctype == 0x0200:
            chunk = shift_package(chunk)
        out += chunk
        off += csize
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def shift_package(pkg):
    hsize = struct.unpack_from('<H', pkg, 2)[0]
    type_strings, _, key_strings = struct.unpack_from('<III', pkg, 8 + 4 + 256)
    head = bytearray(pkg[:hsize])
    # chunks after the header, in order
    chunks = []
    off = hsize
    while off < len(pkg):
        ctype, chsize, csize = struct.unpack_from('<HHI', pkg, off)
        chunks.append((off, bytearray(pkg[off:off + csize])))
        off += csize
    out = bytearray()
    new_type_off = new_key_off = None
    for start, c in chunks:
        ctype, chsize = struct.unpack_from('<HH', c, 0)
        if start == type_strings:
            c = string_pool_with_empty_lead(c)
            new_type_off = hsize + len(out)
        elif start == key_strings:
            new_key_off = hsize + len(out)
        elif ctype == 0x0202:  # typeSpec
            c[8] += SHIFT
        elif ctype == 0x0201:  # type
            c[8] += SHIFT
            shift_type_chunk(c)
        out += c
    struct.pack_into('<I', head, 8 + 4 + 256, new_type_off)
    struct.pack_into('<I', head, 8 + 4 + 256 + 8, new_key_off)
    # lastPublicType counts type names
    last_public_type = struct.unpack_from('<I', head, 8 + 4 + 256 + 4)[0]
    struct.pack_into('<I', head, 8 + 4 + 256 + 4, last_public_type + SHIFT)
    res = head + out
    struct.pack_into('<I', res, 4, len(res))
    return res


def shift_type_chunk(c):
    hsize = struct.unpack_from('<H', c, 2)[0]
    flags = c[9]
    entry_count, entries_start = struct.unpack_from('<II', c, 12)
    sparse = flags & 0x01
    for i in range(entry_count):
        if sparse:
            eoff = struct.unpack_from('<H', c, hsize + 4 * i + 2)[0] * 4
        else:
            eoff = struct.unpack_from('<I', c, hsize + 4 * i)[0]
            if eoff == 0xFFFFFFFF:
                continue
        e = entries_start + eoff
        esize, eflags = struct.unpack_from('<HH', c, e)
        if eflags & 0x0001:  # complex: ResTable_map_entry
            parent, count = struct.unpack_from('<II', c, e + 8)
            struct.pack_into('<I', c, e + 8, shift_id(parent))
            m = e + esize
            for _ in range(count):
                name = struct.unpack_from('<I', c, m)[0]
                struct.pack_into('<I', c, m, shift_id(name))
                patch_value(c, m + 4)
                m += 12
        else:
            patch_value(c, e + esize)


def shift_xml(data):
    buf = bytearray(data)
    off = struct.unpack_from('<H', buf, 2)[0]
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0180:  # resource map
            for i in range((csize - chsize) // 4):
                p = off + chsize + 4 * i
                struct.pack_into('<I', buf, p, shift_id(struct.unpack_from('<I', buf, p)[0]))
        elif ctype == 0x0102:  # start element
            ext = off + chsize
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                a = ext + attr_start + i * attr_size
                patch_value(buf, a + 12)
        off += csize
    return bytes(buf)


def shift_apk(src, dest):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dest, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = shift_arsc(data)
                info.compress_type = zipfile.ZIP_STORED
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = shift_xml(data)
            zout.writestr(info, data)


# ---- R.java ----

def parse_r_txt(path):
    """[(kind, type, name, value)] of an R.txt; value: int or list of ints."""
    rows = []
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        value = value.strip()
        if kind == 'int[]':
            vals = [int(v.strip(), 0) for v in value.strip('{} ').split(',') if v.strip()]
            rows.append((kind, rtype, name, vals))
        else:
            rows.append((kind, rtype, name, int(value, 0)))
    return rows


def write_r_java(package, rows, gen_dir):
    types = {}
    for kind, rtype, name, value in rows:
        types.setdefault(rtype, []).append((kind, name, value))
    lines = [f'package {package};', '', 'public final class R {', '    private R() {}']
    for rtype in sorted(types):
        lines.append(f'    public static final class {rtype} {{')
        for kind, name, value in types[rtype]:
            if kind == 'int[]':
                vals = ', '.join(f'0x{v:08x}' for v in value)
                lines.append(f'        public static final int[] {name} = {{ {vals} }};')
            else:
                lines.append(f'        public static final int {name} = 0x{value:08x};')
        lines.append(f'        private {rtype}() {{}}')
        lines.append('    }')
    lines.append('}')
    d = os.path.join(gen_dir, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--framework', required=True)
    ap.add_argument('--target', required=True)
    ap.add_argument('--aapt', default='aapt')
    a = ap.parse_args()
    target = a.target
    work = os.path.join(target, 'aapt')
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    gen = os.path.join(target, 'generated-sources', 'aapt')
    for d in (work, classes, test_classes):
        os.makedirs(d, exist_ok=True)
    shutil.rmtree(gen, ignore_errors=True)

    main_aars = read_classpath(os.path.join(work, 'main-classpath.txt'))
    test_aars = [p for p in read_classpath(os.path.join(work, 'test-classpath.txt')) if p not in main_aars]
    seen = {}
    main_dirs = [unpack_aar(p, work, classes, seen) for p in main_aars]
    for p in test_aars:
        unpack_aar(p, work, test_classes, seen)

    res_dirs = []
    for d in main_dirs:
        if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res')):
            dest = os.path.join(work, 'res', os.path.basename(d))
            rewrite_res(os.path.join(d, 'res'), dest)
            res_dirs.append(dest)

    pinned = committed_ids('src/main/java')
    pinned_dir = os.path.join(work, 'res', '_pinned')
    shutil.rmtree(pinned_dir, ignore_errors=True)
    write_public_xml(pinned, pinned_dir, res_dirs)

    manifest = os.path.join(work, 'AndroidManifest.xml')
    merge_manifest('src/main/AndroidManifest.xml', main_dirs, manifest)

    # assets: src/main/assets plus the data built from text by make_initial_data.py (Robolectric reads them
    # from the resources apk)
    assets = os.path.join(work, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    if os.path.isdir('src/main/assets'):
        shutil.copytree('src/main/assets', assets)
    subprocess.run([sys.executable, os.path.join(os.path.dirname(os.path.abspath(__file__)), 'make_initial_data.py'),
                    '--out', assets], check=True)

    raw_r = os.path.join(work, 'r-raw')
    shutil.rmtree(raw_r, ignore_errors=True)
    os.makedirs(raw_r)
    raw_apk = os.path.join(work, 'resources-raw.ap_')
    cmd = [a.aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', a.framework, '-J', raw_r, '--output-text-symbols', work,
           '-F', raw_apk, '-A', assets]
    if os.path.isdir('src/main/res'):
        cmd += ['-S', 'src/main/res']
    for d in res_dirs + [pinned_dir]:
        cmd += ['-S', d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('android_resources: aapt failed')
    shift_apk(raw_apk, os.path.join(work, 'resources.ap_'))

    rows = []
    for kind, rtype, name, value in parse_r_txt(os.path.join(work, 'R.txt')):
        if kind == 'int[]':
            value = [shift_id(v) for v in value]
        elif rtype != 'styleable':
            value = shift_id(value)
        rows.append((kind, rtype, name, value))
    by_key = {(r[1], r[2]): r for r in rows}
    for (rtype, name), rid in pinned.items():
        got = by_key.get((rtype, name.replace('.', '_')))
        if not got or got[3] != rid:
            sys.exit(f'android_resources: committed id {rtype}.{name}={rid:#x} built as {got}')
    write_r_java(APP_PACKAGE, rows, gen)
    for d in main_dirs:
        rtxt = os.path.join(d, 'R.txt')
        mf = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(mf):
            continue
        pkg = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read()).group(1)
        if pkg in COMMITTED_R or pkg == APP_PACKAGE:
            continue
        lib_rows = [by_key[(rt, n)] for _, rt, n, _ in parse_r_txt(rtxt) if (rt, n) in by_key]
        write_r_java(pkg, lib_rows, gen)

    cfg = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_assets={os.path.abspath(assets)}\n'
                f'android_resource_apk={os.path.abspath(work)}/resources.ap_\n'
                f'android_custom_package={APP_PACKAGE}\n'
                f'android_merged_manifest={os.path.abspath(manifest)}\n')


if __name__ == '__main__':
    main()
