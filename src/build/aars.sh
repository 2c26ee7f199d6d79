# Maven puts no AAR on a class path: unpack each AAR copied to target/aar, put its classes in
# target/classes, and have aapt make target/app.apk (for Robolectric) and the R classes.
set -e
t=$PWD/target
mkdir -p $t/classes $t/gen
res=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf $a)
  [ ! -f $d/classes.jar ] || (cd $t/classes && jar xf $d/classes.jar)
  [ -d $d/res ] || continue
  # aapt 1 rejects <id name=.../> in values.xml
  [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.github.barteksc.pdfviewer
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
