#!/bin/sh
# STAND-IN for the engine's event generator that schemaChange_dropInBeginning runs as
# `sh ./appData/simpleSchemaGen.sh c1 500 480 1 rcs` (from the repository root, through the link
# appData -> stubs/appData). It prints <count> JSON events, one a line, each holding the column
# <column> numbered from 1; the other arguments are accepted and not used.
#   simpleSchemaGen.sh <column> <count> ...
column=${1:-c1}; count=${2:-1}
i=1
while [ "$i" -le "$count" ]; do
  echo "{\"$column\":$i}"
  i=$((i + 1))
done
