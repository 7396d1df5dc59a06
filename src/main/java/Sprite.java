/*
 * Loads a sprite from a ".sprite" resource and its frame images, then holds the per-instance
 * animation, position and collision state used to draw it. load reads a header (frame count, then
 * cell width and height), cuts frames from one sheet image or loads one image per frame, then
 * reads animation sequences, per-frame offset sets and optional collision boxes, in that order.
 * frameSequence maps the current frameIndex to a frame number, and painting, collision and offset
 * lookups all go through it. Text sprites have no images and draw through GameCanvas's letter font
 * instead.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
  /**
   * Indexed [image set][frame]; load creates exactly one image set.
   */
  public SpriteImage[][] frames;
  /**
   * Frame numbers for the current animation; frameIndex is a position in this array, not a frame
   * number.
   */
  public byte[] frameSequence;
  public int frameIndex;
  public int posX;
  public int posY;
  public boolean visible = true;
  public int width;
  public int height;
  /**
   * Per frame number {x, y, width, height} relative to posX/posY; null when the resource has no
   * box data.
   */
  public byte[][] collisionBoxes;
  /**
   * Indexed [animation][direction row][step].
   */
  public byte[][][] sequences;
  public int sequenceIndex = 0;
  /**
   * Indexed [set][frame number][dx, dy, anchor flags].
   */
  public byte[][][] frameOffsets;
  public String text;

  public Sprite(String resourcePrefix) throws Exception {
    load(resourcePrefix, 0);
  }

  /**
   * Parses a .sprite binary file, loading its sheets and frame metadata.
   */
  private void load(String path, int unusedPalette) throws Exception {
    int nextByte;
    InputStream stream = GameCanvasBase.openResource(new StringBuffer().append(path).append(".sprite").toString());
    // The first header byte is skipped; each read gives 0 to 255, so counts and cell sizes are
    // limited to that range.
    stream.read();
    int numFrames = stream.read();
    width = stream.read();
    height = stream.read();
    frames = new SpriteImage[1][numFrames];
    SpriteImage[][] sheets = new SpriteImage[1][numFrames];
    try {
      SpriteImage[] baked = new SpriteImage[1];
      for (int i = 0; i < 1; i++) {
        baked[i] = new SpriteImage(path, i);
      }
      // Cells are taken row by row: a 64x32 sheet with 16x16 cells gives 4 per row and 2 rows,
      // filling frames 0 to 7.
      int cellsPerRow = baked[0].width / width;
      int cellsPerCol = baked[0].height / height;
      int frameIdx = 0;
      for (int row = 0; row < cellsPerCol; row++) {
        for (int col = 0; col < cellsPerRow; col++) {
          for (int p = 0; p < 1; p++) {
            sheets[p][frameIdx] = new SpriteImage(baked[p], col, row, width, height);
          }
          frameIdx++;
        }
      }
    } catch (Exception ex) {
      // The fallback loads images named path_0, path_1 and so on, one per frame, replacing any
      // cells the sheet cut already stored.
      try {
        for (int i = 0; i < numFrames; i++) {
          for (int p = 0; p < 1; p++) {
            sheets[p][i] = new SpriteImage(new StringBuffer().append(path).append("_").append(i).toString(), p);
          }
        }
      } catch (Exception ex2) {
        // Unless the sheet already filled every frame, the missing frame image is the error.
        if (sheets[0][numFrames - 1] == null) {
          throw ex2;
        }
      }
    }
    // Each frame record is two bytes, a sheet cell and a value passed with it to SpriteImage, so
    // several frames can reuse one cell.
    for (int i = 0; i < numFrames; i++) {
      int sheetIdx = stream.read();
      int palIdx = stream.read();
      for (int p = 0; p < 1; p++) {
        frames[p][i] = new SpriteImage(sheets[p][sheetIdx], palIdx);
      }
    }
    stream.read();
    int animCount = stream.read();
    if (animCount > 0) {
      sequences = new byte[animCount][][];
      for (int a = 0; a < animCount; a++) {
        int dirCount = stream.read();
        int frameCount = stream.read();
        int firstDimension = 1;
        // A direction count of 0 gives 1 row, 1 gives 8 rows (the layout setRotation looks for),
        // and any other count gives that many rows.
        if (dirCount == 1) {
          firstDimension = 8;
        } else if (dirCount != 0) {
          firstDimension = dirCount;
        }
        sequences[a] = new byte[firstDimension][frameCount];
        for (int d = 0; d < firstDimension; d++) {
          for (int f = 0; f < frameCount; f++) {
            sequences[a][d][f] = (byte) stream.read();
          }
        }
      }
    }
    int offsetSets = stream.read();
    if (offsetSets > 0) {
      frameOffsets = new byte[offsetSets][numFrames][3];
      for (int di = 0; di < offsetSets; di++) {
        for (int fi = 0; fi < numFrames; fi++) {
          frameOffsets[di][fi][0] = (byte) stream.read();
          frameOffsets[di][fi][1] = (byte) stream.read();
          frameOffsets[di][fi][2] = (byte) stream.read();
        }
      }
    }
    byte[][] flatBoxes = null;
    // Collision data is optional: end of stream leaves collisionBoxes null. The byte read here to
    // test for it is the first box value, so it is stored before reading continues.
    nextByte = stream.read();
    if (nextByte != -1) {
      flatBoxes = new byte[numFrames][4];
      for (int bi = 0; bi < numFrames; bi++) {
        for (int j = 0; j < 4; j++) {
          if (nextByte != -1) {
            flatBoxes[bi][j] = (byte) nextByte;
            nextByte = -1;
          } else {
            flatBoxes[bi][j] = (byte) stream.read();
          }
        }
      }
    }
    collisionBoxes = flatBoxes;
    stream.close();
    // Without animation data a single sequence 0, 1, ..., numFrames-1 is built, so frameIndex then
    // equals the frame number.
    if (sequences != null) {
      frameSequence = sequences[0][0];
    } else {
      sequences = new byte[1][1][];
      frameSequence = new byte[numFrames];
      for (byte i = 0; i < numFrames; i++) {
        frameSequence[i] = i;
      }
      sequences[0][0] = frameSequence;
    }
  }

  /**
   * Creates a sprite sharing the data arrays and drawing state of other.
   */
  public Sprite(Sprite other) {
    // The arrays are shared, so editing their contents affects both sprites; text and
    // sequenceIndex are not copied, so the copy draws images and starts at sequence 0.
    frames = other.frames;
    frameSequence = other.frameSequence;
    collisionBoxes = other.collisionBoxes;
    frameIndex = other.frameIndex;
    posX = other.posX;
    posY = other.posY;
    visible = other.visible;
    width = other.width;
    height = other.height;
    sequences = other.sequences;
    frameOffsets = other.frameOffsets;
  }

  /**
   * Creates a sprite with given dimensions, used for text-only sprites.
   */
  public Sprite(int width, int height) {
    // frames and sequences stay null here; createTextSprite fills the sequence fields a text
    // sprite needs.
    this.width = width;
    this.height = height;
  }

  /**
   * Returns [dx,dy] placing host relative to this sprite using the offset set with anchor alignment applied.
   * Without a usable offset set, host is centred on this sprite.
   */
  public final byte[] getDrawOffset(int offsetSet, Sprite host) {
    byte[] result = new byte[2];
    // Example: offset (10, 20) with BOTTOM and HCENTER flags and an 8x6 host gives (6, 14);
    // results are cut to byte range.
    if (offsetSet != -1 && frameOffsets != null && offsetSet < frameOffsets.length) {
      byte frame = frameSequence[frameIndex];
      result[0] = frameOffsets[offsetSet][frame][0];
      result[1] = frameOffsets[offsetSet][frame][1];
      byte anchor = frameOffsets[offsetSet][frame][2];
      if ((anchor & Graphics.BOTTOM) != 0) {
        result[1] = (byte) (result[1] - host.height);
      } else if ((anchor & Graphics.VCENTER) != 0) {
        result[1] = (byte) (result[1] - host.height / 2);
      }
      if ((anchor & Graphics.RIGHT) != 0) {
        result[0] = (byte) (result[0] - host.width);
      } else if ((anchor & Graphics.HCENTER) != 0) {
        result[0] = (byte) (result[0] - host.width / 2);
      }
      return result;
    }
    // Example: a 32x32 sprite and a 16x8 host give (8, 12).
    result[0] = (byte) ((width - host.width) / 2);
    result[1] = (byte) ((height - host.height) / 2);
    return result;
  }

  /**
   * Returns true if this sprite's bounding box overlaps with other, optionally ignoring custom collision boxes.
   */
  public final boolean collidesWith(Sprite other, boolean ignoreBoxes) {
    int selfLeft;
    int selfTop;
    int selfRight;
    int selfBottom;
    int otherLeft;
    int otherTop;
    int otherRight;
    int otherBottom;
    if (ignoreBoxes || collisionBoxes == null) {
      selfLeft = posX;
      selfTop = posY;
      selfRight = posX + width;
      selfBottom = posY + height;
    } else {
      // Boxes are looked up by the current frame number, not by frameIndex.
      byte frame = frameSequence[frameIndex];
      selfLeft = posX + collisionBoxes[frame][0];
      selfTop = posY + collisionBoxes[frame][1];
      selfRight = selfLeft + collisionBoxes[frame][2];
      selfBottom = selfTop + collisionBoxes[frame][3];
    }
    if (ignoreBoxes || other.collisionBoxes == null) {
      otherLeft = other.posX;
      otherTop = other.posY;
      otherRight = other.posX + other.width;
      otherBottom = other.posY + other.height;
    } else {
      byte otherFrame = other.frameSequence[other.frameIndex];
      otherLeft = other.posX + other.collisionBoxes[otherFrame][0];
      otherTop = other.posY + other.collisionBoxes[otherFrame][1];
      otherRight = otherLeft + other.collisionBoxes[otherFrame][2];
      otherBottom = otherTop + other.collisionBoxes[otherFrame][3];
    }
    // Edges are half-open, so boxes that only touch (selfBottom equal to otherTop) do not collide.
    if (selfTop >= otherBottom || selfBottom <= otherTop || selfLeft >= otherRight || selfRight <= otherLeft) {
      return false;
    }
    return true;
  }

  public final int getFrameCount() {
    return frameSequence.length;
  }

  public final void setFrame(int index) {
    // An index at or beyond the sequence length leaves the current frame unchanged.
    if (index < frameSequence.length) {
      frameIndex = (byte) index;
    }
  }

  public final void setPosition(int centerX, int centerY) {
    // Converts a centre point into the top-left corner kept in posX/posY; width 15 gives posX =
    // centerX - 7.
    posX = centerX - (width >> 1);
    posY = centerY - (height >> 1);
  }

  public final void nextFrame() {
    frameIndex++;
    if (frameIndex >= frameSequence.length) {
      frameIndex = 0;
    }
  }

  public final void setFrameSequence(byte[] sequence) {
    frameSequence = sequence;
    frameIndex = 0;
  }

  public final void setSequence(int seqIndex) {
    if (sequences != null && seqIndex < sequences.length) {
      // Takes direction row 0 of the chosen animation and restarts at its first step.
      setFrameSequence(sequences[seqIndex][0]);
      sequenceIndex = seqIndex;
    }
  }

  /**
   * Selects a sub-sequence from the current sequence based on angle (0-360), if 8-direction rotation data exists.
   */
  public final void setRotation(int angle) {
    // Example with 8 rows: step is 45, angle 100 gives (100 + 22) / 45 = 2, and angle 350 gives
    // 372 / 45 = 8, wrapping to 0, so angles round to the nearest direction. With fewer than 8
    // rows the sequence is left as it is.
    int subSequenceCount = sequences[sequenceIndex].length;
    if (frameIndex != -1 && subSequenceCount >= 8) {
      int step = 360 / subSequenceCount;
      int index = (angle + step / 2) / step % subSequenceCount;
      frameSequence = sequences[sequenceIndex][index];
    }
  }

  public final void paintFrame(Graphics g, int imageIndex, int seqFrame, int anchorX, int anchorY, int anchor) {
    if (!visible) {
      return;
    }
    int drawX = posX + anchorX;
    int drawY = posY + anchorY;
    // Text sprites ignore imageIndex and seqFrame and apply the anchor through drawAlignedText.
    if (text != null) {
      GameCanvas.drawAlignedText(g, text, drawX, drawY, anchor);
    } else {
      // seqFrame is a frame number; an image index past the loaded sets falls back to set 0.
      if (imageIndex > frames.length - 1) {
        frames[0][seqFrame].paint(g, drawX, drawY, anchor);
      } else {
        frames[imageIndex][seqFrame].paint(g, drawX, drawY, anchor);
      }
    }
  }

  public final void paintAt(Graphics g, int imageIndex, int offsetX, int offsetY, int anchor) {
    paintFrame(g, imageIndex, frameSequence[frameIndex], offsetX, offsetY, anchor);
  }

  public final void paintTopLeft(Graphics g, int offsetX, int offsetY) {
    paintFrame(g, 0, frameSequence[frameIndex], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Creates a minimal text sprite (no image data, just dimensions and text label).
   */
  public static final Sprite createTextSprite(String label) {
    int textWidth = GameCanvas.textWidth(label);
    int fontHeight = GameCanvas.letterHeight();
    Sprite sprite = new Sprite(textWidth, fontHeight);
    sprite.text = label;
    // A one-step sequence holding frame 0 keeps the frameSequence[frameIndex] lookup in paintAt
    // and paintTopLeft valid.
    sprite.sequences = new byte[1][1][1];
    sprite.frameSequence = sprite.sequences[0][0];
    return sprite;
  }
}
