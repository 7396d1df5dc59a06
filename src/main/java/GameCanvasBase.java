import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene the canvas runs, and the game's resources: texts, files and sounds in the jar.
 */
public abstract class GameCanvasBase {
  public static GameCanvas instance;
  public static GameScreen screen;
  /**
   * The game's texts: 0 its name, 1 the resume prompt.
   */
  public static String[] texts;

  /**
   * Reads the texts from a UTF-8 file, one text a line.
   */
  public static final void loadResource(String path) throws Exception {
    String all = new String(readResource(path), "UTF-8");
    Vector lines = new Vector();
    int start = 0;
    int end;
    while ((end = all.indexOf('\n', start)) != -1) {
      lines.addElement(all.substring(start, end));
      start = end + 1;
    }
    if (start < all.length()) {
      lines.addElement(all.substring(start));
    }
    texts = new String[lines.size()];
    lines.copyInto(texts);
  }

  /**
   * Opens a resource of the jar; a name without a leading slash is taken from the jar's root.
   */
  public static final InputStream openResource(String name) {
    return GameCanvasBase.class.getResourceAsStream(name);
  }

  /**
   * Returns the bytes of a sound resource.
   */
  public static final byte[] soundData(String name) throws Exception {
    return readResource(name);
  }

  private static final byte[] readResource(String name) throws Exception {
    InputStream stream = openResource(name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b;
    while ((b = stream.read()) != -1) {
      bytes.write(b);
    }
    stream.close();
    return bytes.toByteArray();
  }

  /**
   * Shown while the game is minimised: the prompt to press '*' to resume.
   */
  public static final void paintFallback(Graphics g, int width, int height) {
    paintCentred(g, texts[1], width, height);
  }

  /**
   * Clears the screen to black and draws the text in white at its centre.
   */
  static final void paintCentred(Graphics g, String text, int width, int height) {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    GameCanvas.drawLabel(g, text, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  public abstract void update();

  public abstract void paintGame(Graphics g);

  public abstract void handleKey(int keyCode, int action);

  public abstract void requestHudRedraw();
}
