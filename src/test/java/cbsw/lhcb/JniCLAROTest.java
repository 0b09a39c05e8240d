/*
 * Checks the 16-byte register images that a JniCLARO keeps for each chip. Images load from a
 * binary file and are kept unchanged when the file is missing. A threshold change touches only one
 * channel's bits. The test also checks the all-off state and the state built from the anode map
 * and a preference set.
 */
package cbsw.lhcb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JniCLAROTest {

  @Test
  void fileImageComesBackAndThresholdTouchesOnlyItsChannel(@TempDir File dir) throws Exception {
    byte[] file = new byte[512];
    // Each byte is i*7+1 cut to eight bits, so the bytes vary and a slice copied from the wrong
    // place would not match.
    for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7 + 1);
    File f = new File(dir, "claro.spi");
    Files.write(f.toPath(), file);

    JniCLARO claro = new JniCLARO();
    // With argument 1, chip 3 reads back file bytes 304 to 319, which is 256 plus 3 times 16.
    claro.setStateFromFile(f.getPath(), 1);
    byte[] image = new byte[16];
    claro.getRegisterArray(3, image, 16, 0);
    assertArrayEquals(Arrays.copyOfRange(file, 256 + 48, 256 + 64), image);
    // a missing file leaves the images as they were
    assertFalse(claro.setStateFromFile(new File(dir, "missing.spi").getPath(), 1));
    claro.getRegisterArray(3, image, 16, 0);
    assertArrayEquals(Arrays.copyOfRange(file, 256 + 48, 256 + 64), image);

    // channel 2 threshold: bits 24-29, that is byte 3 bits 0-5
    claro.set_threshold(2, 0x2A, 3);
    byte[] expected = Arrays.copyOfRange(file, 256 + 48, 256 + 64);
    // Only the low six bits of byte 3 change; its top two bits keep the value from the file.
    expected[3] = (byte) ((expected[3] & 0xC0) | 0x2A);
    claro.getRegisterArray(3, image, 16, 0);
    assertArrayEquals(expected, image);
  }

  @Test
  void offStateAndPreferencesGiveTheImagesTheyDescribe() {
    JniCLARO claro = new JniCLARO();
    claro.setStateOff();
    // each channel: threshold 63, hysteresis and test-pulse disable set: 0xA3F, two channels in 3 bytes
    byte[] off = {0x3F, (byte) 0xFA, (byte) 0xA3, 0x3F, (byte) 0xFA, (byte) 0xA3, 0x3F, (byte) 0xFA, (byte) 0xA3,
        0x3F, (byte) 0xFA, (byte) 0xA3, 0, 0, 0, 0};
    byte[] image = new byte[16];
    // After setStateOff, chip 15 shows the off image, and bytes 12 to 15 are zero.
    claro.getRegisterArray(15, image, 16, 0);
    assertArrayEquals(off, image);

    // PD A, anode 5 maps to DB 1, FEB 1, ASIC 2, channel 3: chip 10
    Preferences map = Preferences.userRoot().node("RICH/CLARO/PD/A/5");
    map.putInt("db", 1);
    map.putInt("feb", 1);
    map.putInt("asic", 2);
    map.putInt("channel", 3);
    // The set holds PD A values shared by its anodes in node A, and anode 5's own values in its
    // child node 5.
    Preferences set = Preferences.userNodeForPackage(JniCLAROTest.class).node("set");
    set.node("A").putInt("claro.mux", 5);
    set.node("A").putBoolean("claro.TP-enb", true);
    Preferences anode = set.node("A").node("5");
    anode.putInt("claro.threshold", 21);
    anode.putInt("claro.attenuation", 2);
    anode.putBoolean("claro.input-enable", true);
    anode.putBoolean("claro.testpulse-disable", false);
    claro.setStateFromPreferences(set, 1);

    byte[] expected = off.clone();
    expected[4] = 0x5A; // channel 3 = 21 | 2 << 6 | 1 << 8 = 0x195 from bit 36
    expected[5] = 0x19;
    expected[12] = 0x45; // mux 5, test-pulse enable
    // Chip 10 gets the channel 3 bits and byte 12 from the PD settings, and every other byte keeps
    // its off value.
    claro.getRegisterArray(10, image, 16, 0);
    assertArrayEquals(expected, image);
    // Chip 9 has no anode mapped to it, so it stays in the off state.
    claro.getRegisterArray(9, image, 16, 0);
    assertArrayEquals(off, image);
  }
}
