package com.lannoren.appmakerstorenative.data.entity.login;

/** The body of a sign-up or profile update: the user's fields and the device signing up. */
public class SignUpModel {
    /**
     * Sent as the "endUser" object of the body.
     */
    private LoginUser endUser;
    /**
     * May stay null, and then the body carries only the user's fields.
     */
    private AndroidDevice androidDevice;

    public LoginUser getEndUser() {
        return endUser;
    }

    public void setEndUser(LoginUser endUser) {
        this.endUser = endUser;
    }

    public AndroidDevice getAndroidDevice() {
        return androidDevice;
    }

    public void setAndroidDevice(AndroidDevice androidDevice) {
        this.androidDevice = androidDevice;
    }
}
