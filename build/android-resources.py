#!/usr/bin/env python3
"""Prepares the Android libraries and resources for the Maven build.

Run by Maven in generate-sources with the build folder as its argument, after the libraries' AARs
were copied to <build>/aars. It
1. unpacks each AAR's classes.jar and libs/*.jar into <build>/classes, where kotlinc, javac and the
   tests find them;
2. copies each AAR's res/ to <build>/aar-res, rewritten into a form that Debian's aapt (v1) reads;
3. links the app's res/ with them against the framework-res.apk into <build>/resources.ap_ and
   generates R for the library packages (the app's and recyclerview's R.java are committed);
4. compiles those generated R classes into <build>/classes.
Nothing is redone while its inputs are unchanged.
"""
import fcntl
import hashlib
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Manifest attributes newer than the framework-res.apk (API 29) that aapt links against; Android
# and Robolectric read them from the manifest itself.
NEWER_MANIFEST_ATTRIBUTES = ["dataExtractionRules", "localeConfig"]
COMMITTED_R = ["com/obnelor/app/R.java", "androidx/recyclerview/R.java"]
LSTAR_ID = 0x01010647

build = os.path.abspath(sys.argv[1])
root = os.getcwd()
aars_dir = os.path.join(build, "aars")
classes = os.path.join(build, "classes")
aar_res = os.path.join(build, "aar-res")
generated = os.path.join(build, "generated-sources", "r")
resources_apk = os.path.join(build, "resources.ap_")


def fingerprint(paths):
    digest = hashlib.sha256()
    for top in paths:
        for folder, dirs, files in os.walk(top):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(folder, name)
                stat = os.stat(path)
                digest.update(f"{path}:{stat.st_size}:{stat.st_mtime_ns}\n".encode())
    return digest.hexdigest()


def up_to_date(stamp, value):
    path = os.path.join(build, stamp)
    if not os.path.exists(path):
        return False
    with open(path) as handle:
        return handle.read() == value


def mark(stamp, value):
    with open(os.path.join(build, stamp), "w") as out:
        out.write(value)


def aar_package(archive):
    manifest = archive.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def unpack_classes(archive):
    for name in archive.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(archive.read(name))) as jar:
                jar.extractall(classes)


def version_above_29(folder):
    match = re.search(r"-v(\d+)$", folder)
    return match is not None and int(match.group(1)) >= 30


def rewrite_res(archive, target):
    """Copies res/ and rewrites what aapt v1 cannot read."""
    files = {}
    for name in archive.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        folder = name.split("/")[1]
        if version_above_29(folder):
            continue
        files[name[len("res/"):]] = archive.read(name)

    # Material's <macro> values are inlined where they are used and the tags dropped.
    macros = {}
    for data in files.values():
        for name, value in re.findall(rb'<macro name="([^"]+)">([^<]*)</macro>', data):
            macros[name] = value.strip()
    ids = set()
    declared = set()
    for path, data in list(files.items()):
        if not path.endswith(".xml"):
            continue
        for _ in range(5):
            data = re.sub(rb"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), data)
        data = re.sub(rb'\s*<macro name="[^"]+">[^<]*</macro>', b"", data)
        data = re.sub(rb"<id (name=\"[^\"]+\")\s*/>", rb'<item type="id" \1/>', data)
        data = re.sub(rb'<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>',
                      rb'<item name="\1" type="fraction">\2</item>', data)
        data = re.sub(rb'<attr format="[^"]*" name="android:', b'<attr name="android:', data)
        data = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b"", data)
        data = re.sub(rb'\s*android:lStar="[^"]*"', b"", data)
        data = drop_repeated_styleable_attrs(data)
        ids.update(re.findall(rb"@\+id/([A-Za-z0-9_]+)", data))
        declared.update(re.findall(rb'<item type="id" name="([^"]+)"', data))
        declared.update(re.findall(rb'<item name="([^"]+)" type="id"', data))
        files[path] = data
    # A percentage dimen became a fraction, so references to it follow.
    fractions = set()
    for data in files.values():
        fractions.update(re.findall(rb'<item name="([^"]+)" type="fraction">', data))
    for path, data in files.items():
        if path.endswith(".xml"):
            files[path] = re.sub(rb"@dimen/([A-Za-z0-9_]+)",
                                 lambda m: b"@fraction/" + m.group(1) if m.group(1) in fractions else m.group(0),
                                 data)
    missing = sorted(ids - declared)
    if missing:
        items = b"".join(b'  <item type="id" name="%s"/>\n' % name for name in missing)
        files["values/zz_declared_ids.xml"] = b"<resources>\n" + items + b"</resources>\n"
    for path, data in files.items():
        out = os.path.join(target, path)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as handle:
            handle.write(data)


def drop_repeated_styleable_attrs(data):
    def clean(match):
        seen = set()
        lines = []
        for line in match.group(0).split(b"\n"):
            name = re.search(rb'<attr\b[^>]*\bname="([^"]+)"[^>]*/>', line)
            if name:
                if name.group(1) in seen:
                    continue
                seen.add(name.group(1))
            lines.append(line)
        return b"\n".join(lines)

    return re.sub(rb"<declare-styleable[^>]*>.*?</declare-styleable>", clean, data, flags=re.S)


def put_back_lstar(source):
    """Adds android:lStar, which aapt v1 does not know, back into ColorStateListItem."""
    match = re.search(r"(public static (?:final )?)int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};", source)
    if not match or "ColorStateListItem_android_lStar" in source:
        return source
    values = [int(value.strip(), 0) for value in match.group(2).split(",") if value.strip()]
    # The array stays sorted, as obtainStyledAttributes needs.
    position = sum(1 for value in values if value < LSTAR_ID)
    values.insert(position, LSTAR_ID)

    def shift(field):
        index = int(field.group(3))
        return f"{field.group(1)}ColorStateListItem_{field.group(2)} = {index + 1 if index >= position else index};"

    source = re.sub(r"(public static (?:final )?int )ColorStateListItem_(\w+)\s*=\s*(\d+);", shift, source)
    array = ", ".join("0x%08x" % value for value in values)
    declaration = (f"{match.group(1)}int[] ColorStateListItem = {{ {array} }};\n"
                   f"        {match.group(1)}int ColorStateListItem_android_lStar = {position};")
    return source.replace(match.group(0), declaration, 1)


def main():
    os.makedirs(classes, exist_ok=True)
    # Builds that run at the same time in this folder wait for each other here.
    lock = open(os.path.join(build, "android-resources.lock"), "w")
    fcntl.flock(lock, fcntl.LOCK_EX)
    aars = sorted(os.path.join(aars_dir, name) for name in os.listdir(aars_dir) if name.endswith(".aar"))
    manifest_path = os.path.join(root, "src/main/AndroidManifest.xml")
    inputs = fingerprint([aars_dir, os.path.join(root, "src/main/res"), os.path.join(root, "build")]) + \
        str(os.stat(manifest_path).st_mtime_ns)
    if up_to_date("android-resources.stamp", inputs) and os.path.exists(resources_apk):
        return

    shutil.rmtree(aar_res, ignore_errors=True)
    res_dirs = []
    packages = []
    for path in aars:
        with zipfile.ZipFile(path) as archive:
            unpack_classes(archive)
            names = archive.namelist()
            if any(name.startswith("res/") and not name.endswith("/") for name in names):
                target = os.path.join(aar_res, os.path.basename(path)[:-4], "res")
                rewrite_res(archive, target)
                res_dirs.append(target)
            if "R.txt" in names and archive.read("R.txt").strip():
                packages.append(aar_package(archive))

    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    with open(manifest_path, encoding="utf-8") as handle:
        manifest = handle.read()
    for attribute in NEWER_MANIFEST_ATTRIBUTES:
        manifest = re.sub(r'\s*android:%s="[^"]*"' % attribute, "", manifest)
    aapt_manifest = os.path.join(build, "aapt-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
    with open(aapt_manifest, "w", encoding="utf-8") as handle:
        handle.write(manifest)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", aapt_manifest,
               "-S", os.path.join(root, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))),
                "-J", generated, "-F", resources_apk]
    subprocess.run(command, check=True)

    sources = []
    for folder, _, files in os.walk(generated):
        for name in files:
            path = os.path.join(folder, name)
            relative = os.path.relpath(path, generated)
            if relative in COMMITTED_R:
                os.remove(path)
                continue
            with open(path, encoding="utf-8") as handle:
                text = handle.read()
            patched = put_back_lstar(text)
            if patched != text:
                with open(path, "w", encoding="utf-8") as handle:
                    handle.write(patched)
            sources.append(path)
    list_file = os.path.join(build, "r-sources.txt")
    with open(list_file, "w") as out:
        out.write("\n".join(sources))
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", classes,
                    "@" + list_file], check=True)
    mark("android-resources.stamp", inputs)


main()
