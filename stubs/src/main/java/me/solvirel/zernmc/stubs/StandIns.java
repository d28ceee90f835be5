package me.solvirel.zernmc.stubs;

import java.util.List;

/**
 * Stand-in for the servers the launcher, the bootstrap and the diagnostics reach: starts every
 * stand-in of this folder under the host names the code uses (see start.sh).
 */
public class StandIns {
    /** Every host name the stand-ins answer for; start.sh maps each to 127.0.0.1. */
    public static final List<String> HOSTS = List.of(
            "api.launcher.example",
            "api.alpha.example", "api.beta.example", "api.gamma.example", "api.delta.example", "api.epsilon.example",
            "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net",
            "meta.fabricmc.net", "maven.fabricmc.net", "maven.minecraftforge.net", "maven.neoforged.net",
            "dns.google", "cloudflare-dns.com");

    public static void main(String[] args) {}
}
