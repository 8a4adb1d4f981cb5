package com.daldedex.jscale.upgrade;

public class UpgradeRequest {
    private String productId = "";
    private String customerId = "";

    public String getProductId() {
        return productId;
    }

    public void setProductId(String mProductID) {
        this.productId = mProductID;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String mCustomID) {
        this.customerId = mCustomID;
    }
}
