package com.elmetia.model;

/**
 * The back end's plain reply: code 0 is success, any other code a failure told by msg.
 */
public class SimpleResult
{
    public int code;
    public String msg;
}
