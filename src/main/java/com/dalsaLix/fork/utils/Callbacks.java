package com.dalsaLix.fork.utils;

/**
 * Small callback interfaces used across the app.
 */
public final class Callbacks {

    private Callbacks() {
    }

    /**
     * Callback taking no arguments and returning nothing, run through invoke.
     */
    public interface Callback {

        void invoke();

    }

    /**
     * Callback taking one typed argument and returning nothing when invoked.
     */
    public interface Callback1<T1> {

        void invoke(T1 value);

    }

    /**
     * Callback taking two typed arguments and returning nothing when invoked.
     */
    public interface Callback2<T1, T2> {

        void invoke(T1 first, T2 second);

    }

    /**
     * Callback taking three typed arguments and returning nothing when invoked.
     */
    public interface Callback3<T1, T2, T3> {

        void invoke(T1 first, T2 second, T3 third);

    }

    /**
     * Callback taking no arguments and returning a value of type R.
     */
    public interface ReturnableCallback<R> {

        R invoke();

    }

    /**
     * Callback taking one typed argument and returning a value of type R.
     */
    public interface ReturnableCallback1<T1, R> {

        R invoke(T1 value);

    }

    /**
     * Callback taking two typed arguments and returning a value of type R.
     */
    public interface ReturnableCallback2<T1, T2, R> {

        R invoke(T1 first, T2 second);

    }
}
