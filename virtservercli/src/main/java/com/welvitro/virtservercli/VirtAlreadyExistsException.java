package com.welvitro.virtservercli;

/**
 * If Virt Server already contains Virt with certain name
 */
public class VirtAlreadyExistsException extends Exception
{
}
