/*
 * Keeps an image target's shown drawable in step with load events and the lifecycle. Every load
 * callback goes through replaceDrawable, which stops the outgoing animation, stores the new
 * drawable through the subclass setter, and then lets updateAnimation start or stop it. Whether it
 * starts or stops depends on the started flag, which onStart and onStop toggle before they also
 * call updateAnimation.
 */
package app.image;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.icon.IconProvider;

/**
 * Shared target behaviour: stops the current {@link Animatable} drawable before
 * it is replaced, and runs an animatable drawable only while the lifecycle is started.
 */
public abstract class DrawableTargetBase implements DrawableTarget, IconProvider, DefaultLifecycleObserver {
    /**
     * True between onStart and onStop; false at first, so an animatable drawable stays stopped
     * until the first onStart arrives.
     */
    public boolean started;

    @Override
    public void onLoadStarted(Drawable placeholder) {
        replaceDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Drawable error) {
        replaceDrawable(error);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        replaceDrawable(placeholder);
    }

    @Override
    public abstract Drawable getDrawable();

    public abstract void setDrawable(Drawable drawable);

    /**
     * Does nothing for drawables that are null or not Animatable, so plain bitmaps pass through
     * unchanged.
     */
    public final void updateAnimation() {
        Drawable target = getDrawable();
        Animatable animatable;
        if (target instanceof Animatable) {
            animatable = (Animatable) target;
        } else {
            animatable = null;
        }
        if (animatable != null) {
            if (started) {
                animatable.start();
            } else {
                animatable.stop();
            }
        }
    }

    public final void replaceDrawable(Drawable drawable) {
        Drawable target = getDrawable();
        Animatable animatable;
        if (target instanceof Animatable) {
            animatable = (Animatable) target;
        } else {
            animatable = null;
        }
        // Stopping the outgoing drawable before the swap keeps it from animating after it is no
        // longer shown.
        if (animatable != null) {
            animatable.stop();
        }
        setDrawable(drawable);
        // Brings the new drawable into the current state; for example, a target that is already
        // started begins animating a new Animatable at once.
        updateAnimation();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        started = true;
        updateAnimation();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        started = false;
        updateAnimation();
    }
}
