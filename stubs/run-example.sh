#!/usr/bin/env bash
# Starts the study in the example on the chart stand-in, with the levels API stand-in (refuses every
# key) and the market-data stand-in (sample CSVs served by python3's http.server), writes
# target/example.png, and stops both stand-ins again. Extra arguments go to the example
# (settings as key=value, click=x,y, drag=dx,dy).
set -euo pipefail
cd "$(dirname "$0")/.."
API_PORT=${API_PORT:-18080}
DATA_PORT=${DATA_PORT:-18081}

mvn -B -ntp -DskipTests compile

python3 -m http.server --bind 127.0.0.1 "$DATA_PORT" --directory stubs/market >/dev/null 2>&1 &
data=$!
java -cp target/classes standin.LevelsApiStandIn "$API_PORT" &
api=$!
trap 'kill $data $api 2>/dev/null || true' EXIT
for port in "$API_PORT" "$DATA_PORT"; do
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
done

java -Djava.awt.headless=true -Dgex.extras.url="http://127.0.0.1:$DATA_PORT/{symbol}.csv" \
  -cp target/classes standin.Example out=target/example.png \
  gexAccessKey=placeholder-key gexApiBaseUrl="http://127.0.0.1:$API_PORT" drag=-700,300 "$@"
