package com.dallevel.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A named set of {@link ControlElement}s. Stored as its own JSON file in {@code <config>/cbd/layouts/}. */
public class ControlLayout {

    public String name = "Default";

    /** Incremented each time the layout is stored through {@code ConfigManager.putLayout}. */
    public long revision = 0;

    /** Global scale applied to every element (0.4 - 2.5). */
    public float scale = 1.0f;

    /** 0..1 opacity applied to the whole layout. */
    public float opacity = 1.0f;

    /** Whether element outlines are shown. */
    public boolean showOutlines = false;

    public List<ControlElement> elements = new ArrayList<>();

    public ControlLayout() {
    }

    public ControlLayout(String name) {
        this.name = name;
    }

    public ControlElement byId(String id) {
        for (ControlElement e : elements) {
            // This throws if an element's id is null; sanitise replaces null ids first.
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    public ControlLayout add(ControlElement element) {
        elements.add(element);
        return this;
    }

    public void sanitise() {
        if (name == null || name.isBlank()) {
            name = "Default";
        }
        if (elements == null) {
            elements = new ArrayList<>();
        }
        // Math.clamp passes NaN through, unlike ControlElement.clamp, so a NaN scale is not
        // corrected here.
        scale = Math.clamp(scale, 0.4f, 2.5f);
        opacity = Math.clamp(opacity, 0.05f, 1.0f);
        // Nulls must be removed before the loop below, which calls sanitise on every element.
        elements.removeIf(Objects::isNull);
        for (ControlElement e : elements) {
            e.sanitise();
        }
    }

    /** Deep copy under a new name (used by "duplicate layout"). */
    public ControlLayout copyAs(String newName) {
        // revision is not copied, so the duplicate starts again at 0.
        ControlLayout l = new ControlLayout(newName);
        l.scale = scale;
        l.opacity = opacity;
        l.showOutlines = showOutlines;
        for (ControlElement e : elements) {
            l.elements.add(e.copy());
        }
        return l;
    }
}
