/*
 * Checked exception that gallery code uses to report asset, parsing, database and wallpaper
 * failures, optionally wrapping a cause.
 */
package com.obririo.lockscreen.gallery;

public class GalleryException extends Exception {
    private static final long serialVersionUID = 5831965535715038454L;

    public GalleryException() {
    }

    public GalleryException(String detailMessage) {
        super(detailMessage);
    }

    public GalleryException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GalleryException(Throwable throwable) {
        super(throwable);
    }
}
