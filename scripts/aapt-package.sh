#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources.
#   1. AARs: maven-dependency-plugin listed the resolved AAR files (target/aars.txt,
#      target/test-aars.txt). Each is unzipped to target/aar/<artifact>-<version>/ and its
#      classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes),
#      where kotlinc, javac and surefire find them. Library res/ is patched for aapt 1.
#   2. aapt package: app res + every AAR's res -> target/resources.ap_ (the resource APK that
#      Robolectric loads), target/R.txt, and target/generated-sources/aapt/: R.java for the
#      app package plus an R.java for every library package with the symbols of its own R.txt
#      (what AGP does), all with the final ids of the merged table.
#   0. Sources: target/sources links every .kt/.java of src/main/java and stubs/ except the files
#      that build-excludes.txt names (one path or glob a line; # starts a comment).
# Usage: aapt-package.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail

base=$1
build=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  echo "aapt-package.sh: needs Debian's aapt and $framework:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res
gen=$build/generated-sources/aapt
apk=$build/resources.ap_
stamp=$build/aapt.stamp
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)

# 0. sources ------------------------------------------------------------------------------
mapfile -t excludes < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$base/build-excludes.txt" 2>/dev/null | grep -v '^$' || true)
rm -rf "$build/sources"
(cd "$base" && find src/main/java stubs -name '*.kt' -o -name '*.java' 2>/dev/null) | while read -r f; do
  for x in "${excludes[@]}"; do [[ $f == $x ]] && continue 2; done
  rel=${f#src/main/java/}; rel=${rel#stubs/}
  mkdir -p "$build/sources/$(dirname "$rel")"
  ln -s "$base/$f" "$build/sources/$rel"
done

if [ -d "$appres/navigation" ]; then
  echo "aapt-package.sh: aapt 1 has no 'navigation' resource type: put navigation graphs in" >&2
  echo "  res/xml/ and reference them as @xml/<name> (NavInflater reads any XML resource)" >&2
  exit 1
fi

extract() { # <zip> <destdir> [unzip args...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$zip" "$@" -d "$dest" 2>/dev/null || [ $? -eq 11 ]   # 11: nothing matched
  else
    (cd "$dest" && jar xf "$zip")
  fi
}

# AAR res/ folders are AGP merger output, meant for aapt2; aapt 1 rejects some of it:
#  - <id name="x"/>                         -> <item type="id" name="x"/>
#  - <attr format="..." name="android:x"/>  (a framework attr given a format inside a
#    declare-styleable: "Attribute "android:alpha" has already been defined")
#                                           -> <attr name="android:x"/>
#  - "@id/x" used before the "@+id/x" that defines it (aapt2 allows forward references):
#    "@id/" -> "@+id/" in layouts, menus, xml, ... (not in values)
fix_res_for_aapt1() { # <res dir>
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
}

aar_list() { # <list file>: one AAR path per line
  [ -s "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true
}

# 1. AARs -------------------------------------------------------------------------------
# A changed set of AARs (a version bump without "mvn clean") would leave old classes and
# res behind: start over from empty folders then.
current=$( (aar_list "$build/aars.txt"; echo ---; aar_list "$build/test-aars.txt") )
if [ "$current" != "$(cat "$build/aar-set.txt" 2>/dev/null)" ]; then
  rm -rf "$build/aar" "$build/test-aar" "$build/classes" "$build/test-classes" \
         "$build/maven-status" "$stamp"
  printf '%s\n' "$current" > "$build/aar-set.txt"
fi

# SmartRefreshLayout 2.x (kernel, classic header) and uCrop 2.2.0 are compiled against the
# support library (their apps rely on AGP's Jetifier): rewrite their android.support references to AndroidX with jarjar
# (and uCrop's layouts by sed).
jetify() { # <classes.jar>
  local m2=$HOME/.m2/repository rules=$1.rules
  cat > "$rules" <<'RULES'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.content.ContextCompat androidx.core.content.ContextCompat
rule android.support.v4.app.Fragment** androidx.fragment.app.Fragment@1
rule android.support.v7.app.** androidx.appcompat.app.@1
rule android.support.v7.widget.Toolbar androidx.appcompat.widget.Toolbar
rule android.support.v4.view.ViewPager androidx.viewpager.widget.ViewPager
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.NestedScrollView androidx.core.widget.NestedScrollView
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.design.widget.AppBarLayout** com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout** androidx.coordinatorlayout.widget.CoordinatorLayout@1
RULES
  java -cp "$m2/org/pantsbuild/jarjar/1.7.2/jarjar-1.7.2.jar:$m2/org/ow2/asm/asm/7.0/asm-7.0.jar:$m2/org/ow2/asm/asm-commons/7.0/asm-commons-7.0.jar" \
    org.pantsbuild.jarjar.Main process "$rules" "$1" "$1.x" && mv "$1.x" "$1"
}

unpack_aars() { # <list file> <unpack root> <classes dir>
  local list=$1 root=$2 classes=$3 aar name dir jar
  mkdir -p "$root" "$classes"
  while read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$root/$name
    [ -f "$dir/.stamp" ] && continue
    rm -rf "$dir"
    extract "$aar" "$dir"
    case $name in refresh-*|ucrop-*) jetify "$dir/classes.jar" ;; esac
    case $name in ucrop-*) sed -i 's/android\.support\.v7\.widget\.Toolbar/androidx.appcompat.widget.Toolbar/g' "$dir"/res/layout/*.xml ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$classes" -x 'META-INF/MANIFEST.MF'
    done
    [ -d "$dir/res" ] && fix_res_for_aapt1 "$dir/res"
    touch "$dir/.stamp"
  done < <(aar_list "$list")
}
unpack_aars "$build/aars.txt" "$build/aar" "$build/classes"
unpack_aars "$build/test-aars.txt" "$build/test-aar" "$build/test-classes"

# 2. aapt -------------------------------------------------------------------------------
resdirs=("$appres")                 # first -S wins: the app overrides the libraries
declare -A rtxt=()                  # library package -> its R.txt file(s)
while read -r aar; do
  [ -n "$aar" ] || continue
  dir=$build/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=("$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then      # the library has resources: its code uses <pkg>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then rtxt[$pkg]+="$dir/R.txt "; fi
  fi
done < <(aar_list "$build/aars.txt")

# nothing changed since the last run: keep R.java (and so the compiled classes) as they are
if [ -f "$stamp" ] && [ -f "$apk" ] && [ -d "$gen" ] \
   && [ -z "$(find "$manifest" "$appres" "$build/aar" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi

rm -rf "$gen"; mkdir -p "$gen"
sargs=()
for r in "${resdirs[@]}"; do sargs+=(-S "$r"); done

# --auto-add-overlay: resources that exist in only one of the -S folders are added
# (R.java is for the app package only; --extra-packages would copy the whole ~5000-field R
#  into each of ~40 library packages: 10x more code for javac)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${sargs[@]}" -I "$framework" \
  -J "$gen" --output-text-symbols "$build" \
  -F "$apk"

# library R classes: the symbols of the library's R.txt, values from the merged target/R.txt
for pkg in "${!rtxt[@]}"; do
  dir=$gen/${pkg//.//}
  mkdir -p "$dir"
  read -r -a txts <<< "${rtxt[$pkg]}"
  awk -v pkg="$pkg" '
    FNR == NR {                                   # merged R.txt: final values
      key = $2 " " $3
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[key] = v } else val[key] = $4
      next
    }
    {                                             # a library R.txt: which symbols
      key = $2 " " $3
      if (!(key in val) || (key in done)) next
      done[key] = 1
      if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[key] ";\n"
    }
    END {
      printf "/* generated by aapt-package.sh from R.txt */\npackage %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (i = 1; i <= n; i++)
        printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
      print "}"
    }' "$build/R.txt" "${txts[@]}" > "$dir/R.java"
done
touch "$stamp"
echo "aapt: ${#resdirs[@]} res folders, R for $app_pkg and ${#rtxt[@]} library packages -> $apk"
