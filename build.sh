#!/usr/bin/env bash
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main t=$PWD/target
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
mvn -B -q dependency:copy-dependencies -DincludeTypes=aar
mkdir -p $t/classes
for aar in $t/dependency/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir && mkdir $dir && (cd $dir && jar xf $aar)
    for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && (cd $t/classes && jar xf $jar); done
    [ -d $dir/res ] && sed -i 's/<id name=/<item type="id" name=/' $dir/res/values/*.xml && res+=(-S $dir/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
done
rm -rf target/src && mkdir target/src
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $packages -M src/main/AndroidManifest.xml \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -A $cap/assets -J target/src -F target/res.apk
cp -r $cap/java/. src/main/java/. target/src
mvn -B test "$@"
