/*
 * Packs a list of segments into a bit array of 12-bit values, each written most significant bit
 * first. It writes the first segment's end value, then each later segment's start value and, when
 * the segment has one, its end value. The list must not be empty.
 */
package codec;

import java.util.List;

import bits.BitArray;

public abstract class PatternEncoder {

    public static BitArray buildPattern(List<Segment> segments) {
        // Two values per segment, minus one for the first segment's unused start, and minus one
        // more if the last segment has no end; for example, 3 segments whose last lacks an end
        // give 6 - 2 = 4 values, or 48 bits.
        int charCount = (segments.size() * 2) - (segments.get(segments.size() - 1).hasNoEnd() ? 2 : 1);
        BitArray bitArray = new BitArray(charCount * 12);
        int position = 0;

        // handle first segment
        int lastValue = segments.get(0).getEnd().getValue();
        for (int i = 11; i >= 0;  --i) {
            // Only the low 12 bits of each value are written; higher bits are ignored.
            if ((lastValue & 1 << i) != 0) {
                bitArray.set(position);
            }
            ++position;
        }

        // handle subsequent segments
        for (int i = 1; i < segments.size(); ++i) {
            Segment segment = segments.get(i);

            int valueStart = segment.getStart().getValue();
            for (int j = 11; j >= 0; --j) {
                if ((valueStart & 1 << j) != 0) {
                    bitArray.set(position);
                }
                ++position;
            }

            if (!segment.hasNoEnd()) {
                int valueEnd = segment.getEnd().getValue();
                for (int j = 11; j >= 0; --j) {
                    if ((valueEnd & 1 << j) != 0) {
                        bitArray.set(position);
                    }
                    ++position;
                }
            }
        }

        return bitArray;
    }
}
