#!/usr/bin/env python3
"""Builds the app's resource table with Debian's aapt, keeping every id that the given R.java holds.

Writes <build dir>/generated-res/values/public.xml (a public entry for each resource of R.java that src/main/res
defines, and an id item for every R.id name), packs <build dir>/photomate2.ap_ and points Robolectric at it through
<build dir>/test-classes/com/android/tools/test_config.properties.
Usage: resources.py <project dir> <framework-res.apk> [build dir]
"""
import os, re, subprocess, sys
import xml.etree.ElementTree as ET

base, framework = sys.argv[1], sys.argv[2]
main = os.path.join(base, "src", "main")
res = os.path.join(main, "res")
target = sys.argv[3] if len(sys.argv) > 3 else os.path.join(base, "target")

# R.java: type -> {name: id}
r_ids = {}
kind = None
with open(os.path.join(main, "java", "com", "jalmefen", "photomate2", "R.java"), encoding="utf-8") as f:
    for line in f:
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and kind != "styleable":
            r_ids.setdefault(kind, {})[m.group(1)] = m.group(2)

# The resources that src/main/res defines: type -> names
present = {}
def add(kind, name):
    present.setdefault(kind, set()).add(name.replace(".", "_"))

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
              "array": "array", "string-array": "array", "integer-array": "array", "style": "style",
              "attr": "attr", "plurals": "plurals", "drawable": "drawable"}
if os.path.isdir(res):
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for file in sorted(os.listdir(os.path.join(res, folder))):
            if kind != "values":
                add(kind, file.split(".")[0])
                continue
            for el in ET.parse(os.path.join(res, folder, file)).getroot().iter():
                name = el.get("name")
                if not name or name.startswith("android:"):
                    continue
                if el.tag == "item" and el.get("type"):
                    add(el.get("type"), name)
                elif el.tag in VALUE_TAGS:
                    add(VALUE_TAGS[el.tag], name)

gen = os.path.join(target, "generated-res", "values")
os.makedirs(gen, exist_ok=True)
with open(os.path.join(gen, "public.xml"), "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for name in sorted(r_ids.get("id", {})):
        if name not in present.get("id", set()):
            out.write(f"  <item type=\"id\" name=\"{name}\"/>\n")
    for kind in sorted(r_ids):
        for name, value in sorted(r_ids[kind].items()):
            if kind == "id" or name in present.get(kind, set()):
                out.write(f"  <public type=\"{kind}\" name=\"{name}\" id=\"{value}\"/>\n")
    out.write("</resources>\n")

assets = os.path.join(main, "assets")
command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
           "-I", framework, "-F", os.path.join(target, "photomate2.ap_")]
for folder in (res, os.path.join(target, "generated-res")):
    if os.path.isdir(folder):
        command += ["-S", folder]
if os.path.isdir(assets):
    command += ["-A", assets]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
    out.write(f"android_resource_apk={os.path.join(target, 'photomate2.ap_')}\n")
    out.write(f"android_merged_manifest={os.path.join(main, 'AndroidManifest.xml')}\n")
    out.write(f"android_merged_assets={assets}\n")
    out.write("android_custom_package=com.jalmefen.photomate2\n")
