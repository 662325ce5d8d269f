# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, their res with the app's through aapt, which writes R and target/app.ap_.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res= pkgs=
for f in $t/aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -q $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages ${pkgs#:} -F $t/app.ap_
