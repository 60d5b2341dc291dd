package eldetia.game.browser.a;

/**
 * Told when a render target's surface exists.
 */
public interface b {
    void onRenderTargetCreated();
}
