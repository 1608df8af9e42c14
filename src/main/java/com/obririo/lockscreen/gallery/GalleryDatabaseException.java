package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
public class GalleryDatabaseException extends Exception {}
