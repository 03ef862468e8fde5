/*
 * Declares a source of one result of type T, read through getResult.
 */
package net.ralrera.anbound.loader;

public interface Loader<T>
{
	T getResult();
}
