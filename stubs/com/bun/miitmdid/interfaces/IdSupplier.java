/* Stand-in for MSA's OAID SDK (see core/MdidSdkHelper): the device's IDs. */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
    boolean isLimited();
}
