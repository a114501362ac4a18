#!/bin/bash
# Puts the AARs' classes on the class path and runs Debian's aapt (called by pom.xml).
# $1: target folder, $2: framework-res.apk. Gives target/generated-sources/r (R.java, final ids)
# and target/resources.ap_ (the binary resources that Robolectric loads).
set -e
T="$1"; FW="$2"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes" "$T/tmp" "$T/generated-sources/r" "$T/aar"
RES=(); PKGS=()
for kind in main test; do
	[ "$kind" = main ] && OUT="$T/classes" || OUT="$T/test-classes"
	for aar in "$T"/aars/$kind/*/*.aar; do
		[ -f "$aar" ] || continue
		[ "$kind" = test ] && ls "$T"/aars/main/*/"$(basename "$aar")" >/dev/null 2>&1 && continue
		d="$T/aar/$(basename "$aar" .aar)"
		rm -rf "$d"; unzip -q -o "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$OUT" -x 'META-INF/*'
		for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$OUT" -x 'META-INF/*' >/dev/null; done
		[ "$kind" = main ] || continue
		if [ -d "$d/res" ]; then
			# aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar
			find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
				-e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
				-e '/<attr name="android:lStar"\s*\/>/d' {} +
			RES+=(-S "$d/res")
		fi
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		[ -n "$p" ] && PKGS+=("$p")
	done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
	-I "$FW" -J "$T/generated-sources/r" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
