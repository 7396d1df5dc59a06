// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. A vibrator is a device,
// so this only keeps the last vibration asked for, where a run can see it.
package com.nokia.mid.ui;

public final class DeviceControl {
  public static int vibraFrequency;
  public static long vibraDuration;

  public static void startVibra(int frequency, long duration) {
    vibraFrequency = frequency;
    vibraDuration = duration;
  }
}
