/*
 * Groups nine public maps, one per content kind: eight map integers to integers, and the sounds
 * map links strings to strings. Each map starts empty, and because HashMap keeps one value per
 * key, putting an existing key again replaces its earlier value.
 */
package com.meltador.crashcore.pkg;

import java.util.HashMap;

public class PackageIdsChange {

    public HashMap<Integer, Integer> items = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> guis = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> emotes = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> armors = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> blocks = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> commands = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> mobs = new HashMap<Integer, Integer>();
    public HashMap<Integer, Integer> models = new HashMap<Integer, Integer>();
    public HashMap<String, String> sounds = new HashMap<String, String>();



}
