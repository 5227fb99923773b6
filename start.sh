#!/bin/bash
# Starts the app: MainActivity under Robolectric, pointed at the stand-in server at $BASE
# (default http://127.0.0.1:8789; start it first with: python3 stubs/server.py).
# Usage: bash start.sh [STEPS_FILE]   (the step format is in README.md)
# MODEL_BASE=http://127.0.0.1:PORT presets the model server address (e.g. stubs/model.py).
# MUSIC_BASE=http://127.0.0.1:PORT presets the music service address (e.g. stubs/music.py).
cd "$(dirname "$0")"
steps=""; [ -n "${1:-}" ] && steps=$(realpath "$1")
exec mvn -B -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsteps="$steps" -Dbase="${BASE:-http://127.0.0.1:8789}" -Dmodelbase="${MODEL_BASE:-}" -Dmusicbase="${MUSIC_BASE:-}"
