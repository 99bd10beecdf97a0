package com.dalsaLix.fork.utils;

/**
 * Callback taking two typed arguments and returning a value of type R.
 */
public interface Callbacks$ReturnableCallback2<T1, T2, R> {

     R invoke(T1 first, T2 second);

 }
