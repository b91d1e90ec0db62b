/*
 * Binds an IconProvider to a state value by dispatching on the state's runtime type, and supplies
 * the stateless factory that BinderFactory.instance uses.
 */
package app.icon;

import d5.j_2;

import v.f;
import v.i_2;
import v.q_2;

public final class IconBinder implements Binder {
    public final IconProvider provider;
    public final i_2 state;

    public IconBinder(IconProvider provider, i_2 state) {
        this.provider = provider;
        this.state = state;
    }

    @Override
    public void bind() {
        // Only q_2 and f are handled; every other subtype reaches the throw, and so does a null
        // state, since instanceof is false for null.
        i_2 current = state;
        if (current instanceof q_2) {
            provider.a(((q_2) current).a());
        } else if (current instanceof f) {
            provider.c(((f) current).a());
        } else {
            throw new j_2();
        }
    }

    public static final class IconBinderFactory implements BinderFactory {
        @Override
        public Binder create(IconProvider provider, i_2 state) {
            return new IconBinder(provider, state);
        }

        /**
         * Every IconBinderFactory equals every other, since the type has no fields.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof IconBinderFactory;
        }

        @Override
        public int hashCode() {
            // All factories are equal, so they share the class's hash.
            return IconBinderFactory.class.hashCode();
        }
    }
}
