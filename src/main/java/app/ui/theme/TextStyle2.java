/*
 * Holds one text style as size, line height, numeric weight and tracking. Styles compare by value,
 * so equal styles stored under different names match.
 */
package app.ui.theme;

public final class TextStyle2 {
    public final float size;
    public final float lineHeight;
    public final int weight;
    public final float tracking;

    public TextStyle2(float size, float lineHeight, int weight, float tracking) {
        this.size = size;
        this.lineHeight = lineHeight;
        this.weight = weight;
        this.tracking = tracking;
    }

    public final float getSize() {
        return this.size;
    }

    public final float getLineHeight() {
        return this.lineHeight;
    }

    public final int getWeight() {
        return this.weight;
    }

    public final float getTracking() {
        return this.tracking;
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==, which
     * keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextStyle2)) {
            return false;
        }
        TextStyle2 that = (TextStyle2) other;
        if (Float.compare(this.size, that.size) != 0) {
            return false;
        }
        if (Float.compare(this.lineHeight, that.lineHeight) != 0) {
            return false;
        }
        if (this.weight != that.weight) {
            return false;
        }
        return Float.compare(this.tracking, that.tracking) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual 31 multiplier. Float.hashCode works from the
        // float's bits, which matches the Float.compare rules in equals.
        return (((((Float.hashCode(this.size) * 31) + Float.hashCode(this.lineHeight)) * 31) + Integer.hashCode(this.weight)) * 31) + Float.hashCode(this.tracking);
    }

    @Override
    public String toString() {
        // The printed label is TypeToken, not the class name, so a search through logs must use
        // that prefix.
        return "TypeToken(size=" + this.size + ", line=" + this.lineHeight + ", weight=" + this.weight + ", tracking=" + this.tracking + ")";
    }
}
