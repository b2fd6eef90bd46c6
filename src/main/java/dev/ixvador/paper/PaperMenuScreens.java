/*
 * Bridges the platform menu and text-prompt abstractions to Paper inventories and dialogs. open
 * builds a chest-style inventory whose Holder keeps the Menu, fills each slot from the menu's
 * icons, and shows it; the click and drag listeners recognise that Holder to block item movement
 * and route clicks back to the core menu manager. askText shows a dialog with one text input and
 * two buttons whose custom-click keys are matched in onDialog to report a submitted or cancelled
 * entry. onQuit clears the core's per-player menu state.
 */
package dev.ixvador.paper;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.gui.Menu;
import dev.ixvador.gui.MenuClick;
import dev.ixvador.gui.MenuIcon;
import dev.ixvador.gui.MenuScreens;
import dev.ixvador.gui.TextPrompt;
import dev.ixvador.platform.GamePlayer;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** @see MenuScreens */
public final class PaperMenuScreens implements MenuScreens, Listener {

    /**
     * Used only to reach the core menu manager from the event handlers.
     */
    private final IxvaDorPlugin plugin;

    public PaperMenuScreens(IxvaDorPlugin plugin) { this.plugin = plugin; }

    /**
     * Marks inventories opened by this class so listeners can tell them apart from every other
     * inventory, and carries the Menu that produced them.
     */
    private static final class Holder implements InventoryHolder {
        final Menu menu;
        Inventory inventory;
        Holder(Menu menu) { this.menu = menu; }
        @Override public Inventory getInventory() { return inventory; }
    }

    @Override
    public void open(GamePlayer player, Menu menu) {
        var holder = new Holder(menu);
        // The holder must exist before the inventory because Bukkit binds it at creation, so the
        // inventory reference is filled in afterwards.
        holder.inventory = Bukkit.createInventory(holder, menu.size(), menu.title());
        // Every slot from 0 to size-1 receives an item, one icon per slot index.
        for (int i = 0; i < menu.size(); i++) {
            holder.inventory.setItem(i, stack(menu.icon(i)));
        }
        PaperEntities.bukkit(player).openInventory(holder.inventory);
    }

    @Override
    public void close(GamePlayer player) { PaperEntities.bukkit(player).closeInventory(); }

    /**
     * Copies name and lore onto a fresh single item of the icon's mapped material.
     */
    private static ItemStack stack(MenuIcon icon) {
        ItemStack s = new ItemStack(PaperItems.material(icon.type()));
        ItemMeta meta = s.getItemMeta();
        meta.displayName(icon.name());
        meta.lore(icon.lore());
        // A head owner requires an item type whose meta is SkullMeta, otherwise the cast throws
        // ClassCastException.
        if (icon.head() != null) {
            ((SkullMeta) meta).setOwningPlayer(PaperEntities.bukkit(icon.head()));
        }
        s.setItemMeta(meta);
        return s;
    }

    @Override
    public void askText(GamePlayer player, TextPrompt prompt) {
        var p = PaperEntities.bukkit(player);
        // Returns silently when the player cannot be resolved to a Bukkit player, so no dialog is
        // shown.
        if (p == null) {
            return;
        }
        // Escape may close the dialog, the game keeps running while it is open, and it closes once
        // a button action fires; the single input is keyed by TextPrompt.INPUT so onDialog can
        // read it back.
        DialogBase base = DialogBase.builder(prompt.title())
                .canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.CLOSE)
                .inputs(List.of(DialogInput.text(TextPrompt.INPUT, prompt.label()).width(TextPrompt.INPUT_WIDTH).initial(prompt.initial())
                        .maxLength(prompt.maxLength()).build()))
                .build();
        // Confirmation gives exactly two buttons, submit first and cancel second, each sending its
        // own custom-click key.
        DialogType type = DialogType.confirmation(
                button(prompt.confirm(), TextPrompt.SUBMIT_CLICK),
                button(prompt.cancel(), TextPrompt.CANCEL_CLICK));
        p.showDialog(Dialog.create(factory -> factory.empty().base(base).type(type)));
    }

    private static ActionButton button(Component label, String click) {
        // The click string must be a valid namespaced key, since Key.key rejects anything else;
        // tooltip and payload are left empty.
        return ActionButton.create(label, null, TextPrompt.BUTTON_WIDTH, DialogAction.customClick(Key.key(click), null));
    }

    @EventHandler
    public void onDialog(PlayerCustomClickEvent event) {
        // Clicks arriving on a connection that is not an in-game player connection are ignored.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) {
            return;
        }
        String id = event.getIdentifier().asString();
        if (id.equals(TextPrompt.SUBMIT_CLICK)) {
            DialogResponseView answer = event.getDialogResponseView();
            // A missing response view yields null text, which is passed on to textEntered
            // unchanged.
            String text = answer == null ? null : answer.getText(TextPrompt.INPUT);
            plugin.core().menus().textEntered(PaperEntities.of(connection.getPlayer()), text);
        } else if (id.equals(TextPrompt.CANCEL_CLICK)) {
            plugin.core().menus().textCancelled(PaperEntities.of(connection.getPlayer()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Reads the holder without a snapshot; inventories not opened by open are left untouched.
        if (!(event.getInventory().getHolder(false) instanceof Holder holder)) {
            return;
        }
        // Cancelled before the other checks so that clicks in the player's own inventory, such as
        // shift-clicks into the menu, are blocked as well.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player p) || event.getClickedInventory() != event.getInventory()) {
            return;
        }
        ClickType c = event.getClick();
        // Because only clicks in the top inventory reach here, the raw slot equals the menu slot
        // index, 0 to size-1.
        plugin.core().menus().clicked(PaperEntities.of(p), holder.menu, event.getRawSlot(),
                new MenuClick(c.isLeftClick(), c.isRightClick(), c.isShiftClick()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled outright because a drag can spread items over several menu slots at
        // once.
        if (event.getInventory().getHolder(false) instanceof Holder) {
            event.setCancelled(true);
        }
    }

    /**
     * Drops the core's menu state for the leaving player's UUID.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) { plugin.core().menus().forget(event.getPlayer().getUniqueId()); }
}
