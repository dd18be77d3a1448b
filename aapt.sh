#!/bin/sh
# Puts the AARs' classes on the class path and compiles res/ with the AARs' resources into R and a resource apk.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=""
PKGS=""
for a in $T/aar/*.aar $T/test-aar/*.aar; do
	rm -rf ${a%.aar} && unzip -qo $a -d ${a%.aar}
done
for d in $T/aar/*/; do
	[ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
	for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
	[ -d $d/res ] && RES="$RES -S $d/res"
	PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
for d in $T/test-aar/*/; do
	[ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
	-I "$1" --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
