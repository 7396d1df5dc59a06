/*
 * Checks Sprite on the test sprites t and u: frames from a sheet or one image a frame, stepping
 * sequences and frames, rotation choosing a directional row, box collision, anchored draw offsets,
 * text sprites and copies. colour tells frames apart by the single colour of the cell each draws.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test sprites: t has a 2 x 2 sheet of 4 x 4 cells (red, green, blue, yellow), frame i drawn from
 * cell 3 - i, an 8-direction animation (row d is d % 4, (d + 1) % 4), a plain one (2, 1, 0), an
 * offset set and collision boxes. u has no sheet: its frames are u_0.png (red) and u_1.png (blue).
 */
public class SpriteTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  /** The colour the sprite's current frame draws at its top left, from image set 1 or else 0. */
  private static int colour(Sprite sprite) {
    Image image = Image.createImage(sprite.width, sprite.height);
    // Drawing at -posX, -posY cancels the sprite's position so the frame's top left lands on the
    // image's 0, 0.
    sprite.paintAt(image.getGraphics(), 1, -sprite.posX, -sprite.posY, Graphics.TOP | Graphics.LEFT);
    return Emulator.pixel(image, 0, 0);
  }

  @Test
  public void spritesLoadFromASheetOrFromAnImageAFrame() throws Exception {
    // Frame 0 draws cell 3, yellow, and frame 1 cell 2, blue; frameSequence starts as row 0 of the
    // directional sequence, 0 then 1.
    Sprite t = new Sprite("t");
    assertEquals(4, t.width);
    assertEquals(8, t.sequences[0].length);
    assertArrayEquals(new byte[] {2, 1, 0}, t.sequences[1][0]);
    assertArrayEquals(new byte[] {0, 1}, t.frameSequence);
    assertArrayEquals(new byte[] {-5, -6, 0}, t.frameOffsets[0][3]);
    assertArrayEquals(new byte[] {1, 1, 2, 2}, t.collisionBoxes[0]);
    assertEquals(0xffff00, colour(t));
    t.setFrame(1);
    assertEquals(0x0000ff, colour(t));
    // With no sheet, u takes its width 3 from u_0.png and has neither offsets nor boxes.
    Sprite u = new Sprite("u");
    assertEquals(3, u.width);
    assertArrayEquals(new byte[] {0, 1}, u.frameSequence);
    assertNull(u.frameOffsets);
    assertNull(u.collisionBoxes);
    assertEquals(0xff0000, colour(u));
    u.nextFrame();
    assertEquals(0x0000ff, colour(u));
  }

  @Test
  public void animationFollowsSequencesFramesAndRotation() throws Exception {
    Sprite t = new Sprite("t");
    t.setSequence(1);
    t.setSequence(2);
    assertEquals(1, t.sequenceIndex);
    assertArrayEquals(new byte[] {2, 1, 0}, t.frameSequence);
    // The three frames wrap: two steps reach index 2, a third returns to 0; setFrame(3) also
    // leaves index 0.
    t.nextFrame();
    t.nextFrame();
    assertEquals(2, t.frameIndex);
    t.nextFrame();
    assertEquals(0, t.frameIndex);
    t.setFrame(3);
    assertEquals(0, t.frameIndex);
    // Rotation changes only the directional sequence; the results fit the nearest of eight
    // 45-degree steps, 100 nearest 90 for row 2, 350 nearest 360, wrapping to row 0.
    t.setRotation(100);
    assertArrayEquals(new byte[] {2, 1, 0}, t.frameSequence);
    t.setSequence(0);
    t.setRotation(100);
    assertSame(t.sequences[0][2], t.frameSequence);
    t.setRotation(350);
    assertSame(t.sequences[0][0], t.frameSequence);
  }

  @Test
  public void collisionUsesBoxesUnlessIgnoredAndTouchingEdgesMiss() throws Exception {
    // Frame 0's box is 1, 1, 2 x 2.
    Sprite a = new Sprite("t");
    Sprite b = new Sprite(a);
    // b's box covers x 2 to 3, overlapping a's 1 to 2; at posX 2 it starts at 3 and only touches,
    // a miss, while the whole 4-wide frames still overlap.
    b.posX = 1;
    assertTrue(a.collidesWith(b, false));
    b.posX = 2;
    assertFalse(a.collidesWith(b, false));
    assertTrue(a.collidesWith(b, true));
    // At 4, -4 or 4 below, the 4 x 4 frames only share an edge.
    b.posX = 4;
    assertFalse(a.collidesWith(b, true));
    b.posX = -4;
    assertFalse(a.collidesWith(b, true));
    b.posX = 0;
    b.posY = 4;
    assertFalse(a.collidesWith(b, true));
  }

  @Test
  public void drawOffsetsFollowTheFramesAnchorOrCentre() throws Exception {
    // Frames 2, 1 and 0 are at 10, 20 with HCENTER|VCENTER, RIGHT|BOTTOM and no anchor.
    Sprite t = new Sprite("t");
    Sprite host = new Sprite(2, 6);
    t.setSequence(1);
    // The numbers fit a host 2 wide and 6 high: centred is 10 - 1, 20 - 3, right-bottom 10 - 2, 20
    // - 6.
    assertArrayEquals(new byte[] {9, 17}, t.getDrawOffset(0, host));
    t.nextFrame();
    assertArrayEquals(new byte[] {8, 14}, t.getDrawOffset(0, host));
    t.nextFrame();
    assertArrayEquals(new byte[] {10, 20}, t.getDrawOffset(0, host));
    // A first argument of -1 or 1 gives 1, -1 instead of the frame's own offset.
    assertArrayEquals(new byte[] {1, -1}, t.getDrawOffset(-1, host));
    assertArrayEquals(new byte[] {1, -1}, t.getDrawOffset(1, host));
  }

  @Test
  public void textSpritesDrawTheirLabelAndCopiesShareData() throws Exception {
    Sprite label = Sprite.createTextSprite("12");
    assertEquals(GameCanvas.textWidth("12"), label.width);
    assertEquals(GameCanvas.letterHeight(), label.height);
    Image image = Image.createImage(20, 10);
    label.paintTopLeft(image.getGraphics(), 0, 0);
    assertEquals(0x202020, Emulator.pixel(image, 0, 0));
    assertEquals(0x303030, Emulator.pixel(image, 7, 0));
    label.visible = false;
    image = Image.createImage(20, 10);
    label.paintTopLeft(image.getGraphics(), 0, 0);
    assertEquals(0xffffff, Emulator.pixel(image, 0, 0));
    Sprite t = new Sprite("t");
    t.posX = 7;
    t.setFrame(1);
    Sprite copy = new Sprite(t);
    // A copy shares the frame and sequence arrays and keeps the position and current frame.
    assertSame(t.frames, copy.frames);
    assertSame(t.sequences, copy.sequences);
    assertEquals(7, copy.posX);
    assertEquals(0x0000ff, colour(copy));
  }
}
