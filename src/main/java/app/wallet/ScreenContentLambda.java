/*
 * Captures every argument of a screenContent call so the composable can be run again later as a
 * Function2 that takes only a Composer and an int. invoke replays the stored arguments unchanged
 * and appends those two values. The constructor's parameter order differs from the order in which
 * fields are declared, so the assignments in the constructor are the reference when arguments are
 * added or reordered.
 */
package app.wallet;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenContentLambda implements Function2 {
    public final int changedBits;
    public final int defaultsBits;
    public final Function1 onItemClick;
    public final Function0 onRetry;
    public final Function0 onLoad;
    public final Function0 onOpen;
    public final Function0 onBack;
    public final Modifier modifier;
    public final Function0 onLike;
    public final int retryCount;
    public final Function0 onShare;
    public final WalletTxState events;
    public final Function0 onSave;
    public final WalletState uiState;

    public ScreenContentLambda(WalletState walletState,
                        WalletTxState walletTxState,
                        Function0 function0,
                        Function0 function02,
                        Function0 function03,
                        Function1 function1,
                        Function0 function04,
                        Function0 function05,
                        Function0 function06,
                        Modifier modifier,
                        Function0 function07,
                        int i,
                        int i2,
                        int i3) {
        this.uiState = walletState;
        this.events = walletTxState;
        this.onBack = function0;
        this.onRetry = function02;
        this.onOpen = function03;
        this.onItemClick = function1;
        this.onShare = function04;
        this.onSave = function05;
        this.onLike = function06;
        this.modifier = modifier;
        this.onLoad = function07;
        // The three trailing ints keep their constructor order i, i2, i3 and are forwarded after
        // onLoad in that same order.
        this.changedBits = i;
        this.defaultsBits = i2;
        this.retryCount = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The second argument is cast to Integer rather than Number, so any other boxed type
        // throws ClassCastException; whatever screenContent returns is passed back as it is.
        return ScreenContentKt.screenContent(this.uiState, this.events, this.onBack, this.onRetry, this.onOpen, this.onItemClick, this.onShare, this.onSave, this.onLike, this.modifier, this.onLoad, this.changedBits, this.defaultsBits, this.retryCount, (Composer) obj, ((Integer) obj2).intValue());
    }
}
