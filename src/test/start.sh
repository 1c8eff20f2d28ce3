#!/bin/bash
# Starts the app under Robolectric (StartApp) with the tests' JVM settings, reading its commands
# from standard input. Maven builds with its input closed, so it reads none of those commands.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null
args=$(sed -n 's:.*<robolectric.jvm.args>\(.*\)</robolectric.jvm.args>.*:\1:p' pom.xml | sed "s#\${project.basedir}#$PWD#g")
exec java $args -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore no.obvaza.radiojunkie.StartApp
