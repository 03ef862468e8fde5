/*
 * Stand-in for the outside framework library's Parsable (the library can't be had): turns a
 * reply's text into a result.
 */
package net.ralrera.framework.communication;

public interface Parsable<T> {
    T parse(String content);
}
