#!/usr/bin/env bash
# Starts cif3 in the stand-in host (stubs/): `./run.sh server [game folder]` for a dedicated server,
# `./run.sh client [game folder]` for a client with a singleplayer world. The built mod jar is copied
# into <game folder>/mods/, as a player would install it; commands are read from the console.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
side=${1:-server}
game=${2:-$here/run/$side}
mkdir -p "$game/mods"
cp "$here/target/cif3-1.0.0.jar" "$game/mods/"
cd "$game"
exec java ${CIF3_JAVA_OPTS:-} -cp "$here/stubs/target/cif3-stubs-1.0.0.jar:$here/stubs/target/lib/*" \
    net.minecraftforge.bootstrap.Launcher "$side" "$game"
