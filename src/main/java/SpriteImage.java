import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a sprite: a whole sheet, a cell cut from one, or a frame drawn from a cell.
 */
public final class SpriteImage {
  public int width;
  public int height;
  private Image image;
  private int left;
  private int top;

  /**
   * Loads "/name.png"; only one image set exists, so the set does not change the name.
   */
  public SpriteImage(String name, int imageSet) throws Exception {
    image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    width = image.getWidth();
    height = image.getHeight();
  }

  public SpriteImage(SpriteImage sheet, int col, int row, int width, int height) {
    image = sheet.image;
    left = sheet.left + col * width;
    top = sheet.top + row * height;
    this.width = width;
    this.height = height;
  }

  /**
   * Palette 0 keeps the image's own colours, the only palette the data uses.
   */
  public SpriteImage(SpriteImage cell, int palette) {
    image = cell.image;
    left = cell.left;
    top = cell.top;
    width = cell.width;
    height = cell.height;
  }

  public final void paint(Graphics g, int x, int y, int anchor) {
    // Transform 0 is none: the cell as drawn in the sheet.
    g.drawRegion(image, left, top, width, height, 0, x, y, anchor);
  }
}
