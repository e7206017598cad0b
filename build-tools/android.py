#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), run from the project's root.

1. Unpacks the AARs that the dependency plugin listed (target/aars-main.txt, target/aars-test.txt):
   their classes go to target/classes (test-only ones to target/test-classes), their res/ is rewritten
   for aapt 1 into target/aar-res/<name>/res.
2. Compiles src/main/res with the libraries' res through aapt 1 against framework-res (API 29):
   R of the app and com.jalverex.sdk, target/aapt/resources.ap_ and R.txt.
3. Writes an R class per library package with the app's constant ids, Robolectric's
   test_config.properties and target/cp.txt (the compile class path).
Usage: android.py <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "it.soltaria.mobile.legalmail"
EXTRA_PACKAGES = "com.jalverex.sdk"
T = "target"


def read_list(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def framework_names(apk):
    out = subprocess.run(["aapt", "dump", "resources", apk], capture_output=True, text=True).stdout
    names = set()
    for m in re.finditer(r"spec resource 0x[0-9a-f]+ android:(\w+)/([\w.]+):", out):
        names.add((m.group(1), m.group(2)))
    return names


def unpack(aar, dest_classes):
    name = os.path.basename(os.path.dirname(os.path.dirname(os.path.dirname(aar)))) + "_" + os.path.basename(aar)[:-4]
    root = os.path.join(T, "aars", name)
    if not os.path.exists(os.path.join(root, ".done")):
        shutil.rmtree(root, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(root)
        jars = [os.path.join(root, "classes.jar")]
        libs = os.path.join(root, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class") or not entry.endswith("/") and not entry.startswith("META-INF/"):
                            z.extract(entry, dest_classes)
        open(os.path.join(root, ".done"), "w").close()
    return name, root


ANDROID_REF = re.compile(r"[@?]android:(\w+)/([\w.]+)")
ANDROID_ATTR = re.compile(r'\s+android:(\w+)="[^"]*"')


def fix_values(text, fw):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", text)
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)

    def attr_decl(m):
        name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
        if not name.startswith("android:"):
            return m.group(0)
        if ("attr", name[8:]) not in fw:
            return ""
        return re.sub(r'\s+format="[^"]*"', "", m.group(0))
    text = re.sub(r'<attr\s[^>]*?/>', attr_decl, text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"[^>/]*>.*?</attr>',
                  lambda m: attr_decl(m) if ("attr", m.group(1)[8:]) in fw else "", text, flags=re.S)

    def item(m):
        name = m.group(1)
        if name.startswith("android:") and ("attr", name[8:]) not in fw:
            return ""
        for ref in ANDROID_REF.finditer(m.group(0)):
            if (ref.group(1), ref.group(2)) not in fw:
                return ""
        return m.group(0)
    text = re.sub(r'<item\s+name="([^"]+)"[^>]*?(?:/>|>.*?</item>)', item, text, flags=re.S)
    return text


def fix_xml(text, fw):
    text = text.replace('"@id/', '"@+id/')

    def attr(m):
        if ("attr", m.group(1)) not in fw:
            return ""
        ref = ANDROID_REF.search(m.group(0))
        if ref and (ref.group(1), ref.group(2)) not in fw:
            return ""
        return m.group(0)
    return ANDROID_ATTR.sub(attr, text)


def fix_res(src, dest, fw):
    shutil.rmtree(dest, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        if re.search(r"-v(3\d)\b", folder):
            continue
        os.makedirs(os.path.join(dest, folder))
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = fix_values(text, fw) if folder.startswith("values") else fix_xml(text, fw)
            open(d, "w", encoding="utf-8").write(text)


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, lib_symbols, app):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (kind, name), (jtype, _) in lib_symbols.items():
        by_type.setdefault(kind, []).append((name, jtype))
    for kind in sorted(by_type):
        lines.append("    public static final class %s {" % kind)
        for name, jtype in sorted(by_type[kind]):
            found = app.get((kind, name))
            if found is None and kind == "styleable" and "_android_" in name:
                found = app.get((kind, name.replace("_android_", "_")))
            value = found[1] if found and found[0] == jtype else ("{ }" if jtype == "int[]" else "0")
            if jtype == "int[]":
                value = "{ %s }" % value.strip("{} ")
            lines.append("        public static final %s %s = %s;" % (jtype, name, value))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(T, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(lines) + "\n")


def main():
    framework = sys.argv[1]
    fw = framework_names(framework)
    main_aars = read_list("aars-main.txt")
    test_aars = [a for a in read_list("aars-test.txt") if a not in main_aars]
    for d in ("classes", "test-classes", "aapt", "generated-sources/r"):
        os.makedirs(os.path.join(T, d), exist_ok=True)
    libraries = []
    for aar, dest in [(a, "classes") for a in main_aars] + [(a, "test-classes") for a in test_aars]:
        name, root = unpack(aar, os.path.join(T, dest))
        res = os.path.join(root, "res")
        if dest == "classes" and os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(T, "aar-res", name, "res")
            if not os.path.exists(os.path.join(root, ".res-done")):
                fix_res(res, fixed, fw)
                open(os.path.join(root, ".res-done"), "w").close()
            libraries.append((root, fixed))
        elif dest == "classes":
            libraries.append((root, None))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", framework, "-S", "src/main/res"]
    for _, fixed in libraries:
        if fixed:
            cmd += ["-S", fixed]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["--extra-packages", EXTRA_PACKAGES, "-J", os.path.join(T, "generated-sources", "r"),
            "--output-text-symbols", os.path.join(T, "aapt"), "-F", os.path.join(T, "aapt", "resources.ap_")]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit("aapt failed")
    app = read_symbols(os.path.join(T, "aapt", "R.txt"))
    for root, _ in libraries:
        rtxt = os.path.join(root, "R.txt")
        manifest = os.path.join(root, "AndroidManifest.xml")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        if package not in (APP_PACKAGE, EXTRA_PACKAGES):
            write_library_r(package, read_symbols(rtxt), app)
    config = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    here = os.getcwd()
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\n" % here)
        f.write("android_merged_assets=%s/src/main/assets\n" % here)
        f.write("android_resource_apk=%s/%s/aapt/resources.ap_\n" % (here, T))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    with open(os.path.join(T, "cp.txt"), "w") as f:
        f.write(os.pathsep.join(read_list("jars-main.txt") + [os.path.join(here, T, "classes")]))


if __name__ == "__main__":
    main()
