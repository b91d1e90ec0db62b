/*
 * Whenever a long is requested, runs the supplied callback and then always returns -1 instead of a
 * random value.
 */
package random.callback;

import kotlin.jvm.functions.Function0;

public final class CallbackRandom extends CallbackRandomBase {

    public final Function0 callback;

    public CallbackRandom(String str, boolean z, Function0 function0) {
        super(str, z);
        this.callback = function0;
    }

    @Override
    public long nextLong() {
        this.callback.invoke();
        return -1;
    }
}
