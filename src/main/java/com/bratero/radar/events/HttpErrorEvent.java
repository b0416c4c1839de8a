/*
 * Pairs an Exception with a login flag; both are set once in the constructor and exposed through
 * getters.
 */
package com.bratero.radar.events;

public class HttpErrorEvent {
    private Exception exception;
    private boolean login;

    public HttpErrorEvent(Exception exception, boolean login) {
        this.exception = exception;
        this.login     = login;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isLogin() {
        return login;
    }
}
