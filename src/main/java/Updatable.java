/*
 * An object the game loop steps once a frame.
 */
public interface Updatable {
    void update();
}
