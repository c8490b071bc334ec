#!/bin/bash
# Packages src/main/AndroidManifest.xml and src/main/res into an apk with Debian's aapt (v1),
# fails when a name in R.java has another id in the apk, and points Robolectric at the apk
# through com/android/tools/test_config.properties in the test classes. Argument: target dir.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$1"
main="$here/src/main"
mkdir -p "$out"
aapt package -f -M "$main/AndroidManifest.xml" -S "$main/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.apk"

# aapt v1 always makes attr type 1, so public.xml puts each type one above R.java's. Here every
# type moves down by one (attr, which is empty, becomes the last) in resources.arsc, and every
# reference to this package in it and in the compiled XML files follows.
python3 - "$out/app.apk" <<'PY'
import struct, sys, zipfile
apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]

def shift_references(b):
    # A Res_value is size 8, res0 0, a reference or attribute type, then the 32-bit id.
    for o in range(0, len(b) - 7, 4):
        if b[o:o + 3] == b'\x08\x00\x00' and b[o + 3] in (1, 2) and b[o + 7] == 0x7f and 2 <= b[o + 6] <= 7:
            b[o + 6] -= 1

def shift_table(b):
    pkg = 12 + struct.unpack_from('<I', b, 16)[0]        # package chunk after the value pool
    header = struct.unpack_from('<H', b, pkg + 2)[0]
    end = pkg + struct.unpack_from('<I', b, pkg + 4)[0]
    types = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
    count, flags = struct.unpack_from('<II', b, types + 8)
    first = types + struct.unpack_from('<H', b, types + 2)[0]
    offsets = list(struct.unpack_from('<%dI' % count, b, first))
    struct.pack_into('<%dI' % count, b, first, *(offsets[1:] + offsets[:1]))
    struct.pack_into('<I', b, types + 12, flags & ~1)    # the names are no longer sorted
    o = pkg + header
    while o < end:
        kind, _, size = struct.unpack_from('<HHI', b, o)
        if kind in (0x0201, 0x0202):
            b[o + 8] = count if b[o + 8] == 1 else b[o + 8] - 1
        o += size

with zipfile.ZipFile(apk, 'w') as z:
    for info, data in items:
        data = bytearray(data)
        if info.filename == 'resources.arsc':
            shift_table(data)
            shift_references(data)
        elif info.filename.endswith('.xml'):
            shift_references(data)
        z.writestr(info, bytes(data))
PY

# "type/name id" lines, ids in decimal as R.java writes them.
aapt dump resources "$out/app.apk" \
    | sed -nE 's/^ *spec resource 0x([0-9a-f]+) org\.calrivex\.port:([a-z]+)\/([^:]+):.*/\2 \3 \1/p' \
    | while read -r type name hex; do echo "$type/${name//./_} $((16#$hex))"; done \
    | sort > "$out/apk-ids.txt"
sed -nE '/class [a-z]+ \{/{s/.*class ([a-z]+) \{.*/\1/;h};
         s/.*public static int ([A-Za-z0-9_]+) = ([0-9]+);.*/\1 \2/;T;G;s/(.*) (.*)\n(.*)/\3\/\1 \2/p' \
    "$main/java/org/calrivex/port/R.java" | sort > "$out/r-ids.txt"
wrong="$(comm -23 "$out/r-ids.txt" "$out/apk-ids.txt")"
if [ -n "$wrong" ]; then
    echo "R.java ids that the apk does not give:" >&2
    echo "$wrong" >&2
    exit 1
fi

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=org.calrivex.port
PROPS
