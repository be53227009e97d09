/**
 * Camera constants of the run view.
 */
interface Viewport {
    /** Camera height above the road while running. */
    int baseY = 640;
    /** Camera distance behind the runner at which its frames are drawn at 100 percent. */
    int referenceDistance = 600;
}
