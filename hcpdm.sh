#!/bin/sh
# Start script of the command line: hcpdm.sh <copy|delete|metadata|profile|job|populate> [options]
# The verb is passed on as the first argument. Extra JVM options (e.g. -DportChoice=true) come from JAVA_OPTS.
APP_HOME=$(cd "$(dirname "$0")" && pwd)
PKG=com.lanbefen.clienttools
case "$1" in
  copy|delete|metadata) MAIN=$PKG.arcmover.cli.ManagedCLIJob ;;
  profile) MAIN=$PKG.arcmover.cli.ArcProfileMgr ;;
  job) MAIN=$PKG.arcmover.cli.ArcJobMgr ;;
  populate) MAIN=$PKG.arcutils.utils.database.PopulateDmDb ;;
  *) echo "Usage: $(basename "$0") copy|delete|metadata|profile|job|populate [options]"; exit 1 ;;
esac
exec java $JAVA_OPTS -Dapplication_home_dir="$APP_HOME" -cp "$APP_HOME/target/classes:$APP_HOME/target/lib/*" $MAIN "$@"
