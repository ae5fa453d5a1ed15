// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

public final class Color {
    // 0xRRGGBB
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) throws IllegalArgumentException {
        if ((red | green | blue) >>> 8 != 0) {
            throw new IllegalArgumentException("colour parts must be 0-255, got " + red + "/" + green + "/" + blue);
        }
        return new Color((red << 16) + (green << 8) + blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06x", rgb);
    }
}
