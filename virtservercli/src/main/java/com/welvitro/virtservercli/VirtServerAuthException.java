/*
 * Checked exception signalling rejected credentials, chaining the runtime exception that exposed
 * the failure.
 */
package com.welvitro.virtservercli;

/**
 * Incorrect credentials provided
 */
public class VirtServerAuthException extends Exception
{
    public VirtServerAuthException(String message, RuntimeException e)
    {
        super(message, e);
    }
}
