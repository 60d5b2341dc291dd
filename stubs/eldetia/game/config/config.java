/* Stand-in for the game engine's config: the one instance holds the engine's settings; the only
 * one the app reads is m_bCheckNetwork, on (true) as the engine starts. */
package eldetia.game.config;

public class config {

    private static config instance;

    public boolean m_bCheckNetwork = true;

    public static synchronized config GetInstance() {
        if (instance == null) {
            instance = new config();
        }
        return instance;
    }
}
