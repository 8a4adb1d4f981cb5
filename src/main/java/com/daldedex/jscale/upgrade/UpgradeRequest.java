/*
 * Holds the customer and product identifiers, both defaulting to empty strings, which VersionTask
 * formats into its version-check URL.
 */
package com.daldedex.jscale.upgrade;

public class UpgradeRequest {
    private String productId = "";
    private String customerId = "";

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
