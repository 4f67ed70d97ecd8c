// Stand-in for the uni-app SDK, which no registry serves: the JavaScript callback that a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback usable for later answers. */
    void invokeAndKeepAlive(Object data);
}
