/*
 * Starts Cod in this JVM, works its Swing windows as a user would, and reports what they show as
 * tagged stdout lines such as HL, ERRORLIST, CLIPBOARD, SCRIPT and STATUS. main starts Cod on a
 * daemon thread, then alternates two helpers: await polls a lookup until it gives a non-null
 * value, and edt runs a step on the event dispatch thread. dialog, chooser and find locate shown
 * windows and the first matching component inside them. A wait longer than 30 seconds exits with
 * 98, and a Close that leaves the JVM running exits with 99.
 */
package com.ibm.tools.copyright;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Child-JVM driver of CodGUITest: starts Cod like a user, works the window as a user would (buttons,
 * dialogs) and prints what it shows; Close then ends the JVM through Cod's own System.exit.
 * Args: mode (run | ask | cancel), folder for the script (run) or the defs folder to choose (ask), Cod's args.
 */
public class GuiDriver {

	public static void main(String[] a) throws Exception {
		String mode = a[0];
		File file = new File(a[1]);
		String[] codArgs = Arrays.copyOfRange(a, 2, a.length);
		// Cod.main gets its own thread, so this one stays free to poll for Cod's windows and work
		// them.
		Thread cod = new Thread(() -> Cod.main(codArgs));
		cod.setDaemon(true);
		cod.start();

		// Any mode other than run first answers the -defs prompt and its file chooser; any mode
		// other than cancel then approves file there.
		if (!mode.equals("run")) {
			JDialog ask = await("dialog -defs", () -> dialog(d -> d.getTitle().equals("Required Argument Not Specified: -defs")));
			click(find(ask, AbstractButton.class, b -> "OK".equals(b.getText())));
			JFileChooser fc = await("chooser", () -> chooser());
			SwingUtilities.invokeLater(() -> {
				if (mode.equals("cancel")) {
					fc.cancelSelection();
				} else {
					fc.setSelectedFile(file);
					fc.approveSelection();
				}
			});
		}
		// Cancel mode also waits here, so if no frame follows the cancel, the run ends as TIMEOUT
		// frame with exit 98.
		JFrame frame = await("frame", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && shown(w)) return (JFrame) w;
			return null;
		});
		JTextArea status = find(frame, JTextArea.class, t -> true);
		// await reads null as "not yet", so boolean checks here and below return an empty string
		// once they are met.
		await("options logged", () -> status.getText().contains("-verbose : ") ? "" : null);

		if (mode.equals("run")) {
			System.out.println("FIX " + edt(() -> find(frame, AbstractButton.class, b -> "Fix".equals(b.getText())).isSelected()));
			click(find(frame, AbstractButton.class, b -> "Verbose".equals(b.getText())));
			AbstractButton run = find(frame, AbstractButton.class, b -> "Run".equals(b.getText()));
			// from here on, a window change made off the event dispatch thread is printed
			edt(() -> { RepaintManager.setCurrentManager(new RepaintManager() {
				@Override public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
					// Prints, for example, OFF EDT JTextArea, then still hands the request on to
					// the normal manager.
					if (!SwingUtilities.isEventDispatchThread()) System.out.println("OFF EDT " + c.getClass().getSimpleName());
					super.addDirtyRegion(c, x, y, w, h);
				}
			}); return null; });
			click(run);
			// Both conditions are read in one EDT call, so they describe the window at the same
			// moment.
			await("run done", () -> edt(() -> run.isEnabled() && status.getText().contains("Summary")) ? "" : null);
			JList<?> errors = find(frame, JList.class, l -> true);
			edt(() -> {
				// A painter of color (255,0,0) over "a\nb" prints HL 255,0,0|a\nb, with the
				// newline escaped so each highlight stays on one line. A painter of any other
				// class throws ClassCastException, which edt rethrows.
				for (Highlighter.Highlight h : status.getHighlighter().getHighlights()) {
					java.awt.Color c = ((DefaultHighlighter.DefaultHighlightPainter) h.getPainter()).getColor();
					System.out.println("HL " + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "|"
						+ status.getText(h.getStartOffset(), h.getEndOffset() - h.getStartOffset()).replace("\n", "\\n"));
				}
				for (int i = 0; i < errors.getModel().getSize(); i++) System.out.println("ERRORLIST " + errors.getModel().getElementAt(i));
				return null;
			});

			click(find(frame, AbstractButton.class, b -> "Clipboard".equals(b.getText())));
			Object clip = edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			System.out.println("CLIPBOARD " + clip.toString().replace("\n", "\\n"));

			AbstractButton script = find(frame, AbstractButton.class, b -> "Script Generation".equals(b.getText()));
			// Uses invokeLater rather than click, so this thread is not held inside doClick and
			// can poll for the template dialog.
			SwingUtilities.invokeLater(script::doClick);
			JDialog tpl = await("template", () -> dialog(d -> d.getTitle().equals("Script Line Generation Template")));
			edt(() -> { find(tpl, JTextField.class, t -> true).setText("edit \"{0}\""); return null; });
			click(find(tpl, AbstractButton.class, b -> "OK".equals(b.getText())));
			JFileChooser fc = await("save chooser", () -> chooser());
			File out = new File(file, "fix.cmd");
			SwingUtilities.invokeLater(() -> { fc.setSelectedFile(out); fc.approveSelection(); });
			// The file is taken only once it contains Processed, so a file still being written is
			// polled again.
			String text = await("script", () -> out.exists() && new String(Files.readAllBytes(out.toPath())).contains("Processed")
				? new String(Files.readAllBytes(out.toPath())) : null);
			// Carriage returns are removed first, so CRLF and LF line ends print the same.
			System.out.println("SCRIPT " + text.replace("\r", "").replace("\n", "\\n"));
		}
		System.out.println("STATUS " + edt(status::getText).replace("\n", "\\n"));
		System.out.flush();
		SwingUtilities.invokeLater(find(frame, AbstractButton.class, b -> "Close".equals(b.getText()))::doClick);
		// If Close left the JVM running, this 30-second sleep ends in CLOSE DID NOT EXIT and exit
		// code 99.
		Thread.sleep(30000);
		System.out.println("CLOSE DID NOT EXIT");
		System.exit(99);
	}

	/**
	 * Returns the first shown JDialog, in Window.getWindows order, that passes p, or null so that
	 * await polls again.
	 */
	static JDialog dialog(Predicate<JDialog> p) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && shown(w) && p.test((JDialog) w)) return (JDialog) w;
		return null;
	}

	/**
	 * A window is listed, and isShowing() is still true (Component's default), while its constructor
	 * runs on Cod's thread, before its title and contents exist; only setVisible also gives it a peer.
	 */
	static boolean shown(Window w) {
		return w.isShowing() && w.isDisplayable();
	}

	/**
	 * Finds the first shown dialog that holds a JFileChooser and returns that chooser, or null
	 * while no such dialog is up.
	 */
	static JFileChooser chooser() {
		JDialog d = dialog(x -> find(x, JFileChooser.class, c -> true) != null);
		return d == null ? null : find(d, JFileChooser.class, c -> true);
	}

	/**
	 * Searches depth-first in pre-order: each child is tested before its own children, and the
	 * first match wins; returns null if none matches.
	 */
	@SuppressWarnings("unchecked")
	static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test((T) k)) return (T) k;
			if (k instanceof Container) {
				T t = find((Container) k, type, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void click(AbstractButton b) throws Exception {
		edt(() -> { b.doClick(); return null; });
	}

	/**
	 * Runs c on the event dispatch thread and waits for it; any Exception thrown there is carried
	 * back and rethrown on the calling thread.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try { r.set(c.call()); } catch (Exception x) { e.set(x); }
		});
		if (e.get() != null) throw e.get();
		return r.get();
	}

	/**
	 * Polls c every 100 ms for up to 30 seconds; an exception from c is not caught and ends the
	 * wait at once.
	 */
	static <T> T await(String what, Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T t = c.call();
			if (t != null) return t;
			Thread.sleep(100);
		}
		System.out.println("TIMEOUT " + what);
		System.exit(98);
		return null;
	}
}
