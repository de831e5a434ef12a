#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their classes
# in target/classes and links their resources with the app's, by Debian's aapt, into target/app.apk
# (read by Robolectric through src/test/resources/com/android/tools/test_config.properties).
set -e
mkdir -p target/classes && cd target/aar
for f in *.aar; do
  d=${f%.aar}; mkdir -p $d; (cd $d && jar xf ../$f)
  if [ -f $d/classes.jar ]; then (cd ../classes && jar xf ../aar/$d/classes.jar); fi
  # this aapt wants <item type="id"> for <id>
  if [ -f $d/res/values/values.xml ]; then sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml; fi
done
# this aapt (API 29) can't link foregroundServiceType="specialUse"; the device gets it from the real one
sed 's/ android:foregroundServiceType="specialUse"//' ../../src/main/AndroidManifest.xml > AndroidManifest.xml
mkdir -p ../r
aapt package -f -m -M AndroidManifest.xml -S ../../src/main/res $(for r in */res; do echo -S $r; done) \
  -A ../../src/main/assets --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F ../app.apk -J ../r --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
