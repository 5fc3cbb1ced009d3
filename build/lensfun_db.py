#!/usr/bin/env python3
"""Builds the asset src/main/assets/lensfun.db from Debian's lensfun data (package liblensfun-data-v1).

Tables as LensFunDB reads them: cameras(make, model, mount, cropfactor) and lenses(model, mount, xml), a lens row
for each of its mounts, xml being the lens's own <lens> element.
Usage: lensfun_db.py [/usr/share/lensfun/version_1] [src/main/assets/lensfun.db]
"""
import glob, os, sqlite3, sys
import xml.etree.ElementTree as ET

source = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/lensfun/version_1"
target = sys.argv[2] if len(sys.argv) > 2 else "src/main/assets/lensfun.db"

def text(element, tag):
    plain = [e for e in element.findall(tag) if not e.attrib]
    found = plain or element.findall(tag)
    return found[0].text.strip() if found and found[0].text else ""

if os.path.exists(target):
    os.remove(target)
db = sqlite3.connect(target)
db.execute("CREATE TABLE android_metadata (locale TEXT)")
db.execute("INSERT INTO android_metadata VALUES ('en_US')")
db.execute("CREATE TABLE cameras (make TEXT, model TEXT, mount TEXT, cropfactor REAL)")
db.execute("CREATE TABLE lenses (model TEXT, mount TEXT, xml TEXT)")
for file in sorted(glob.glob(os.path.join(source, "*.xml"))):
    root = ET.parse(file).getroot()
    for camera in root.iter("camera"):
        db.execute("INSERT INTO cameras VALUES (?, ?, ?, ?)", (text(camera, "maker"), text(camera, "model"),
                   text(camera, "mount"), float(text(camera, "cropfactor") or 1)))
    for lens in root.iter("lens"):
        xml = ET.tostring(lens, encoding="unicode")
        for mount in lens.findall("mount"):
            db.execute("INSERT INTO lenses VALUES (?, ?, ?)", (text(lens, "model"), mount.text.strip(), xml))
db.commit()
db.execute("VACUUM")
db.close()
