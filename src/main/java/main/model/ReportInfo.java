/*
 * Serializable report of server id, nickname, game version and extra string data, with
 * Lombok-generated accessors, equality and toString.
 */
package main.model;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ReportInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps the stream class id unchanged across recompiles.
     */
    private static final long serialVersionUID = -1828561960246304203L;
    /**
     * 区服 id
     */
    private String serverId;
    /**
     * 角色昵称
     */
    private String nickname;
    /**
     * 游戏版本
     */
    private String version;
    /**
     * 额外数据
     */
    private Map<String, String> extra;
}
