import javax.microedition.lcdui.Graphics;

/**
 * The scene the loop runs: it loads the letters and sounds, starts the tune, and answers fire and
 * the right soft key.
 */
public final class GameScreen extends GameCanvasBase {
  /**
   * Option 0 is sound, 1 vibration; both start on.
   */
  public static boolean[] options = {true, true};
  /**
   * Starts set: the first frame must cover whatever was on screen before.
   */
  public boolean redrawPending = true;

  public GameScreen() throws Exception {
    screen = this;
    GameCanvas.loadLetters();
    GameCanvas.loadSounds();
    // Sound 0 is the tune, looped until stopped.
    GameCanvas.playSound(0, -1);
  }

  public static final boolean isOptionEnabled(int option) {
    return options[option];
  }

  public final void update() {
    // 16 is fire.
    if (instance.consumePressed(16)) {
      GameCanvas.playSound(1, 1);
      GameCanvas.vibrate(100);
    }
  }

  public final void paintGame(Graphics g) {
    if (redrawPending) {
      redrawPending = false;
      paintCentred(g, texts[0], instance.getWidth(), instance.getHeight());
    }
  }

  public final void handleKey(int keyCode, int action) {
    // 2048 is the right soft key.
    if (action == 2048) {
      instance.stopRunning();
    }
  }

  public final void requestHudRedraw() {
    redrawPending = true;
  }
}
