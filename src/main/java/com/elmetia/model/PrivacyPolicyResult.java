package com.elmetia.model;

public class PrivacyPolicyResult extends SimpleResult
{
    public String content;
}
