package com.box.androidlib.DAO;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the account a token belongs to.
 */
public class User {

    private final long mId;
    private final String mLogin;
    private final String mEmail;

    public User(long id, String login, String email) {
        mId = id;
        mLogin = login;
        mEmail = email;
    }

    public long getId() {
        return mId;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getEmail() {
        return mEmail;
    }
}
