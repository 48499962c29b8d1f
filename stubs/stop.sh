#!/bin/sh
# Stops the stand-ins for the app's server and for S3 that stubs/start.sh started (by their pids).
exec sh "$(dirname "$0")/start.sh" stop
