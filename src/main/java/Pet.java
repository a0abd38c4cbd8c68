/**
 * Marks a pet screen among the open layers; the map HUD hides the party cards while one is open.
 */
public final class Pet {
}
