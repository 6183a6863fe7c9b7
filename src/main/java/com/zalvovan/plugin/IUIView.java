package com.zalvovan.plugin;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/** A plugin screen, shown by its location number (section.offset in nmplugin.xml). */
public interface IUIView extends ApplicationCallback, SessionCallback {
    /**
     * The section and offset are given apart; show takes the combined location number.
     */
    void setLocation(int section, int offset);
    void show(int location, UIView.UIViewListener listener);
    void close();
}
