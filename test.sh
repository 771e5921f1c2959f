#!/usr/bin/env bash
# Builds the library and runs all tests, starting what the tests need.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test
