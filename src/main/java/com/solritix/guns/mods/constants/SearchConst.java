/*
 * Shared constants: one integer and string values grouped as mod keys and map keys, several of
 * which hold the same string.
 */
package com.solritix.guns.mods.constants;

public interface SearchConst {
    int otherMapsandMods = 400;
    String keyMods1 = "guns",
            keyMods2 = "ABCDYIGHREW",
            keyMods3 = "ABCDYIGHREW",
            keyMods4 = "ABCDYIGHREW";
    String keyMaps1 = "guns",
            keyMaps2 = "ABCDYIGHREW",
            keyMaps3 = "ABCDYIGHREW",
            keyMaps4 = "ABCDYIGHREW",
            keyMaps5 = "ABCDYIGHREW";
}
