package com.obririo.lockscreen.activity;
// SKELETON: replace with the real class.
public class TutorialActivity extends android.app.Activity {}
