package com.dalsaLix.fork.utils;

/**
 * Callback taking two typed arguments and returning nothing when invoked.
 */
public interface Callbacks$Callback2<T1, T2> {

       void invoke(T1 first, T2 second);

   }
