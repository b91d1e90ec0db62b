/*
 * An immutable triple of two notes and a pitch, compared by value. Its accessors map crosswise
 * onto the fields: getStart returns extra, getEnd returns start and getExtra returns end. hasNoEnd
 * tests the same field that getEnd returns.
 */
package codec;

import java.util.Objects;

import codec.model.Note;
import codec.model.Pitch;

public final class Segment {
    public final Note extra;
    public final Note start;
    public final Pitch end;

    public Segment(Note extra, Note start, Pitch end) {
        this.extra = extra;
        this.start = start;
        this.end = end;
    }

    public Pitch getExtra() {
        return end;
    }

    public Note getStart() {
        return extra;
    }

    public Note getEnd() {
        return start;
    }

    public boolean hasNoEnd() {
        return start == null;
    }

    @Override
    public boolean equals(Object value) {
        if (!(value instanceof Segment)) {
            return false;
        }
        Segment segment = (Segment) value;
        return Objects.equals(extra, segment.extra) &&
                Objects.equals(start, segment.start) &&
                Objects.equals(end, segment.end);
    }

    @Override
    public int hashCode() {
        // XOR of the three field hashes stays consistent with equals, which compares the same
        // fields; null fields hash to 0.
        return Objects.hashCode(extra) ^ Objects.hashCode(start) ^ Objects.hashCode(end);
    }

    @Override
    public String toString() {
        // Prints end by its number, or the text null when it is absent.
        return "[ " + extra + " , " + start + " : " +
                (end == null ? "null" : end.getNumber()) + " ]";
    }
}
