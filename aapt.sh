# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res,
# mended where aapt 1 refuses it, to aapt, which makes R (target/gen) and target/res.apk.
set -e
cd target
rm -rf aars gen
mkdir -p aars gen classes
res= pkgs=
for aar in aar/*.aar; do
  d=aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3?
  find $d/res -path '*/values*/*.xml' -exec sed -i -E -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/format="[^"]*" (name="android:)/\1/g' \
    -e 's/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
  find $d/res -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages ${pkgs#:}
