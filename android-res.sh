#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources) in the project dir. $1/$2: ':'-separated .aar
# lists from dependency:build-classpath (compile+runtime / all scopes incl. test).
# 1) unpack each AAR to target/aar/<name>; extract classes.jar (+libs/*.jar) into target/classes
#    (test-only AARs: target/test-classes), where javac, kotlinc and surefire all see them;
# 2) aapt (v1): app res + all AAR res -> R.java for app and library packages + resources.ap_;
# 3) write Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.lanvitix.screenshotquick
T=$PWD/target
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "android-res.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1; }

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }   # file has no final newline
mapfile -t MAIN_AARS < <(read_list "$1")
mapfile -t ALL_AARS < <(read_list "$2")
rm -rf "$T/aar" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/android" "$T/test-classes/com/android/tools"

RES_ARGS=(-S src/main/res)   # app first: with aapt v1 the first -S wins
PACKAGES=()
extract() {  # <zip> <dir>: unzip if installed, else the JDK's jar tool (4x slower)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unpack() {  # <aar> <class-output-dir>
  local dir=$T/aar/$(basename "$1" .aar) jar
  extract "$1" "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && extract "$jar" "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ]; then
    # aapt2 accepts <id name="x"/> (lifecycle, savedstate); aapt v1 needs <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
  # non-empty R.txt: the library's code reads its own R class, so aapt must generate it
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
}
for aar in "${MAIN_AARS[@]}"; do unpack "$aar" "$T/classes"; done
for aar in "${ALL_AARS[@]}"; do
  case " ${MAIN_AARS[*]} " in *" $aar "*) ;; *) unpack "$aar" "$T/test-classes" ;; esac
done

"$AAPT" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: ${#MAIN_AARS[@]} AARs + $(( ${#ALL_AARS[@]} - ${#MAIN_AARS[@]} )) test-only; R for $APP_PACKAGE + ${#PACKAGES[@]} library packages"
