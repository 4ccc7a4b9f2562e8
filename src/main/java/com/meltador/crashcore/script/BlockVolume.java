/*
 * Holds a set of integer block coordinates, built from a box or block by block, and converts the
 * blocks at those coordinates to and from a text form relative to an origin. copy reads block
 * types from a World into that text. The static paste writes them back at a possibly different
 * origin, so a region can be duplicated elsewhere.
 */
package com.meltador.crashcore.script;

import java.io.Serializable;
import java.util.HashSet;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.joml.Vector3i;

public class BlockVolume implements Serializable{
    private static final long serialVersionUID = 1L;

    public HashSet<Vector3i> blocks = new HashSet<>();

    public BlockVolume() {
    }

    /**
     * Fills the inclusive box between the two corners, given in either order; corners (0,0,0) and
     * (1,2,0) give 2*3*1 = 6 coordinates.
     */
    public BlockVolume(int x1, int y1, int z1, int x2, int y2, int z2) {
        int minX = Math.min(x1, x2); int maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2); int maxY = Math.max(y1, y2);
        int minZ = Math.min(z1, z2); int maxZ = Math.max(z1, z2);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    blocks.add(new Vector3i(x, y, z));
                }
            }
        }
    }

    public void addBlock(int x, int y, int z) {
        blocks.add(new Vector3i(x, y, z));
    }

    public void removeBlock(int x, int y, int z) {
        blocks.remove(new Vector3i(x, y, z));
    }

    public boolean containsBlock(int x, int y, int z) {
        return blocks.contains(new Vector3i(x, y, z));
    }

    public int size() {
        return blocks.size();
    }

    /**
     * Returns a new volume holding the union of both sets; neither input's set is changed.
     */
    public BlockVolume join(BlockVolume other) {
        BlockVolume result = new BlockVolume();
        result.blocks.addAll(this.blocks);
        result.blocks.addAll(other.blocks);
        return result;
    }

    /**
     * Emits one "relX,relY,relZ,TYPE;" entry per coordinate in HashSet iteration order, with the
     * Material's toString as TYPE. For example, a block at (12,65,10) with origin (10,64,10)
     * starts its entry with "2,1,0,".
     */
    public String copy(World world, int originX, int originY, int originZ) {
        StringBuilder sb = new StringBuilder();

        for (Vector3i pos : blocks) {
            int relX = pos.x - originX;
            int relY = pos.y - originY;
            int relZ = pos.z - originZ;

            Block block = world.getBlockAt(pos.x, pos.y, pos.z);
            String blockType = block.getType().toString();

            sb.append(relX).append(",").append(relY).append(",").append(relZ).append(",").append(blockType).append(";");
        }

        return sb.toString();
    }

    /**
     * Skips empty entries, entries without exactly four comma fields, and type names
     * Material.valueOf rejects. A non-numeric coordinate throws NumberFormatException out of the
     * method and stops the remaining entries. Example: origin (10,64,10) with entry "1,0,-2,STONE"
     * sets the block at (11,64,8).
     */
    public static void paste(World world, int originX, int originY, int originZ, String clipped) {
        if (clipped.isEmpty()) return;

        String[] entries = clipped.split(";");
        for (String entry : entries) {
            if (entry.isEmpty()) continue;

            String[] parts = entry.split(",");
            if (parts.length != 4) continue;

            int x = Integer.parseInt(parts[0]) + originX;
            int y = Integer.parseInt(parts[1]) + originY;
            int z = Integer.parseInt(parts[2]) + originZ;
            String blockType = parts[3];

            try {
                world.getBlockAt(x, y, z).setType(Material.valueOf(blockType));
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
