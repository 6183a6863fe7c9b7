/*
 * Holds the server settings of a payment flow: a proxy domain and API version, from which the
 * regist and verify URLs are built, plus a front URL and a closable flag. The Builder collects
 * these with defaults. On build, it resolves a missing domain from app meta-data, or else from a
 * fallback chosen by Utility.isDevZone().
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public class PayEnvironment implements Serializable {
    static final long serialVersionUID = 800119L;

    private String proxyDomain;
    private String frontUrl;
    private int proxyVersion;
    private boolean isClosable;

    public PayEnvironment(String proxyDomain, int proxyVersion, String frontUrl, boolean closable) {
        this.proxyDomain = proxyDomain;
        this.frontUrl = frontUrl;
        this.proxyVersion = proxyVersion;
        this.isClosable = closable;
    }

    public String getProxyDomain() {
        return this.proxyDomain;
    }

    public String getProxyRegistUrl() {
        return new StringBuilder(proxyDomain)
                .append("/v").append(proxyVersion).append("/regist")
                .toString();
    }

    public String getProxyVerifyUrl() {
        return new StringBuilder(proxyDomain)
                .append("/v").append(proxyVersion).append("/verify")
                .toString();
    }

    public String getFrontUrl() {
        return this.frontUrl;
    }

    public boolean isClosable() {
        return this.isClosable;
    }

    public static class Builder {
        private String DEFAULT_PROXY_DOMAIN = "";
        private String DEFAULT_FRONT_URL = null;
        private int DEFAULT_PROXY_VERSION = 1;
        private boolean DEFAULT_IS_CLOSABLE = false;

        public Builder() { }

        public PayEnvironment build(Context context) {
            // Only a null or empty domain is resolved here. So a value from setProxyDomain wins
            // over the meta-data key, which wins over the isDevZone fallback.
            if (TextUtils.isEmpty(DEFAULT_PROXY_DOMAIN)) {
                String prxoyDomain = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
                if (!TextUtils.isEmpty(prxoyDomain)) {
                    // The resolved domain is written back into the Builder, so a later build
                    // reuses it without reading meta-data again.
                    DEFAULT_PROXY_DOMAIN = prxoyDomain;
                } else {
                    if (Utility.isDevZone()) {
                        DEFAULT_PROXY_DOMAIN = "https://dev-gateway.example";
                    } else {
                        DEFAULT_PROXY_DOMAIN = "https://gateway.example";
                    }
                }
            }

            return new PayEnvironment(DEFAULT_PROXY_DOMAIN, DEFAULT_PROXY_VERSION, DEFAULT_FRONT_URL, DEFAULT_IS_CLOSABLE);
        }

        public Builder setProxyDomain(String proxyDomain) {
            DEFAULT_PROXY_DOMAIN = proxyDomain;
            return this;
        }

        public Builder setProxyVersion(int proxyVersion) {
            DEFAULT_PROXY_VERSION = proxyVersion;
            return this;
        }

        public Builder setFrontUrl(String frontUrl) {
            DEFAULT_FRONT_URL = frontUrl;
            return this;
        }

        public  Builder setClosable(boolean closable) {
            DEFAULT_IS_CLOSABLE = closable;
            return this;
        }


        /**
         * Sets the same field as setProxyVersion; whichever of the two is called last counts.
         */
        public Builder setVersion(int version) {
            DEFAULT_PROXY_VERSION = version;
            return this;
        }
    }
}
