/*
 * Holds a snapshot of a staff player's state, taken when the session is created, together with the
 * watched target's UUID and name. The constructor reads location, game mode, inventory, armor,
 * flight flags, walk speed, experience, level, health, food level and active potion effects from
 * the staff Player. The getters return those values later, and they hand out copies of the
 * location, the arrays and the effect list. Only selectedReasonKey can change after construction.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class StaffWatchSession {

    private final UUID staffId;
    private final UUID targetId;
    private final String targetName;
    private final Location returnLocation;
    private final GameMode previousGameMode;
    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final boolean previousAllowFlight;
    private final boolean previousFlying;
    private final float previousWalkSpeed;
    private final float previousExp;
    private final int previousLevel;
    private final double previousHealth;
    private final int previousFoodLevel;
    private final List<PotionEffect> previousEffects;
    private String selectedReasonKey;

    public StaffWatchSession(Player staff, Player target) {
        this.staffId = staff.getUniqueId();
        this.targetId = target.getUniqueId();
        this.targetName = target.getName();
        // The clone keeps later changes to the Location object from Bukkit out of the stored
        // return point.
        this.returnLocation = staff.getLocation().clone();
        this.previousGameMode = staff.getGameMode();
        // Cloning the arrays keeps the slot layout fixed, but it is shallow: the ItemStack
        // elements are the same objects the inventory returned.
        this.contents = staff.getInventory().getContents().clone();
        this.armor = staff.getInventory().getArmorContents().clone();
        this.previousAllowFlight = staff.getAllowFlight();
        this.previousFlying = staff.isFlying();
        this.previousWalkSpeed = staff.getWalkSpeed();
        this.previousExp = staff.getExp();
        this.previousLevel = staff.getLevel();
        this.previousHealth = staff.getHealth();
        this.previousFoodLevel = staff.getFoodLevel();
        this.previousEffects = new ArrayList<PotionEffect>();
        // The null check covers an absent collection. The effects are copied into this session's
        // own list, so later changes to that collection do not alter the snapshot.
        final Collection<PotionEffect> effects = staff.getActivePotionEffects();
        if (effects != null) {
            this.previousEffects.addAll(effects);
        }
    }

    public UUID getStaffId() { return staffId; }
    public UUID getTargetId() { return targetId; }
    public String getTargetName() { return targetName; }
    /**
     * Each call returns a fresh clone, so callers cannot move the stored point; a null value is
     * returned as null.
     */
    public Location getReturnLocation() { return returnLocation == null ? null : returnLocation.clone(); }
    public GameMode getPreviousGameMode() { return previousGameMode; }
    /**
     * The array is new on each call, but it holds the same ItemStack objects kept here, so
     * changing an item's state changes the snapshot too.
     */
    public ItemStack[] getContents() { return contents.clone(); }
    public ItemStack[] getArmor() { return armor.clone(); }
    public boolean isPreviousAllowFlight() { return previousAllowFlight; }
    public boolean isPreviousFlying() { return previousFlying; }
    public float getPreviousWalkSpeed() { return previousWalkSpeed; }
    public float getPreviousExp() { return previousExp; }
    public int getPreviousLevel() { return previousLevel; }
    public double getPreviousHealth() { return previousHealth; }
    public int getPreviousFoodLevel() { return previousFoodLevel; }
    /**
     * A new list on each call; adding to or removing from it does not affect the stored effects.
     */
    public List<PotionEffect> getPreviousEffects() { return new ArrayList<PotionEffect>(previousEffects); }

    /**
     * The only mutable field. It is null until setSelectedReasonKey is called.
     */
    public String getSelectedReasonKey() { return selectedReasonKey; }
    public void setSelectedReasonKey(String selectedReasonKey) { this.selectedReasonKey = selectedReasonKey; }
}
