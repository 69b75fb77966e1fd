package com.cyvodex.document.internal;

/**
 * Internal use only.
 *
 */
@FunctionalInterface
public interface TriFunction<T, U, R, S>
{
	R apply(T t, U u, S s);
}
