package com.dalsaLix.fork.utils;

/**
 * Callback taking no arguments and returning nothing, run through invoke.
 */
public interface Callbacks$Callback {

      void invoke();

  }
