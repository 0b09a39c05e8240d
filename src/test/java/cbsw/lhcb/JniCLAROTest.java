package cbsw.lhcb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JniCLAROTest {

  @Test
  void fileImageComesBackAndThresholdTouchesOnlyItsChannel(@TempDir File dir) throws Exception {
    byte[] file = new byte[512];
    for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7 + 1);
    File f = new File(dir, "claro.spi");
    Files.write(f.toPath(), file);

    JniCLARO claro = new JniCLARO();
    claro.setStateFromFile(f.getPath(), 1);
    byte[] image = new byte[16];
    claro.getRegisterArray(3, image, 16, 0);
    assertArrayEquals(Arrays.copyOfRange(file, 256 + 48, 256 + 64), image);

    // channel 2 threshold: bits 24-29, that is byte 3 bits 0-5
    claro.set_threshold(2, 0x2A, 3);
    byte[] expected = Arrays.copyOfRange(file, 256 + 48, 256 + 64);
    expected[3] = (byte) ((expected[3] & 0xC0) | 0x2A);
    claro.getRegisterArray(3, image, 16, 0);
    assertArrayEquals(expected, image);
  }
}
