/*
 * Checked exception that LogUtility uses to wrap XML parser and I/O errors. Its four constructors
 * mirror Exception's message and cause forms.
 */
package com.teltaria.android.pfscsdk.impl;

public final class PFSEngineException extends Exception {

    private static final long serialVersionUID = -5874581144641265246L;

    public PFSEngineException() {
        super();
    }

    public PFSEngineException(String detailMessage) {
        super(detailMessage);
    }

    public PFSEngineException(Throwable throwable) {
        super(throwable);
    }

    public PFSEngineException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
