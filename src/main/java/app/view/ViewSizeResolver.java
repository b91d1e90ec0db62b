/*
 * Turns a view's width and height into a Size, waiting for layout when needed. Each axis passes
 * its layout params value, its measured size and, when subtractsPadding is true, its padding
 * through resolveDimension. getSize needs both axes to resolve. resolveSize first tries getSize
 * directly. Otherwise it suspends on a pre-draw listener that retries on every frame, resumes the
 * caller once a size exists and then detaches itself. Cancelling the coroutine also detaches the
 * listener.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import d5.Result;
import d5.Unit;

import d6.CancellableContinuation;
import d6.CancellableContinuationImpl;

import i5.Continuation;

import j5.IntrinsicsKt__IntrinsicsJvmKt;
import j5.IntrinsicsKt__IntrinsicsKt;

import k5.DebugProbesKt;

import kotlin.jvm.functions.Function1;

public interface ViewSizeResolver extends SizeResolver {

    /**
     * Static bridge so the anonymous listener and cancellation callback below can reach the
     * default method on the captured resolver.
     */
    static void removePreDrawListener(ViewSizeResolver viewSizeResolver, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
        viewSizeResolver.removePreDrawListenerSafely(viewTreeObserver, onPreDrawListener);
    }

    static Size sizeOf(ViewSizeResolver viewSizeResolver) {
        return viewSizeResolver.getSize();
    }

    // Suspends until a pre-draw pass yields a resolvable size for the view.
    static Object awaitSize(final ViewSizeResolver viewSizeResolver, Continuation $completion) {
        Size size;
        // Fast path: if the view is already sized, the Size is returned at once and no
        // continuation or listener is created.
        size = viewSizeResolver.getSize();
        if (size != null) {
            return size;
        }
        Continuation c = IntrinsicsKt__IntrinsicsJvmKt.intercepted($completion);

        CancellableContinuationImpl cancellableCoroutine = new CancellableContinuationImpl(c, 1);
        final CancellableContinuation cont = cancellableCoroutine;
        cancellableCoroutine.H();
        // The observer is captured once so that the same instance is used both to add the listener
        // and, later, to remove it.
        final ViewTreeObserver observer = viewSizeResolver.getView().getViewTreeObserver();
        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            // Makes sure the continuation is resumed at most once, even if onPreDraw runs again
            // after a size has appeared.
            public boolean resumed;

            @Override
            public boolean onPreDraw() {
                Size current;
                current = ViewSizeResolver.sizeOf(viewSizeResolver);
                if (current != null) {
                    ViewSizeResolver.removePreDrawListener(viewSizeResolver, observer, this);
                    if (!this.resumed) {
                        this.resumed = true;
                        cont.resumeWith(Result.b(current));
                    }
                }
                // Always returns true, so the pending frame is never cancelled while waiting for a
                // size.
                return true;
            }
        };
        observer.addOnPreDrawListener(listener);
        // If the waiting coroutine is cancelled, the listener is removed so that it does not stay
        // attached to the observer.
        cancellableCoroutine.invokeOnCancellation(new Function1() {
            public final void onCancel(Throwable th) {
                ViewSizeResolver.removePreDrawListener(viewSizeResolver, observer, listener);
            }

            @Override
            public Object invoke(Object o) {
                onCancel((Throwable) o);
                return Unit.INSTANCE;
            }
        });
        // This is either the result that is already available or the suspension marker. In the
        // second case the Size arrives later through resumeWith in onPreDraw.
        Object result = cancellableCoroutine.A();
        if (result == IntrinsicsKt__IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.c($completion);
        }
        return result;
    }

    @Override
    default Object resolveSize(Continuation $completion) {
        return awaitSize(this, $completion);
    }

    /**
     * Example: a layout value of 200 with padding 10 and 10 gives 180. A layout value of -1 with
     * no padding is not positive, so the measured view size is used instead. If that is also zero
     * or less after padding, null means the size is not known yet.
     */
    default Dimension resolveDimension(int layoutDimen, int viewDimen, int paddingDimen) {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT. It yields Dimension.Undefined instead of a
        // pixel count, and padding is not applied.
        if (layoutDimen == -2) {
            return Dimension.Undefined.INSTANCE;
        }
        layoutDimen -= paddingDimen;
        if (layoutDimen > 0) {
            return DimensionKt.Dimension(layoutDimen);
        }
        viewDimen -= paddingDimen;
        if (viewDimen > 0) {
            return DimensionKt.Dimension(viewDimen);
        }
        return null;
    }

    /**
     * A ViewTreeObserver that is no longer alive must not be used, so the view's current observer
     * is asked to remove the listener instead.
     */
    default void removePreDrawListenerSafely(ViewTreeObserver observer, ViewTreeObserver.OnPreDrawListener listener) {
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        } else {
            getView().getViewTreeObserver().removeOnPreDrawListener(listener);
        }
    }

    boolean subtractsPadding();

    /**
     * Missing layout params count as -1. After subtracting non-negative padding this is never
     * positive, so the measured height decides.
     */
    default Dimension getHeight() {
        ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
        return resolveDimension(layoutParams != null ? layoutParams.height : -1, getView().getHeight(),
                subtractsPadding() ? getView().getPaddingTop() + getView().getPaddingBottom() : 0);
    }

    /**
     * Height is resolved only after width succeeds. Either axis being null means the view is not
     * sized yet, and awaitSize keeps waiting.
     */
    default Size getSize() {
        Dimension width = getWidth();
        if (width == null) {
            return null;
        }
        Dimension height = getHeight();
        if (height == null) {
            return null;
        }
        return new Size(width, height);
    }

    View getView();

    default Dimension getWidth() {
        ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
        return resolveDimension(layoutParams != null ? layoutParams.width : -1, getView().getWidth(),
                subtractsPadding() ? getView().getPaddingLeft() + getView().getPaddingRight() : 0);
    }

}
