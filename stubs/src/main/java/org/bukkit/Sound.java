// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

// In 1.21.4 a registry type; here a few sound events, found through Bukkit.getRegistry(Sound.class).
public final class Sound implements Keyed {
    public static final Sound ENTITY_GENERIC_EAT = new Sound("entity.generic.eat");
    public static final Sound ENTITY_GENERIC_DRINK = new Sound("entity.generic.drink");
    public static final Sound ITEM_HONEY_BOTTLE_DRINK = new Sound("item.honey_bottle.drink");
    public static final Sound ENTITY_PLAYER_LEVELUP = new Sound("entity.player.levelup");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Sound("entity.experience_orb.pickup");
    public static final Sound BLOCK_NOTE_BLOCK_PLING = new Sound("block.note_block.pling");
    public static final Sound UI_BUTTON_CLICK = new Sound("ui.button.click");

    private final NamespacedKey key;

    private Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public NamespacedKey getKeyOrNull() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
