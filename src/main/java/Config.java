/*
 * Build settings of the game: which main menu it shows.
 */
final class Config {
    /** The extended main menu, with the row that DeviceInfo marks. */
    static boolean isExtended() {
        return true;
    }

    /** The extended menu's third row: 0 gives entry 7, 2 gives 8, any other mode 9. */
    static int getMode() {
        return 0;
    }
}
