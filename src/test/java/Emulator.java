import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator's headless host, once a JVM, and waits on the running loop.
 */
final class Emulator {
  static GameCanvas start() throws Exception {
    if (GameCanvasBase.instance == null) {
      Headless.main(new String[] {"--appclassloader", "system", "MidletHolder"});
      // The loop sets the scene once the GameScreen has loaded.
      waitFor(() -> GameCanvasBase.instance != null && GameCanvasBase.instance.scene != null
          && GameCanvasBase.instance.isShown());
    }
    return GameCanvasBase.instance;
  }

  /** Waits up to 10 s for the condition; false if it never holds. */
  static boolean waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }

  /** The colour at x, y, without alpha. */
  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
