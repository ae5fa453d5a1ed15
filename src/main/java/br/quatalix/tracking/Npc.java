/*
 * Holds the changeable settings of one menu NPC: the menu it opens, where it stands, skin data and
 * profile name, label and hint text, five equipment slots, look settings, an index, owner and
 * last-target UUIDs, and its yaw and pitch. Only name and menu are fixed after construction.
 * Rotation starts from the location, and setLocation or updateRotation resets it from there, while
 * setRotation changes it without moving the location.
 */
package br.quatalix.tracking;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Npc {
    private final String name;
    private final MenuType menu;
    private Location location;
    private UUID uuid;
    private String skinValue;
    private String skinSignature;
    private String profileName;
    private String action;
    private String label;
    private String hint;
    private boolean lookEnabled;
    private double lookRange;
    private int index;

    /**
     * Equipment slots are null until set and are stored as given; clearItems and reset set all
     * five back to null.
     */
    private ItemStack headItem;
    private ItemStack chestItem;
    private ItemStack legsItem;
    private ItemStack bootsItem;
    private ItemStack handItem;

    /**
     * Owner and last-target ids start as null; this class only stores and returns them.
     */
    private UUID ownerId;
    private UUID lastTargetId;
    private float yaw;
    private float pitch;

    /**
     * The label starts as the menu's label with an &b prefix, and the hint starts as a fixed
     * string. menu must be non-null here because its label is read. A null location gives a yaw
     * and pitch of 0.
     */
    public Npc(String name, MenuType menu, Location location, UUID uuid, String skinValue, String skinSignature, int index) {
        this.name = name;
        this.menu = menu;
        this.location = location;
        this.uuid = uuid;
        this.skinValue = skinValue;
        this.skinSignature = skinSignature;
        this.profileName = "";
        this.index = index;
        this.label = "&b" + menu.getLabel();
        this.hint = "&eClique para jogar";
        // Dynamic look starts off until setLookEnabled(true) is called.
        this.lookEnabled = false;
        this.lookRange = 4.5D;
        this.yaw = location == null ? 0.0F : location.getYaw();
        this.pitch = location == null ? 0.0F : location.getPitch();
    }

    public String getName() {
        return this.name;
    }

    public MenuType getMenu() {
        return this.menu;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Replacing the location also overwrites any rotation set through setRotation with the new
     * location's yaw and pitch, or with 0 for a null location.
     */
    public void setLocation(Location location) {
        this.location = location;
        this.updateRotation();
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getSkinValue() {
        return this.skinValue;
    }

    public void setSkinValue(String skinValue) {
        this.skinValue = skinValue;
    }

    public String getSkinSignature() {
        return this.skinSignature;
    }

    public void setSkinSignature(String skinSignature) {
        this.skinSignature = skinSignature;
    }

    public String getProfileName() {
        return this.profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Null until setAction is called, because the constructor never assigns it.
     */
    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isLookEnabled() {
        return this.lookEnabled;
    }

    public void setLookEnabled(boolean lookEnabled) {
        this.lookEnabled = lookEnabled;
    }

    public double getLookRange() {
        return this.lookRange;
    }

    public void setLookRange(double lookRange) {
        this.lookRange = lookRange;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ItemStack getHeadItem() {
        return this.headItem;
    }

    public void setHeadItem(ItemStack headItem) {
        this.headItem = headItem;
    }

    public ItemStack getChestItem() {
        return this.chestItem;
    }

    public void setChestItem(ItemStack chestItem) {
        this.chestItem = chestItem;
    }

    public ItemStack getLegsItem() {
        return this.legsItem;
    }

    public void setLegsItem(ItemStack legsItem) {
        this.legsItem = legsItem;
    }

    public ItemStack getBootsItem() {
        return this.bootsItem;
    }

    public void setBootsItem(ItemStack bootsItem) {
        this.bootsItem = bootsItem;
    }

    public ItemStack getHandItem() {
        return this.handItem;
    }

    public void setHandItem(ItemStack handItem) {
        this.handItem = handItem;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public UUID getLastTargetId() {
        return this.lastTargetId;
    }

    public void setLastTargetId(UUID lastTargetId) {
        this.lastTargetId = lastTargetId;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    /**
     * Stores the angles only. getLocation still returns a location with its own yaw and pitch, so
     * the two can differ until updateRotation or setLocation runs.
     */
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Rereads yaw and pitch from the current location; a null location sets both to 0.
     */
    public void updateRotation() {
        this.yaw = this.location == null ? 0.0F : this.location.getYaw();
        this.pitch = this.location == null ? 0.0F : this.location.getPitch();
    }

    public void clearItems() {
    this.headItem = null;
    this.chestItem = null;
    this.legsItem = null;
    this.bootsItem = null;
    this.handItem = null;
    }

    /**
     * Only the equipment is cleared. Text, look, range, index and rotation stay as they are.
     */
    public void reset() {
        this.clearItems();
    }
}
