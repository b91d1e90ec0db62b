/*
 * Declares a one-step bind contract and a factory that builds a Binder from an IconProvider and
 * state, with IconBinderFactory as the default.
 */
package app.icon;

import v.i_2;

public interface Binder {
    void bind();

    interface BinderFactory {
        Companion companion = Companion.instance;
        BinderFactory instance = new IconBinder.IconBinderFactory();

        Binder create(IconProvider provider, i_2 state);

        final class Companion {
            public static final Companion instance = new Companion();
        }
    }
}
