package com.elmetia.model;

/**
 * The reply to a forgotten-password request: the address that the reset mail went to.
 */
public class ForgetPasswordResult extends SimpleResult
{
    public String email;
}
