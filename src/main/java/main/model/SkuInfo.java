/*
 * Product listing copied from a Play Billing SkuDetails, adding a currency symbol and a display
 * price for showing in a store.
 */
package main.model;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.PnSDK;

import java.util.Currency;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 商品信息
 */
@Data
@Accessors(chain = true)
@ToString
public class SkuInfo {
    /**
     * The empty constructor leaves every field unset (priceAmountMicros at 0) for filling through
     * chained setters.
     */
    public SkuInfo() { }
    public SkuInfo(SkuDetails skuDetails) {
        this.sku = skuDetails.getSku();
        this.type = skuDetails.getType();
        this.price = skuDetails.getPrice();
        this.priceCurrencyCode  = skuDetails.getPriceCurrencyCode();
        // Micros are millionths of the currency unit, so 1990000 means 1.99.
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        // This depends on priceCurrencyCode being set first. Currency.getInstance throws if the
        // code is null or not a known ISO 4217 code, and getSymbol uses the default locale.
        this.currencySymbol = Currency.getInstance(this.priceCurrencyCode).getSymbol();
        this.displayPrice = PnSDK.formatPrice(skuDetails);
    }
    /**
     * 商品 id
     */
    private String sku;
    /**
     * 商品类型
     */
    private String type;
    /**
     * 在 Google Play 中获取的产品价格
     */
    private String price;
    /**
     * ISO 4217格式的货币代码
     */
    private String priceCurrencyCode;
    /**
     * 以 10 ^ 6为单位的价格
     */
    private long priceAmountMicros;
    /**
     * 货币符号
     */
    private String currencySymbol;
    /**
     * 格式化后的金额
     */
    private String displayPrice;
}
