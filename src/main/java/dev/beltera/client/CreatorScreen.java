/*
 * A client screen for browsing biomes and managing biome projects, with three views: a browser (a
 * searchable biome journal, a project list, or an experimental settings tab), a single biome's
 * detail view, and a project's detail view. Which view shows depends on selectedBiome and
 * selectedProject. init builds the widgets for that view, and extractRenderState draws text, icons
 * and progress bars over them at the same row positions, sharing page, visible and listTop. The
 * data comes from the shared BelteRaClient.state, which tick polls through Network.request.
 * updated() rebuilds the widgets only when that data has changed. User actions go out as
 * Network.request calls with numeric codes, and most of them change a local field and then call
 * rebuildWidgets, which runs init again.
 */
package dev.beltera.client;

import dev.beltera.network.Network;
import dev.beltera.network.View;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Navigation state lives in fields rather than widgets because every rebuildWidgets call discards
 * the widgets and runs init, which reads these fields to decide what to rebuild.
 */
public final class CreatorScreen extends Screen {
    /**
     * Vertical step between list rows, shared by init (buttons) and the render methods (icons,
     * bars), so both line up row for row.
     */
    private static final int ROW_HEIGHT = 28;
    private boolean projects;
    private boolean experimental;
    /**
     * A non-empty selectedBiome or selectedProject picks a detail view, and selectedBiome wins
     * when both are set. error holds a key suffix appended to "error.". searchDraft follows
     * typing, while searchApplied changes only when Enter is pressed.
     */
    private String selectedBiome = "", selectedProject = "", error = "", layoutKey = "", searchApplied = "",
            searchDraft = "";
    /**
     * Set after the user confirms finishing a project; updated() clears it on a server error or
     * closes the screen once the card reaches a post-finish state.
     */
    private boolean pendingFinish;
    /**
     * visible is the number of rows per page and listTop is the y of the first row; both are
     * computed in init and reused by rendering and scrolling.
     */
    private int page, ticks, left, contentWidth, visible, listTop;
    private EditBox searchBox;
    private ScrollableLayout experimentalScroll;

    public CreatorScreen() {
        super(tr("title"));
    }

    /**
     * Opens the browser straight on the project tab when true.
     */
    public CreatorScreen(boolean projects) {
        this();
        this.projects = projects;
    }

    /**
     * Opens the detail view for the given biome id without going through the journal.
     */
    public CreatorScreen(String biome) {
        this();
        selectedBiome = biome;
    }

    /**
     * Prefixes every key, so tr("title") looks up "gui.beltera.title".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.beltera." + key, args);
    }

    /**
     * Turns a namespaced id into the biome language key, so "minecraft:plains" becomes
     * "biome.minecraft.plains".
     */
    public static Component biome(String id) {
        return Component.translatable(Identifier.parse(id).toLanguageKey("biome"));
    }

    /**
     * Finds the selected project by id in the current state and returns null when no card has that
     * id.
     */
    private View.Card card() {
        return BelteRaClient.state.projects.stream()
                .filter(value -> value.id.equals(selectedProject)).findFirst().orElse(null);
    }

    /**
     * Unsupported biomes are dropped. The trimmed, lower-cased query matches either the translated
     * name or the raw id, so "forest" finds both a "Forest" label and an id containing "forest".
     * Results are sorted by translated name; init and renderBrowser both call this, so buttons and
     * icons come out in the same order.
     */
    private List<View.Biome> shownBiomes() {
        String query = searchApplied.trim().toLowerCase(Locale.ROOT);
        return BelteRaClient.state.biomes.stream().filter(View.Biome::supported).filter(value -> {
            if (query.isEmpty())
                return true;
            String labelText = biome(value.id()).getString().toLowerCase(Locale.ROOT);
            return labelText.contains(query) || value.id().toLowerCase(Locale.ROOT).contains(query);
        }).sorted(Comparator.comparing(value -> biome(value.id()).getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Returns to the first page before rebuilding because the new view usually has a different
     * number of rows.
     */
    private void reset() {
        page = 0;
        rebuildWidgets();
    }

    /**
     * Called when the shared state changes. It closes the screen after a confirmed finish
     * succeeds, mirrors the server error, and rebuilds the widgets only if the displayed data
     * differs.
     */
    public void updated() {
        View.Card finished = card();
        // A finish counts as done only with no error, a card still present, and the card in
        // converting, naturalizing or established.
        if (pendingFinish && BelteRaClient.state.error.isEmpty() && finished != null &&
                Set.of("converting", "naturalizing", "established").contains(finished.state)) {
            pendingFinish = false;
            minecraft.gui.setScreen(null);
            return;
        }
        // An error cancels the pending finish, so a later state change cannot close the screen
        // unexpectedly.
        if (!BelteRaClient.state.error.isEmpty())
            pendingFinish = false;
        error = !BelteRaClient.state.error.isEmpty() ? BelteRaClient.state.error : "";
        // Widgets are rebuilt only when the state they display has changed.
        String key = BelteRaClient.state.biomes.toString() + BelteRaClient.state.discoveredCount + "/"
                + BelteRaClient.state.totalBiomes + BelteRaClient.state.overwriteMode
                + BelteRaClient.state.areaSelection + "/"
                + BelteRaClient.state.autoFill + "/"
                + BelteRaClient.state.cleanupTrees + "/"
                + BelteRaClient.state.celestialBloom + "/" + BelteRaClient.state.superBoom + "/"
                + BelteRaClient.state.markerCount
                + BelteRaClient.state.projects.stream().map(
                value -> value.id + value.state + value.boundary + value.canManage + value.area + value.coreCost
                        + value.coresAvailable + value.coreExempt + value.rows.toString())
                .toList();
        // The key always contains "/", so it never equals the initial empty layoutKey, and the
        // first update therefore always rebuilds.
        if (!key.equals(layoutKey)) {
            layoutKey = key;
            rebuildWidgets();
        }
    }

    /**
     * Shorthand for the default button height of 20.
     */
    private Button button(Component label, int x, int y, int width, Runnable action) {
        return button(label, x, y, width, 20, action);
    }

    /**
     * Registers the button with the screen so it renders and takes input; it is dropped on the
     * next rebuild.
     */
    private Button button(Component label, int x, int y, int width, int height, Runnable action) {
        return addRenderableWidget(
                Button.builder(label, button -> action.run()).bounds(x, y, width, height).build());
    }

    /**
     * Runs on open, on resize and on every rebuildWidgets. contentWidth is capped at 430 with a 16
     * px margin each side, so a 300-wide screen gives contentWidth 268 and left 16. searchBox is
     * cleared so keyPressed ignores Enter in views that have no search box.
     */
    @Override
    protected void init() {
        contentWidth = Math.min(430, width - 32);
        left = (width - contentWidth) / 2;
        searchBox = null;
        // selectedBiome is checked before selectedProject, matching the order used in
        // extractRenderState.
        if (selectedProject.isEmpty() && selectedBiome.isEmpty()) {
            initBrowser();
        } else if (!selectedBiome.isEmpty()) {
            initBiomeDetail();
        } else {
            initProject();
        }
    }

    /**
     * Switches to the experimental tab and clears both search strings so the journal starts
     * unfiltered on return.
     */
    void openExperiments() {
        projects = false;
        experimental = true;
        searchApplied = searchDraft = "";
        reset();
    }

    private void initBrowser() {
        // Three equal tabs with two gaps: contentWidth 430 gives (430 - 8) / 3 = 140 px each. The
        // tab for the current view is made inactive.
        int gap = 4, tabWidth = (contentWidth - gap * 2) / 3;
        button(tr("journal"), left, 34, tabWidth, () -> {
            projects = false;
            experimental = false;
            searchApplied = searchDraft = "";
            reset();
        }).active = projects || experimental;
        button(tr("projects"), left + tabWidth + gap, 34, tabWidth, () -> {
            projects = true;
            experimental = false;
            searchApplied = searchDraft = "";
            reset();
        }).active = !projects || experimental;
        button(tr("experimental"), left + (tabWidth + gap) * 2, 34, tabWidth, this::openExperiments).active = !experimental;
        if (experimental) {
            initExperimental();
            return;
        }
        int pagerY;
        // Only the journal has a search box. Its text is restored from searchDraft because the box
        // is recreated on every rebuild.
        if (!projects) {
            searchBox = new EditBox(font, left, 60, contentWidth, 20, tr("search"));
            searchBox.setValue(searchDraft);
            searchBox.setHint(tr("search_hint"));
            searchBox.setResponder(value -> searchDraft = value);
            addRenderableWidget(searchBox);
            // Leaves space below the search box for the progress line renderBrowser draws at y 86.
            listTop = 104;
        } else {
            listTop = 64;
        }
        pagerY = height - 56;
        int listBottom = pagerY - 6;
        // For height 400: pagerY is 344, listBottom is 338, and (338 - 104) / 28 gives 8 rows; the
        // minimum of one keeps a row on very short screens.
        visible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);

        List<View.Biome> biomes = shownBiomes();
        int total = projects ? BelteRaClient.state.projects.size() : biomes.size();
        int pages = pageCount(total);
        // The total can shrink after a state update or a new search, so the page is clamped back
        // into range.
        page = Math.clamp(page, 0, pages - 1);
        int start = page * visible;
        // Buttons start 24 px in to leave the icon column that renderBrowser fills.
        for (int row = 0; row < visible && start + row < total; row++) {
            int index = start + row;
            int y = listTop + row * ROW_HEIGHT;
            if (projects) {
                // Projects are indexed straight from the state list, unsorted and unfiltered,
                // which renderBrowser also relies on for icons.
                View.Card card = BelteRaClient.state.projects.get(index);
                // Established projects get a green check after their biome name.
                Component label = card.state.equals("established")
                        ? biome(card.biome).copy().append(Component.literal(" ✓").withStyle(ChatFormatting.GREEN))
                        : biome(card.biome);
                Button button = button(label, left + 24, y, contentWidth - 24, 24, () -> {
                    selectedProject = card.id;
                    reset();
                });
                button.setTooltip(Tooltip.create(Component.translatable("gui.beltera.state." + card.state)));
            } else {
                View.Biome value = biomes.get(index);
                Button button = button(biome(value.id()), left + 24, y, contentWidth - 24, 24, () -> {
                    selectedBiome = value.id();
                    reset();
                });
                button.setTooltip(Tooltip.create(tr("journal_entry_hint")));
            }
        }
        pager(total, pagerY);
        button(CommonComponents.GUI_DONE, width / 2 - 75, height - 27, 150, this::onClose);
    }

    /**
     * Derives the style from two flags, with superBoom taking precedence over celestialBloom.
     */
    static String animationStyle() {
        return BelteRaClient.state.superBoom ? "SUPER_BOOM"
                : BelteRaClient.state.celestialBloom ? "CELESTIAL" : "CLASSIC";
    }

    /**
     * Cycles CLASSIC, then CELESTIAL, then SUPER_BOOM, and back; any other value restarts at
     * CLASSIC.
     */
    static String nextAnimationStyle(String current) {
        return switch (current) {
            case "CLASSIC" -> "CELESTIAL";
            case "CELESTIAL" -> "SUPER_BOOM";
            default -> "CLASSIC";
        };
    }

    static Component animationLabel() {
        return tr("animation_style", tr("animation." + animationStyle().toLowerCase(Locale.ROOT)));
    }

    private int experimentalDoneY() {
        return height - 27;
    }

    /**
     * Builds a button without registering it; its position comes from the layout, and
     * initExperimental registers it later through visitWidgets.
     */
    private Button expLayoutButton(Component label, int width, Runnable action) {
        return Button.builder(label, button -> action.run()).bounds(0, 0, width, 22).build();
    }

    /**
     * Stacks the settings in a vertical layout inside a scrollable viewport between the tabs and
     * the Done button.
     */
    private void initExperimental() {
        // At least 140 px wide, 18 px narrower than the content width to leave room beside the
        // layout.
        int innerWidth = Math.max(140, contentWidth - 18);
        int viewportTop = 62;
        // For height 400 the viewport is 400 - 62 - 50 = 288 px tall, never less than 54.
        int viewportHeight = Math.max(54, height - viewportTop - 50);
        LinearLayout content = LinearLayout.vertical().spacing(6);

        MultiLineTextWidget warning = new MultiLineTextWidget(tr("experimental_warning"), font).setMaxWidth(innerWidth)
                .setCentered(true);
        content.addChild(warning, settings -> settings.paddingBottom(4).alignHorizontallyCenter());

        // The local flags are set before the rebuild, so the label shows the new style without
        // waiting for the server.
        Button style = expLayoutButton(animationLabel(), innerWidth, () -> {
            String next = nextAnimationStyle(animationStyle());
            BelteRaClient.state.celestialBloom = next.equals("CELESTIAL");
            BelteRaClient.state.superBoom = next.equals("SUPER_BOOM");
            Network.request(12, next);
            rebuildWidgets();
        });
        style.setTooltip(Tooltip.create(tr("animation_style_hint")));
        content.addChild(style);

        Button preview = expLayoutButton(tr("celestial_bloom_preview"), innerWidth, () -> {
            Network.request(11, "");
            minecraft.gui.setScreen(null);
        });
        preview.setTooltip(Tooltip.create(tr("celestial_bloom_preview_hint")));
        content.addChild(preview, settings -> settings.paddingBottom(5));

        Button boom = expLayoutButton(tr("super_boom_preview"), innerWidth, () -> {
            // The screen closes only when play reports that the effect started.
            if (SuperBoomRenderer.play(minecraft)) minecraft.gui.setScreen(null);
        });
        boom.setTooltip(Tooltip.create(tr("super_boom_hint")));
        content.addChild(boom, settings -> settings.paddingBottom(5));

        // Toggles locally, sends the new value and rebuilds, which also shows or hides the marker
        // slider below.
        Button area = expLayoutButton(
                tr(BelteRaClient.state.areaSelection ? "custom_alignment_on" : "custom_alignment_off"),
                innerWidth,
                () -> {
                    BelteRaClient.state.areaSelection = !BelteRaClient.state.areaSelection;
                    Network.request(6, Boolean.toString(BelteRaClient.state.areaSelection));
                    rebuildWidgets();
                });
        area.setTooltip(Tooltip.create(tr("custom_alignment_hint")));
        content.addChild(area);

        // The marker slider exists only while custom alignment is on.
        if (BelteRaClient.state.areaSelection) {
            MarkerSlider markers = new MarkerSlider(0, 0, innerWidth, 20, BelteRaClient.state.markerCount);
            content.addChild(markers);
        }

        Button fill = expLayoutButton(
                tr(BelteRaClient.state.autoFill ? "auto_fill_on" : "auto_fill_off"), innerWidth,
                () -> {
                    BelteRaClient.state.autoFill = !BelteRaClient.state.autoFill;
                    Network.request(8, Boolean.toString(BelteRaClient.state.autoFill));
                    rebuildWidgets();
                });
        fill.setTooltip(Tooltip.create(tr("auto_fill_hint")));
        content.addChild(fill);

        Button cleanupTrees = expLayoutButton(
                tr(BelteRaClient.state.cleanupTrees ? "cleanup_trees_on" : "cleanup_trees_off"), innerWidth,
                () -> {
                    BelteRaClient.state.cleanupTrees = !BelteRaClient.state.cleanupTrees;
                    Network.request(9, Boolean.toString(BelteRaClient.state.cleanupTrees));
                    rebuildWidgets();
                });
        cleanupTrees.setTooltip(Tooltip.create(tr("cleanup_trees_hint")));
        content.addChild(cleanupTrees, settings -> settings.paddingBottom(5));

        content.addChild(new StringWidget(tr("overwrite_title"), font),
                settings -> settings.alignHorizontallyCenter().paddingBottom(2));
        Button low = expLayoutButton(tr("overwrite.low"), innerWidth, () -> setOverwriteMode("LOW"));
        Button medium = expLayoutButton(tr("overwrite.medium"), innerWidth, () -> setOverwriteMode("MEDIUM"));
        Button high = expLayoutButton(tr("overwrite.high"), innerWidth, () -> setOverwriteMode("HIGH"));
        Button aggressive = expLayoutButton(tr("overwrite.aggressive"), innerWidth,
                () -> setOverwriteMode("AGGRESSIVE"));
        content.addChild(low);
        content.addChild(medium);
        content.addChild(high);
        content.addChild(aggressive);
        // A null mode is treated as MEDIUM, both for disabling its button and for the status text.
        String mode = BelteRaClient.state.overwriteMode == null ? "MEDIUM" : BelteRaClient.state.overwriteMode;
        // All four mode buttons are inactive while auto fill is off; otherwise only the current
        // mode's button is inactive.
        boolean enabled = BelteRaClient.state.autoFill;
        low.active = enabled && !mode.equals("LOW");
        medium.active = enabled && !mode.equals("MEDIUM");
        high.active = enabled && !mode.equals("HIGH");
        aggressive.active = enabled && !mode.equals("AGGRESSIVE");
        low.setTooltip(Tooltip.create(tr("overwrite.low.description")));
        medium.setTooltip(Tooltip.create(tr("overwrite.medium.description")));
        high.setTooltip(Tooltip.create(tr("overwrite.high.description")));
        aggressive.setTooltip(Tooltip.create(tr("overwrite.aggressive.description")));
        Component status = enabled
                ? tr("overwrite_selected", tr("overwrite." + mode.toLowerCase(Locale.ROOT)))
                : tr("overwrite_disabled");
        MultiLineTextWidget statusText = new MultiLineTextWidget(status, font).setMaxWidth(innerWidth).setCentered(true);
        content.addChild(statusText, settings -> settings.paddingTop(2).paddingBottom(4).alignHorizontallyCenter());

        // The layout is arranged before its height cap and position are set, and visitWidgets then
        // registers every child with the screen so it renders and receives input.
        experimentalScroll = new ScrollableLayout(minecraft, content, viewportHeight,
                ScrollableLayout.ReserveStrategy.RIGHT);
        experimentalScroll.setMinWidth(innerWidth);
        experimentalScroll.arrangeElements();
        experimentalScroll.setMaxHeight(viewportHeight);
        experimentalScroll.setX(left);
        experimentalScroll.setY(viewportTop);
        experimentalScroll.visitWidgets(this::addRenderableWidget);
        button(CommonComponents.GUI_DONE, width / 2 - 75, experimentalDoneY(), 150, this::onClose);
    }

    /**
     * Clears any shown error, stores the mode locally, sends it, and rebuilds so the buttons and
     * status text reflect it.
     */
    private void setOverwriteMode(String value) {
        error = "";
        BelteRaClient.state.overwriteMode = value;
        Network.request(5, value);
        rebuildWidgets();
    }

    /**
     * Maps the slider's 0 to 1 value onto marker counts from 4 to 32 in 28 steps.
     */
    private final class MarkerSlider extends AbstractSliderButton {
        private int count;

        MarkerSlider(int x, int y, int width, int height, int initialCount) {
            // The start value comes from the clamped count, so 18 gives (18 - 4) / 28 = 0.5, and
            // 40 is clamped to 32, giving 1.0.
            super(x, y, width, height, Component.empty(), (Math.max(4, Math.min(32, initialCount)) - 4) / 28.0);
            count = Math.max(4, Math.min(32, initialCount));
            updateMessage();
            setTooltip(Tooltip.create(tr("marker_slider_limit")));
        }

        @Override
        protected void updateMessage() {
            setMessage(tr("marker_slider", count));
        }

        @Override
        protected void applyValue() {
            // Converts back to a count, so 0.5 gives 4 + 14 = 18. A request is sent only when the
            // count actually changes, so dragging within one step sends nothing.
            int next = 4 + (int) Math.round(value * 28);
            next = Math.max(4, Math.min(32, next));
            if (next == count) return;
            count = next;
            BelteRaClient.state.markerCount = count;
            updateMessage();
            Network.request(7, Integer.toString(count));
        }
    }

    /**
     * value is null when the selected id is not in the state list; the create button is then
     * inactive.
     */
    private void initBiomeDetail() {
        View.Biome value = BelteRaClient.state.biomes.stream()
                .filter(item -> item.id().equals(selectedBiome)).findFirst().orElse(null);
        Button create = button(tr("create_biome"), width / 2 - 100, height - 58, 200, () -> {
            error = "";
            String id = selectedBiome;
            // With custom alignment on, a confirmation is shown and the id is sent with a
            // "|CUSTOM" suffix; otherwise the size is picked on AreaSizeScreen.
            if (BelteRaClient.state.areaSelection) {
                Component detail = tr("start_here_markers", biome(id), BelteRaClient.state.markerCount);
                minecraft.gui.setScreen(new ConfirmScreen(yes -> {
                    if (yes) {
                        Network.request(1, id + "|CUSTOM");
                        minecraft.gui.setScreen(null);
                    } else {
                        // Declining returns to this screen with the biome still selected.
                        minecraft.gui.setScreen(this);
                    }
                }, biome(id), detail, tr("create"), CommonComponents.GUI_CANCEL));
            } else {
                minecraft.gui.setScreen(new AreaSizeScreen(id));
            }
        });
        create.active = value != null && value.supported() && value.allowed();
        button(CommonComponents.GUI_BACK, width / 2 - 75, height - 30, 150, () -> {
            selectedBiome = "";
            reset();
        });
    }

    /**
     * True only when the card exists, its area meets the requirement and every row's count reaches
     * its amount; with no rows, only the area decides.
     */
    private boolean allComplete(View.Card card) {
        if (card == null || card.area < card.requiredArea) return false;
        for (View.Row row : card.rows)
            if (row.count() < row.amount()) return false;
        return true;
    }

    /**
     * The list starts below the state line and ready hint, and the pager sits 130 px above the
     * bottom to leave room for the cost line, finish button, action buttons and Back.
     */
    private void initProject() {
        View.Card card = card();
        listTop = 74;
        int pagerY = height - 130;
        int listBottom = pagerY - 6;
        visible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        if (card != null) {
            boolean converting = card.state.equals("converting") || card.state.equals("naturalizing");
            // The extra row is the area or volume row that renderProject adds; it is left out
            // while marking, and both methods must count it the same way.
            int total = card.rows.size() + (card.state.equals("marking") ? 0 : 1);
            int pages = pageCount(total);
            page = Math.clamp(page, 0, pages - 1);
            // While converting or naturalizing, the pager and the management buttons are hidden.
            if (!converting) pager(total, pagerY);
            int actionY = height - 56;
            if (card.canManage && !converting) {
                Button boundary = button(tr(card.boundary ? "hide_boundary" : "show_boundary"), left, actionY,
                        contentWidth / 2 - 2, () -> {
                            error = "";
                            Network.request(3, card.id);
                        });
                boundary.setTooltip(Tooltip
                        .create(tr(card.state.equals("marking") ? "marker_boundary_hint" : "boundary_hint")));
                button(tr("cancel_project"), left + contentWidth / 2 + 2, actionY, contentWidth / 2 - 2,
                        () -> minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
                            minecraft.gui.setScreen(this);
                            if (confirmed) {
                                Network.request(2, card.id);
                                selectedProject = "";
                                projects = true;
                                reset();
                            }
                        }, tr("cancel_project"), tr("cancel_confirm"), tr("cancel_project"),
                                CommonComponents.GUI_BACK)));
            }
            // Finishing is offered only before the project reaches established, converting or
            // naturalizing.
            if (!card.state.equals("established") && !card.state.equals("converting") && !card.state.equals("naturalizing")) {
                Button finish = button(tr("finish_biome"), left, height - 84, contentWidth, () -> {
                    error = "";
                    minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
                        minecraft.gui.setScreen(this);
                        if (confirmed) {
                            pendingFinish = true;
                            Network.request(4, card.id);
                        }
                    }, tr("finish_biome"),
                            tr(card.coreExempt ? "finalize_confirm_creative" : "finalize_confirm_cores",
                                    biome(card.biome), card.coreCost),
                            tr("finish"), CommonComponents.GUI_CANCEL));
                });
                // Enabled only for a manager when every requirement is met and either the cores
                // suffice or the card is exempt.
                finish.active = card.canManage && allComplete(card)
                        && (card.coreExempt || card.coresAvailable >= card.coreCost);
                // The tooltip names the first unmet condition, checking requirements before cores.
                finish.setTooltip(Tooltip.create(
                        !allComplete(card) ? tr("finish_locked_hint")
                                : !card.coreExempt && card.coresAvailable < card.coreCost
                                ? tr("core_missing", card.coreCost, card.coresAvailable)
                                : tr("finish_ready_hint")));
            }
            // While converting, the only exit is Done, which closes the screen; otherwise Back
            // returns to the browser.
            if (converting) button(CommonComponents.GUI_DONE, width / 2 - 75, height - 28, 150, this::onClose);
            else button(CommonComponents.GUI_BACK, width / 2 - 75, height - 28, 150, () -> {
                selectedProject = "";
                reset();
            });
        } else {
            // A project that vanished from the state still leaves a way back.
            button(CommonComponents.GUI_BACK, width / 2 - 75, height - 28, 150, () -> {
                selectedProject = "";
                reset();
            });
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Ceiling division with at least one page: 17 rows at 8 per page gives (17 + 7) / 8 = 3, and 0
     * rows gives 1.
     */
    private int pageCount(int total) {
        return Math.max(1, (total + Math.max(1, visible) - 1) / Math.max(1, visible));
    }

    /**
     * Previous and Next sit at opposite edges of the content and are inactive at the first and
     * last page.
     */
    private void pager(int total, int y) {
        int pages = pageCount(total);
        if (page >= pages) page = pages - 1;
        Button previous = button(tr("previous"), left, y, 82, 20, () -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        });
        Button next = button(tr("next"), left + contentWidth - 82, y, 82, 20, () -> {
            // The lambda keeps the page count from when the pager was built; the next rebuild
            // recomputes it.
            page = Math.min(pages - 1, page + 1);
            rebuildWidgets();
        });
        previous.active = page > 0;
        next.active = page + 1 < pages;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Enter (257) and keypad Enter (335) apply the search, and only while the search box
        // has focus. The draft becomes the applied query and the list returns to page one.
        if (searchBox != null && searchBox.isFocused() && (event.key() == 257 || event.key() == 335)) {
            searchDraft = searchBox.getValue();
            searchApplied = searchDraft.trim();
            page = 0;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The experimental tab and the biome detail view hand the wheel to the screen, so the settings
     * layout can scroll. Elsewhere, scrolling down (negative vertical) moves to the next page and
     * scrolling up moves back, and scrolling past either end falls through.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (experimental && selectedProject.isEmpty() && selectedBiome.isEmpty())
            return super.mouseScrolled(x, y, horizontal, vertical);
        int total;
        if (selectedProject.isEmpty() && selectedBiome.isEmpty())
            total = projects ? BelteRaClient.state.projects.size() : shownBiomes().size();
        else if (selectedProject.isEmpty() || card() == null)
            return super.mouseScrolled(x, y, horizontal, vertical);
        else total = card().rows.size() + 1;
        int pages = pageCount(total);
        if (vertical < 0 && page + 1 < pages) {
            page++;
            rebuildWidgets();
            return true;
        }
        if (vertical > 0 && page > 0) {
            page--;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * ticks is not reset by rebuilds, so polling keeps its pace across page changes.
     */
    @Override
    public void tick() {
        // Refresh the state from the server once per second.
        if (++ticks % 20 == 0) Network.request(0, "");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * An id that fails to parse, or resolves to null or air, shows a grass block instead.
     */
    private ItemStack icon(String id) {
        Item item;
        try {
            item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        } catch (RuntimeException ignored) {
            item = Items.AIR;
        }
        return (item == null || item == Items.AIR ? Items.GRASS_BLOCK : item).getDefaultInstance();
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut to the width left after the
     * ellipsis, never below 1 px, and the ellipsis is appended.
     */
    private String fit(Component component, int maxWidth) {
        String source = component.getString();
        if (font.width(source) <= maxWidth) return source;
        String ellipsis = "…";
        return font.substrByWidth(Component.literal(source), Math.max(1, maxWidth - font.width(ellipsis)))
                .getString() + ellipsis;
    }

    /**
     * Widgets are drawn first by super, then the heading, error and view-specific content on top.
     * The heading is the selected biome, the selected project's biome, or the screen title.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Component heading = selectedBiome.isEmpty()
                ? card() == null ? title : biome(card().biome)
                : biome(selectedBiome);
        g.centeredText(font, heading, width / 2, 14, -1);

        if (!error.isEmpty()) {
            Component message = tr("error." + error);
            // The error sits above the Done button on the experimental tab, higher up in the other
            // browser views and the biome detail view, and at a fixed y under the heading in
            // project view.
            int errorY = selectedProject.isEmpty() && experimental ? height - 44
                    : selectedProject.isEmpty() ? height - 72 : 58;
            g.centeredText(font, fit(message, contentWidth), width / 2, errorY, 0xFFFF7777);
        }

        if (selectedBiome.isEmpty() && selectedProject.isEmpty()) {
            renderBrowser(g);
        } else if (!selectedBiome.isEmpty()) {
            renderBiomeDetail(g);
        } else {
            renderProject(g, mouseX, mouseY);
        }
    }

    /**
     * Uses the same page, visible and listTop as initBrowser, so each icon lands beside its
     * button; the icon y offset of 4 centres a 16 px item in a 24 px button.
     */
    private void renderBrowser(GuiGraphicsExtractor g) {
        if (experimental)
            return;
        List<View.Biome> biomes = shownBiomes();
        int total = projects ? BelteRaClient.state.projects.size() : biomes.size();
        if (!projects) {
            Component progress = tr(
                    "journal_progress",
                    BelteRaClient.state.discoveredCount,
                    BelteRaClient.state.totalBiomes);
            g.centeredText(font, progress, width / 2, 86, 0xFFA8A8A8);
        }
        // With nothing to list, the hint depends on the tab and on whether a search is active.
        if (total == 0) {
            Component empty = tr(projects ? "no_projects"
                    : searchApplied.isBlank() ? "discover_hint" : "no_search_results");
            g.centeredText(font, empty, width / 2, listTop + 18, 0xFFBBBBBB);
        }
        int start = page * visible;
        for (int row = 0; row < visible && start + row < total; row++) {
            String iconId = projects
                    ? BelteRaClient.state.projects.get(start + row).icon
                    : biomes.get(start + row).icon();
            g.item(icon(iconId), left + 2, listTop + 4 + row * ROW_HEIGHT);
        }
        int pages = pageCount(total);
        // Math.min keeps the shown page number within the page count.
        g.centeredText(font, tr("page", Math.min(page + 1, pages), pages), width / 2, height - 50, 0xFFAAAAAA);
    }

    /**
     * Shows the biome icon, why creation is or isn't possible, and how the area will be chosen; it
     * draws nothing if the biome is missing from the state.
     */
    private void renderBiomeDetail(GuiGraphicsExtractor g) {
        View.Biome value = BelteRaClient.state.biomes.stream()
                .filter(item -> item.id().equals(selectedBiome)).findFirst().orElse(null);
        if (value == null) return;
        g.item(icon(value.icon()), width / 2 - 8, 48);
        Component status = tr(!value.supported() ? "unsupported"
                : !value.allowed() ? "dimension_hint"
                : "discovered");
        g.centeredText(font, status, width / 2, 76, 0xFFBBBBBB);
        Component hint = BelteRaClient.state.areaSelection
                ? tr("create_area_hint_markers", BelteRaClient.state.markerCount)
                : tr("create_preset_hint");
        g.centeredText(font, hint, width / 2, 98, 0xFFAAAAAA);
    }

    /**
     * Draws each requirement row with icon, name, count and progress bar, then the page indicator
     * and, before finishing, the core cost.
     */
    private void renderProject(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        View.Card card = card();
        if (card == null) return;
        boolean working = card.state.equals("ready") || card.state.equals("established");
        g.centeredText(font, tr("state." + card.state), width / 2, 36, working ? 0xFF95D56B : 0xFFB8D69A);
        if (card.state.equals("ready")) {
            g.centeredText(font, tr("ready_hint"), width / 2, 50, 0xFFFFD36A);
        }
        int total = card.rows.size() + (card.state.equals("marking") ? 0 : 1);
        int start = page * visible;
        for (int row = 0; row < visible && start + row < total; row++) {
            int index = start + row;
            int y = listTop + row * ROW_HEIGHT;
            // Indexes past the requirement rows produce the synthetic area or volume row,
            // comparing the card's area with its required area.
            View.Row value = index < card.rows.size() ? card.rows.get(index) : new View.Row(
                    "gui.beltera." + (card.volume ? "volume" : "area"),
                    "minecraft:grass_block", "area", card.area, card.requiredArea);
            Component name = Component.translatable(value.name());
            String amount = value.count() + " / " + value.amount();
            int amountWidth = font.width(amount);
            g.item(icon(value.icon()), left + 2, y - 2);
            // The name is trimmed so it cannot run into the right-aligned count, keeping at least
            // 30 px.
            g.text(font, fit(name, Math.max(30, contentWidth - amountWidth - 42)), left + 24, y, -1);
            g.text(font, amount, left + contentWidth - amountWidth, y,
                    value.count() >= value.amount() ? 0xFF95D56B : 0xFFD0D0D0);
            int barLeft = left + 24, barRight = left + contentWidth;
            g.fill(barLeft, y + 13, barRight, y + 15, 0xFF373737);
            // The fill is capped at full width, and the divisor is at least 1: count 30 of 60 on a
            // 406 px bar fills 203 px.
            g.fill(barLeft, y + 13,
                    barLeft + (int) ((barRight - barLeft) * Math.min(1D, value.count()
                            / (double) Math.max(1, value.amount()))),
                    y + 15, 0xFF79964C);
            // Hovering anywhere across the row, slightly above and below it, shows the hint for
            // that row's type.
            if (mouseX >= left && mouseX <= left + contentWidth && mouseY >= y - 3 && mouseY <= y + 20) {
                Component hint = value.type().equals("area") ? tr(card.volume ? "volume_hint" : "area_hint")
                        : Component.translatable("gui.beltera.hint." + value.type());
                g.setTooltipForNextFrame(hint, mouseX, mouseY);
            }
        }
        int pages = pageCount(total);
        g.centeredText(font, tr("page", Math.min(page + 1, pages), pages), width / 2, height - 124, 0xFFAAAAAA);

        // Cores are shown in red when a non-exempt player has fewer than the cost.
        if (!card.state.equals("established") && !card.state.equals("converting") && !card.state.equals("naturalizing")) {
            Component costText = card.coreExempt
                    ? tr("core_creative", card.coreCost)
                    : tr("core_cost", card.coreCost, card.coresAvailable);
            g.centeredText(font, fit(costText, contentWidth), width / 2, height - 100,
                    !card.coreExempt && card.coresAvailable < card.coreCost ? 0xFFFF8888 : 0xFFE0D07A);
        }
    }
}
