/*
 * Holds a single composable lambda, created once when the class loads, that wraps CardsIconLambda.
 * Its key 1414069222 matches the trace key used inside that lambda.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: Cards.kt */
public final class CardsComposableSingleton {
    public static final CardsComposableSingleton INSTANCE = new CardsComposableSingleton();
    public static Function2 lambda1;

    static {
        lambda1 = ComposableLambdaKt.composableLambdaInstance(1414069222, false, CardsIconLambda.INSTANCE);
    }

    public final Function2 getLambda1() {
        return lambda1;
    }
}
