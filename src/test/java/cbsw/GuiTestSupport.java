package cbsw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cbsw.instrument.adept.JniAdeptDepp;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Finds and drives the components of the windows the programs build. */
public class GuiTestSupport {

  /** Waits until the condition holds, at most ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    // The deadline is ten seconds and the check repeats every 50 ms, about 200 tries; an interrupt
    // fails the test.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  public static void onEdt(Runnable r) {
    try {
      // This blocks until r has run; an exception thrown in r arrives wrapped and is rethrown as
      // an assertion failure.
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Writes a block into a group of the device, on the event thread so no poll interleaves. */
  public static void write(JniAdeptDepp device, int base, int address, byte... data) {
    onEdt(() -> {
      try {
        device.put(base, address, data);
      } catch (JniAdeptDepp.DeppException e) {
        throw new AssertionError(e);
      }
    });
  }

  /** Reads a block from a group of the device, on the event thread. */
  public static byte[] read(JniAdeptDepp device, int base, int address, int n) {
    // The buffer is created here because the lambda cannot return a value; it holds the bytes once
    // invokeAndWait returns.
    byte[] b = new byte[n];
    onEdt(() -> {
      try {
        device.getBytes(base, address, b);
      } catch (JniAdeptDepp.DeppException e) {
        throw new AssertionError(e);
      }
    });
    return b;
  }

  /** The showing frame with this title, waited for. */
  public static JFrame frame(String title) {
    // A one-element array, because the lambda cannot assign a local; if several frames match, the
    // last one listed wins.
    JFrame[] found = new JFrame[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) found[0] = (JFrame) w;
      return found[0] != null;
    });
    return found[0];
  }

  /** The showing dialog whose content holds a component of the type, waited for. */
  public static <T extends Component> T inDialog(Class<T> type) {
    Object[] found = new Object[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) found[0] = find(((JDialog) w).getContentPane(), type, x -> true);
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  /** Answers the file chooser dialog that a job opens with this file. */
  public static void chooseFile(File file) {
    JFileChooser chooser = inDialog(JFileChooser.class);
    onEdt(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  /** Fills the first text field of the option dialog that a job opens, then presses OK. */
  public static void answer(String name, String text) {
    JOptionPane pane = inDialog(JOptionPane.class);
    onEdt(() -> {
      // A null name takes the first text field in the pane.
      JTextField tf = find(pane, JTextField.class, t -> name == null || name.equals(t.getName()));
      tf.setText(text);
      button(pane, "OK").doClick();
    });
  }

  /** Clicks without waiting, for an item that opens a modal dialog. */
  public static void clickLater(AbstractButton b) {
    // doClick on an item that opens a modal dialog blocks until that dialog closes, so the click
    // is queued and the test thread stays free to answer it.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** First component of the type, depth first, that matches; null if none. */
  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
      // A menu's items sit in its popup menu, not among its components, so that popup is searched
      // separately.
      if (c instanceof JMenu) {
        T t = find(((JMenu) c).getPopupMenu(), type, match);
        if (t != null) return t;
      }
      if (c instanceof Container) {
        T t = find((Container) c, type, match);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** The button or menu item with this text under root. */
  public static AbstractButton button(Container root, String text) {
    AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
    if (b == null) throw new AssertionError("no button " + text);
    return b;
  }

  /** The item with this text in one of the bar's menus. */
  public static JMenuItem menuItem(JMenuBar bar, String text) {
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenuItem item = find(bar.getMenu(i).getPopupMenu(), JMenuItem.class, x -> text.equals(x.getText()));
      if (item != null) return item;
    }
    throw new AssertionError("no menu item " + text);
  }

  public static void click(AbstractButton b) {
    onEdt(b::doClick);
  }
}
