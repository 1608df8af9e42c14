package com.obririo.lockscreen.launcher;
// SKELETON: replace with the real class.
public class ScreenLockerLauncher { public static void launch(android.content.Context c) {} }
