// Stand-in for Minecraft's ChatFormatting: a colour that prints as its section-sign code.
package net.minecraft;

public enum ChatFormatting {
    DARK_BLUE('1'), DARK_GREEN('2'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
