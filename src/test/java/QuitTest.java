import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void rightSoftKeyEndsTheLoopAndDestroysTheMidlet() throws Exception {
    GameCanvas canvas = Emulator.start();
    canvas.keyPressed(-7);
    // The host goes back to its launcher once the MIDlet is destroyed.
    assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletContext().isLauncher()));
    assertNull(Sound.playing);
    // No loop is left to take a fire press.
    canvas.keyPressed(Canvas.KEY_NUM5);
    Thread.sleep(300);
    assertTrue(canvas.consumePressed(16));
  }
}
