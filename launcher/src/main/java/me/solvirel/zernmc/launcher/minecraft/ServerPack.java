package me.solvirel.zernmc.launcher.minecraft;

import org.json.JSONObject;

/** A server pack as the launcher API lists it in GET /packs. */
public class ServerPack {

    private final String name;

    ServerPack(JSONObject json) {
        // Throws when "name" is missing, which ends the listing at that pack.
        this.name = json.getString("name");
    }

    public String getName() { return name; }
}
