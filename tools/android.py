#!/usr/bin/env python3
"""The Android part of the Maven build (no Android SDK here), run by exec-maven-plugin.

- unzips each AAR's classes.jar (and libs/*.jar) into target/classes, the test-only AARs into
  target/test-classes;
- links src/main/res with every AAR's res/ through Debian's aapt against its framework-res.apk:
  R.java for the app and each library package (compiled into target/classes) and the resource
  apk target/resources.ap_;
- writes target/test-manifest/AndroidManifest.xml: the app manifest plus the <activity> entries
  of the test libraries, which Robolectric reads (src/test/resources/com/android/tools/
  test_config.properties points at it and at the resource apk).
Usage: python3 tools/android.py <project dir>
"""
import glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'br.com.teltaro.campo'

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.join(base, 'target')
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')
RES = os.path.join(base, 'src/main/res')


def aars(kind):
    return {os.path.basename(p): p for p in glob.glob(os.path.join(T, 'aar', kind, '*.aar'))}


main_aars = aars('main')
test_aars = {n: p for n, p in aars('all').items() if n not in main_aars}


def stamp():
    h = hashlib.sha1()
    for p in [__file__, MANIFEST] + sorted(main_aars.values()) + sorted(test_aars.values()):
        h.update(p.encode())
        if os.path.exists(p):
            h.update(str(os.path.getmtime(p)).encode())
    for root, _, files in sorted(os.walk(RES)):
        for f in sorted(files):
            p = os.path.join(root, f)
            h.update(p.encode() + str(os.path.getmtime(p)).encode())
    return h.hexdigest()


STAMP = os.path.join(T, 'android.stamp')
key = stamp()
if os.path.exists(STAMP) and open(STAMP).read() == key and os.path.exists(os.path.join(T, 'resources.ap_')):
    print('android.py: up to date')
    sys.exit(0)


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for e in z.infolist():
            n = e.filename
            if e.is_dir() or n == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            body = z.read(e)
            if n.startswith('META-INF/services/') and os.path.exists(out):
                old = open(out, 'rb').read()
                if body not in old:
                    body = old.rstrip(b'\n') + b'\n' + body
            with open(out, 'wb') as f:
                f.write(body)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r' android:attr/(\w+):', out))


ATTRS = framework_attrs()


def sanitize_values(text):
    # aapt 10 rejects <id name="x"/> inside some values files
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # drop framework attributes that Debian's framework-res (API 29) does not know
    def unknown(m):
        return m.group(1) not in ATTRS
    text = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                  lambda m: '' if unknown(m) else m.group(0), text, flags=re.S)
    text = re.sub(r'\s*<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)',
                  lambda m: '' if unknown(m) else m.group(0), text, flags=re.S)
    return text


def sanitize_xml(text):
    return re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: '' if m.group(1) not in ATTRS else m.group(0), text)


def manifest_package(text):
    m = re.search(r'<manifest[^>]*?\spackage="([^"]+)"', text, re.S)
    return m.group(1) if m else None


def unpack_aars(table, classes_dir, res_root):
    pkgs, res_dirs, activities = [], [], []
    for name, path in sorted(table.items()):
        with zipfile.ZipFile(path) as z:
            names = set(z.namelist())
            if 'classes.jar' in names:
                unpack_jar(z.read('classes.jar'), classes_dir)
            for n in names:
                if n.startswith('libs/') and n.endswith('.jar'):
                    unpack_jar(z.read(n), classes_dir)
            man = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in names else ''
            pkg = manifest_package(man)
            for m in re.finditer(r'<activity\b[^>]*?/>|<activity\b[^>]*>.*?</activity>', man, re.S):
                act = m.group(0)
                if pkg:
                    act = re.sub(r'android:name="\.', f'android:name="{pkg}.', act)
                activities.append(act)
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res:
                d = os.path.join(res_root, name[:-4])
                for n in res:
                    out = os.path.join(d, n)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    body = z.read(n)
                    if n.endswith('.xml'):
                        text = body.decode('utf-8')
                        text = sanitize_values(text) if n.split('/')[1].startswith('values') else sanitize_xml(text)
                        body = text.encode('utf-8')
                    with open(out, 'wb') as f:
                        f.write(body)
                res_dirs.append(os.path.join(d, 'res'))
                if pkg and pkg != APP_PACKAGE and pkg not in pkgs:
                    pkgs.append(pkg)
    return pkgs, res_dirs, activities


res_root = os.path.join(T, 'aar-res')
shutil.rmtree(res_root, ignore_errors=True)
classes = os.path.join(T, 'classes')
test_classes = os.path.join(T, 'test-classes')
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
pkgs, res_dirs, _ = unpack_aars(main_aars, classes, res_root)
tpkgs, tres, test_activities = unpack_aars(test_aars, test_classes, res_root)
tpkgs = [p for p in tpkgs if p not in pkgs]

gen = os.path.join(T, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', MANIFEST, '-S', RES]
for d in res_dirs + tres:
    cmd += ['-S', d]
cmd += ['-I', FRAMEWORK, '--extra-packages', ':'.join(pkgs + tpkgs), '-J', gen, '-F', os.path.join(T, 'resources.ap_')]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit('android.py: aapt failed')



def r_java(package):
    return os.path.join(gen, *package.split('.'), 'R.java')


# R of the app and the main libraries into target/classes, R of the test libraries into test-classes
for dest, packages in ((classes, [APP_PACKAGE] + pkgs), (test_classes, tpkgs)):
    if not packages:
        continue
    r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', dest]
                       + [r_java(p) for p in packages], capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('android.py: javac R failed')

# manifest for Robolectric: the app's, plus the activities of the test libraries
man = open(MANIFEST).read()
extra = '\n'.join('        ' + a for a in test_activities)
man = man.replace('</application>', extra + '\n    </application>', 1)
os.makedirs(os.path.join(T, 'test-manifest'), exist_ok=True)
with open(os.path.join(T, 'test-manifest', 'AndroidManifest.xml'), 'w') as f:
    f.write(man)

with open(STAMP, 'w') as f:
    f.write(key)
print(f'android.py: {len(main_aars)} AARs, {len(test_aars)} test AARs, R for {len(pkgs) + len(tpkgs) + 1} packages')
