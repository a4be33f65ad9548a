#!/bin/bash
# Packages src/main/res, the manifest and the assets with Debian's aapt into
# $1/xekele.ap_, pinning every resource id to the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
r=src/main/java/com/melverel/xekele/R.java
mkdir -p src/main/assets
rm -rf "$out/aapt" && mkdir -p "$out/aapt/r1" "$out/aapt/r2" "$out/aapt/pinned/values"
# ids.py GIVEN MADE [PUBLIC]: with PUBLIC, write MADE's resources pinned to GIVEN's ids;
# without, check that MADE's ids equal GIVEN's.
cat > "$out/aapt/ids.py" <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m: kind = m.group(1); continue
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable": found[(kind, m.group(1))] = m.group(2)
    return found
given, made = ids(sys.argv[1]), ids(sys.argv[2])
missing = [f"{k}/{n}" for k, n in made if (k, n) not in given]
if missing: sys.exit("resources that R.java lacks: " + ", ".join(sorted(missing)))
if len(sys.argv) == 3:
    wrong = [f"{k}/{n}" for (k, n), v in made.items() if given[(k, n)] != v]
    if wrong: sys.exit("ids that differ from R.java: " + ", ".join(wrong))
    sys.exit(0)
with open(sys.argv[3], "w") as f:
    f.write("<resources>\n")
    for (k, n) in sorted(made):
        if k == "id": f.write(f'  <item type="id" name="{n}"/>\n')
        f.write(f'  <public type="{k}" name="{n}" id="{given[(k, n)]}"/>\n')
    f.write("</resources>\n")
PY
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I $fw -J "$out/aapt/r1"
python3 "$out/aapt/ids.py" $r "$out/aapt/r1/com/melverel/xekele/R.java" "$out/aapt/pinned/values/public.xml"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S "$out/aapt/pinned" --auto-add-overlay \
  -A src/main/assets -I $fw -J "$out/aapt/r2" -F "$out/xekele.ap_"
python3 "$out/aapt/ids.py" $r "$out/aapt/r2/com/melverel/xekele/R.java"
