// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    WINDOW_BORDER_LEFT,
    WINDOW_BORDER_RIGHT,
    MIDDLE,
    NUMBER_KEY,
    DOUBLE_CLICK,
    DROP,
    CONTROL_DROP,
    CREATIVE,
    UNKNOWN;

    /** A click with the right button inside a slot, shift held or not. */
    public boolean isRightClick() {
        switch (this) {
            case RIGHT:
            case SHIFT_RIGHT:
                return true;
            default:
                return false;
        }
    }

    /** Shift-clicks, and ctrl+Q (drops the whole stack), count as shift. */
    public boolean isShiftClick() {
        switch (this) {
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
            case CONTROL_DROP:
                return true;
            default:
                return false;
        }
    }
}
