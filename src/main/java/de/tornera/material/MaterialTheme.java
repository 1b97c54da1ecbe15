package de.tornera.material;

/**
 * Colours of the code-built views.
 */
final class MaterialTheme {
    private MaterialTheme() {
    }

    static final int NAVY = 0xFF14365C;
    static final int MUTED = 0xFF5C6B7D;
    static final int BACKGROUND = 0xFFF1F4F8;
    static final int CARD = 0xFFFFFFFF;
    static final int SECONDARY = 0xFFDDE6F1;
    static final int DISABLED = 0xFFC9CFD6;
    static final int ERROR = 0xFFB3261E;
}
