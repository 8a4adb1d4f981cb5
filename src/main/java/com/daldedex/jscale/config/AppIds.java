/*
 * Supplies two fixed identifier strings through static getters, one for the product and one for
 * the app.
 */
package com.daldedex.jscale.config;

public class AppIds {
    public static final String getProductGuid() {
        return "PRODUCT_GUID_PLACEHOLDER";
    }

    public static final String getAppGuid() {
        return "APP_GUID_PLACEHOLDER";
    }
}
