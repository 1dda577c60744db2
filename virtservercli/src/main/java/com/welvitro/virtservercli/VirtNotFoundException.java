package com.welvitro.virtservercli;

/**
 * Virt server has no Virt with given name
 */
public class VirtNotFoundException extends Exception
{
    /**
     * Message is passed through unchanged to Exception.
     */
    public VirtNotFoundException(String message)
    {
        super(message);
    }
}
