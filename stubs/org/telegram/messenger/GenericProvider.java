// Stand-in for the messenger core's GenericProvider: a function from one value to another (see README).
package org.telegram.messenger;

public interface GenericProvider<F, T> {
    T provide(F obj);
}
