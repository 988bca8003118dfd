/*
 * Connects to Vault's economy. hook finds the Economy provider through the ServicesManager and
 * logs which one it found, or that there is none. Bookings report whether the provider booked
 * them, refused them, or could not be asked because no economy is connected.
 */
package net.beltaza.rtp.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Anbindung an Vault.
 */
public final class EconomyHook {

    /**
     * The outcome of a debit or credit. Without a provider it is neither done nor refused.
     *
     * @param done    the provider booked it
     * @param refused the provider answered with a failure
     * @param reason  the provider's error text, or null
     */
    public record Booking(boolean done, boolean refused, String reason) {
        private static Booking of(EconomyResponse response) {
            if (response == null) return new Booking(false, false, null);
            return new Booking(response.transactionSuccess(), !response.transactionSuccess(), response.errorMessage);
        }
    }

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks up the economy provider. */
    public void hook() {
        economy = null;
        try {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            economy = provider == null ? null : provider.getProvider();
        } catch (NoClassDefFoundError noVault) {
            // Vault is not installed.
        }
        if (economy != null) {
            plugin.getLogger().info("Economy hooked: " + economy.getName() + ".");
        } else {
            plugin.getLogger().info("No economy found - costs cannot be charged.");
        }
    }

    public boolean available() {
        return economy != null;
    }

    /** The player's balance; 0 without an economy. */
    public double balance(Player player) {
        return economy == null ? 0.0 : economy.getBalance(player);
    }

    public Booking debit(Player player, double amount) {
        return Booking.of(economy == null ? null : economy.withdrawPlayer(player, amount));
    }

    public Booking credit(Player player, double amount) {
        return Booking.of(economy == null ? null : economy.depositPlayer(player, amount));
    }

    /** An amount for messages, e.g. 1,250.5, whatever the server locale. */
    public static String format(double amount) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }
}
