package com.eldavel.digital.digitaldripped.model;

import android.content.Context;

import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;

public class UserData {

    private static UserData instance;

    private UserData() {
    }

    public static UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
        }
        return instance;
    }

    public boolean isUserLoggedIn(Context context) {
        return !Tools.isNullOrEmpty(getUserToken(context));
    }

    public String getUserToken(Context context) {
        if (context == null) {
            return "";
        }
        return Tools.getDataFromPreferences(Constants.TOKEN_KEY, "", context);
    }

    public void setUserToken(Context context, String token) {
        if (context != null) {
            Tools.saveDataInPreferences(Constants.TOKEN_KEY, token, context);
        }
    }
}
