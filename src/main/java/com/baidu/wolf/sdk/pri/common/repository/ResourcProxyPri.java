package com.baidu.wolf.sdk.pri.common.repository;

import android.content.Context;

/**
 * Looks up the module's resources by name in the app's package, since the app merges them there.
 */
public class ResourcProxyPri {

    /**
     * The id of the resource of that type and name, or 0 when there is none.
     */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
