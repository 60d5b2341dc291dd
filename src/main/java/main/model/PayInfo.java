/*
 * Serializable payment request carrying a product id, nonce, server id and a map of extra string
 * data.
 */
package main.model;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so a request builds in one expression.
 */
@Data
@Accessors(chain = true)
@ToString
public class PayInfo implements Serializable {
    private static final long serialVersionUID = -2430399545010503616L;
    /**
     * 商品 id
     */
    private String productId;
    /**
     * 用户唯一识别码
     */
    private String nonce;

    /**
     * 区服 id
     */
    private String serverId;
    /**
     * 额外数据
     */
    private Map<String, String> extra;
}
