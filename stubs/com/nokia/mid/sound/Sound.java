// Stand-in for the Nokia UI API's Sound, which no registry serves. A speaker is a device, so this
// only keeps which sound plays and how it was asked to loop, where a run can see it.
package com.nokia.mid.sound;

public final class Sound {
  public static Sound playing;
  public int loop;

  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
    this.loop = loop;
    playing = this;
  }

  public void stop() {
    if (playing == this) {
      playing = null;
    }
  }
}
