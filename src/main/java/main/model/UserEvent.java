/*
 * Serializable record of a game-role event: event type, zone, role, profession, level, power, VIP,
 * currency balance and guild fields. Profession and gender strings start with placeholder
 * defaults. The numeric fields are wrapper types, so they stay null until set.
 */
package main.model;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

/**
 * Setters here return void, since chained accessors are not enabled as they are in PayInfo.
 * Equality covers all fields.
 */
@Data
@ToString
public class UserEvent implements Serializable {
    /**
     * A fixed id keeps previously serialized events readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 625935345941533312L;
    /**
     * 事件类型
     */
    private String type;
    /**
     * 区服id
     */
    private String zoneid;
    /**
     * 区服名称
     */
    private String zonename;
    /**
     * 角色id
     */
    private String roleid;
    /**
     * 角色名称
     */
    private String rolename;
    /**
     * 职业编号
     */
    private String professionid = "0";
    /**
     * 职业名称
     */
    private String profession = "无";
    /**
     * 性别
     */
    private String gender = "无";
    /**
     * 职业ID
     */
    private String professionroleid = "0";
    /**
     * 职业名字
     */
    private String professionrolename = "无";
    /**
     * 角色等级
     */
    private Integer rolelevel;
    /**
     * 角色创建时间
     */
    private Long rolecreatetime;
    /**
     * 战力
     */
    private Long power;
    /**
     * 角色VIP等级,必须为数字
     */
    private Integer vip;
    /**
     * 游戏货币ID
     */
    private Integer balanceid;
    /**
     * 游戏货币名
     */
    private String balancename;
    /**
     * 游戏货币数量
     */
    private Integer balancenum;
    /**
     * 公会/战盟ID
     */
    private Long partyid;
    /**
     * 公会/战盟名称
     */
    private String partyname;
    /**
     * 公会/战盟角色ID
     */
    private String partyroleid;
    /**
     * 公会/战盟角色ID名字
     */
    private String partyrolename;
}
