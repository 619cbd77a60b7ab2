#!/usr/bin/env bash
# Étape generate-sources du build : ouvre les AAR (copiés par maven-dependency-plugin), met leurs
# classes dans target/classes (ou target/test-classes pour ceux des tests), puis construit avec l'aapt
# de Debian les classes R des bibliothèques et l'apk de ressources que lit Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CADRE=/usr/share/android-framework-res/framework-res.apk
OUVERTS=$T/aar/ouverts
GEN=$T/generated-sources/aapt
rm -rf "$OUVERTS" "$GEN" "$T/ressources"
mkdir -p "$OUVERTS" "$GEN" "$T/ressources" "$T/classes" "$T/test-classes"

# Les attributs android:* que l'apk du cadre (API 29) définit ; les autres sont retirés des copies.
aapt dump resources "$CADRE" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/aar/attributs-cadre.txt"

sources=(-S src/main/res)
paquets=()
for aar in "$T"/aar/test/*.aar; do
  nom=$(basename "$aar" .aar)
  dest=$T/classes
  [ -e "$T/aar/principal/$nom.aar" ] || dest=$T/test-classes
  dossier=$OUVERTS/$nom
  unzip -q -o "$aar" -d "$dossier"
  for jar in "$dossier/classes.jar" "$dossier"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$dossier/res" ] && [ -n "$(ls -A "$dossier/res")" ]; then
    # aapt 10 ne connaît pas la forme courte <id name="x"/> ni les attributs android:* plus récents.
    find "$dossier/res" -path '*/values*/*.xml' -print0 | while IFS= read -r -d '' f; do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
      { grep -o '<attr name="android:[A-Za-z0-9_]*"' "$f" || true; } | sed 's/.*android://; s/"$//' | sort -u | while read -r a; do
        grep -qx "$a" "$T/aar/attributs-cadre.txt" || sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d" "$f"
      done
    done
    sources+=(-S "$dossier/res")
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -1)")
  fi
done

cp src/main/AndroidManifest.xml "$T/ressources/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$CADRE" "${sources[@]}" \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
  -J "$GEN" -F "$T/ressources/resources.ap_" --output-text-symbols "$T/ressources"
# R.java de l'appli est versionné dans src/main/java : celui d'aapt est écarté.
rm -f "$GEN/be/beltavia/kitchenflow/R.java"
