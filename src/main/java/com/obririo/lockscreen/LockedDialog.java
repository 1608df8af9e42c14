package com.obririo.lockscreen;
// SKELETON: replace with the real class.
import android.content.Context;
public class LockedDialog {
    public interface IOnClickListener { void onClick(LockedDialog dialog); }
    public static class Builder {
        public Builder(Context c) {}
        public Builder setContent(int id) { return this; }
        public Builder setOkayButton(int id, IOnClickListener l) { return this; }
        public Builder setCancelButton(int id, IOnClickListener l) { return this; }
        public LockedDialog create() { return new LockedDialog(); }
    }
    public void show() {}
    public void dismiss() {}
}
