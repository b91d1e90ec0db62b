/*
 * Holds one composable lambda, built once when the class loads, that wraps StateViewIconLambda.
 * Its key -1891427837 is the same as the trace key inside it.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: StateView.kt */
public final class StateViewComposableSingleton {
    public static final StateViewComposableSingleton INSTANCE = new StateViewComposableSingleton();
    public static Function2 lambda1;

    static {
        lambda1 = ComposableLambdaKt.composableLambdaInstance(-1891427837, false, StateViewIconLambda.INSTANCE);
    }

    public final Function2 getLambda1() {
        return lambda1;
    }
}
