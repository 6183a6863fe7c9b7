package com.zalvovan.core;

import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.TreeMap;

/**
 * The plugin screens by location: a screen registered at section.offset serves every location from
 * section to offset.
 */
public class UIViewManager {
    private static final UIViewManager instance = new UIViewManager();
    private final TreeMap<Integer, Map.Entry<Integer, IUIView>> views = new TreeMap<>();

    public static UIViewManager getInstance() {
        return instance;
    }

    public synchronized void addUIView(int section, int offset, IUIView view) {
        // Keyed by section alone, so a later view for the same section replaces the earlier. An
        // offset below the section is raised to it, e.g. (10, 5) covers just 10.
        views.put(section, new java.util.AbstractMap.SimpleEntry<>(Math.max(section, offset), view));
    }

    public void show(int location, UIView.UIViewListener listener) {
        IUIView view;
        synchronized (this) {
            Map.Entry<Integer, Map.Entry<Integer, IUIView>> floor = views.floorEntry(location);
            // The nearest section at or below the location serves it only when the location is
            // within that entry's end. E.g. with 10.20 and 30.40, location 25 finds 10 but fails.
            view = floor != null && location <= floor.getValue().getKey() ? floor.getValue().getValue() : null;
        }
        if (view != null) {
            // Called after the lock is released, so a slow show does not block addUIView.
            view.show(location, listener);
        } else if (listener != null) {
            listener.onFailed();
        }
    }
}
