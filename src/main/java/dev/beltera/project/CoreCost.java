/*
 * Maps a project to a core cost, using fixed costs for preset sizes and area bands for AUTO and
 * CUSTOM.
 */
package dev.beltera.project;

public final class CoreCost {
    private CoreCost() {}
    public static int forProject(Project project) {
        return switch (Project.normalizeAreaMode(project.areaMode)) {
            case "MINI", "SMALL" -> 1;
            case "MEDIUM" -> 2;
            case "BIG" -> 4;
            case "MEGA" -> 8;
            case "ENORMOUS" -> 16;
            // Volume profiles and AUTO use region cells times 16 blocks; CUSTOM surface projects
            // use the marker polygon estimate.
            default -> forArea(project.profile.volume() ? project.region.size() * 16L : project.areaMode.equals("CUSTOM") ? project.selectedAreaEstimate() : project.region.size() * 16L);
        };
    }
    /**
     * Example: 5,000 blocks is above 4,096 but within 65,536, so the cost is 4.
     */
    public static int forArea(long blocks) { return blocks <= 1_024 ? 1 : blocks <= 4_096 ? 2 : blocks <= 65_536 ? 4 : blocks <= 262_144 ? 8 : 16; }
}
