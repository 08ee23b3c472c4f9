#!/usr/bin/env bash
# The start: builds, then launches the app under Robolectric, which stands for the TV, with the
# stand-in server (stubs/) started beside it. Remote keys come one a line on standard input;
# arguments go to java (-Dtv.h264=false: a TV without an H.264 decoder, companion mode).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stand-in/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
  -Djavax.net.ssl.trustStoreType=PKCS12 "$@" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore cn.lordavio.tv.TvRemote
