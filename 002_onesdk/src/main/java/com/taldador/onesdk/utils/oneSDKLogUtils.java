package com.taldador.onesdk.utils;

import android.util.Log;

public class oneSDKLogUtils {
    public static void d(String TAG ,String content){
        Log.d(TAG,content);
    }
    public static void e(String TAG ,String content ){
        Log.e(TAG,content);
    }
}
