// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("block.amethyst_block.resonate");
    public static final SoundEvent BEACON_ACTIVATE = of("block.beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = of("block.beacon.ambient");
    public static final SoundEvent BEACON_POWER_SELECT = of("block.beacon.power_select");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("block.enchantment_table.use");
    public static final SoundEvent END_PORTAL_SPAWN = of("block.end_portal.spawn");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = of("entity.firework_rocket.blast");
    public static final SoundEvent GLASS_BREAK = of("block.glass.break");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("entity.lightning_bolt.thunder");
    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_CHIME = net.minecraft.core.Holder.direct(of("block.note_block.chime"));
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = of("block.respawn_anchor.charge");
    public static final SoundEvent WARDEN_HEARTBEAT = of("entity.warden.heartbeat");
    public static final SoundEvent WARDEN_SONIC_BOOM = of("entity.warden.sonic_boom");
    /**
     * Events are built without being registered, unlike Minecraft, which puts each in the sound
     * event registry and makes NOTE_BLOCK_CHIME a registry reference rather than a direct holder.
     */
    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }
}
