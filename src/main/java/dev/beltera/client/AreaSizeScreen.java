/*
 * A screen for choosing one of five area presets for a biome, showing the core cost of the preset
 * currently chosen. Clicking a preset stores it in selected and rebuilds the widgets, which
 * disables that preset's button. Create opens a confirmation, and on yes sends request 1 with
 * "biomeId|MODE" to the server.
 */
package dev.beltera.client;

import dev.beltera.network.Network;
import dev.beltera.project.CoreCost;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class AreaSizeScreen extends Screen {
	private final String biomeId;
	private String selected = "SMALL";
	private int left, boxWidth;

	public AreaSizeScreen(String biomeId) {
		super(tr("area_size_title")); this.biomeId = biomeId;
	}

	private static Component tr(String key, Object... args) { return Component.translatable("gui.beltera." + key, args); }

	private Button button(Component text, int x, int y, int w, Runnable run) {
		return addRenderableWidget(Button.builder(text, b -> run.run()).bounds(x, y, w, 24).build());
	}

	@Override protected void init() {
		// The box is at most 430 wide with a 16-pixel margin on each side, so a 300-wide screen
		// gives boxWidth 268 and left 16.
		boxWidth = Math.min(430, width - 32); left = (width - boxWidth) / 2;
		// With boxWidth 430 each third is (430 - 12) / 3 = 139.
		int gap = 6, y = 68, thirds = (boxWidth - gap * 2) / 3;
		addChoice("SMALL", left, y, thirds); addChoice("MEDIUM", left + thirds + gap, y, thirds);
		// The last button takes what is left so the row fills the box exactly: 430 - 2 * 145 = 140
		// when thirds is 139.
		addChoice("BIG", left + (thirds + gap) * 2, y, boxWidth - (thirds + gap) * 2);
		int halves = (boxWidth - gap) / 2;
		addChoice("MEGA", left, y + 34, halves); addChoice("ENORMOUS", left + halves + gap, y + 34, halves);
		button(tr("area_create"), left, 183, boxWidth, this::confirm);
		button(CommonComponents.GUI_BACK, width / 2 - 75, height - 30, 150, () -> minecraft.gui.setScreen(new CreatorScreen(biomeId)));
	}

	private void addChoice(String mode, int x, int y, int w) {
		// rebuildWidgets runs init again, so active is re-evaluated against the new selection.
		Button b = button(tr("area." + mode.toLowerCase()), x, y, w, () -> { selected = mode; rebuildWidgets(); });
		b.active = !selected.equals(mode);
		if (mode.equals("ENORMOUS")) b.setTooltip(Tooltip.create(tr("area_enormous_warning")));
	}

	private void confirm() {
		String choice = selected;
		// choice freezes the selection, and cancelling returns to this same instance, so the
		// selected preset is kept.
		minecraft.gui.setScreen(new ConfirmScreen(yes -> {
			if (yes) {
				Network.request(1, biomeId + "|" + choice);
				minecraft.gui.setScreen(null);
			} else minecraft.gui.setScreen(this);
		}, CreatorScreen.biome(biomeId), tr("area_preset_confirm", tr("area." + choice.toLowerCase())), tr("create"), CommonComponents.GUI_CANCEL));
	}

	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		super.extractRenderState(g, mx, my, delta);
		g.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
		g.centeredText(font, tr("preset_area_hint"), width / 2, 42, 0xFFBBBBBB);
		g.centeredText(font, tr("area_selected", tr("area." + selected.toLowerCase())), width / 2, 138, 0xFFE0D07A);
		// Each preset is a square of the given side, with unknown values falling back to 32 by 32;
		// MEGA, for example, passes 512 * 512 = 262144.
		g.centeredText(font, tr("preset_core_cost", CoreCost.forArea(switch (selected) {
			case "MEDIUM" -> 64*64; case "BIG" -> 256*256; case "MEGA" -> 512*512; case "ENORMOUS" -> 1024*1024; default -> 32*32;
		})), width / 2, 166, 0xFFE0D07A);
		if (selected.equals("ENORMOUS")) g.centeredText(font, tr("area_enormous_warning"), width / 2, 151, 0xFFFF7777);
	}
	/**
	 * The game keeps running while the screen is open.
	 */
	@Override public boolean isPauseScreen() { return false; }
}
