#!/usr/bin/env bash
# Maven puts no .aar on a class path: unpack each AAR that maven-dependency-plugin copied to
# target/aar/files and put its classes.jar (and libs/*.jar) into target/classes, which is first on
# the compile and test class paths.
set -euo pipefail
target="$1"
mkdir -p "$target/aar/unpacked" "$target/classes"
for aar in "$target"/aar/files/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar/unpacked/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  touch "$dir/.done"
done
