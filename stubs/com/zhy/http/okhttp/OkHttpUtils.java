/*
 * Stand-in for the com.zhy.http.okhttp wrapper library over okhttp3, which no registry serves:
 * post() starts a form POST.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
