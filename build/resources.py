#!/usr/bin/env python3
"""Android side of the Maven build (run by exec-maven-plugin in generate-sources).

0. Copies src/main/java, less the files that build/out-of-build.txt lists, to target/build-sources (what is compiled).
1. Unpacks each AAR's classes.jar (and libs/*.jar) into target/classes; test-only AARs into target/test-classes.
2. Runs Debian's aapt over src/main/res (with a public.xml made from R.java for the resources res/ defines),
   the AARs' res and src/main/assets: writes target/resources.ap_ and the libraries' R classes
   (compiled into target/classes). The app's own R is the hand-written R.java, never generated.
3. Fails when main code names an R.<type>.<name> of the app's R that res/ does not define (its id would be
   unpinned), and when aapt's id for a resource that res/ defines differs from R.java's.
4. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/talrotix/keyboard/R.java')
PACKAGE = 'com.talrotix.keyboard'
SOURCES = os.path.join(ROOT, 'src/main/java')
OUT_OF_BUILD = os.path.join(ROOT, 'build/out-of-build.txt')


def copy_sources():
    out = {l.strip() for l in open(OUT_OF_BUILD) if l.strip() and not l.startswith('#')}
    base = os.path.join(SOURCES, 'com', 'talrotix', 'keyboard')
    dest = os.path.join(TARGET, 'build-sources')
    shutil.rmtree(dest, ignore_errors=True)
    for d, _, files in os.walk(SOURCES):
        for f in files:
            src = os.path.join(d, f)
            if os.path.relpath(src, base) not in out:
                os.makedirs(os.path.join(dest, os.path.relpath(d, SOURCES)), exist_ok=True)
                shutil.copy2(src, os.path.join(dest, os.path.relpath(src, SOURCES)))


def paths(name):
    f = os.path.join(TARGET, name)
    return [p for p in open(f).read().strip().split(os.pathsep) if p] if os.path.exists(f) else []


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'module-info.class' or n.endswith('module-info.class'):
                continue
            if n.startswith('META-INF/') and not n.endswith('.kotlin_module'):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


def unpack_aar(aar, classes):
    """Unpacks the AAR under target/aars and its classes into `classes`; returns (package, res dir or None)."""
    name = os.path.basename(aar)[:-4]
    home = os.path.join(TARGET, 'aars', name)
    if not os.path.exists(os.path.join(home, '.done')):
        shutil.rmtree(home, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(home)
        for jar in [os.path.join(home, 'classes.jar')] + [os.path.join(home, 'libs', j) for j in
                                                        (os.listdir(os.path.join(home, 'libs')) if os.path.isdir(os.path.join(home, 'libs')) else [])]:
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        res = os.path.join(home, 'res')
        for dirpath, _, files in os.walk(res):
            for fn in files:
                if fn.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                    p = os.path.join(dirpath, fn)
                    text = open(p, encoding='utf-8').read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    if fixed != text:
                        open(p, 'w', encoding='utf-8').write(fixed)
        open(os.path.join(home, '.done'), 'w').close()
    package = re.search(r'package="([^"]+)"', open(os.path.join(home, 'AndroidManifest.xml')).read()).group(1)
    res = os.path.join(home, 'res')
    return package, (res if os.path.isdir(res) and os.listdir(res) else None)


def r_java_ids():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+);', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2)) & 0xffffffff
    return ids


VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'plurals': 'plurals',
              'style': 'style', 'attr': 'attr', 'fraction': 'fraction'}


def defined_resources():
    """(type, java name) of every resource that src/main/res defines."""
    found = set()
    if not os.path.isdir(RES):
        return found
    for d in sorted(os.listdir(RES)):
        kind = d.split('-')[0]
        for fn in sorted(os.listdir(os.path.join(RES, d))):
            p = os.path.join(RES, d, fn)
            if kind == 'values':
                if fn == 'public.xml':
                    continue
                for el in ET.parse(p).getroot():
                    t = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag)
                    if t and el.get('name'):
                        found.add((t, el.get('name').replace('.', '_')))
            else:
                found.add((kind, fn.split('.')[0]))
            if fn.endswith('.xml'):
                for i in re.findall(r'@\+id/(\w+)', open(p, encoding='utf-8').read()):
                    found.add(('id', i))
    return found


def used_resources():
    """(type, name) of every R.<type>.<name> of the app's R that the compiled sources name."""
    used = set()
    for d, _, files in os.walk(os.path.join(TARGET, 'build-sources')):
        for f in files:
            text = open(os.path.join(d, f), encoding='utf-8').read()
            used.update(re.findall(r'com\.talrotix\.keyboard\.R\.(\w+)\.(\w+)', text))
            if re.search(r'^import com\.talrotix\.keyboard\.R$', text, re.M):
                used.update(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))
    return used


def main():
    copy_sources()
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    main_aars = paths('aars.txt')
    libs = [unpack_aar(a, classes) for a in main_aars]
    for a in paths('test-aars.txt'):
        if a not in main_aars:
            unpack_aar(a, test_classes)

    # The app's res, with ids pinned to R.java's.
    app_res = os.path.join(TARGET, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    if os.path.isdir(RES):
        shutil.copytree(RES, app_res)
    else:
        os.makedirs(app_res)
    ids = r_java_ids()
    defined = defined_resources()
    missing = sorted(f'{t}/{n}' for t, n in defined if (t, n) not in ids)
    if missing:
        sys.exit('res/ defines resources that R.java lacks: ' + ', '.join(missing))
    undefined = sorted(f'{t}/{n}' for t, n in used_resources() - defined)
    if undefined:
        sys.exit('main code uses resources that res/ does not define: ' + ', '.join(undefined))
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    names = {}
    for d in os.listdir(RES) if os.path.isdir(RES) else []:
        if d.startswith('values'):
            for fn in os.listdir(os.path.join(RES, d)):
                for el in ET.parse(os.path.join(RES, d, fn)).getroot():
                    if el.get('name'):
                        names[el.get('name').replace('.', '_')] = el.get('name')
    with open(os.path.join(app_res, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for t, n in sorted(defined):
            f.write(f'  <public type="{t}" name="{names.get(n, n) if t not in ("id",) else n}" id="0x{ids[(t, n)]:08x}"/>\n')
        f.write('</resources>\n')

    gen = os.path.join(TARGET, 'generated-r')
    rtxt = os.path.join(TARGET, 'rtxt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(rtxt, exist_ok=True)
    lib_res = [r for _, r in libs if r]
    packages = sorted({p for p, r in libs if r})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', MANIFEST, '-I', FRAMEWORK,
           '-S', app_res]
    for r in lib_res:
        cmd += ['-S', r]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-F', os.path.join(TARGET, 'resources.ap_'), '--output-text-symbols', rtxt, '-J', gen]
    if packages:
        cmd += ['--custom-package', packages[0]]
        if len(packages) > 1:
            cmd += ['--extra-packages', ':'.join(packages[1:])]
    subprocess.run(cmd, check=True)

    # aapt's ids against R.java's.
    bad = []
    for line in open(os.path.join(rtxt, 'R.txt')):
        parts = line.split()
        if len(parts) == 4 and parts[0] == 'int' and (parts[1], parts[2]) in defined:
            if int(parts[3], 16) != ids[(parts[1], parts[2])]:
                bad.append(f'{parts[1]}/{parts[2]}: aapt {parts[3]}, R.java 0x{ids[(parts[1], parts[2])]:08x}')
    if bad:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))

    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    sources = [s for s in sources if not s.endswith(os.path.join('com', 'talrotix', 'keyboard', 'R.java'))]
    if sources:
        subprocess.run(['javac', '-nowarn', '-d', classes] + sources, check=True)

    cfg = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                f'android_custom_package={PACKAGE}\n')


if __name__ == '__main__':
    main()
