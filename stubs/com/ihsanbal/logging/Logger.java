// Replacement for the ihsanbal OkHttp logging interceptor (not served): where log lines go.
package com.ihsanbal.logging;

public interface Logger {
    void log(int level, String tag, String msg);
}
