#!/bin/sh
# Turns the built installer jar into a sample installer: the sample payload
# (standing in for the product's files) and its manifest attributes are added.
# Usage: stubs/make-sample-installer.sh  (after mvn package; writes target/dynatrace-sample-installer.jar)
set -e
cd "$(dirname "$0")/.."
cp target/dynatrace-installer-1.0-SNAPSHOT.jar target/dynatrace-sample-installer.jar
jar --update --file target/dynatrace-sample-installer.jar --manifest stubs/sample/manifest.txt -C stubs/sample/payload .
echo "target/dynatrace-sample-installer.jar"
