/*
 * Holds one composable lambda, created once at class load, that wraps TabBarLambda. Its key
 * 1086789130 matches the trace key used inside it.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: TabBar.kt */
public final class TabBarComposableSingleton {
    public static final TabBarComposableSingleton INSTANCE = new TabBarComposableSingleton();
    public static Function2 lambda1;

    static {
        lambda1 = ComposableLambdaKt.composableLambdaInstance(1086789130, false, TabBarLambda.INSTANCE);
    }

    public final Function2 getLambda1() {
        return lambda1;
    }
}
