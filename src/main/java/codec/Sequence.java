/*
 * Holds a copied list of pitches plus a width. Equality and the hash depend on the items only, so
 * two sequences with equal items but different widths compare equal.
 */
package codec;

import java.util.ArrayList;
import java.util.List;

import codec.model.Pitch;

public final class Sequence {
    public final List<Pitch> items;
    public final int width;

    public Sequence(List<Pitch> items, int width) {
        // Copying means later changes to the caller's list do not affect this sequence, though
        // getItems hands out this internal copy.
        this.items = new ArrayList<>(items);
        this.width = width;
    }

    public List<Pitch> getItems() {
        return items;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Compares against a plain list directly, whereas equals needs a Sequence.
     */
    public boolean sameItems(List<Pitch> value) {
        return items.equals(value);
    }

    @Override
    public boolean equals(Object value) {
        if (!(value instanceof Sequence)) {
            return false;
        }
        Sequence sequence = (Sequence) value;
        return sequence.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }
}
