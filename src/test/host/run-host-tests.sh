#!/usr/bin/env bash
# Runs the *HostTest classes inside the Eclipse IDE: launch.sh starts the workbench with the plug-in
# (target/classes) and the test fragment (target/test-classes), whose HostTestRunner runs the tests
# and writes "N passed, N failed". Fails when a test failed or no result came (the IDE did not come up).
set -euo pipefail
cd "$(dirname "$0")/../../.."
if ! find target/test-classes -name '*HostTest.class' 2>/dev/null | grep -q .; then
  echo "no in-host test classes"; exit 0
fi
OUT=$PWD/target/host-tests
rm -rf "$OUT"; mkdir -p "$OUT"
export RUN=$OUT PLUGINS=$PWD/target/eclipse/plugins WORKSPACE=$OUT/workspace
export JAVA_OPTS="${JAVA_OPTS:-} -Dhosttest.result=$OUT/result.txt"
run=(timeout 1200 ./launch.sh "$PWD/target/test-classes")
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 1600x1000x24" "${run[@]}")
"${run[@]}" > "$OUT/ide.log" 2>&1 || true
if [ ! -s "$OUT/result.txt" ]; then
  tail -50 "$OUT/ide.log"; echo "the IDE gave no test result (log: $OUT/ide.log)"; exit 1
fi
cat "$OUT/result.txt"
grep -q '^[0-9]* passed, 0 failed$' "$OUT/result.txt"
