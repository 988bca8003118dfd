/*
 * Turns block counts into short strings with K or M suffixes, and seconds into minute and second
 * text.
 */
package net.beltaza.rtp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formatierung von Blockzahlen und Zeitangaben.
 */
final class Fmt {

    private Fmt() {
    }

    /**
     * The root locale fixes '.' as the decimal point and ',' as the grouping mark, whatever the
     * server locale.
     */
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    /**
     * A new instance is built per call, since DecimalFormat is not thread-safe.
     */
    private static DecimalFormat shortFormat() {
        return new DecimalFormat("#,##0.##", SYMBOLS);
    }

    /** Blockzahl in Kurzform mit K bzw. M. */
    static String blocks(int radius) {
        int abs = Math.abs(radius);
        if (abs >= 1_000_000) {
            // The sign is kept because the original value is formatted. Example: 1234567 gives
            // 1.234567, shown as "1.23M"; 1500 gives "1.5K".
            return shortFormat().format(radius / 1_000_000.0) + "M";
        }
        if (abs >= 1_000) {
            return shortFormat().format(radius / 1_000.0) + "K";
        }
        return String.valueOf(radius);
    }

    static String blocks(double radius) {
        return blocks((int) Math.round(radius));
    }

    /** Sekunden als "Xs" bzw. "Xm YYs". */
    static String duration(long seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        long minutes = seconds / 60;
        long rest = seconds % 60;
        if (minutes <= 0) {
            return rest + "s";
        }
        // Example: 125 seconds gives "2m 05s". There are no hours, so 3600 gives "60m 00s".
        return minutes + "m " + (rest < 10 ? "0" : "") + rest + "s";
    }
}
