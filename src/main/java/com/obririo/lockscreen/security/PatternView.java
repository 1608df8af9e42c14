package com.obririo.lockscreen.security;
// SKELETON: replace with the real class.
import android.content.Context;
public class PatternView extends AbsSecurityComponent {
    public PatternView(Context c, SecurityManager m, ISecurityComponentCallback cb) { super(c, SecurityMode.Pattern, cb); }
    public void setGridLength(int n) {}
}
