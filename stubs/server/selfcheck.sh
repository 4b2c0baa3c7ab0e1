#!/usr/bin/env bash
# Self-check of the stand-in server (no JUnit): starts its main, curls a few paths, checks the JSON.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
rm -f target/server.log
java -cp "target/test-classes:$(cat target/cp.txt)" com.lannoren.server.DemoServer 0 > target/server.log & pid=$!
trap 'kill $pid' EXIT
until grep -qs http target/server.log; do sleep 0.2; done
A=$(grep -o 'http://[0-9.:]*' target/server.log)/native/api/v19/apps/your-app-uid
check() { if grep -q "$3" <<< "$2"; then echo "ok   $1"; else echo "FAIL $1: $2"; exit 1; fi; }
check status "$(curl -s $A/status.json)" '"gadgets":\[{"id":101,"updatedAt":[0-9]*},'
check content "$(curl -s $A.json)" '"mobileTheme":"theme1"'
check gadget "$(curl -s $A/gadgets/108.json)" '"key":"booking".*"isFinished":true'
check promo "$(curl -s $A/gadgets/114/promo/datas.json)" '"title":"Spring sale"'
check signin "$(curl -s -H Content-Type:application/json -d '{"login":"demo@example.com","password":"secret1"}' $A/end_users/signin.json)" '"token":"demo-token-1"'
check me "$(curl -s -H 'Authorization: Bearer demo-token-1' $A/end_users/me.json)" '"available":100'
check check "$(curl -s -H 'Authorization: Bearer gone' $A/end_users/me/check.json)" '{"exists":false}'
check 401 "$(curl -s -w %{http_code} $A/end_users/me.json)" '401$'
check 404 "$(curl -s -w %{http_code} $A/nothing.json)" '"error":{"message":.*404$'
check image "$(curl -s $A.json | grep -o 'http://[^"]*logo.png' | xargs curl -s | head -c 4)" 'PNG'
check stream "$(curl -s $A/gadgets/113.json | grep -o 'http://[^"]*radio.wav' | xargs curl -s | head -c 4)" 'RIFF'
