/*
 * Book-style journal screen listing the supported biomes in BelteRaClient.state, four per page,
 * sorted by display name. updated() recomputes the list only when the state's fingerprint changes.
 * init() lays out the page arrows, one invisible entry button per row and a Done button.
 * extractRenderState paints the titles, icons and names over those buttons. Paging changes `page`
 * and rebuilds the widgets, so init and rendering always slice the same page. Clicking an entry
 * opens a CreatorScreen for that biome.
 */
package dev.beltera.client;

import dev.beltera.network.Network;
import dev.beltera.network.View;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BiomeJournalScreen extends Screen {
    private static final Identifier BOOK =
        Identifier.withDefaultNamespace("textures/gui/book.png");
    /**
     * Drives the page count, the slice returned by pageEntries and the row layout.
     */
    private static final int ENTRIES_PER_PAGE = 4;
    /**
     * Row pitch shared by the entry buttons (starting at top + 57) and the drawn rows (starting at
     * top + 59).
     */
    private static final int ROW_HEIGHT = 25;

    /**
     * Filtered and sorted copy of the state's biomes; stays empty until the first updated().
     */
    private List<View.Biome> entries = List.of();
    private int page;
    private int pageCount = 1;
    /**
     * Every fingerprint contains "/", so it never equals this initial empty key and the first
     * update always rebuilds.
     */
    private String stateKey = "";
    private JournalPageButton forward;
    private JournalPageButton back;

    public BiomeJournalScreen() {
        super(Component.translatable("gui.beltera.journal_page_title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void updated() {
        // Skip rebuilding when the received state has not changed
        String nextKey = BelteRaClient.state.discoveredCount
            + "/" + BelteRaClient.state.totalBiomes
            + BelteRaClient.state.biomes.toString();
        if (nextKey.equals(stateKey)) {
            return;
        }
        stateKey = nextKey;
        entries = BelteRaClient.state.biomes.stream()
            .filter(View.Biome::supported)
            .sorted(Comparator.comparing(
                biome -> CreatorScreen.biome(biome.id()).getString(),
                String.CASE_INSENSITIVE_ORDER
            ))
            .toList();
        // Ceiling division with at least one page: 9 entries give (9 + 3) / 4 = 3 pages, and 0
        // entries give 1.
        pageCount = Math.max(1, (entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        // Pulls the current page back in range if the list shrank.
        page = Math.max(0, Math.min(page, pageCount - 1));
        // Before the screen is opened there are no widgets to rebuild; init() will build them from
        // the new entries.
        if (minecraft != null) {
            rebuildWidgets();
        }
    }

    private int bookTop() {
        // Centres a 232-pixel-tall layout vertically but never places it closer than 10 pixels to
        // the top.
        return Math.max(10, (height - 232) / 2);
    }

    @Override
    protected void init() {
        int left = (width - 192) / 2;
        int top = bookTop();
        // Each arrow rebuilds all widgets, so init runs again, recreates the entry buttons for the
        // new page and re-hides arrows at the ends.
        forward = addRenderableWidget(new JournalPageButton(left + 116, top + 157, true, button -> {
            page = Math.min(pageCount - 1, page + 1);
            rebuildWidgets();
        }, true));
        back = addRenderableWidget(new JournalPageButton(left + 43, top + 157, false, button -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        }, true));
        List<View.Biome> shown = pageEntries();
        for (int i = 0; i < shown.size(); i++) {
            final View.Biome entry = shown.get(i);
            addRenderableWidget(new EntryButton(
                left + 34,
                top + 57 + i * ROW_HEIGHT,
                Component.translatable(
                    "gui.beltera.journal_click",
                    CreatorScreen.biome(entry.id())
                ),
                button -> {
                    // state is not reset here, so the detail screen gets the current data through
                    // updated() before the reply to request(0, "") arrives.
                    CreatorScreen detail = new CreatorScreen(entry.id());
                    minecraft.gui.setScreen(detail);
                    detail.updated();
                    Network.request(0, "");
                }
            ));
        }
        addRenderableWidget(Button.builder(
            CommonComponents.GUI_DONE,
            button -> onClose()
        ).pos((width - 200) / 2, top + 194).width(200).build());
        updateButtons();
    }

    private void updateButtons() {
        if (forward != null) {
            // The arrows are hidden rather than disabled at the first and last pages.
            forward.shown(page + 1 < pageCount);
        }
        if (back != null) {
            back.shown(page > 0);
        }
    }

    /**
     * Malformed ids throw while parsing and fall back to air, and air or null falls back to a
     * grass block, so there is always something to draw.
     */
    private ItemStack icon(String id) {
        Item item;
        try {
            item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        } catch (RuntimeException exception) {
            item = Items.AIR;
        }
        return (item == null || item == Items.AIR
            ? Items.GRASS_BLOCK
            : item).getDefaultInstance();
    }

    private List<View.Biome> pageEntries() {
        // Clamping start makes an out-of-range page yield an empty list instead of an exception
        // from subList.
        int start = Math.min(entries.size(), page * ENTRIES_PER_PAGE);
        return entries.subList(start, Math.min(
            entries.size(),
            start + ENTRIES_PER_PAGE
        ));
    }

    /**
     * Truncates by pixel width rather than characters, keeping room for the ellipsis and passing
     * at least 1 pixel to substrByWidth.
     */
    private String fit(Component component, int maxWidth) {
        String text = component.getString();
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String dots = "\u2026";
        return font.substrByWidth(
            Component.literal(text),
            Math.max(1, maxWidth - font.width(dots))
        ).getString() + dots;
    }

    @Override
    public void extractBackground(
        GuiGraphicsExtractor g,
        int mouseX,
        int mouseY,
        float delta
    ) {
        super.extractBackground(g, mouseX, mouseY, delta);
        int left = (width - 192) / 2;
        // Copies the top-left 192×192 region of the 256×256 book texture.
        g.blit(
            RenderPipelines.GUI_TEXTURED,
            BOOK,
            left,
            bookTop(),
            0.0F,
            0.0F,
            192,
            192,
            256,
            256
        );
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor g,
        int mouseX,
        int mouseY,
        float delta
    ) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        int left = (width - 192) / 2;
        int top = bookTop();
        float scale = 0.8F;

        g.pose().pushMatrix();
        g.pose().translate(left + 36, top + 22);
        g.pose().scale(scale, scale);
        g.text(font, Component.translatable("gui.beltera.journal_page_title"), 0, 0, 0xFF3F321F, false);
        g.text(font, Component.translatable(
            "gui.beltera.journal_progress_compact",
            BelteRaClient.state.discoveredCount,
            BelteRaClient.state.totalBiomes
        ), 0, 14, 0xFF6B5A3A, false);
        g.pose().popMatrix();

        g.pose().pushMatrix();
        g.pose().translate(left + 112, top + 12);
        g.pose().scale(scale, scale);
        g.text(font, Component.translatable(
            "gui.beltera.page",
            page + 1,
            pageCount
        ), 0, 0, 0xFF6B5A3A, false);
        g.pose().popMatrix();

        // With nothing to list, only the wrapped notice is drawn; the return skips the row loop.
        if (entries.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(left + 36, top + 65);
            g.pose().scale(scale, scale);
            g.textWithWordWrap(
            font,
            Component.translatable(
                "gui.beltera.journal_empty",
                BelteRaClient.state.totalBiomes
            ),
            0,
            0,
            150,
            0xFF3F321F,
            false
        );
            g.pose().popMatrix();
            return;
        }

        List<View.Biome> shown = pageEntries();
        for (int i = 0; i < shown.size(); i++) {
            int y = top + 59 + i * ROW_HEIGHT;
            View.Biome biome = shown.get(i);
            // Icons are drawn at full size, while the names beside them use the 0.8 scale.
            g.item(icon(biome.icon()), left + 36, y);
            Component name = CreatorScreen.biome(biome.id());
            g.pose().pushMatrix();
            g.pose().translate(left + 58, y + 4);
            g.pose().scale(scale, scale);
            // 132 is measured before the 0.8 scale, so a name takes at most about 105 screen
            // pixels.
            g.text(font, fit(name, 132), 0, 0, 0xFF2A2116, false);
            g.pose().popMatrix();
            // These bounds match the entry button's 120×21 rectangle, which starts 2 pixels above
            // the row.
            if (mouseX >= left + 34
                && mouseX <= left + 154
                && mouseY >= y - 2
                && mouseY <= y + 19) {
                g.setTooltipForNextFrame(
                    Component.translatable(
                        "gui.beltera.journal_click",
                        name
                    ),
                    mouseX,
                    mouseY
                );
            }
        }
    }

    /**
     * Page arrow whose visibility the screen toggles through shown().
     */
    private static final class JournalPageButton extends PageButton {
        JournalPageButton(
            int x,
            int y,
            boolean forward,
            Button.OnPress onPress,
            boolean playSound
        ) {
            super(x, y, forward, onPress, playSound);
        }

        void shown(boolean shown) {
            visible = shown;
        }
    }

    /**
     * Transparent clickable row that paints only a faint highlight when hovered or focused. The
     * screen draws its icon and name, so the message serves only the tooltip and narration.
     */
    private static final class EntryButton extends Button {
        EntryButton(int x, int y, Component message, Button.OnPress action) {
            super(x, y, 120, 21, message, action, DEFAULT_NARRATION);
            setTooltip(Tooltip.create(message));
        }

        @Override
        protected void extractContents(
            GuiGraphicsExtractor g,
            int mouseX,
            int mouseY,
            float delta
        ) {
            if (isHoveredOrFocused()) {
                g.fill(
                    getX(),
                    getY(),
                    getX() + getWidth(),
                    getY() + getHeight(),
                    0x204F3C20
                );
            }
        }
    }
}
