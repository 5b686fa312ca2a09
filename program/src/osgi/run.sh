#!/bin/sh
# Starts the desktop program in the Eclipse workbench (written by the build); pass e.g. -clearPersistedState
cd '${project.build.outputDirectory}' || exit 1
exec java -jar '${org.eclipse.platform:org.eclipse.osgi:jar}' -configuration '${project.build.directory}/osgi/configuration' -consoleLog "$@"
