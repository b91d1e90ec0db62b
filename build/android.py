#!/usr/bin/env python3
"""Android steps of the Maven build, run by antrun in generate-sources.

Unpacks each AAR that Maven copied into target/aar-files: its classes.jar (and libs/*.jar) into the
output directory, so that they stand on the compile and test class paths, and its res/ and
manifest beside it. Then Debian's aapt compiles the app's resources with the libraries' ones,
writes R for com.ad.app and for every library package (their code reads its own R), and packages
resources, manifest and assets for Robolectric, whose test_config.properties points at them.
"""
import io, os, re, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
aar_files = os.path.join(target, "aar-files")
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
out = os.path.join(target, "robolectric")
for d in (aars, classes, gen, os.path.join(out, "com", "android", "tools")):
    os.makedirs(d, exist_ok=True)

res_dirs, packages = [], set()
for name in sorted(os.listdir(aar_files)):
    if not name.endswith(".aar"):
        continue
    unpacked = os.path.join(aars, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_files, name)) as aar:
        for entry in aar.namelist():
            if entry.startswith("res/") or entry == "AndroidManifest.xml":
                aar.extract(entry, unpacked)
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    # Debian's aapt knows ids only in their long form, and its framework has no
                    # android:lStar (API 31).
                    path = os.path.join(unpacked, entry)
                    text = open(path, encoding="utf-8").read()
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                    open(path, "w", encoding="utf-8").write(text)
            elif entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    for item in jar.namelist():
                        if not item.startswith("META-INF/versions/"):
                            jar.extract(item, classes)
    manifest = os.path.join(unpacked, "AndroidManifest.xml")
    if os.path.exists(manifest):
        found = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if found:
            packages.add(found.group(1))
    if os.path.isdir(os.path.join(unpacked, "res")):
        res_dirs.append(os.path.join(unpacked, "res"))

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-A", os.path.join(base, "src/main/assets"), "-I", framework,
            "--extra-packages", ":".join(sorted(packages - {"com.ad.app"})),
            "-J", gen, "-F", os.path.join(out, "resources.ap_")]
subprocess.run(command, check=True)

with open(os.path.join(out, "com", "android", "tools", "test_config.properties"), "w") as config:
    config.write(f"android_resource_apk={out}/resources.ap_\n"
                 f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n"
                 f"android_merged_assets={base}/src/main/assets\n"
                 "android_custom_package=com.ad.app\n")
