#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies left in target/aar: its classes (and libs/*.jar) into
# target/classes, its res/ and manifest into target/res/<name>/, and lists its package in
# target/packages.txt for aapt's --extra-packages.
set -euo pipefail
cd target
rm -rf res packages.txt tmp && mkdir -p classes res
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p tmp/"$name" && unzip -qo "$aar" -d tmp/"$name"
    for jar in tmp/"$name"/classes.jar tmp/"$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    if [ -d tmp/"$name"/res ]; then
        mv tmp/"$name"/res res/"$name"
        # aapt v1 rejects <id name="x"/> in values files.
        find res/"$name" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' tmp/"$name"/AndroidManifest.xml | head -1 >> packages.txt
done
rm -rf tmp
