package com.lannedor.account;

/**
 * The user's profile as the account server keeps it. gender (0 man, 1 woman) and birthDate (in
 * milliseconds) stay null when unknown.
 */
public class UserProfileInfo {
    public String nickname;
    public String fullname;
    public Integer gender;
    public Long birthDate;
}
