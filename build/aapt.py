#!/usr/bin/env python3
"""Build step: unpacks the AARs Maven copied, makes their resources readable by Debian's aapt 1
(which links against the API 29 framework-res.apk), then runs aapt for R.java and the resource apk.

Usage: aapt.py TARGET_DIR BASEDIR FRAMEWORK_RES
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, basedir, framework = sys.argv[1:4]
aars = os.path.join(target, "aars")
assets = os.path.join(target, "assets")
gen = os.path.join(target, "generated-sources", "r")
classes = [os.path.join(target, "classes"), os.path.join(target, "aar-classes")]


def unpack(aar):
    out = os.path.join(aars, os.path.basename(aar)[:-4])
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    # The library's classes: target/classes holds them for javac and the tests; kotlinc, which
    # skips its own output folder, reads them from target/aar-classes.
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for folder in classes:
                    z.extractall(folder, [n for n in z.namelist()
                                          if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    fix_res(os.path.join(out, "res"))
    return out


def fix_res(res):
    if not os.path.isdir(res):
        return
    # Qualifiers above v29 name platform resources that framework-res.apk (API 29) lacks.
    for d in glob.glob(os.path.join(res, "*-v*")):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for f, t in texts.items():
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[name] = value.strip()
    for f, t in texts.items():
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        for _ in range(3):  # a macro may name another macro
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r"^.*android:lStar.*$\n?", "", new, flags=re.M)
        # aapt 1 takes no format for a platform attribute, and no @id/ before its @+id/.
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item format="fraction" name="\1" type="dimen">\2</item>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        if not os.path.basename(os.path.dirname(f)).startswith("values"):
            new = new.replace('"@id/', '"@+id/')
        new = re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", dedupe, new, flags=re.S)
        if new != t:
            with open(f, "w", encoding="utf-8") as out:
                out.write(new)


def dedupe(m):
    seen, lines = set(), []
    for line in m.group(2).split("\n"):
        a = re.match(r'\s*<attr\b[^>]*\bname="([^"]+)"[^>]*/>\s*$', line)
        if a and a.group(1) in seen:
            continue
        if a:
            seen.add(a.group(1))
        lines.append(line)
    return m.group(1) + "\n".join(lines) + m.group(3)


dirs = [unpack(a) for a in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar")))]
os.makedirs(assets, exist_ok=True)
os.makedirs(gen, exist_ok=True)
packages = []
for d in dirs:
    if os.path.isdir(os.path.join(d, "assets")):
        shutil.copytree(os.path.join(d, "assets"), assets, dirs_exist_ok=True)
    manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(basedir, "src", "main", "AndroidManifest.xml"), "-I", framework,
       "-A", assets, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
       "--extra-packages", ":".join(sorted(set(packages)))]
for res in [os.path.join(basedir, "src", "main", "res")] + [os.path.join(d, "res") for d in dirs]:
    if os.path.isdir(res):
        cmd += ["-S", res]
if subprocess.call(cmd):
    sys.exit(1)
# androidx.core reads android:lStar (API 31), stripped above, from the same styleable that holds
# its own lStar: the missing index names that one.
for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    text = open(r, encoding="utf-8").read()
    new = re.sub(r"(\n(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\w+);)",
                 r"\1\n\2public static \3int ColorStateListItem_android_lStar = \4;", text)
    if new != text:
        with open(r, "w", encoding="utf-8") as out:
            out.write(new)
