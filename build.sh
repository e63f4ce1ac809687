#!/bin/bash
# Run by Maven before compiling: copies the Android libraries of libs.txt to target/libs (without
# their POMs' dependencies, which Maven can't follow for androidx) and unpacks them, packages the
# app's, Capacitor's and the AARs' resources into one apk with aapt and writes Robolectric's config.
set -e
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/libs" "$t/gen" "$t/aar" "$t/classes/com/android/tools"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>${basedir}</outputDirectory><artifactItems>'
  sed -E 's|(.*):(.*):(.*):(.*)|<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>|' libs.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > "$t/libs/pom.xml"
mvn -q -B -f "$t/libs/pom.xml" dependency:copy
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for f in "$t"/libs/*.jar; do unzip -qo "$f" -d "$t/classes"; done
for f in "$t"/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither aapt2's <id/> nor android:lStar (API 31, newer than framework-res)
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; /android:lStar/d' {} +
  res+=(-S "$d/res") pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" --extra-packages "$pkgs" -F "$t/app.apk"
rm "$t/gen/ru/valnonia/app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.valnonia.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" > "$t/classes/com/android/tools/test_config.properties"
