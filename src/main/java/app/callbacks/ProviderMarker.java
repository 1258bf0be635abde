/*
 * Empty marker interface extending kotlin.Function, declaring no invoke method.
 */
package app.callbacks;

import kotlin.Function;

public interface ProviderMarker extends Function {
}
