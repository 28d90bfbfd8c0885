/*
 * Swing test that opens the viewer frame with its file chooser starting in a temporary folder
 * holding two PNG files, then drives it on the event thread. The frame's components are found by
 * walking its container tree and matching type, name and text. The test checks that Load without a
 * selection asks for one. After ">" picks an entry, Load should report that file and show it at
 * its own size.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageViewerFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first walk that adds every descendant, not only direct children.
	 */
	private static List<Component> components(Container parent, List<Component> found) {
		for (Component cc : parent.getComponents()) {
			found.add(cc);
			if (cc instanceof Container) {
				components((Container) cc, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first match found depth-first; a non-null text only works for JButton or
	 * JTextField, since any other type is cast to JTextField.
	 */
	private static <T extends Component> T find(ImageViewerFrame ivf, Class<T> type, String name, String text) {
		for (Component cc : components(ivf.getContentPane(), new ArrayList<Component>())) {
			if (type.isInstance(cc) && (name == null || name.equals(cc.getName()))
					&& (text == null || text.equals(cc instanceof JButton ? ((JButton) cc).getText() : ((JTextField) cc).getText()))) {
				return type.cast(cc);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + name + " " + text);
	}

	@Test
	public void loadShowsEntryPickedWithArrow() throws Exception {
		File fDir = tmp.newFolder("pictures");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(fDir, "a.png"));
		ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", new File(fDir, "b.png"));
		// the file chooser, and so the first listing, starts in user.home; Java writes its font
		// cache under user.home when it first loads the fonts, so load them before
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String sHome = System.getProperty("user.home");
		// Swapped only while the frame is built; the finally block restores it even if
		// construction throws.
		System.setProperty("user.home", fDir.getPath());
		// One-element array so the lambda can hand the frame back out.
		ImageViewerFrame[] ivf = new ImageViewerFrame[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				ivf[0] = new ImageViewerFrame();
				ivf[0].setVisible(true);
			});
		} finally {
			System.setProperty("user.home", sHome);
		}
		// Finding it by the text "Ready..." also checks the initial status.
		JTextField tfStatus = find(ivf[0], JTextField.class, "Status", "Ready...");
		JButton btnLoad = find(ivf[0], JButton.class, null, "Load");
		JList lstFiles = find(ivf[0], JList.class, "File List", null);

		SwingUtilities.invokeAndWait(btnLoad::doClick);
		assertEquals("Please select image from List", tfStatus.getText().trim());

		SwingUtilities.invokeAndWait(find(ivf[0], JButton.class, null, ">")::doClick);
		SwingUtilities.invokeAndWait(btnLoad::doClick);
		// Reads the file ">" selected rather than assuming a.png or b.png.
		File fShown = (File) lstFiles.getSelectedValue();
		assertEquals("Image Displayed: " + fShown.getPath(), tfStatus.getText());
		BufferedImage img = ImageIO.read(fShown);
		Icon icon = ((JLabel) find(ivf[0], JScrollPane.class, "pict", null).getViewport().getView()).getIcon();
		// The two files differ in size (30 by 20 and 50 by 40), so matching the icon's size shows
		// the selected file was displayed.
		assertEquals(img.getWidth(), icon.getIconWidth());
		assertEquals(img.getHeight(), icon.getIconHeight());
		SwingUtilities.invokeAndWait(ivf[0]::dispose);
	}
}
