/*
 * Four-argument callback type on kotlin.Function, taking and returning untyped Objects.
 */
package app.callbacks;

import kotlin.Function;

public interface QuadFunction extends Function {
    Object invoke(Object obj, Object obj2, Object obj3, Object obj4);
}
