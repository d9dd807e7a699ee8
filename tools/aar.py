#!/usr/bin/env python3
"""Build step for the AARs that Maven copies to target/aar/{main,test}.

Maven puts no AAR on a class path and makes no R classes, so this unpacks each AAR's classes.jar and libs/*.jar
into target/classes (test-only AARs into target/test-classes), compiles all their res/ folders with Debian's aapt
into one resource apk with R.java for every package, and writes the app's merged manifest and Robolectric's
test_config.properties that name them.
Usage: aar.py <project folder>
"""
import io, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET
from pathlib import Path

ANDROID = 'http://schemas.android.com/apk/res/android'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base = Path(sys.argv[1]).resolve()
target = base / 'target'
out = target / 'aar'


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(dest)


main = sorted((out / 'main').glob('*.aar'))
for aar in main:
    unpack_classes(aar, target / 'classes')
for aar in sorted((out / 'test').glob('*.aar')):
    if not (out / 'main' / aar.name).exists():
        unpack_classes(aar, target / 'test-classes')

# Resources: aapt 1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
res_dirs, packages, manifests = [], [], []
for aar in main:
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode()
        manifests.append(manifest)
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            continue
        folder = out / 'res' / aar.stem
        z.extractall(folder, names)
    for values in (folder / 'res').glob('values*/*.xml'):
        text = values.read_text()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        if fixed != text:
            values.write_text(fixed)
    res_dirs.append(folder / 'res')
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# The merged manifest: the SDK's own, the AARs' application entries (androidx.startup's provider gathers the
# initializers' meta-data), and the target SDK the tests run at.
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', 'http://schemas.android.com/tools')
merged = ET.parse(base / 'src/main/AndroidManifest.xml').getroot()
merged.find('uses-sdk').set(f'{{{ANDROID}}}targetSdkVersion', '35')
application = merged.find('application')
by_name = {}
for manifest in manifests:
    root = ET.fromstring(manifest.replace('${applicationId}', merged.get('package')))
    for entry in root.findall('application/*'):
        name = entry.get(f'{{{ANDROID}}}name')
        if name in by_name:
            by_name[name].extend(list(entry))
        else:
            by_name[name] = entry
            application.append(entry)
merged_manifest = out / 'AndroidManifest.xml'
ET.ElementTree(merged).write(merged_manifest, encoding='utf-8', xml_declaration=True)

gen = target / 'generated-sources' / 'r'
apk = out / 'resources.apk'
gen.mkdir(parents=True, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '--min-sdk-version', '24', '--target-sdk-version', '35',
           '-M', str(merged_manifest), '-I', FRAMEWORK,
           '--extra-packages', ':'.join(packages), '-J', str(gen), '-F', str(apk)]
for folder in res_dirs:
    command += ['-S', str(folder)]
subprocess.run(command, check=True)

# androidx.core reads R.styleable.ColorStateListItem_android_lStar (API 31+): put the attribute back in the
# array, in id order, and shift the indexes after it.
core_r = gen / 'androidx/core/R.java'
text = core_r.read_text()
array = re.search(r'ColorStateListItem = \{\s*([^}]*?)\s*\}', text)
ids = [v.strip() for v in array.group(1).split(',') if v.strip()]
ids.append('0x01010647')
ids.sort(key=lambda v: int(v, 16))
lstar = ids.index('0x01010647')
text = text[:array.start(1)] + ', '.join(ids) + text[array.end(1):]
def shift(m):
    index = int(m.group(2))
    return f'{m.group(1)}{index + 1 if index >= lstar else index};'
text = re.sub(r'(public static int ColorStateListItem_(?!android_lStar)\w+ = )(\d+);', shift, text)
text = text.replace('public static int ColorStateListItem_alpha = ',
                    f'public static int ColorStateListItem_android_lStar = {lstar};\n        public static int ColorStateListItem_alpha = ', 1)
core_r.write_text(text)

config = target / 'test-classes/com/android/tools/test_config.properties'
config.parent.mkdir(parents=True, exist_ok=True)
config.write_text(f'android_resource_apk={apk}\nandroid_merged_manifest={merged_manifest}\n'
                  f'android_custom_package={merged.get("package")}\n')
