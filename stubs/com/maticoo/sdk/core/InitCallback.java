// Stand-in for the Maticoo ad SDK's InitCallback: the end of the SDK's start.
package com.maticoo.sdk.core;

import com.zmaticoo.sdk.flow.model.ComponentError;

public interface InitCallback {
    void onSuccess();

    void onError(ComponentError error);
}
