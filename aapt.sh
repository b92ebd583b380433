#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# and links the app's and the libraries' resources with Debian's aapt into target/app.apk and their R classes.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        # aapt 1 takes no <id name="…"/> shorthand
        sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The hand-written src/main/java/com/eltavel/pos/R.java stays the app's R
rm -rf gen/com/eltavel
javac -nowarn -d classes $(find gen -name '*.java')
