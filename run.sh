#!/usr/bin/env bash
# Builds and runs FoodApp here, with Maven and Debian's aapt (no Gradle, no Android SDK):
#   bash run.sh test                builds the app and runs its tests under Robolectric
#   bash run.sh start [data.json]   runs MainActivity under Robolectric against the recipe API stand-in
#                                   (stubs/), prints the texts on the screen, writes app/target/screen.png
set -eu
cd "$(dirname "$0")"
top=$PWD deps=target/android-deps out=target/android
framework=/usr/share/android-framework-res/framework-res.apk

# target/android-deps: a module whose pom is deps.txt (each artifact explicit, none transitive) and whose
# classes are the AARs' classes and their R classes; target/android: the resource APK Robolectric loads.
prepare() {
  [ -f $out/done ] && [ -z "$(find deps.txt run.sh src/main/res src/main/AndroidManifest.xml -newer $out/done)" ] && return
  rm -rf $deps $out
  mkdir -p $deps/target/classes/com/android/tools $out/aars $out/gen $out/assets $out/stub/res/values
  awk 'BEGIN { print "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>android-deps</artifactId><version>1.0</version><dependencies>" }
    { split($2, a, ":"); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", a[1], a[2], a[3], a[4] }
    END { print "</dependencies></project>" }' deps.txt > $deps/pom.xml
  mvn -B -q -f $deps/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DincludeTypes=aar -DoutputDirectory="$top/$out/aars"
  local res=() pkgs=()
  for aar in $out/aars/*.aar; do
    local d=${aar%.aar}
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $deps/target/classes; done
    [ -d "$d/res" ] || continue
    # aapt v1 reads <item type="id" name="x"/>, not aapt2's <id name="x"/>
    sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
  # android:lStar (API 31) is missing from Debian's framework-res (API 29): a tiny package adds it
  echo '<manifest package="android"/>' > $out/stub/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $out/stub/res/values/values.xml
  aapt package -f -x -M $out/stub/AndroidManifest.xml -S $out/stub/res -F $out/framework-stub.apk
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -I $out/framework-stub.apk -F $out/resources.ap_ -J $out/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    2> >(grep -v 'ResourceType W' >&2) # the stub's lStar lies past framework-res's attrs: aapt warns, the result is right
  rm $out/gen/com/example/foodapp/R.java # src/main/java's R.java stays the app's R
  javac -nowarn -d $deps/target/classes $(find $out/gen -name R.java)
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.foodapp\nandroid_merged_assets=%s\n' \
    "$top/src/main/AndroidManifest.xml" "$top/$out/resources.ap_" "$top/$out/assets" > $deps/target/classes/com/android/tools/test_config.properties
  touch $out/done
}

prepare
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dfoodapp.data="$(realpath "${2:-stubs/recipes.json}")" ;;
  *) echo "usage: bash run.sh test | start [data.json]" >&2; exit 2 ;;
esac
