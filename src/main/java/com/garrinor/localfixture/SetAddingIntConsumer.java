/*
 * An IntConsumer that adds each int it receives, boxed as an Integer, to the raw set it wraps.
 */
package com.garrinor.localfixture;

import java.util.Set;
import java.util.function.IntConsumer;

public final class SetAddingIntConsumer implements IntConsumer {
    public final Set set;

    public SetAddingIntConsumer(Set set) {
        this.set = set;
    }

    @Override
    public final void accept(int value) {
        this.set.add(value);
    }
}
