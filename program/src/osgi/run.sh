#!/bin/sh
# Starts the desktop program in the Eclipse workbench (written by the build); pass e.g. -clearPersistedState
cd '${project.build.outputDirectory}' || exit 1
exec java -Dosgi.framework='file:${org.eclipse.platform:org.eclipse.osgi:jar}' -jar '${project.build.directory}/osgi/plugins/org.eclipse.equinox.launcher.jar' \
  -install '${project.build.directory}/osgi' -configuration '${project.build.directory}/osgi/configuration' -consoleLog -data @user.home/PeltaNor7 "$@"
