package com.dalsaLix.fork.utils;

/**
 * Callback taking no arguments and returning a value of type R.
 */
public interface Callbacks$ReturnableCallback<R> {

       R invoke();

   }
