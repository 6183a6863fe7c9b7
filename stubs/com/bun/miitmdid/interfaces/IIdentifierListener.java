/* Stand-in for MSA's OAID SDK (see core/MdidSdkHelper): the callback that hands over the IDs. */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
