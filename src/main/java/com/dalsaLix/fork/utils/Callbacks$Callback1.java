package com.dalsaLix.fork.utils;

/**
 * Callback taking one typed argument and returning nothing when invoked.
 */
public interface Callbacks$Callback1<T1> {

      void invoke(T1 value);

  }
