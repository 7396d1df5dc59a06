import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts; it holds itself for the canvas and creates the one GameCanvas.
 */
public final class MidletHolder extends MIDlet {
  public static MidletHolder midlet;

  protected final void startApp() {
    // A resume calls startApp again; the canvas and its loop already run.
    if (midlet == null) {
      midlet = this;
      new GameCanvas(this);
    }
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
  }
}
