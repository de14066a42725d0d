/*
 * Generic marker interface for function types, carrying only the covariant result type R.
 */
package app.intrinsics

public interface FunctionMarker<out R>
