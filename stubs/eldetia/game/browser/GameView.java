/* Stand-in for the game engine's view: the engine draws the game into a SurfaceView that the launcher
 * activity shows as its content; this one is an empty SurfaceView. */
package eldetia.game.browser;

import android.content.Context;
import android.view.SurfaceView;

public class GameView extends SurfaceView {

    public GameView(Context context) {
        super(context);
    }
}
