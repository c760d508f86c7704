#!/usr/bin/env python3
"""Pins every resource under src/main/res (and the pull-to-refresh library's res/, when the build
has unpacked it to target/ptr/res) to the id the given R.java holds for it.

Writes src/main/res/values/public.xml and src/main/res/values/ids.xml (every @+id a layout
names). Run from the project's root after adding or renaming a resource:
    python3 tools/pin_ids.py
A name that the given R lacks is reported; give it a free id in R.java first.
"""
import os, re, sys, xml.etree.ElementTree as ET

R_JAVA = "src/main/java/com/bratanor/liveshare/activity/R.java"
RES = ["src/main/res", "target/ptr/res"]
VALUE_TAGS = {"string": "string", "string-array": "array", "integer-array": "array", "array": "array",
              "color": "color", "dimen": "dimen", "style": "style", "integer": "integer",
              "attr": "attr", "drawable": "drawable", "bool": "bool"}


def given_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined(layout_ids):
    found = set()
    for res in RES:
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            kind = folder.split("-")[0]
            for name in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, name)
                if kind != "values":
                    found.add((kind, name.split(".")[0]))
                    if path.endswith(".xml"):
                        layout_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
                    continue
                if name in ("public.xml", "ids.xml") and res == RES[0]:
                    continue
                for el in ET.parse(path).getroot().iter():
                    n = el.get("name")
                    if el.tag == "item" and el.get("type"):
                        found.add((el.get("type"), n))
                    elif el.tag in ("enum", "flag"):
                        found.add(("id", n))
                    elif el.tag in VALUE_TAGS and n and not n.startswith("android:"):
                        found.add((VALUE_TAGS[el.tag], n))
    return found


def main():
    ids = given_ids()
    layout_ids = set()
    found = defined(layout_ids)
    found |= {("id", n) for n in layout_ids}
    missing = sorted(k for k in found if k not in ids)
    for kind, name in missing:
        print(f"not in the given R: {kind}/{name}", file=sys.stderr)
    out = os.path.join(RES[0], "values")
    with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for n in sorted(layout_ids):
            f.write(f'    <item type="id" name="{n}"/>\n')
        f.write("</resources>\n")
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name in sorted(k for k in found if k in ids):
            f.write(f'    <public type="{kind}" name="{name}" id="0x{ids[(kind, name)]:08x}"/>\n')
        f.write("</resources>\n")
    return 1 if missing else 0


if __name__ == "__main__":
    sys.exit(main())
