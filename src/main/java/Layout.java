/**
 * Screen positions scaled from an 800-pixel reference; with height 640, headerHeight is 160.
 */
interface Layout {
    int headerHeight = 200 * Defaults.screenHeight / 800;
    int panelRight = 340 * Defaults.screenHeight / 800 + 400;
    int panelTop = 450 * Defaults.screenHeight / 800 + 100;
    int footerTop = 640 - 340 * Defaults.screenHeight / 800 + 5;
}
