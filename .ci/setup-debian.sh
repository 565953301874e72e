#!/bin/sh
# The native tools the pom's generate-sources step calls (Debian 12, root):
#   aapt -> /usr/bin/aapt; android-framework-res -> framework-res.apk for aapt -I; unzip splits each .aar.
set -e
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip fonts-open-sans
