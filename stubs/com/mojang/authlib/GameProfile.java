// Stand-in for Minecraft: only what Village Recruits calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player account: id and name. */
public class GameProfile {

    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
