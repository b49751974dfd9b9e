// Stand-in for the IMA SDK's settings (not served by the registry): the ad UI language.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private String language = "en";

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
