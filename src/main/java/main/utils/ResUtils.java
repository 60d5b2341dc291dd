package main.utils;

import android.content.Context;

/**
 * 资源工具
 */
public final class ResUtils {
    private ResUtils() {
    }

    /**
     * 按名称获取字符串资源id
     * @return the id of the app's string resource of that name, 0 when there is none
     */
    public static int getStringId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "string", context.getPackageName());
    }
}
