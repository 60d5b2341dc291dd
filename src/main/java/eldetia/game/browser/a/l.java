package eldetia.game.browser.a;

/**
 * Run on the UI thread: removes j's TextureView from its layout.
 */
final class l implements Runnable {
    private final j a;

    l(j target) {
        this.a = target;
    }

    @Override
    public void run() {
        if (a.b != null) {
            a.e.removeView(a.b);
        }
    }
}
