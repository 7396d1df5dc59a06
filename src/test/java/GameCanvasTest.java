/*
 * Drives the running program through the one GameCanvas that Emulator.start returns, as key
 * presses, show and hide calls or a scene would. The canvas and GameScreen.options are static and
 * shared by every test here, so a test that turns an option off restores it in finally. Sound and
 * vibration are read from the last request Sound and DeviceControl recorded, and fire is handled
 * on the loop thread, so those checks poll with Emulator.waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/**
 * The engine's jobs, driven on the running program as the phone or a scene would.
 */
public class GameCanvasTest {
  private GameCanvas canvas;

  @Before
  public void start() throws Exception {
    canvas = Emulator.start();
  }

  @Test
  public void keysGiveActionBitsHeldUntilReleasedAndPressedUntilConsumed() {
    // Each action is its own bit, so held keys combine into one mask: 2 gives up 1, 5 fire 16, 9
    // gives 512, the soft keys -6 and -7 give 1024 and 2048, and # gives 4096.
    assertEquals(1, canvas.getGameAction(Canvas.KEY_NUM2));
    assertEquals(16, canvas.getGameAction(Canvas.KEY_NUM5));
    assertEquals(512, canvas.getGameAction(Canvas.KEY_NUM9));
    assertEquals(1024, canvas.getGameAction(-6));
    assertEquals(2048, canvas.getGameAction(-7));
    assertEquals(4, canvas.getGameAction(canvas.getKeyCode(Canvas.LEFT)));
    assertEquals(2, canvas.getGameAction(canvas.getKeyCode(Canvas.DOWN)));
    assertEquals(4096, canvas.getGameAction(Canvas.KEY_POUND));
    // Release clears the held bit but leaves the pressed bit, so the press is still seen after the
    // key is up, and exactly once.
    canvas.keyPressed(Canvas.KEY_NUM2);
    assertTrue(canvas.isHeld(1));
    canvas.keyReleased(Canvas.KEY_NUM2);
    assertFalse(canvas.isHeld(1));
    assertTrue(canvas.consumePressed(1));
    assertFalse(canvas.consumePressed(1));
    assertEquals(canvas.getKeyName(Canvas.KEY_NUM6), canvas.keyNameForAction(8));
  }

  @Test
  public void minimiseStopsTheTuneShowsTheFallbackAndStarResumesIt() throws Exception {
    GameCanvas.playSound(0, -1);
    canvas.hideNotify();
    assertTrue(GameCanvas.hidden);
    assertNull(Sound.playing);
    // While hidden, paint draws the fallback, black from paintCentred at 0, 0, and redrawPending
    // stays set because the scene's paintGame, which clears it, is not run.
    GameCanvasBase.screen.requestHudRedraw();
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.repaintRequested = true;
    canvas.paint(image.getGraphics());
    assertEquals(0, Emulator.pixel(image, 0, 0));
    assertTrue(GameCanvasBase.screen.redrawPending);
    boolean muted = canvas.soundMuted;
    canvas.keyPressed(Canvas.KEY_STAR);
    assertFalse(GameCanvas.hidden);
    assertEquals(!muted, canvas.soundMuted);
    // The tune waits 40 frames, about 2.6 s.
    Thread.sleep(500);
    // Half a second is well inside the tune's delay, so nothing plays yet; waitFor's 10 s limit
    // covers the rest.
    assertNull(Sound.playing);
    assertTrue(Emulator.waitFor(() -> Sound.playing == GameCanvas.sounds[0]));
  }

  @Test
  public void anotherScreenIsNotAMinimise() throws Exception {
    Display display = Display.getDisplay(MidletHolder.midlet);
    Form form = new Form("other");
    GameCanvas.playSound(0, -1);
    // Replacing the canvas with a Form hides it too; switchingScreen must keep that hide from
    // counting as a minimise, so hidden stays false and the tune keeps playing.
    canvas.showScreen(form);
    assertTrue(Emulator.waitFor(() -> display.getCurrent() == form && !canvas.switchingScreen));
    assertFalse(GameCanvas.hidden);
    assertSame(GameCanvas.sounds[0], Sound.playing);
    canvas.showScreen(canvas);
    assertTrue(Emulator.waitFor(() -> canvas.isShown()));
    assertFalse(GameCanvas.hidden);
  }

  @Test
  public void playSoundPlaysUnlessSoundIsOffAndStopSoundStops() {
    GameCanvas.stopSound();
    // Option 0 is sound, switched back on in finally even if the check fails.
    GameScreen.options[0] = false;
    try {
      GameCanvas.playSound(2, 1);
      assertNull(Sound.playing);
    } finally {
      GameScreen.options[0] = true;
    }
    // A loop count of -1 is expected to reach Sound.play as 0, the Nokia API's endless loop.
    GameCanvas.playSound(2, -1);
    assertSame(GameCanvas.sounds[2], Sound.playing);
    assertEquals(0, Sound.playing.loop);
    GameCanvas.stopSound();
    assertNull(Sound.playing);
  }

  @Test
  public void fireVibratesOnlyWithTheVibrationOption() throws Exception {
    DeviceControl.vibraDuration = 0;
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertTrue(Emulator.waitFor(() -> DeviceControl.vibraDuration != 0));
    assertSame(GameCanvas.sounds[1], Sound.playing);
    canvas.keyReleased(Canvas.KEY_NUM5);
    DeviceControl.vibraDuration = 0;
    GameScreen.options[1] = false;
    try {
      canvas.keyPressed(Canvas.KEY_NUM5);
      // A cleared bit 16 shows update consumed the press; vibrate is called just after, so the
      // sleep lets that call finish before the duration is read.
      assertTrue(Emulator.waitFor(() -> (canvas.pressedKeys & 16) == 0));
      Thread.sleep(100);
      assertEquals(0, DeviceControl.vibraDuration);
    } finally {
      GameScreen.options[1] = true;
    }
  }

  @Test
  public void recordsSaveLoadAndReplace() throws Exception {
    // A second save under one name replaces the bytes; loading a name never saved is expected to
    // throw RecordStoreNotFoundException.
    canvas.saveRecord("test", new byte[] {1, 2, 3});
    assertArrayEquals(new byte[] {1, 2, 3}, canvas.loadRecord("test"));
    canvas.saveRecord("test", new byte[] {4});
    assertArrayEquals(new byte[] {4}, canvas.loadRecord("test"));
    try {
      canvas.loadRecord("never");
      fail();
    } catch (RecordStoreNotFoundException expected) {
    }
  }

  @Test
  public void randomNumbersStayInRange() {
    // The upper bound is exclusive, so only 3 to 6 may appear; randomBelow(0) gives 0 instead of
    // failing.
    for (int i = 0; i < 1000; i++) {
      int value = GameCanvas.randomRange(3, 7);
      assertTrue(value >= 3 && value < 7);
    }
    assertEquals(0, GameCanvas.randomBelow(0));
  }

  @Test
  public void textIsMeasuredShiftedAndDrawnWithTheLetterFont() {
    // Letters are 8 x 10 cells; frame i is grey 0x101010 * (i + 1).
    assertEquals(22, GameCanvas.textWidth("123"));
    Image image = Image.createImage(100, 40);
    Graphics g = image.getGraphics();
    // "1" is frame 1, grey 0x202020; right at 50 and centred at 20, its 8 x 10 cell spans x 42 to
    // 49 and y from 15, so x 41 and y 14 keep the image's initial white.
    GameCanvas.drawAlignedText(g, "1", 50, 20, Graphics.RIGHT | Graphics.VCENTER);
    assertEquals(0x202020, Emulator.pixel(image, 42, 15));
    assertEquals(0xffffff, Emulator.pixel(image, 41, 15));
    assertEquals(0xffffff, Emulator.pixel(image, 42, 14));
    GameCanvas.drawAlignedText(g, "0", 80, 40, Graphics.HCENTER | Graphics.BOTTOM);
    assertEquals(0x101010, Emulator.pixel(image, 76, 30));
    assertEquals(0xffffff, Emulator.pixel(image, 75, 30));
    assertEquals(0xffffff, Emulator.pixel(image, 76, 29));
    // 'a' is skipped; '+' has no letter and takes the font's width; '-' is frame 10.
    image = Image.createImage(100, 40);
    g = image.getGraphics();
    // '-' is frame 10, grey 0x101010 * 11 = 0xb0b0b0; 'a' takes no width, so it starts exactly at
    // the font width of '+', and the pixel before it is not that grey.
    GameCanvas.drawSpecialText(g, "a+-", 0, 0);
    int plus = g.getFont().stringWidth("+");
    assertEquals(0xb0b0b0, Emulator.pixel(image, plus, 5));
    assertNotEquals(0xb0b0b0, Emulator.pixel(image, plus - 1, 5));
    // drawLabel moves a VCENTER label up half the baseline and draws it from the top, and the
    // large font 2 more.
    Font small = GameCanvas.smallFont;
    assertSameDrawing(Graphics.LEFT | Graphics.VCENTER, small, -(small.getBaselinePosition() >> 1));
    assertSameDrawing(Graphics.LEFT | Graphics.TOP, GameCanvas.largeBoldFont, -2);
  }

  /** drawLabel draws what drawString draws dy lower from the top left, and draws something. */
  private static void assertSameDrawing(int anchor, Font font, int dy) {
    int[][] pixels = new int[2][3600];
    for (int i = 0; i < 2; i++) {
      Image image = Image.createImage(60, 60);
      Graphics g = image.getGraphics();
      g.setFont(font);
      if (i == 0) {
        GameCanvas.drawLabel(g, "8", 20, 30, anchor);
      } else {
        g.drawString("8", 20, 30 + dy, Graphics.LEFT | Graphics.TOP);
      }
      image.getRGB(pixels[i], 0, 60, 0, 0, 60, 60);
    }
    assertArrayEquals(pixels[1], pixels[0]);
    // ORing the complement of every pixel is non-zero only if some pixel is not white, so two
    // blank images cannot pass.
    int inked = 0;
    for (int i = 0; i < 3600; i++) {
      inked |= ~pixels[0][i] & 0xffffff;
    }
    assertNotEquals(0, inked);
  }
}
