// Stand-in for Minecraft's MutableComponent. toString() is what a chat window shows, with the
// command that a click on a part runs.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * MutableComponent.toString here gives the shown text, with each click command in brackets, while
 * the game's toString gives a debug form of contents, style and siblings.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(text);
        if (style.getClickEvent() != null) {
            result.append(" (click: ").append(style.getClickEvent().value()).append(')');
        }
        siblings.forEach(result::append);
        return result.toString();
    }
}
