/*
 * Answers two questions about an arena: whether a location or block lies inside the box given by
 * its two limit corners, and whether a block there counts as player-placed and so may be broken. A
 * block qualifies if it is a bed or if its location key is in the arena's placed-block set.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.util.LocationUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class ArenaBuildChecker {

    public boolean isInsideArena(Arena arena, Location location) {
        return arena != null && LocationUtil.isInside(location, arena.getLimitePos1(), arena.getLimitePos2());
    }

    public boolean isBlockInsideArena(Arena arena, Block block) {
        return isInsideArena(arena, block == null ? null : block.getLocation());
    }

    public boolean isPlacedBlock(Arena arena, Block block) {
        if (arena == null || block == null) {
            return false;
        }

        if (!isInsideArena(arena, block.getLocation())) {
            return false;
        }

        // Beds pass without a key lookup, so any bed block inside the limits counts as placed.
        if (block.getType() == Material.BED_BLOCK) {
            return true;
        }

        // The set is matched by the string from LocationUtil.toKey, so entries added to it must be
        // built by that same method.
        return arena.getBlocosColocados().contains(LocationUtil.toKey(block.getLocation()));
    }

    public boolean canPlayerBreak(Arena arena, Block block, Player player) {
        if (arena == null || block == null || player == null) {
            return false;
        }
        if (!isInsideArena(arena, block.getLocation())) {
            return false;
        }
        if (arena.getBlocosColocados().contains(LocationUtil.toKey(block.getLocation()))) {
            return true;
        }
        return block.getType() == Material.BED_BLOCK;
    }
}
