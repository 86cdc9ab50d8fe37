/*
 * Rewrites the command-class map built by the parent deserializer so that entries for
 * EndTransactionCommand and ReadCardCommand decode into EndTrxGuard and ReadCardGuard. The
 * parent's initMap must run first so the map is filled before it is scanned.
 */
package com.torrovik.secured.serialization;

import app.security.EndTrxGuard;
import app.security.ReadCardGuard;

import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.utils.json.CustomCommandDeserializer;

import java.util.Map;

public class LegacyCommandDeserializer extends CustomCommandDeserializer {
    @Override
    protected void initMap() {
        super.initMap();

        Map map = super.getMap();

        for (Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Class cmd = (Class) entry.getValue();

            // isAssignableFrom matches the registered class itself or any supertype of the
            // command. An entry matching both checks ends up with ReadCardGuard, because that put
            // runs second.
            if (cmd.isAssignableFrom(EndTransactionCommand.class)) {
                map.put(entry.getKey(), EndTrxGuard.class);
            }

            if (cmd.isAssignableFrom(ReadCardCommand.class)) {
                map.put(entry.getKey(), ReadCardGuard.class);
            }
        }
    }
}
