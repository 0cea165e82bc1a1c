// Stand-in for Mojang's authlib GameProfile, not served by a registry here.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() {
        return name;
    }
}
