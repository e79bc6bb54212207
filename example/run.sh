#!/usr/bin/env bash
# Builds, starts the stand-in session server, runs the example against it, and stops the server.
set -e
cd "$(dirname "$0")/.."
port=${PORT:-18080}
mvn -q -B test-compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
  -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$cp" stubs.SessionServerKt "$port" session-1 key-1 token-1 once-1 &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
java -cp "$cp" example.ExampleKt "http://127.0.0.1:$port" session-1 key-1 token-1 once-1
