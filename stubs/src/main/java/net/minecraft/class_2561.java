// Stand-in for Minecraft 1.21.1's Text (class_2561, Mojang "Component"): written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import standin.gui.Translations;

/**
 * A literal or translatable text with a style and children, with plain builders:
 * {@code method_43470("<").append(method_43470("Player").withColor(0xFFFF55).bold()).append("> hi")}.
 * Translatable text resolves through {@link Translations} when read.
 */
public class class_2561 {

    /** Receives one styled segment of a text; a present result stops the walk. */
    @FunctionalInterface
    public interface StyledVisitor<T> {
        Optional<T> accept(class_2583 style, String text);
    }

    private final String literal;
    private final String key;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    protected class_2561(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /** literal(text). */
    public static class_2561 method_43470(String text) {
        return new class_2561(text == null ? "" : text, null);
    }

    /** translatable(key). */
    public static class_2561 method_43471(String key) {
        return new class_2561(null, key);
    }

    /** This text's own content, resolved (without children). */
    public String content() {
        return key == null ? literal : Translations.get(key);
    }

    public class_2583 style() {
        return style;
    }

    public List<class_2561> siblings() {
        return siblings;
    }

    public class_2561 styled(UnaryOperator<class_2583> change) {
        style = change.apply(style);
        return this;
    }

    public class_2561 withColor(int rgb) {
        return styled(s -> s.withColor(rgb));
    }

    public class_2561 bold() {
        return styled(s -> s.withBold(Boolean.TRUE));
    }

    public class_2561 append(class_2561 child) {
        siblings.add(child);
        return this;
    }

    public class_2561 append(String text) {
        return append(method_43470(text));
    }

    /** visit: calls back (style, text) for the content, then each child, under {@code parent}. */
    public <T> Optional<T> method_27658(StyledVisitor<T> visitor, class_2583 parent) {
        class_2583 own = style.withParent(parent);
        Optional<T> result = visitor.accept(own, content());
        for (int i = 0; i < siblings.size() && result.isEmpty(); i++) {
            result = siblings.get(i).method_27658(visitor, own);
        }
        return result;
    }

    /** The plain string, without styles. */
    public String getString() {
        StringBuilder out = new StringBuilder();
        method_27658((s, text) -> {
            out.append(text);
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
