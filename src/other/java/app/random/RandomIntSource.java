/*
 * Supplies random ints from the shared RandomSource provider, below a fixed upper bound.
 */
package app.random;

import java.io.Serializable;

public final class RandomIntSource extends RandomSource implements Serializable {
    public final int nextInt2() {
        return provider.getRandom().nextInt(2147418112);
    }

    public RandomIntSource() {
        super(0);
    }
}
