package com.elmetia.model;

/**
 * A user of the back end; gender is 1 male, 2 female, 0 unknown, and avatarSize the size in
 * bytes of the uploaded avatar.
 */
public class UserProfile
{
    public String userId;
    public String nickname;
    public String email;
    public String city;
    public int gender;
    public String phoneNumber;
    public int avatarSize;
}
