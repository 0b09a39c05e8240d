/*
 * Starts each program by invoking its main method by reflection. It then waits, up to ten seconds
 * through frame, for a showing frame with the expected title, and checks that its content pane
 * holds at least one component.
 */
package cbsw;

import static cbsw.GuiTestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ProgramsStartTest {

  @ParameterizedTest
  @CsvSource({
    "cbsw.lhcb.JChimaera2Depp, JChimaera2Depp",
    "cbsw.lhcb.JPDMDBDepp, JPDMDBDepp",
    "cbsw.lhcb.JM25Pxx, M25PXX",
    "cbsw.lhcb.JRichEcConfigurator, JRichEcConfigurator",
    "cbsw.lhcb.JRichTBTrigger, JRichTBTrigger",
    "melranix.cosmix.JCosmixerDepp, JCosmixerDepp"
  })
  void mainWindowAppears(String mainClass, String title) throws Exception {
    // The array is cast to Object so that invoke passes it as the one String[] argument and not as
    // its varargs list.
    Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    JFrame main = frame(title);
    assertTrue(main.getContentPane().getComponentCount() > 0);
  }
}
