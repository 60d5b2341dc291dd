package main.utils;

/**
 * 字符串工具
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true when value is neither null nor ""
     */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
