/*
 * Checks what start leaves: the canvas shown and running the GameScreen, 12 letter frames and six
 * sounds loaded, text 0 read from the texts file, the tune playing, and the loop having painted
 * its first frame by clearing redrawPending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheCanvasRunningTheSceneWithItsResources() throws Exception {
    GameCanvas canvas = Emulator.start();
    assertTrue(canvas.isShown());
    assertSame(GameCanvasBase.screen, canvas.scene);
    assertEquals(12, GameCanvas.letterSprites.getFrameCount());
    for (int i = 0; i < 6; i++) {
      assertNotNull(GameCanvas.sounds[i]);
    }
    assertEquals("Program", GameCanvasBase.texts[0]);
    assertSame(GameCanvas.sounds[0], Sound.playing);
    // The loop painted the first frame.
    assertTrue(Emulator.waitFor(() -> !GameCanvasBase.screen.redrawPending));
  }
}
