/*
 * Text for players: colour codes (& and &#RRGGBB) into section-sign codes, %key% tokens filled from
 * a map, and sending to the action bar or as clickable chat text.
 */
package net.beltaza.rtp.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Farben, Platzhalter und Versand.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private Text() {
    }

    /** Translates {@code &#RRGGBB} and {@code &} colour codes. */
    public static String chat(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            hex.appendReplacement(out, Matcher.quoteReplacement(ChatColor.of("#" + hex.group(1)).toString()));
        }
        hex.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /** Fills {@code %key%} tokens from the map; unknown tokens stay as written. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        Matcher token = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            String value = values.get(token.group(1));
            token.appendReplacement(out, Matcher.quoteReplacement(value == null ? token.group() : value));
        }
        token.appendTail(out);
        return out.toString();
    }

    /** Sends the text, coloured, to the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    /** Sends coloured text that runs {@code command} when clicked, with hover text when given. */
    public static void sendClickable(Player player, String text, String command, String hover) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(chat(text)));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) {
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(chat(hover))));
        }
        player.spigot().sendMessage(component);
    }
}
