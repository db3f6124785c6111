# Puts the AARs' classes in target/classes and makes R with aapt.
set -e
c=target/classes
mkdir -p $c target/aar
for a; do
  d=target/aar/${a##*/}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $c
  [ ! -d $d/res ] || res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt p -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages ${pk#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $c -F target/r.apk
find $c -name R.java -exec javac {} +
