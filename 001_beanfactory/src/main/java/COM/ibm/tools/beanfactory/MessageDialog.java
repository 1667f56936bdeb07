package COM.ibm.tools.beanfactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageDialog extends Dialog implements ActionListener {

	Frame frame;
	Button okButton;
	MessagePanel messagePanel;

	/**
	 * Application entry point.
	 * 
	 * @param args java.lang.String[]
	 */
	public static void main(String[] args) {

		Frame f = new Frame("Standalone Application");
		f.setBounds(200, 200, 400, 500);
		f.setVisible(true);
		MessageDialog d = new MessageDialog(f, "", "", "info.gif");
		d.setTitle("MessageDialog");
		d.setMessage("THIS IS A MESSAGE,OK? \nlsjflskdflksjflsdlfjlsdjflkjsdsldkfjlksdjflsjdlfjlsdldfjklsdjf");
		d.setVisible(true);
	}
	/**
	 * Creates a non-modal message dialog.
	 * 
	 * @param parent java.awt.Frame
	 * @param title java.lang.String
	 * @param message java.lang.String
	 * @param imageFile
	 */
	public MessageDialog(Frame parent, String title, String message, String imageFile) {
		super(parent, title, false);
		setBackground(Color.lightGray);
		setLayout(new BorderLayout(0, 0));
		new WindowCloser(this);
		
		frame = parent;
		messagePanel = new MessagePanel(message, imageFile);		// may get null image

		ResourceBundle d = ResourceBundle.getBundle("COM.ibm.desktop.Resources",
				Locale.getDefault());
		okButton = new Button(d.getString("OK"));
		okButton.addActionListener(this);
		/* put Button in FlowLayout panel.  otherwise it looks odd */
		Panel buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 10));
		buttonPanel.add(okButton);

		add(messagePanel, BorderLayout.NORTH);
		add(new Separator(), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	/**
	 * makes 2 lines, 1 for light, 1 for dark - gives it a norticable "loweredged" effect
	 */
	class Separator extends Canvas {

		public void paint(Graphics g) {
			g.setColor(this.getBackground());
			g.draw3DRect(0, 0, this.getSize().width - 2, 1, false);
		}
	}
	/**
	 * Centers the dialog over its frame before showing it.
	 */
	public synchronized void setVisible(boolean visible) {

		if (visible) {
			/* before we display, resize and center the dialog */
			pack();
			setLocation(
				frame.getLocation().x
					+ (frame.getSize().width - this.getSize().width) / 2,
				frame.getLocation().y
					+ (frame.getSize().height - this.getSize().height) / 2);
			setResizable(false);
			requestFocus();
		}
		super.setVisible(visible);
	}
	/**
	 * set the message text
	 * 
	 * @param message java.lang.String
	 */
	public void setMessage(String message) {
		
		/* MessageDialog is layout in BorderLayout, so this container needs to sit tidy in NORTH bounds */
		messagePanel.setMessage(message);
	}
	/**
	 * @see java.awt.Component#getMinimumSize
	 */
	public Dimension getMinimumSize() {
		return new Dimension (200, 100);
	}
	/**
	 * Closes the dialog when OK is pressed.
	 * 
	 * @param e java.awt.event.ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == okButton) {
			dispose();
		}
	}
}
