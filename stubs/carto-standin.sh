#!/bin/sh
# Stand-in for the cartography tools of the "exe" data source ds_cartography (carto_exe in
# stubs/work/yEM.datasources). On the real system each query id runs ogr2ogr/gdal tools (from the
# $gdal folder) or sqlcmd against the regional map database. Here each query id does that work on the
# small map sample in stubs/carto/ with the tools of Debian's gdal-bin (the ones in $gdal when present,
# else those on the PATH), writes the layer files into $path and prints the lines the program reads back.
#   <layer> x y z r path gdal [date]         layer = lines points gronde text dtm buildings catasto:
#                                            the features inside the square x+-r, y+-r -> path/<layer>.shp
#   municipality_<layer> path gdal 'A','B'   the features of those municipalities -> path/<layer>.shp
#   dtm_convert path gdal                    path/dtm.shp -> path/dtm.xyz (grid of about 100 m, gdal_grid)
#   listmunicipalities                       sqlcmd-like listing: header, "--" line, one name a line
#   measurements x y z r yyyymmdd            "x;y;z;E(V/m);data" and the measurements within r of x,y
#                                            taken on or after the date
DATA=$(dirname "$0")/carto
Q=$1; shift
tool() { if [ -x "${GDAL}$1.exe" ]; then echo "${GDAL}$1.exe"; elif [ -x "${GDAL}$1" ]; then echo "${GDAL}$1"; else echo "$1"; fi; }
count() { ogrinfo -so "$1" "$2" | sed -n 's/^Feature Count: *//p'; }
layer() { # layer name, output folder, extra ogr2ogr options
  L=$1; OUT=$2; shift 2
  if [ "$L" = dtm ]; then SRC="$DATA/dtm.csv"; set -- "$@" -oo X_POSSIBLE_NAMES=X -oo Y_POSSIBLE_NAMES=Y -oo AUTODETECT_TYPE=YES -oo KEEP_GEOM_COLUMNS=YES
  else SRC="$DATA/$L.csv"; fi
  "$(tool ogr2ogr)" -f "ESRI Shapefile" -overwrite -a_srs EPSG:3004 -nln "$L" "$@" "$OUT$L.shp" "$SRC" || exit 1
  echo "$L.shp: $(count "$OUT$L.shp" "$L") elementi"
}
case "$Q" in
  lines|points|gronde|text|dtm|buildings|catasto)
    X=$1 Y=$2 R=$4 GDAL=$6
    layer "$Q" "$5" -spat $(echo "$X $Y $R" | awk '{print $1-$3, $2-$3, $1+$3, $2+$3}') ;;
  municipality_*)
    GDAL=$2
    layer "${Q#municipality_}" "$1" -where "comune IN ($3)" ;;
  dtm_convert)
    GDAL=$2
    [ -f "$1dtm.shp" ] || { echo "dtm.shp mancante"; exit 1; }
    set -- "$1" $(ogrinfo -so "$1dtm.shp" dtm | sed -n 's/^Extent: (\(.*\), \(.*\)) - (\(.*\), \(.*\))$/\1 \3 \2 \4/p')
    "$(tool gdal_grid)" -q -zfield Z -a invdist:power=2.0 -ot Float32 -txe $2 $3 -tye $5 $4 \
      -outsize $(echo "$2 $3 $4 $5" | awk '{printf "%d %d", ($2-$1)/100+1, ($4-$3)/100+1}') -of GTiff "$1dtm.shp" "$1dtm.tif" || exit 1
    gdal_translate -q -of XYZ "$1dtm.tif" "$1dtm.xyz" || exit 1
    rm -f "$1dtm.tif" "$1dtm.tif.aux.xml"
    echo "dtm.xyz: $(wc -l < "$1dtm.xyz") punti" ;;
  listmunicipalities)
    ogr2ogr -f CSV /vsistdout/ -dialect SQLite -sql "SELECT DISTINCT comune AS Comune FROM buildings ORDER BY comune" "$DATA/buildings.csv" \
      | sed -e '1s/,$//' -e '1a\----------' ;;
  measurements)
    ogr2ogr -f CSV /vsistdout/ -lco SEPARATOR=SEMICOLON -lco STRING_QUOTING=IF_NEEDED -dialect SQLite -sql \
      "SELECT x, y, z, e AS \"E(V/m)\", data FROM misure WHERE (CAST(x AS REAL)-($1))*(CAST(x AS REAL)-($1))
       + (CAST(y AS REAL)-($2))*(CAST(y AS REAL)-($2)) <= ($4)*($4) AND replace(data,'-','') >= '$5' ORDER BY data" \
      "$DATA/misure.csv" ;;
  *) echo "query sconosciuta: $Q" >&2; exit 1 ;;
esac
