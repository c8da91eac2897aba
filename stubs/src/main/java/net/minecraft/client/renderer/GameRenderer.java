// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Each frame the entity renderers submit their geometry (recorded in the collector). The picture
 * is painted when it is asked for (the main render target, the screen's texts): the window at
 * twice the GUI size. The world is not rebuilt: sky and ground, then the recorded quads, flat, seen
 * from the player's eye; over it the chat and the open screen.
 */
public class GameRenderer {
    private static final int SCALE = 2;
    private final Minecraft minecraft;
    private final RenderTarget target = new RenderTarget(Gui.WIDTH * SCALE, Gui.HEIGHT * SCALE);
    private final Map<EntityType<?>, EntityRenderer<Entity, EntityRenderState>> renderers = new HashMap<>();
    public final SubmitNodeCollector collector = new SubmitNodeCollector();
    private final CameraRenderState camera = new CameraRenderState();
    private List<String> screenTexts = List.of();
    private int mouseX, mouseY;
    private float partialTick;
    private boolean painted;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The window's picture of the last frame. */
    public RenderTarget mainRenderTarget() {
        if (!painted) paint();
        return target;
    }

    /** The texts the open screen drew in the last frame. */
    public List<String> screenTexts() {
        mainRenderTarget();
        return screenTexts;
    }

    /** A frame: the camera at the player's eye, and every entity with a renderer extracted and submitted. */
    @SuppressWarnings("unchecked")
    public void render(int mouseX, int mouseY, float partialTick) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
        painted = false;
        if (minecraft.player != null) {
            camera.x = minecraft.player.getX(); camera.y = minecraft.player.getEyeY(); camera.z = minecraft.player.getZ();
            camera.yRot = minecraft.player.getYRot(); camera.xRot = minecraft.player.getXRot();
        }
        collector.clear();
        if (minecraft.level != null) for (Entity entity : minecraft.level.getAllEntities()) {
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(entity.getType());
            if (provider == null) continue;
            EntityRenderer<Entity, EntityRenderState> renderer = renderers.computeIfAbsent(entity.getType(),
                    t -> (EntityRenderer<Entity, EntityRenderState>) provider.create(new EntityRendererProvider.Context()));
            if (!renderer.shouldRender(entity, camera.x, camera.y, camera.z)) continue;
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, partialTick);
            PoseStack poses = new PoseStack();
            poses.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
            renderer.submit(state, poses, collector, camera);
        }
    }

    private void paint() {
        painted = true;
        int w = target.image.getWidth(), h = target.image.getHeight();
        Graphics2D g = target.image.createGraphics();
        double focal = h / 2.0 / Math.tan(Math.toRadians(35));
        int horizon = (int) Math.clamp(h / 2.0 - focal * Math.tan(Math.toRadians(camera.xRot)), 0, h);
        g.setColor(new java.awt.Color(0x78A7FF)); g.fillRect(0, 0, w, horizon);
        g.setColor(new java.awt.Color(0x5D8A3A)); g.fillRect(0, horizon, w, h - horizon);
        double yaw = Math.toRadians(camera.yRot), pitch = Math.toRadians(camera.xRot);
        int[] xs = new int[4], ys = new int[4];
        quads:
        for (int q = 0; q + 3 < collector.vertexCount; q += 4) {
            for (int k = 0; k < 4; k++) {
                int i = q + k;
                float x = collector.positions[i * 3], y = collector.positions[i * 3 + 1], z = collector.positions[i * 3 + 2];
                double side = -x * Math.cos(yaw) - z * Math.sin(yaw), ahead = -x * Math.sin(yaw) + z * Math.cos(yaw);
                double depth = ahead * Math.cos(pitch) - y * Math.sin(pitch), up = y * Math.cos(pitch) + ahead * Math.sin(pitch);
                if (depth < 0.1) continue quads;
                xs[k] = (int) (w / 2.0 + focal * side / depth);
                ys[k] = (int) (h / 2.0 - focal * up / depth);
            }
            if (collector.colors[q] >>> 24 == 0) continue;
            g.setColor(new java.awt.Color(collector.colors[q], true));
            g.fillPolygon(xs, ys, 4);
            g.drawPolygon(xs, ys, 4);
        }
        g.scale(SCALE, SCALE);
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(g);
        gui.recordTexts = false;
        List<Component> chat = minecraft.gui.hud.getChat().messages;
        for (int i = Math.max(0, chat.size() - 10), line = 0; i < chat.size(); i++, line++)
            gui.text(minecraft.font, chat.get(i), 2, Gui.HEIGHT - 40 - (Math.min(10, chat.size()) - line) * 9, 0xFFFFFFFF);
        gui.recordTexts = true;
        if (minecraft.gui.screen() != null) minecraft.gui.screen().extractRenderState(gui, mouseX, mouseY, partialTick);
        gui.extractDeferredElements(minecraft.font);
        screenTexts = gui.texts;
        g.dispose();
    }
}
