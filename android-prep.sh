#!/usr/bin/env bash
# Turns the AAR dependency graph declared in pom.xml's "aar-graph" profile into plain jars
# under build/android/ (consumed by pom.xml as system-scope deps), runs aapt over the app's
# res + every AAR's res, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
OUT=$PWD/build/android
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
FW=/usr/share/android-framework-res/framework-res.apk
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
MVN="mvn -B -q"
rm -rf "$OUT"; mkdir -p "$OUT"

# 1. collect (no download) the full graph and the plain graph
$MVN $DEP:tree -Paar-graph -DoutputType=tgf -DoutputFile="$OUT/all.tgf"
$MVN $DEP:tree -DoutputType=tgf -DoutputFile="$OUT/main.tgf"

# 2. flat pom: every AAR of the graph (a jar-typed node whose pom says packaging aar is an AAR)
#    plus every plain jar the plain graph lacks; one version per group:artifact (the highest, as
#    Gradle would pick), widest scope; no transitives.
nodes() { sed -n '/^#/q;p' "$1" | awk 'NR>1{print $2}'; }
nodes "$OUT/main.tgf" | awk -F: '$3=="jar"{print $1":"$2}' | sort -u > "$OUT/main-jars.txt"
nodes "$OUT/all.tgf" | sort -u | while IFS=: read -r g a t v s; do
  if [ "$t" = jar ]; then
    pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
    if grep -q '<packaging>aar</packaging>' "$pom" 2>/dev/null; then t=aar
    elif grep -qx "$g:$a" "$OUT/main-jars.txt"; then continue; fi
  fi
  echo "$g:$a $v $t $s"
done | sort -k1,1 -k2,2V | awk '{k=$1; v[k]=$2; t[k]=$3; r=($4=="test")?1:($4=="provided")?2:3; if (r>sc[k]) sc[k]=r}
  END {for (k in v) print k, v[k], t[k], (sc[k]==1 ? "test" : sc[k]==2 ? "provided" : "compile")}' \
  | sort -k2,2V > "$OUT/selected.txt"      # ascending versions: a newer copy of a duplicated class wins
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>flat</artifactId><version>0</version><dependencies>'
  while read -r ga v t s; do
    echo "<dependency><groupId>${ga%%:*}</groupId><artifactId>${ga#*:}</artifactId><version>$v</version><type>$t</type><scope>$s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$OUT/selected.txt"
  echo '</dependencies></project>'; } > "$OUT/flat-pom.xml"
$MVN -f "$OUT/flat-pom.xml" $DEP:copy-dependencies -DoutputDirectory="$OUT/libs" \
     -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true

# 3. explode: classes of each scope into one dir; res dirs and manifest packages of the AARs
S=(-S "$PWD/src/main/res"); PKGS=()
mkdir -p "$OUT/classes-compile" "$OUT/classes-test" "$OUT/classes-provided"
while read -r ga v t scope; do
  f="$OUT/libs/$scope/${ga/:/.}-$v.$t"; d="$OUT/classes-$scope"
  case "$t" in
    jar) unzip -qo "$f" -d "$d" ;;
    aar) x="$OUT/aar/$(basename "$f" .aar)"; mkdir -p "$x"; unzip -qo "$f" -d "$x"
         [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$d"
         for j in "$x"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$d"; done
         [ "$scope" = provided ] && continue
         if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
           # aapt 1 predates the <id name=".."/> shorthand that aapt2-built AARs use
           find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
           S+=(-S "$x/res")
         fi
         PKGS+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)") ;;
  esac
done < "$OUT/selected.txt"

# 4a. Debian's framework-res is API 29; AARs use newer android: attrs (e.g. android:lStar).
#     Build a tiny "android" (0x01) package declaring the attrs android-all has and it lacks, with their real ids.
AAV=$(nodes "$OUT/main.tgf" | grep '^org.robolectric:android-all:' | head -1 | cut -d: -f4)
$MVN $DEP:get -Dartifact=org.robolectric:android-all:$AAV -Dtransitive=false
mkdir -p "$OUT/fwsup/res/values" "$OUT/fwsup/cls"
unzip -qo "$REPO/org/robolectric/android-all/$AAV/android-all-$AAV.jar" 'android/R$attr.class' -d "$OUT/fwsup/cls"
aapt dump resources "$FW" | grep -o 'spec resource 0x[0-9a-f]* android:attr/[A-Za-z0-9_]*' | cut -d/ -f2 | sort -u > "$OUT/fwsup/fw-attrs.txt"
echo '<manifest package="android"/>' > "$OUT/fwsup/AndroidManifest.xml"
{ echo '<resources>'
  javap -constants -cp "$OUT/fwsup/cls" 'android.R$attr' | grep -o 'int [A-Za-z0-9_]* = [0-9]*' | awk '{print $2, $4}' |
  awk 'NR==FNR{h[$1]=1;next} !($1 in h){printf "<attr name=\"%s\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n",$1,$1,$2}' "$OUT/fwsup/fw-attrs.txt" -
  echo '</resources>'; } > "$OUT/fwsup/res/values/attrs.xml"
aapt package -f -x -M "$OUT/fwsup/AndroidManifest.xml" -S "$OUT/fwsup/res" -F "$OUT/fwsup/fwsup.apk"

# 4b. aapt: resources apk + R.java for every library package (app's own R.java is hand-written).
#     Robolectric reads the manifest in the apk: the app's, plus the ComponentActivity that
#     ui-test-manifest declares for Compose test rules.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx com.syvirio | sort -u | paste -sd:)
mkdir -p "$OUT/r-src"
aapt package -f --auto-add-overlay -M "$OUT/AndroidManifest.xml" "${S[@]}" -I "$FW" -I "$OUT/fwsup/fwsup.apk" \
     -F "$OUT/resources.ap_" -m -J "$OUT/r-src" --extra-packages "$EXTRA" 2>&1 | { grep -v 'ResourceType W' || true; }
[ -f "$OUT/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
rm -f "$OUT/r-src/com/syvirio/R.java"
javac -nowarn -d "$OUT/classes-compile" $(find "$OUT/r-src" -name R.java)

# 5. Robolectric binary-resources config (read from the test class path).
mkdir -p "$OUT/classes-test/com/android/tools"
cat > "$OUT/classes-test/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.syvirio
PROPS
for scope in compile test provided; do
  rm -f "$OUT/classes-$scope"/META-INF/*.{SF,RSA,DSA}
  (cd "$OUT/classes-$scope" && rm -f module-info.class && jar cf "$OUT/android-$scope.jar" .)
done
echo "android-prep: $(ls "$OUT"/libs/*/ | grep -c '\.aar$') AARs, packages: $EXTRA"
