// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;
    public boolean aquatic() { return this == AXOLOTLS || this == UNDERGROUND_WATER_CREATURE || this == WATER_CREATURE || this == WATER_AMBIENT; }
}
