/*
 * Bare checked exception with no message or cause; callers distinguish it by type.
 */
package com.seldabex.gijonenbus;

public class BadHttpCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadHttpCodeException(){
        super();
    }
}
