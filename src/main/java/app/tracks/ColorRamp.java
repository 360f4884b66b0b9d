/*
 * Maps an integer in [min, max) to a half-transparent ARGB colour, alpha 0x88, along six equal
 * bands: black, blue, cyan, green, yellow, red. Each band blends towards the next by a 0–255
 * weight, and reversed flips the scale.
 */
package app.tracks;

public class ColorRamp {
    private int min = -1;
    private int max = -1;
    private int range = -1;
    private boolean reversed = false;
    private double segmentSize = -1;

    public ColorRamp (int max) {
        this (0, max, false);
    }

    /**
     * Clamps idx into [min, max-1], then splits its offset into a band number and a weight. With
     * min 0 and max 11, segmentSize is 2, and idx 5 gives 2.5: band 2, weight 127, colour
     * 0x8800ff80.
     */
    public int colorAt (int idx) {
        idx = idx < min ? min : idx;
        int _idx = idx >= max ? max - 1 : idx;

        int i = reversed ? max - 1 - _idx : _idx - min;
        double seg = i / segmentSize;
        int segI = (int) seg;
        int weight = (int) ((seg - segI) * 255);

        // Stupid android pixel color packing
        switch (segI) {
            case 0:
                // Black -> blue
                return 0x88000000 | weight;
            case 1:
                // Blue -> cyan
                return 0x880000ff | (weight << 8);
            case 2:
                // Cyan -> green
                return 0x8800ff00 | (255 - weight);
            case 3:
                // Green -> yellow
                return 0x8800ff00 | (weight << 16);
            case 4:
                // Yellow -> Red
                return 0x88ff0000 | ((255 - weight) << 8);
            case 5:
                // Red
                return 0x88ff0000;
        }
        // Any other band number, for example a negative one when min equals max, gives fully
        // transparent.
        return 0x00000000;
    }

    public ColorRamp (int min, int max, boolean reversed) {
        if (min > max) {
            throw new java.lang.IllegalArgumentException();
        }
        range = max - min;
        this.max = max;
        this.min = min;
        this.reversed = reversed;
        segmentSize = (range + 1) / 6.0;
    }
}
