package br.quatalix.tracking;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Per-NPC display state. The name and menu are fixed at construction; everything else can change.
 */
public class Npc {
    private final String name;
    private final MenuType menu;
    private Location location;
    private UUID uuid;
    private String displayName;
    private String description;
    private String extraInfo;
    private String status;
    private String label;
    private String hint;
    private boolean visible;
    private double interactRange;
    private int index;

    private ItemStack headItem;
    private ItemStack chestItem;
    private ItemStack legsItem;
    private ItemStack bootsItem;
    private ItemStack handItem;

    private UUID ownerId;
    private UUID lastTargetId;
    private float yaw;
    private float pitch;

    /**
     * The menu must be non-null, because the label is built from it. A null location is allowed
     * and gives a rotation of 0/0.
     */
    public Npc(String name, MenuType menu, Location location, UUID uuid, String displayName, String description, int index) {
        this.name = name;
        this.menu = menu;
        this.location = location;
        this.uuid = uuid;
        this.displayName = displayName;
        this.description = description;
        this.extraInfo = "";
        this.index = index;
        // For example, ARENAS gives "&bMenu Arenas". Changing the menu later is impossible, so
        // only setLabel alters this.
        this.label = "&b" + menu.getLabel();
        this.hint = "&eClique para jogar";
        // NPCs start hidden until setVisible(true) is called.
        this.visible = false;
        this.interactRange = 4.5D;
        // Rotation is cached separately from the location so that setRotation can override it
        // without moving the NPC.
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
     * Also resyncs yaw and pitch from the new location. Any earlier setRotation values are lost.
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

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Null until setStatus is called, because the constructor never assigns it.
     */
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public double getInteractRange() {
        return this.interactRange;
    }

    public void setInteractRange(double interactRange) {
        this.interactRange = interactRange;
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
     * Changes only the cached angles, not the location. The next setLocation or updateRotation
     * overwrites them.
     */
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void updateRotation() {
        this.yaw = this.location == null ? 0.0F : this.location.getYaw();
        this.pitch = this.location == null ? 0.0F : this.location.getPitch();
    }

    /**
     * All five equipment slots become null. Getters return null afterwards, not empty stacks.
     */
    public void clearItems() {
    this.headItem = null;
    this.chestItem = null;
    this.legsItem = null;
    this.bootsItem = null;
    this.handItem = null;
    }

    /**
     * Only the equipment is cleared. Text, visibility, range, index and rotation stay as they are.
     */
    public void reset() {
        this.clearItems();
    }
}
