// Stand-in for Minecraft's chat Style: click and hover events and a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * This Style keeps only a click event, a hover event and a colour, while the game's Style also
 * holds bold, italic, underline, font and more.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final ChatFormatting color;

    private Style(ClickEvent clickEvent, HoverEvent hoverEvent, ChatFormatting color) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.color = color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(event, hoverEvent, color);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(clickEvent, event, color);
    }

    public Style withColor(ChatFormatting formatting) {
        return new Style(clickEvent, hoverEvent, formatting);
    }
}
