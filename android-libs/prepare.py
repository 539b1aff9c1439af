"""Unpacks the AARs that Maven copied, rewrites their resources into a form that Debian's aapt (Android 10) reads,
links them with the app's resources into one resource table (R classes and a resource APK for Robolectric), and
gives every library package an R whose nested classes extend the app's. Usage: prepare.py <build dir> <src/main>"""
import os, re, sys, zipfile, shutil, subprocess, glob, hashlib

target, main = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
aar_res = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # the framework that Debian's aapt links against

aars = sorted(glob.glob(os.path.join(target, 'aars', '*.aar')))
stamp = hashlib.sha1(('\n'.join(os.path.basename(a) for a in aars) + open(__file__).read()).encode()).hexdigest()
stamp_file = os.path.join(target, 'aars.stamp')
packages = {}  # aar name -> package


def api_of(folder):
    m = re.search(r'-v(\d+)(?:$|-)', folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text):
    text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id name=("[^"]*")>\s*</id>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<dimen name=("[^"]*")>(-?[\d.]+%p?)</dimen>', r'<item name=\1 type="dimen" format="fraction">\2</item>', text)
    return text


def unpack():
    shutil.rmtree(aar_res, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    macros = {}
    only_new = {}  # (type, name) defined only in folders newer than MAX_API
    defined = set()
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            manifest = z.read('AndroidManifest.xml').decode()
            packages[name] = re.search(r'package="([^"]+)"', manifest).group(1)
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    jar = os.path.join(target, 'aar-jars', name + '-' + entry.replace('/', '_'))
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, 'wb') as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar) as cj:
                        for c in cj.namelist():
                            if c.endswith('.class') or (not c.endswith('/') and not c.startswith('META-INF/')):
                                cj.extract(c, classes)
                elif entry.startswith('res/') and not entry.endswith('/'):
                    folder = entry.split('/')[1]
                    out = os.path.join(aar_res, name, entry)
                    data = z.read(entry)
                    if api_of(folder) > MAX_API:
                        if folder.startswith('values'):
                            for t, n in re.findall(r'<(\w+)\s+name="([^"]+)"', data.decode()):
                                only_new.setdefault(name, {})[(t, n)] = True
                        continue
                    if folder.startswith('values'):
                        text = data.decode()
                        for n, body in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                            macros[n] = body.strip()
                        for t, n in re.findall(r'<(\w+)\s+name="([^"]+)"', text):
                            defined.add((t, n))
                        data = text
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, 'w' if isinstance(data, str) else 'wb') as f:
                        f.write(data)
    for path in glob.glob(os.path.join(aar_res, '*', 'res', '*', '*.xml')):
        with open(path) as f:
            text = f.read()
        new = text
        if '/values' in path:
            new = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', new, flags=re.S)
            new = rewrite_values(new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'"@id/', '"@+id/', new)
        new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
        if new != text:
            with open(path, 'w') as f:
                f.write(new)
    # names that only newer folders define get a plain default so that references resolve
    for name, items in only_new.items():
        lines = []
        for (t, n) in items:
            if (t, n) in defined or t in ('attr', 'declare-styleable', 'eat-comment', 'public', 'macro'):
                continue
            defined.add((t, n))
            if t == 'style':
                lines.append(f'<style name="{n}"/>')
            elif t in ('bool',):
                lines.append(f'<bool name="{n}">false</bool>')
            elif t in ('integer',):
                lines.append(f'<integer name="{n}">0</integer>')
            elif t == 'dimen':
                lines.append(f'<dimen name="{n}">0dp</dimen>')
            elif t == 'color':
                lines.append(f'<color name="{n}">#00000000</color>')
            elif t == 'string':
                lines.append(f'<string name="{n}"></string>')
        if lines:
            d = os.path.join(aar_res, name, 'res', 'values')
            os.makedirs(d, exist_ok=True)
            with open(os.path.join(d, 'zz_newer_api_defaults.xml'), 'w') as f:
                f.write('<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    with open(os.path.join(target, 'packages.txt'), 'w') as f:
        f.write('\n'.join(f'{k} {v}' for k, v in packages.items()))
    with open(stamp_file, 'w') as f:
        f.write(stamp)


if not os.path.exists(stamp_file) or open(stamp_file).read() != stamp:
    unpack()
else:
    for line in open(os.path.join(target, 'packages.txt')):
        k, v = line.split()
        packages[k] = v

# link
manifest = os.path.join(main, 'AndroidManifest.xml')
app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
       '-I', FRAMEWORK, '-J', gen, '-F', apk, '-S', os.path.join(main, 'res')]
for name in packages:
    res = os.path.join(aar_res, name, 'res')
    if os.path.isdir(res):
        cmd += ['-S', res]
result = subprocess.run(cmd, capture_output=True, text=True)
if result.returncode != 0:
    sys.stderr.write(result.stdout + result.stderr)
    sys.exit(result.returncode)

r_path = os.path.join(gen, *app_package.split('.'), 'R.java')
text = open(r_path).read()
text = text.replace('public static final class ', 'public static class ')
open(r_path, 'w').write(text)
kinds = re.findall(r'public static class (\w+)', text)
aliases = {('androidx.core', 'styleable'): ['public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;']}
for pkg in sorted(set(packages.values())):
    if pkg == app_package:
        continue
    body = ''.join(
        f'  public static class {k} extends {app_package}.R.{k} {{ {" ".join(aliases.get((pkg, k), []))} }}\n'
        for k in kinds)
    path = os.path.join(gen, *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(f'package {pkg};\n\n/** R of this library, backed by the app resource table. */\npublic final class R {{\n{body}}}\n')

config = os.path.join(classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={app_package}\n')
