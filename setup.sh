#!/bin/bash
# Installs aapt and Maven; merges the androidx libraries and their R classes into lib/androidx.jar.
set -e
cd "$(dirname "$0")"
F=/usr/share/android-framework-res/framework-res.apk
command -v aapt mvn >/dev/null && [ -f $F ] || { apt-get update -q && apt-get install -yq aapt android-framework-res maven; }
[ -f lib/androidx.jar ] && exit 0
rm -rf lib && mkdir -p lib/r lib/c
X=androidx; C=$X.compose; L=$X.lifecycle:lifecycle; K=org.jetbrains.kotlinx:kotlinx-coroutines
for a in $X.activity:activity{,-compose}:1.9.3 $X.arch.core:core-{common:2.2.0:jar,runtime:2.2.0} \
  $X.collection:collection-jvm:1.4.4:jar $C.animation:animation{,-core}-android:1.7.5 \
  $C.foundation:foundation{,-layout}-android:1.7.5 $C.material:material-{icons-core-android:1.6.0,ripple-android:1.7.5} \
  $C.material3:material3-android:1.3.1 $C.runtime:runtime{,-saveable}-android:1.7.5 \
  $C.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.5 $X.core:core{,-ktx}:1.13.1 $X.emoji2:emoji2:1.3.0 \
  $X.customview:customview-poolingcontainer:1.0.0 $L-common-jvm:2.8.7:jar $L-runtime{,-compose}-android:2.8.7 \
  $L-viewmodel{-android,-savedstate}:2.8.7 $X.savedstate:savedstate:1.2.1 $X.test:monitor:1.8.0 \
  org.jetbrains.kotlin:kotlin-stdlib:2.1.20:jar $K-{core-jvm,android}:1.8.1:jar; do
  [[ $a == *:jar ]] || a+=:aar
  mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=lib/d
done
cd lib
for f in d/*.aar; do
  x=${f%.aar}; unzip -qo $f -d $x; mv $x/classes.jar $x.jar
  [ -d $x/res ] && S+=" -S $x/res" && P+=:$(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2)
done
find d -path '*/res/*.xml' | xargs sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I $F $S --extra-packages ${P#:} -J r -F res.apk
javac -nowarn -d c $(find r -name R.java)
(cd c && for j in ../d/*.jar; do unzip -qo $j; done)
jar cf androidx.jar -C c .
