package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One widget of the weather API's widget list.
 */
public class WidgetsBean {
    @SerializedName("package")
    private String packageX;
    private String name;

    public String getPackageX() {
        return packageX;
    }

    public String getName() {
        return name;
    }
}
