// Replacement for the ihsanbal OkHttp logging interceptor (not served): how much of a call is logged.
package com.ihsanbal.logging;

public enum Level {
    NONE, BASIC, HEADERS, BODY
}
