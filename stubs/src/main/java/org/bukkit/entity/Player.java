// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Bukkit's Player also extends Conversable and PluginMessageRecipient. This one extends neither,
 * so those members are absent.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    String getPlayerListHeader();

    String getPlayerListFooter();

    void setPlayerListHeaderFooter(String header, String footer);

    void kickPlayer(String message);

    void chat(String msg);

    boolean breakBlock(Block block);

    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void playSound(Location location, String sound, float volume, float pitch);

    void stopSound(String sound);

    void stopAllSounds();

    void updateInventory();

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    void setTotalExperience(int exp);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void setResourcePack(String url);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendHurtAnimation(float yaw);

    void addCustomChatCompletions(Collection<String> completions);

    void removeCustomChatCompletions(Collection<String> completions);

    void setCompassTarget(Location loc);

    void setBedSpawnLocation(Location location, boolean force);

    void sendBlockChange(Location loc, BlockData block);

    void sendBlockDamage(Location loc, float progress);

    void sendSignChange(Location loc, String[] lines);

    Spigot spigot();

    // As in the real API, a class whose methods the server overrides.
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
