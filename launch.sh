#!/usr/bin/env bash
# Start the Eclipse IDE (org.eclipse.ui.ide.workbench) with this plug-in installed.
# `mvn package` puts the IDE's jars in target/eclipse/plugins and lays the plug-in out as a
# directory bundle in target/classes; this script turns them into an Equinox configuration.
# Usage: launch.sh [extra-bundle ...]   extra bundles (jars or directories) are added to osgi.bundles
# Env:   RUN (work dir, default: target/eclipse), PLUGINS, CONF, WORKSPACE, JAVA (java 17+),
#        JAVA_OPTS (extra JVM options), EXTRA_ARGS (extra Eclipse arguments). DISPLAY must be set.
# Needs: bash, unzip, coreutils, sed.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-$HERE/target/eclipse}
PLUGINS=${PLUGINS:-$RUN/plugins}
CONF=${CONF:-$RUN/configuration}
WORKSPACE=${WORKSPACE:-$RUN/workspace}
JAVA=${JAVA:-java}

manifest() {  # a jar's or a directory bundle's MANIFEST.MF with continuation lines joined
  { if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF; fi; } 2>/dev/null | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g'
}
mfline() {    # write one manifest header, wrapped to lines of at most 72 bytes
  echo "$1" | fold -w 70 | sed '2,$s/^/ /'
}
rm -rf "$RUN/wrapped"

# 1. Batik, needed by the e4 CSS engine, is on Maven Central only as plain jars without OSGi
#    headers, but org.eclipse.e4.ui.css.core has Require-Bundle: org.apache.batik.css and
#    Import-Package: org.w3c.css.sac;version="1.3.0". Wrap the plain jars in one directory bundle.
WRAP=$RUN/wrapped/org.apache.batik.css_1.17.0
mkdir -p "$WRAP/META-INF"
cp=.; exports=()
for j in "$PLUGINS"/batik-*.jar "$PLUGINS"/xml-apis-ext-*.jar "$PLUGINS"/xmlgraphics-commons-*.jar "$PLUGINS"/commons-logging-*.jar; do
  [ -f "$j" ] || continue
  cp "$j" "$WRAP/"; cp="$cp,$(basename "$j")"
  case "$(basename "$j")" in
    xml-apis-ext-*) ver=1.3.0 ;;      # SAC 1.3
    batik-*) ver=1.17.0 ;;
    *) ver=0.0.0 ;;
  esac
  for p in $(unzip -Z1 "$j" | grep '\.class$' | sed 's#/[^/]*$##' | sort -u | tr / .); do
    exports+=("$p;version=\"$ver\"")
  done
done
{
  mfline "Manifest-Version: 1.0"
  mfline "Bundle-ManifestVersion: 2"
  mfline "Bundle-SymbolicName: org.apache.batik.css"
  mfline "Bundle-Version: 1.17.0"
  mfline "Bundle-ClassPath: $cp"
  mfline "Export-Package: $(IFS=,; echo "${exports[*]}")"
  mfline "DynamicImport-Package: *"
  echo
} > "$WRAP/META-INF/MANIFEST.MF"

# 2. commons-jxpath 1.3 from Maven Central (needed by org.eclipse.e4.emf.xpath) imports servlet,
#    JSP, beanutils and JDOM packages as mandatory; Eclipse's own build of it has them optional.
#    Unpack it into a directory bundle whose manifest marks those imports optional.
JX=$(ls "$PLUGINS"/commons-jxpath-*.jar)
JXDIR=$RUN/wrapped/org.apache.commons.jxpath
mkdir -p "$JXDIR"; unzip -q -o "$JX" -d "$JXDIR"
m=$(manifest "$JX")
for pkg in javax.servlet javax.servlet.http javax.servlet.jsp org.apache.commons.beanutils org.jdom org.jdom.input; do
  m=$(sed -E "/^Import-Package:/ s/([ ,])${pkg//./\\.}(,|\$)/\1${pkg};resolution:=optional\2/" <<<"$m")
done
{ while IFS= read -r line; do [ -n "$line" ] && mfline "$line"; done <<<"$m"; echo; } > "$JXDIR/META-INF/MANIFEST.MF"

# 3. osgi.bundles: every jar that is an OSGi bundle (has a Bundle-SymbolicName), except the
#    framework and the launcher. Must be started: org.apache.felix.scr (else no DS services, e.g.
#    the content type manager, and org.eclipse.core.resources fails) and org.eclipse.core.runtime
#    (else "Unable to acquire application service"). common and event are started as the SDK does.
#    Lazy bundles (Bundle-ActivationPolicy: lazy) are activated by Equinox on demand.
entries=("reference:file:$WRAP" "reference:file:$JXDIR")
FRAMEWORK=; LAUNCHER=
for j in "$PLUGINS"/*.jar "$HERE/target/classes" "$@"; do
  [ -e "$j" ] || { echo "no such bundle: $j" >&2; exit 1; }
  bsn=$(manifest "$j" | sed -n 's/^Bundle-SymbolicName: *//p' | sed 's/;.*//; s/ //g')
  case "$bsn" in
    "") continue ;;                                  # plain jar (batik & co. are wrapped above)
    org.apache.commons.jxpath) continue ;;           # patched copy added above
    org.eclipse.osgi) FRAMEWORK=$(readlink -f "$j"); continue ;;
    org.eclipse.equinox.launcher) LAUNCHER=$(readlink -f "$j"); continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s="@2:start" ;;
    org.eclipse.core.runtime) s="@start" ;;
    *) s="" ;;
  esac
  entries+=("reference:file:$(readlink -f "$j")$s")
done
[ -n "$FRAMEWORK" ] && [ -n "$LAUNCHER" ] || { echo "org.eclipse.osgi or org.eclipse.equinox.launcher missing in $PLUGINS" >&2; exit 1; }

rm -rf "$CONF"; mkdir -p "$CONF" "$WORKSPACE"
{
  echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "eclipse.pluginCustomization=$CONF/plugin_customization.ini"
} > "$CONF/config.ini"
# Default preferences: don't let org.eclipse.urischeme register URI handlers in $HOME via xdg-mime.
echo "org.eclipse.urischeme/skipAutoRegistration=true" > "$CONF/plugin_customization.ini"

# 4. Launch through org.eclipse.equinox.launcher (as the eclipse executable does), not with
#    `java -jar org.eclipse.osgi.jar`: EclipseStarter.main() forces osgi.noShutdown=true (a -D
#    cannot override it), so that JVM keeps running after the workbench has closed.
#    -clean: Equinox re-reads the bundle list on every start.
export NO_AT_BRIDGE=1                     # no accessibility bus under Xvfb
export HOME=${ECLIPSE_HOME:-$RUN/home}    # keep ~/.swt, ~/.eclipse and GTK caches in $RUN
mkdir -p "$HOME"
exec "$JAVA" -Xmx1g -Dosgi.framework="file:$FRAMEWORK" ${JAVA_OPTS:-} -jar "$LAUNCHER" \
  -install "$RUN" -configuration "$CONF" -data "$WORKSPACE" \
  -application org.eclipse.ui.ide.workbench -clean -consoleLog -nosplash ${EXTRA_ARGS:-}
