#!/bin/sh
# The chat server for the app and its tests: Debian's ejabberd with this folder's config
# (vhost im.example, rooms on conference.im.example, c2s on 127.0.0.1:5222 without TLS,
# offline messages, in-band registration).
#   ejabberd/ejabberd.sh start   installs ejabberd when missing (apt-get, as root), copies the
#                                config to $EJABBERD_DIR (default /tmp/jiajiabang-ejabberd, which the
#                                ejabberd user can read) and starts it on a fresh spool
#   ejabberd/ejabberd.sh stop    stops it
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${EJABBERD_DIR:-/tmp/jiajiabang-ejabberd}
CTL="ejabberdctl --config-dir $DIR"
case "${1:-}" in
  start)
    if ! command -v ejabberdctl >/dev/null; then
      apt-get update -q
      DEBIAN_FRONTEND=noninteractive apt-get install -y -q ejabberd
      # the package may start its own instance (same node name and port): stop it
      if epmd -names 2>/dev/null | grep -q 'name ejabberd '; then ejabberdctl stop; ejabberdctl stopped || true; fi
    fi
    if epmd -names 2>/dev/null | grep -q 'name ejabberd '; then $CTL stop || true; $CTL stopped || true; fi
    rm -rf "$DIR"
    mkdir -p "$DIR/spool" "$DIR/log"
    cp "$HERE/ejabberd.yml" "$DIR/"
    touch "$DIR/inetrc"                      # ejabberdctl looks for it there
    sed "s|@DIR@|$DIR|g" "$HERE/ejabberdctl.cfg" > "$DIR/ejabberdctl.cfg"
    chown -R ejabberd:ejabberd "$DIR"
    chmod 755 "$DIR"
    $CTL start
    $CTL started
    ;;
  stop)
    $CTL stop || true
    $CTL stopped || true
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
