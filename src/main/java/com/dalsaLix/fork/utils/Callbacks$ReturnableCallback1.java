package com.dalsaLix.fork.utils;

/**
 * Callback taking one typed argument and returning a value of type R.
 */
public interface Callbacks$ReturnableCallback1<T1, R> {

      R invoke(T1 value);

  }
