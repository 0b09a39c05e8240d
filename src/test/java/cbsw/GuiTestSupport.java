package cbsw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Finds and drives the components of the windows the programs build. */
public class GuiTestSupport {

  /** Waits until the condition holds, at most ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  public static void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The showing frame with this title, waited for. */
  public static JFrame frame(String title) {
    JFrame[] found = new JFrame[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) found[0] = (JFrame) w;
      return found[0] != null;
    });
    return found[0];
  }

  /** First component of the type, depth first, that matches; null if none. */
  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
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
