// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.util;

/** Whether a drop is predicted on the client too or made on the server only. */
public enum Prediction { SERVER_ONLY, PREDICTED }
