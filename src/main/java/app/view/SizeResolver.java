/*
 * Contract for resolving a size through a suspending call that takes a Continuation.
 */
package app.view;

import i5.Continuation;

public interface SizeResolver {
    Object resolveSize(Continuation continuation);
}
