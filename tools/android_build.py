#!/usr/bin/env python3
"""The Android half of the Maven build (run by exec-maven-plugin at generate-sources).

Unpacks each AAR's classes onto the class path, turns the resources of the app and of every AAR into R classes
and a resources apk with Debian's aapt (v1), and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(BASE, "target")
WORK = os.path.join(TARGET, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SKIP = re.compile(r"^(META-INF/MANIFEST\.MF|module-info\.class|META-INF/versions/.*)$")


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(WORK, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and not SKIP.match(entry):
                            j.extract(entry, out)


def aapt1_values(text):
    # AAR resources are written for aapt2; these two forms are what aapt v1 refuses.
    text = re.sub(r"<id\s+name=", "<item type=\"id\" name=", text)
    text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
    text = text.replace("<attr name=\"android:lStar\" />", "<attr name=\"android_lStar\" format=\"float\"/>")
    return text


def unpack_res(aar):
    """Returns (res folder or None, package, application children of its manifest)."""
    name = os.path.basename(aar)[:-4]
    res = os.path.join(WORK, "res", name)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in z.namelist() else ""
        entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for entry in entries:
            path = os.path.join(res, entry[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(entry)
            if re.match(r"res/values[^/]*/[^/]+\.xml$", entry):
                data = aapt1_values(data.decode("utf-8")).encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)
    package = re.search(r"package=\"([^\"]+)\"", manifest)
    children = re.search(r"<application[^>]*?(?<!/)>(.*)</application>", manifest, re.S)
    return (res if entries else None, package.group(1) if package else None, children.group(1) if children else "")


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    os.makedirs(WORK)
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "compile", "*.aar")))
    test_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "test", "*.aar")))
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, test_classes)

    res_dirs, packages, test_components = [], [], []
    for aar in main_aars + test_aars:
        res, package, children = unpack_res(aar)
        if res:
            res_dirs.append(res)
        if package and package not in packages:
            packages.append(package)
        if aar in test_aars:
            test_components.append(children)

    # The merged manifest: the app's, plus the test libraries' activities that Compose and androidx.test start.
    with open(os.path.join(BASE, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        manifest = f.read()
    app_package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    extra = "".join(test_components).replace("${applicationId}", app_package)
    merged = manifest.replace("</application>", extra + "\n    </application>")
    merged_path = os.path.join(WORK, "AndroidManifest.xml")
    with open(merged_path, "w", encoding="utf-8") as f:
        f.write(merged)

    # Assets: the app's own, plus Leaflet from its WebJar.
    assets = os.path.join(WORK, "assets")
    own_assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(own_assets):
        shutil.copytree(own_assets, assets)
    picker = os.path.join(assets, "picker")
    os.makedirs(picker, exist_ok=True)
    for webjar in glob.glob(os.path.join(TARGET, "webjars", "leaflet-*.jar")):
        with zipfile.ZipFile(webjar) as z:
            for entry in z.namelist():
                if re.search(r"/dist/leaflet\.(js|css)$", entry):
                    with open(os.path.join(picker, os.path.basename(entry)), "wb") as f:
                        f.write(z.read(entry))

    gen = os.path.join(WORK, "gen")
    os.makedirs(gen)
    apk = os.path.join(WORK, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", merged_path, "-I", FRAMEWORK, "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    others = [p for p in packages if p != app_package]
    command += ["-A", assets, "-J", gen, "--extra-packages", ":".join(others), "-F", apk]
    subprocess.run(command, check=True)

    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "--release", "17", "-nowarn", "-d", classes] + sources, check=True)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (merged_path, apk, app_package))


if __name__ == "__main__":
    sys.exit(main())
