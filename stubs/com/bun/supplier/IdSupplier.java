/* Stand-in for the MSA OAID SDK 1.0.x's IdSupplier (the identifiers handed to IIdentifierListener). */
package com.bun.supplier;

public interface IdSupplier {

    boolean isSupported();

    String getOAID();
}
