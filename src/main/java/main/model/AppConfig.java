package main.model;

import lombok.Data;
import lombok.ToString;

/**
 * 更新信息, as read from the update file by fastjson.
 */
@Data
@ToString
public class AppConfig {
    /**
     * 提供的版本号, compared with the app's versionCode
     */
    private int versionCode;
    /**
     * 提供的版本名称
     */
    private String versionName;
    /**
     * 更新标题
     */
    private String updateTitle;
    /**
     * 更新内容
     */
    private String updateContent;
    /**
     * 下载地址
     */
    private String downloadUrl;
}
