package com.obririo.lockscreen.activity;
// SKELETON: replace with the real class.
public class WebBrowserActivity extends android.app.Activity {}
