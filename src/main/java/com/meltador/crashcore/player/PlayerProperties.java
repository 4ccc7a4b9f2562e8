/*
 * Keeps a per-player map of property values, plus a static registry saying how each property name
 * is read from and written to the live server. Each name has an integer id in propertyInfos, a
 * position in priorities, and a string getter and setter that convert to and from the Bukkit
 * player API. Names in onlineProperty also require the player to be online. PlayerProperty looks
 * these tables up by its id to refresh or apply its value, so all of them must agree on the same
 * names. Only the instance map is serialized; the static tables are rebuilt when the class loads.
 */
package com.meltador.crashcore.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.utilities.ColorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;

public class PlayerProperties  implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Values keyed by a String; getProperties returns this same live map, so callers edit it
     * directly rather than a copy.
     */
    private HashMap<String, PlayerProperty> properties = new HashMap<String, PlayerProperty>();

    public HashMap<String, PlayerProperty> getProperties() {
        return properties;
    }


    /**
     * Property names in id order: the name at index i is the name of propertyInfos entry i, e.g.
     * index 13 is gamemode, matching key 13.
     */
    public static List<String> priorities = new ArrayList<>();
    /**
     * Maps the integer id stored in each PlayerProperty to its name and label. Ids run 0 to 14
     * with no gaps, and PlayerProperty expects its id to be one of these keys.
     */
    public static HashMap<Integer, PlayerPropertyInfo> propertyInfos = new HashMap<>();
    /**
     * Names whose getter and setter go through Bukkit.getPlayer, so PlayerProperty only calls them
     * while the player is online. opped, banned and whitelisted are left out because their
     * functions use getOfflinePlayer.
     */
    public static HashSet<String> onlineProperty = new HashSet<>();
    /**
     * String setters keyed by property name; each parses its argument and may throw on bad input,
     * and PlayerProperty catches that.
     */
    public static HashMap<String, BiConsumer<UUID, String>> setters = new HashMap<>();
    /**
     * String getters keyed by property name; most build their result by string concatenation, so
     * booleans come back as "true" or "false" and numbers in Java's default form, e.g. health
     * 20.0.
     */
    public static HashMap<String, Function<UUID, String>> getters = new HashMap<>();


    static{
        priorities.add("displayname");
        priorities.add("health");
        priorities.add("maxhealth");
        priorities.add("hunger");
        priorities.add("saturation");
        priorities.add("fly");
        priorities.add("absorption");
        priorities.add("walkspeed");
        priorities.add("flyspeed");
        priorities.add("experience");
        priorities.add("opped");
        priorities.add("banned");
        priorities.add("visible");
        priorities.add("gamemode");
        priorities.add("whitelisted");


        // The byte is 0 for exactly the five entries whose setters parse a boolean (fly, opped,
        // banned, visible, whitelisted) and 1 for the rest.
        propertyInfos.put(0, new PlayerPropertyInfo("displayname", "Display Name", (byte)1));
        propertyInfos.put(1, new PlayerPropertyInfo("health", "Health", (byte)1));
        propertyInfos.put(2, new PlayerPropertyInfo("maxhealth", "Max Health", (byte)1));
        propertyInfos.put(3, new PlayerPropertyInfo("hunger", "Hunger", (byte)1));
        propertyInfos.put(4, new PlayerPropertyInfo("saturation", "Saturation", (byte)1));
        propertyInfos.put(5, new PlayerPropertyInfo("fly", "Fly", (byte)0));
        propertyInfos.put(6, new PlayerPropertyInfo("absorption", "Absorption", (byte)1));
        propertyInfos.put(7, new PlayerPropertyInfo("walkspeed", "Walk Speed", (byte)1));
        propertyInfos.put(8, new PlayerPropertyInfo("flyspeed", "Fly Speed", (byte)1));
        propertyInfos.put(9, new PlayerPropertyInfo("experience", "Experience", (byte)1));
        propertyInfos.put(10, new PlayerPropertyInfo("opped", "Opped", (byte)0));
        propertyInfos.put(11, new PlayerPropertyInfo("banned", "Banned", (byte)0));
        propertyInfos.put(12, new PlayerPropertyInfo("visible", "Visible", (byte)0));
        propertyInfos.put(13, new PlayerPropertyInfo("gamemode", "Gamemode", (byte)1));
        propertyInfos.put(14, new PlayerPropertyInfo("whitelisted", "Whitelisted", (byte)0));


        onlineProperty.add("displayname");
        onlineProperty.add("health");
        onlineProperty.add("maxhealth");
        onlineProperty.add("hunger");
        onlineProperty.add("saturation");
        onlineProperty.add("fly");
        onlineProperty.add("absorption");
        onlineProperty.add("walkspeed");
        onlineProperty.add("flyspeed");
        onlineProperty.add("experience");
        onlineProperty.add("visible");
        onlineProperty.add("gamemode");



        setters.put("displayname", (UUID p, String s) -> {Bukkit.getPlayer(p).setDisplayName(ColorUtils.color(s));});
        // The getter replaces every § in the display name with &, while the setter passes its
        // input through ColorUtils.color before applying it.
        getters.put("displayname", (UUID p) -> {return Bukkit.getPlayer(p).getDisplayName().replace('§', '&');});
        // Numeric setters use Double.parseDouble or Integer.parseInt, so "20" works for health but
        // "20.5" throws NumberFormatException for hunger and experience.
        setters.put("health", (UUID p, String s) -> {Bukkit.getPlayer(p).setHealth(Double.parseDouble(s));});
        getters.put("health", (UUID p) -> {return ""+Bukkit.getPlayer(p).getHealth();});
        setters.put("maxhealth", (UUID p, String s) -> {Bukkit.getPlayer(p).setMaxHealth(Double.parseDouble(s));});
        getters.put("maxhealth", (UUID p) -> {return ""+Bukkit.getPlayer(p).getMaxHealth();});
        setters.put("hunger", (UUID p, String s) -> {Bukkit.getPlayer(p).setFoodLevel(Integer.parseInt(s));});
        getters.put("hunger", (UUID p) -> {return ""+Bukkit.getPlayer(p).getFoodLevel();});
        // Saturation, walk speed and fly speed take floats, so the parsed double is narrowed, e.g.
        // "0.2" becomes 0.2f.
        setters.put("saturation", (UUID p, String s) -> {Bukkit.getPlayer(p).setSaturation((float)Double.parseDouble(s));});
        getters.put("saturation", (UUID p) -> {return ""+Bukkit.getPlayer(p).getSaturation();});
        // Boolean.parseBoolean is true only for "true" in any letter case; any other text,
        // including "yes" or "1", sets false.
        setters.put("fly", (UUID p, String s) -> {Bukkit.getPlayer(p).setAllowFlight(Boolean.parseBoolean(s));});
        getters.put("fly", (UUID p) -> {return ""+Bukkit.getPlayer(p).getAllowFlight();});
        setters.put("absorption", (UUID p, String s) -> {Bukkit.getPlayer(p).setAbsorptionAmount(Double.parseDouble(s));});
        getters.put("absorption", (UUID p) -> {return ""+Bukkit.getPlayer(p).getAbsorptionAmount();});
        setters.put("walkspeed", (UUID p, String s) -> {Bukkit.getPlayer(p).setWalkSpeed((float)Double.parseDouble(s));});
        getters.put("walkspeed", (UUID p) -> {return ""+Bukkit.getPlayer(p).getWalkSpeed();});
        setters.put("flyspeed", (UUID p, String s) -> {Bukkit.getPlayer(p).setFlySpeed((float)Double.parseDouble(s));});
        getters.put("flyspeed", (UUID p) -> {return ""+Bukkit.getPlayer(p).getFlySpeed();});
        setters.put("experience", (UUID p, String s) -> {Bukkit.getPlayer(p).setTotalExperience(Integer.parseInt(s));});
        getters.put("experience", (UUID p) -> {return ""+Bukkit.getPlayer(p).getTotalExperience();});
        setters.put("opped", (UUID p, String s) -> {Bukkit.getOfflinePlayer(p).setOp(Boolean.parseBoolean(s));});
        getters.put("opped", (UUID p) -> {return ""+Bukkit.getOfflinePlayer(p).isOp();});
        // "true" adds a name ban with no reason and no expiry, with CrashPanel as its source, and
        // kicks the player if online; any other value pardons the name.
        setters.put("banned", (UUID p, String s) -> {OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(p);if(Boolean.parseBoolean(s)) {
            Bukkit.getBanList(BanList.Type.NAME).addBan(offlinePlayer.getName(), null, null, "CrashPanel");
            if(offlinePlayer.isOnline()) {
                // The kick is handed to CrashScheduler.runTask on the plugin instance instead of
                // running inside the setter.
                CrashScheduler.runTask(Main.INSTANCE, () -> {offlinePlayer.getPlayer().kickPlayer("You have been banned.");});
            }
        }else{
            Bukkit.getBanList(BanList.Type.NAME).pardon(offlinePlayer.getName());
        }});
        getters.put("banned", (UUID p) -> {return ""+Bukkit.getOfflinePlayer(p).isBanned();});
        // visible is stored inverted: "true" calls setInvisible(false), and the getter negates
        // isInvisible, so the two round-trip.
        setters.put("visible", (UUID p, String s) -> {Bukkit.getPlayer(p).setInvisible(!Boolean.parseBoolean(s));});
        getters.put("visible", (UUID p) -> {return ""+(!Bukkit.getPlayer(p).isInvisible());});
        // Accepts a number from 0 to 3 or a GameMode name in any case, and applies it through
        // CrashScheduler.runTask. For example, "1" maps via GameMode.getByValue and "creative" via
        // valueOf("CREATIVE"). "5" parses but fails the range check, falls through to
        // valueOf("5"), throws IllegalArgumentException, and is ignored, so the mode stays
        // unchanged.
        setters.put("gamemode", (UUID p, String s) -> {
                try {
                    int gmnum = Integer.parseInt(s);
                    if(gmnum >= 0 && gmnum <= 3) {
                        CrashScheduler.runTask(Main.INSTANCE, () -> {Bukkit.getPlayer(p).setGameMode(GameMode.getByValue(gmnum));});
                        return;
                    }
                }catch(NumberFormatException e){}
                try {
                    GameMode g = GameMode.valueOf(s.toUpperCase());
                    if (g == null){
                        return;
                    }
                    CrashScheduler.runTask(Main.INSTANCE, () -> {Bukkit.getPlayer(p).setGameMode(g);});
                }catch(IllegalArgumentException e){
                }
            });
        // Returns the lowercase enum name, e.g. "survival", which the setter's name branch accepts
        // back.
        getters.put("gamemode", (UUID p) -> {return Bukkit.getPlayer(p).getGameMode().name().toLowerCase();});
        setters.put("whitelisted", (UUID pid, String s) -> {Bukkit.getOfflinePlayer(pid).setWhitelisted(Boolean.parseBoolean(s));});
        getters.put("whitelisted", (UUID p) -> {return ""+Bukkit.getOfflinePlayer(p).isWhitelisted();});
    }

}
