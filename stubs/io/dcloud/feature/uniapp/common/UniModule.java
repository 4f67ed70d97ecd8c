// Stand-in for the uni-app SDK, which no registry serves: the base class of a native module; the host sets
// mUniSDKInstance before JavaScript calls the module and calls onActivityDestroy when its Activity is
// destroyed.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
