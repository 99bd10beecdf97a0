package com.dalsaLix.fork.utils;

/**
 * Callback taking three typed arguments and returning nothing when invoked.
 */
public interface Callbacks$Callback3<T1, T2, T3> {

    void invoke(T1 first, T2 second, T3 third);

}
