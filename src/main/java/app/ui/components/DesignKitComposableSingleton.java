/*
 * Holds a single composable lambda, created once at class load, that wraps DesignKitIconLambda.
 * Its key -1927664627 matches the trace key inside that lambda.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: DesignKit.kt */
public final class DesignKitComposableSingleton {
    public static final DesignKitComposableSingleton INSTANCE = new DesignKitComposableSingleton();
    public static Function2 lambda1;

    static {
        lambda1 = ComposableLambdaKt.composableLambdaInstance(-1927664627, false, DesignKitIconLambda.INSTANCE);
    }

    public final Function2 getLambda1() {
        return lambda1;
    }
}
