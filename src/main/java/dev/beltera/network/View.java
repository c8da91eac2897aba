/*
 * Holds a mutable snapshot of settings, biome discovery counts, biomes and project cards, where
 * each card carries its own list of rows. Every field has a usable default, so a partly filled
 * instance still reads as a consistent state.
 */
package dev.beltera.network;

import java.util.ArrayList;
import java.util.List;

public final class View {
	public String error = "";
	public String overwriteMode = "MEDIUM";
	public boolean areaSelection = false;
	public boolean autoFill = true;
	public boolean cleanupTrees = true;
	public boolean celestialBloom = false;
	public boolean superBoom = false;
	public int discoveredCount;
	public int totalBiomes;
	/**
	 * The default of 4 matches Card.requiredMarkers.
	 */
	public int markerCount = 4;
	public List<Biome> biomes = new ArrayList<>();
	public List<Card> projects = new ArrayList<>();

	public record Biome(String id, String icon, boolean supported, boolean allowed) {}

	/**
	 * Each card starts with an empty rows list and areaMode "AUTO", so callers can add rows
	 * without checking for null.
	 */
	public static final class Card {
		public String id;
		public String biome;
		public String icon;
		public String dimension;
		public String state;
		public String areaMode = "AUTO";
		public boolean boundary;
		public boolean canManage;
		public boolean coreExempt;
		public int coreCost;
		public int coresAvailable;
		public int coresPaid;
		public int area;
		public int requiredArea;
		public int scan;
		public int markers;
		public int requiredMarkers = 4;
		public boolean volume;
		public List<Row> rows = new ArrayList<>();
	}

	public record Row(String name, String icon, String type, int count, int amount) {}
}
