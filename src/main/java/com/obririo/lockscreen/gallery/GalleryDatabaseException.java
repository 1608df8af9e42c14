/*
 * A checked wrapper, so callers of readDatabase and writeDatabase must handle it; getCause returns
 * the underlying I/O or JSON error.
 */
package com.obririo.lockscreen.gallery;

/**
 * Reading or writing the gallery database failed; the cause is the I/O or JSON error.
 */
public class GalleryDatabaseException extends Exception {
    private static final long serialVersionUID = -6630466386146447716L;

    public GalleryDatabaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
