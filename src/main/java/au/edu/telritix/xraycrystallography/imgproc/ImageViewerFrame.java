/*
 * Lists the files of a chosen directory and shows a picked file as an icon in a scrolling picture
 * pane. The constructor runs initialize, which sets up a directories-only file chooser and the
 * list model, fills the model from the chooser's starting directory, and then builds the component
 * tree through lazy getters. All buttons report to actionPerformed, which branches on the action
 * command string. A mouse click, key releases and the arrow buttons move the list's highlight and
 * iSelectedFileIndex, and Load shows the highlighted entry.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * This ImageViewerFrame is a simple version of a GIF, Jpeg viewer
 *
 */
public class ImageViewerFrame extends JFrame implements ActionListener,
		ListDataListener, MouseListener, KeyListener {

	/**
	 * Log4j logger
	 */
	static Logger logger = Logger.getRootLogger();


	private JPanel jContentPane = null;
	private JTextField tfStatus = null;
	private JButton btnLeft = null;
	private JButton btnRight = null;
	private JPanel pnlCntrlButtons = null;
	private JPanel pnlBottom = null;
	private JScrollPane spPicture1 = null;
	private JButton btnExit = null;
	private JPanel pnlScrollPane = null;
	private JLabel lblStatus = null;
	private JButton btnDir = null;
	private JButton btnLoad = null;
	private JFileChooser fc = null;
	private JList lstFiles = null;
	/**
	 * The highlighted list entry, taken by a mouse click and by Load; null while nothing is
	 * picked.
	 */
	private File fSelectedFile = null;
	/**
	 * Position of the current list entry, -1 when nothing has been picked; the arrow buttons step
	 * it and move the highlight, and mouse or key events copy it back from the list.
	 */
	private int iSelectedFileIndex = -1;
	/**
	 * Raw listing from the last directory approved in the dialog; it may be null when that
	 * directory can't be listed.
	 */
	private File[] fListOfFiles = null;
	/**
	 * Created in initialize before the components are built, because getLstFiles wraps this model.
	 */
	private DefaultListModel dmFileList = null;
	private JScrollPane spListFiles = null;
	private JPanel pnlStatus = null;
	private JPanel pnlFiles = null;
	private JTextField tfCurrentDirectory = null;

	/**
	 * This method initializes tfStatus
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfStatus() {
		if (tfStatus == null) {
			tfStatus = new JTextField();
			tfStatus.setText("Ready...");
			tfStatus.setBackground(Color.white);
			tfStatus.setName("Status");
			tfStatus.setPreferredSize(new Dimension(549, 20));
			tfStatus.setEditable(false);

		}
		return tfStatus;
	}

	/**
	 * This method initializes btnLeft
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnLeft() {
		if (btnLeft == null) {
			btnLeft = new JButton();
			btnLeft.setText("<");
			btnLeft.setPreferredSize(new Dimension(41, 20));
			btnLeft.setActionCommand("backArrow");
			btnLeft.addActionListener(this);
		}
		return btnLeft;
	}

	/**
	 * This method initializes btnRight
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnRight() {
		if (btnRight == null) {
			btnRight = new JButton();
			btnRight.setText(">");
			btnRight.setPreferredSize(new Dimension(41, 20));
			btnRight.setActionCommand("forwardArrow");
			btnRight.addActionListener(this);
		}
		return btnRight;
	}

	/**
	 * This method initializes pnlCntrlButtons
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlCntrlButtons() {
		if (pnlCntrlButtons == null) {
			pnlCntrlButtons = new JPanel();
			pnlCntrlButtons.add(getBtnLoad(), null);
			pnlCntrlButtons.add(getBtnLeft(), null);
			pnlCntrlButtons.add(getBtnRight(), null);
		}
		return pnlCntrlButtons;
	}

	/**
	 * This method initializes pnlBottom
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlBottom() {
		if (pnlBottom == null) {
			pnlBottom = new JPanel();
			pnlBottom.setLayout(new BoxLayout(pnlBottom,
					BoxLayout.Y_AXIS));
			pnlBottom.add(getPnlStatus(), null);
			pnlBottom.add(getPnlFiles(), null);
		}
		return pnlBottom;
	}

	/**
	 * This method initializes spPicture1
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getSpPicture1() {
		if (spPicture1 == null) {

			spPicture1 = new JScrollPane();
			spPicture1.setViewportBorder(BorderFactory.createLineBorder(
					Color.red, 1));
			spPicture1.setName("pict");
			spPicture1.setBorder(new SoftBevelBorder(
					SoftBevelBorder.LOWERED));

			spPicture1
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			spPicture1
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			// spPicture1 is already assigned at this point, so paintImage can reach its
			// viewport; the file name is resolved against the working directory.
			paintImage("main.gif");

		}

		return spPicture1;
	}

	/**
	 * This method initializes btnExit
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnExit() {
		if (btnExit == null) {
			btnExit = new JButton();
			btnExit.setText("EXIT");
			btnExit.setPreferredSize(new Dimension(59, 20));
			btnExit.setActionCommand("exit");
			btnExit.addActionListener(this);
		}
		return btnExit;
	}

	/**
	 * This method initializes pnlScrollPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlScrollPane() {
		if (pnlScrollPane == null) {
			pnlScrollPane = new JPanel();
			pnlScrollPane.setLayout(new BorderLayout());
			// The file list sits at the left edge and the picture pane takes the remaining space
			// in the centre.
			pnlScrollPane.add(getSpListFiles(), BorderLayout.WEST);
			pnlScrollPane.add(getSpPicture1(), BorderLayout.CENTER);
		}
		return pnlScrollPane;
	}

	/**
	 * This method initializes lblStatus
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getLblStatus() {
		if (lblStatus == null) {
			lblStatus = new JLabel();
			lblStatus.setText("Status:");
		}
		return lblStatus;
	}

	/**
	 * This method initializes btnDir
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnDir() {
		if (btnDir == null) {
			btnDir = new JButton();
			btnDir.setText("Select Directory");
			btnDir.setPreferredSize(new Dimension(125, 20));
			btnDir.setActionCommand("chDir");
			btnDir.addActionListener(this);
		}
		return btnDir;
	}

	/**
	 * This method initializes btnLoad
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBtnLoad() {
		if (btnLoad == null) {
			btnLoad = new JButton();
			btnLoad.setActionCommand("loadFile");
			btnLoad.setPreferredSize(new Dimension(62, 20));
			btnLoad.setText("Load");
			btnLoad.addActionListener(this);
		}
		return btnLoad;
	}

	/**
	 * This method initializes lstFiles
	 *
	 * @return javax.swing.JList
	 */
	private JList getLstFiles() {
		// Not lazy: every call makes a fresh JList over dmFileList, registers this frame for its
		// mouse and key events, and overwrites lstFiles.
		lstFiles = new JList(dmFileList);
		lstFiles.setName("File List");
		lstFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstFiles.addMouseListener(this);
		lstFiles.addKeyListener(this);
		return lstFiles;
	}

	/**
	 * This method initializes spListFiles
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getSpListFiles() {
		if (spListFiles == null) {
			spListFiles = new JScrollPane();
			spListFiles.setViewportView(getLstFiles());
		}
		return spListFiles;
	}

	/**
	 * This method initializes pnlStatus
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlStatus() {
		if (pnlStatus == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			pnlStatus = new JPanel();
			pnlStatus.setLayout(flowLayout);
			pnlStatus.add(getLblStatus(), null);
			pnlStatus.add(getTfStatus(), null);
			pnlStatus.add(getBtnExit(), null);
		}
		return pnlStatus;
	}

	/**
	 * This method initializes pnlFiles
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlFiles() {
		if (pnlFiles == null) {
			FlowLayout filesLayout = new FlowLayout();
			filesLayout.setAlignment(java.awt.FlowLayout.LEFT);
			pnlFiles = new JPanel();
			pnlFiles.setLayout(filesLayout);
			pnlFiles.add(getBtnDir(), null);
			pnlFiles.add(getTfCurrentDirectory(), null);
			pnlFiles.add(getPnlCntrlButtons(), null);

		}
		return pnlFiles;
	}

	/**
	 * This method initializes tfCurrentDirectory
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfCurrentDirectory() {
		if (tfCurrentDirectory == null) {
			tfCurrentDirectory = new JTextField();
			tfCurrentDirectory.setBackground(Color.white);
			tfCurrentDirectory.setPreferredSize(new Dimension(349, 20));
			tfCurrentDirectory.setText("<Select Directory>");
			tfCurrentDirectory.setEditable(false);
			tfCurrentDirectory.setName("Status");
		}
		return tfCurrentDirectory;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		ImageViewerFrame ivf = new ImageViewerFrame();
		ivf.setVisible(true);
	}

	public ImageViewerFrame() {
   	 	initialize();
	}


	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
		// The chooser accepts directories only, and its starting directory also seeds the first
		// listing below.
		fc = new JFileChooser();
		fc.setApproveButtonText("Set Directory");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		dmFileList = new DefaultListModel();
		dmFileList.addListDataListener(this);

		// No filter is applied, so subdirectories and non-image files appear in the list too; a
		// null listing leaves the model empty.
		File[] fList = fc.getCurrentDirectory().listFiles();
		replaceList(fList);

		this.setSize(749, 417);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setPreferredSize(new Dimension(93, 97));
		// The content pane must be built after the model exists, because getLstFiles wraps
		// dmFileList, which would otherwise still be null.
		this.setContentPane(getJContentPane());
		this.setTitle("BIS ImageViewerFrame");
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setPreferredSize(new Dimension(11, 33));
			// The status row and directory controls sit at the top, and the list and picture fill
			// the rest.
			jContentPane.add(getPnlBottom(), BorderLayout.NORTH);
			jContentPane.add(getPnlScrollPane(), BorderLayout.CENTER);

		}
		return jContentPane;
	}

	/**
	 * Reads the whole file with ImageIO when constructed, so an unreadable file fails there with
	 * IOException; paint draws the image unscaled at the top-left corner, and draws nothing if
	 * ImageIO returned null, as it does when no reader is registered for the format.
	 */
	public class ImageDisplayPanel extends JPanel {
		private Image img;
		private String path;

		ImageDisplayPanel(String path) throws IOException {
			this.path = path;
			this.img = ImageIO.read(new File(path));
		}

		public void paint(Graphics g) {
			if (img != null) {
				g.drawImage(img, 0, 0, this);
			}
		}
	}

	/**
	 * Clears the model before adding, so each call shows exactly one directory's files; the
	 * cleared list has no highlight, so iSelectedFileIndex goes back to -1.
	 */
	private void replaceList(File[] fList) {
		if (dmFileList != null) {
			dmFileList.clear();
		}
		iSelectedFileIndex = -1;
		addNewFileList(fList);
	}

	private void addNewFileList(File[] fList) {
		// listFiles() yields null for unreadable directories
		if (fList == null) {
			return;
		}

		for (int ii = 0; ii < fList.length; ii++) {
			// Each addElement fires intervalAdded, which this frame ignores.
			dmFileList.addElement(fList[ii]);
		}
	}

	public void actionPerformed(ActionEvent ae) {

		if (ae.getActionCommand().equals("exit")) {
			// Ends the whole JVM with status 1.
			System.exit(1);

		} else {
			if (ae.getActionCommand().equals("backArrow")) {
				tfStatus.setText("back");
				// Stops at the first entry; with nothing picked (-1) the index stays -1.
				if (iSelectedFileIndex > 0) {
					--iSelectedFileIndex;
				}
				// The list highlight and the index move; Load shows the highlighted entry.
				lstFiles.setSelectedIndex(iSelectedFileIndex);

			} else {
				if (ae.getActionCommand().equals("forwardArrow")) {
					tfStatus.setText("forward");
					// Stops at the last entry: with 5 files an index of 4 stays 4, while -1
					// advances to 0; with an empty list the bound is -1, so nothing moves.
					if (iSelectedFileIndex < (dmFileList.getSize() - 1)) {
						++iSelectedFileIndex;
					}
					lstFiles.setSelectedIndex(iSelectedFileIndex);

				} else {

					if (ae.getActionCommand().equals("chDir")) {

						int returnVal = fc.showOpenDialog(this);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = fc.getSelectedFile();

							// listFiles may return null, which replaceList turns into an empty
							// list.
							fListOfFiles = file.listFiles();

							// update list of files in current dir
							replaceList(fListOfFiles);
							// Storing the folder makes the next dialog open there.
							fc.setCurrentDirectory(file);
							tfCurrentDirectory.setText(file.getPath());

						} else {
							tfStatus.setText("Open command cancelled by user.");
						}

					} else {

						if (ae.getActionCommand().equals("loadFile")) {

							// The highlighted entry, however it was picked (click, keys or arrows).
							fSelectedFile = (File) lstFiles.getSelectedValue();
							if (fSelectedFile == null) {
								tfStatus.setText("Please select image from List	");

							} else {
								String sImageName = fSelectedFile.getPath();
								tfStatus.setText("Image loading....");
								// Both status updates and the paint run within this one event, so
								// the field ends on the final message.
								paintImage(sImageName);
								tfStatus.setText("Image Displayed: " + sImageName);
							}
						}

					}
				}
			}
		}
	}

	public void intervalAdded(ListDataEvent lde) {
	}

	public void intervalRemoved(ListDataEvent lde) {
	}

	public void contentsChanged(ListDataEvent lde) {
		// DefaultListModel's clear and addElement raise the interval events instead, so
		// replaceList does not reach this repaint.
		if (lde.getType() == ListDataEvent.CONTENTS_CHANGED) {
			logger.debug("Contents in List has changed");
			repaint();
		}
	}

	public void mouseClicked(MouseEvent me) {

		if (me.getID() == MouseEvent.MOUSE_CLICKED) {
			logger.debug("Mouse Selected in JList: " + lstFiles.getSelectedIndex());

			// Reads the list's selection at click time; with no selection the value is null and
			// the index is -1.
			fSelectedFile = (File) lstFiles.getSelectedValue();
			iSelectedFileIndex = lstFiles.getSelectedIndex();
		}
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {

	}

	public void keyReleased(KeyEvent ke) {

		if (ke.getID() == KeyEvent.KEY_RELEASED) {
			logger.debug(ke.getID() + " Key Selected in JList: " + lstFiles.getSelectedIndex());

			// Keyboard moves update the index; Load reads the highlight itself.
			iSelectedFileIndex = lstFiles.getSelectedIndex();

		}
	}


	private void paintImage(String sImageName) {

		// ImageIcon loads straight from a file path; JViewport.add then replaces the previous
		// view, so each call swaps in one new label instead of stacking them.
		Icon image = new ImageIcon(sImageName);

		JLabel label = new JLabel(image);
		spPicture1.getViewport().add(label);
		spPicture1.repaint();
	}

}
