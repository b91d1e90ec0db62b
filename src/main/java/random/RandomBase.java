/*
 * Adapts a java.util.Random supplied by subclasses to the RandomSource float and bounded-int
 * hooks.
 */
package random;

import java.util.Random;

abstract public class RandomBase extends RandomSource {

    @Override public float nextFloat2() { return random().nextFloat(); }
    @Override public int nextInt2(int i) { return random().nextInt(i); }

    public abstract Random random();
}
