// Stand-in for the CAS ads SDK's InitializationListener.
package com.cleversolutions.ads;

public interface InitializationListener {
    void onCASInitialized(InitialConfiguration config);
}
