#!/bin/sh
# STAND-IN for the engine's table generator that schemaChange_dropInBeginning runs as
# `sh ./appData/simpleTableGen.sh` (from the repository root, where a link appData -> stubs/appData
# makes it found). It creates, through stubs.TableGen on the engine stand-in, the tables the
# schemaChange examples read: myTestDatabase.BigLiveTab01 and schemaVersionChangeDB.Ads.
top=$(cd -P "$(dirname "$0")" && cd ../.. && pwd)
"$top/bin/run" stubs.TableGen myTestDatabase BigLiveTab01 \
  "KeyList1 BIGINT NOT NULL, c1 INT NOT NULL, c2 INT NOT NULL, c5 INT NOT NULL, c8 INT NOT NULL, c12 INT NOT NULL, c13 INT NOT NULL, eventTime BIGINT NOT NULL" \
  KeyList1 KeyList1
"$top/bin/run" stubs.TableGen schemaVersionChangeDB Ads \
  "adId BIGINT NOT NULL, storeId INT NOT NULL, categoryId INT NOT NULL, productName INT NOT NULL, budget INT NOT NULL, cost INT NOT NULL, userId BIGINT NOT NULL, timeShown BIGINT NOT NULL" \
  adId adId
