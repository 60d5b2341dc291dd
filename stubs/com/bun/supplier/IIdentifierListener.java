/* Stand-in for the MSA OAID SDK 1.0.x's IIdentifierListener (result callback of MdidSdkHelper.InitSdk). */
package com.bun.supplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
