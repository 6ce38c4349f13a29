/*
 * Shows a project's sites as a multi-select list of names beside a SiteInfoPanel that shows the
 * selected site's details, and edits the project through a right-click popup menu. Menu actions
 * cover adding, renaming, copying and pasting as text, deleting, enabling, attenuating, reordering
 * and sorting sites, and querying a datasource. Each action resolves selected rows with
 * project.getItem(row), which works because refreshList rebuilds the list from the project's names
 * in project order, so row i is item i. Edits change `project`, set `modified` and call
 * refreshList, while saveProject and saveProjectAs clear `modified` only after a successful
 * export. Instances come from createPanel, which rejects a null project.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

public final class ProjectPanel extends BasePanel 
{
	/**
	 * Rows hold site names in project order, and the selection is read as project indices.
	 */
	final JList siteList;
	/**
	 * Filled only by refreshList, which clears it and re-adds every name.
	 */
	private DefaultListModel listModel;
	/**
	 * Some paths (addSite, paste, addSites) create an empty Project here when it is null before
	 * adding to it.
	 */
	Project project;
	/**
	 * Null or empty means the project has no file yet, so saves go through saveProjectAs, which
	 * stores the chosen name here.
	 */
	String fileName;
	/**
	 * Set by edits and cleared only when an export succeeds; saveIfModified checks it.
	 */
	boolean modified;
	/**
	 * Receives a site through the selection listener and a placeholder when the shown site is
	 * deleted.
	 */
	final SiteInfoPanel sitePanel;
	/**
	 * Called to save this tab through promptSave and runQuery, and to add another project file.
	 */
	private final MainWindow host;

	/**
	 * Builds the split layout and the popup menu. It ends by filling the list and selecting row 0,
	 * which fires the selection listener so the first site is shown at once.
	 */
	private ProjectPanel(Settings context, MainWindow host, Project project, String fileName) 
	{
		super(context);
		this.host = host;
		this.project = project;
		this.fileName = fileName;
		this.modified = false;

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.setPreferredSize(new Dimension(250, 0));
		this.listModel = new DefaultListModel<String>();
		this.siteList = new JList<String>(this.listModel);
		this.siteList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scrollPane = new JScrollPane(this.siteList);
		leftPanel.add(scrollPane, BorderLayout.CENTER);
		this.sitePanel = new SiteInfoPanel(context, this);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, this.sitePanel);
		leftPanel.setMinimumSize(new Dimension(100, 0));
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(100);
		this.setLayout(new BorderLayout());
		this.add(splitPane, BorderLayout.CENTER);
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem mi = new JMenuItem(context.translate("New"));
		// New prompts for a unique id through addSite.
		mi.addActionListener(event -> {
			addSite();
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("Rename"));
		// Rename acts only on exactly one selected row. A cancelled or empty answer does nothing,
		// and a name already used by any site, including the selected one, is rejected with an
		// error.
		mi.addActionListener(event -> {
			int[] selectedIndices = this.siteList.getSelectedIndices();
			if (selectedIndices.length != 1) {
				return;
			} else {
				String newName = AppUtils.askInput(context.translate("AskNewID"));
				if (newName != null && !newName.isEmpty()) {
					Site existing = this.project.findByName(newName);
					if (existing != null) {
						AppUtils.showMessage(this, context.translate("IDAlreadyPresent2"),
								context.translate("ERROR"));
					} else {
						Site site = this.project.getItem(selectedIndices[0]);
						site.setName(newName);
						this.modified = true;
						this.refreshList();
					}
				} else {
					return;
				}
			}
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("SaveSelected"));
		popupMenu.addSeparator();
		// Copies the selected sites into a fresh Project and exports it to a file picked by the
		// dialog, where an empty name means cancelled; this panel's file name and modified flag
		// are left alone.
		mi.addActionListener(event -> {
			int[] selectedIndices;
			if ((selectedIndices = this.siteList.getSelectedIndices()).length <= 0) {
				AppUtils.showMessage(this.host, context.translate("SelectSite"), context.translate("ERROR"));
				return;
			} else {
				String fName = FileDialogs.saveProjectFile(null, context, Cli.instance,
						context.defaultProjectFiletype.getExtension().toLowerCase());
				if (!fName.isEmpty()) {
					Project selectedProject = new Project();
					int count = selectedIndices.length;

					for (int pos = 0; pos < count; ++pos) {
						int i = selectedIndices[pos];
						selectedProject.add(this.project.getItem(i));
					}

					Project.export(context, selectedProject, fName, true);
				}
			}
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("Delete"));
		popupMenu.addSeparator();
		mi.addActionListener(event -> {
			this.deleteSelectedSites();
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("Copy"));
		popupMenu.addSeparator();
		// Copy writes one line per selected site from Site.toString, separated by newlines. With
		// nothing selected the text stays empty and the error message is shown instead.
		mi.addActionListener(event -> {
			int[] selectedIndices;
			if ((selectedIndices = this.siteList.getSelectedIndices()) != null) {
				StringBuilder clipboardText = new StringBuilder();
				int count = selectedIndices.length;

				for (int pos = 0; pos < count; ++pos) {
					int i = selectedIndices[pos];
					Site s = this.project.getItem(i);
					if (clipboardText.length() > 0) {
						clipboardText.append("\n");
					}

					clipboardText.append(s.toString());
				}

				if (clipboardText.length() > 0) {
					AppUtils.copyToClipboard(clipboardText.toString());
				} else {
					AppUtils.showMessage(this, context.translate("ErrorSelectSitesToCopy"),
							context.translate("ERROR"));
				}
			}
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("Paste"));
		mi.addActionListener(event -> {
			boolean added = false;
			try {
				// One site per line: "name;key:value|key:value;cell#cell"
				String clipBoardContent = AppUtils.getClipboardText();
				// Trailing empty strings are dropped, so text ending in a newline pastes as well.
				String[] splitLines = clipBoardContent.split("\n");
				// Grows only within one paste, so several clashing sites get distinct ids: if
				// "10000" is taken, the first clash becomes "10001" and the next skips to "10002".
				int nextFreeId = 10000;
				int lineCount = splitLines.length;

				for (int lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
					String oneLine = splitLines[lineIdx];
					// Limit -1 keeps empty trailing fields, so "A;;" gives three parts with no
					// options and no cells. A line with fewer than two semicolons throws, and that
					// ends the paste in the catch below.
					String[] lineParts = oneLine.split(";", -1);
					Site s = new Site(lineParts[0]);
					String optionsStr = lineParts[1];
					KeyValueMap optionsMap = new KeyValueMap();
					// An empty options field must give no options, because splitting it would
					// yield one empty entry with no ':' and fail below.
					String[] optionsArr = optionsStr.isEmpty() ? new String[0] : optionsStr.split("\\|");
					int optionCount = optionsArr.length;

					for (int optionIdx = 0; optionIdx < optionCount; ++optionIdx) {
						String option = optionsArr[optionIdx];
						// Limit 2 keeps later colons in the value, so "time:12:30" gives key
						// "time" and value "12:30"; an entry without ':' throws.
						String[] keyValue = option.split(":", 2);
						optionsMap.put(keyValue[0].trim(), keyValue[1].trim());
					}

					s.options = optionsMap;
					// Cells are '#'-separated and each one is rebuilt by AntennaCell.deserialize,
					// with the same empty-field guard as the options.
					String[] sectorDataArr = lineParts[2].isEmpty() ? new String[0] : lineParts[2].split("#");
					int sectorCount = sectorDataArr.length;

					for (int sectorIdx = 0; sectorIdx < sectorCount; ++sectorIdx) {
						String sectStr = sectorDataArr[sectorIdx];
						AntennaCell cell = AntennaCell.deserialize(sectStr);
						s.sectors.add(cell);
					}

					if (this.project == null) {
						this.project = new Project();
					}

					// Pasted sites whose name is already taken get the next free numeric id
					if (this.project.findByName(s.getName()) != null) {
						while (this.project.findByName("" + nextFreeId) != null) {
							++nextFreeId;
						}

						s.setName("" + nextFreeId);
					}

					this.project.add(s);
					added = true;
				}
			} catch (Exception ex) {
				// The first bad line stops the paste, and the lines after it are not read.
				AppUtils.showMessage(this, context.translate("ErrorCantPaste"), context.translate("ERROR"));
			}

			// Sites pasted before a failing line stay in the project, so they are shown too.
			if (added) {
				this.modified = true;
				this.refreshList();
			}
		});
		popupMenu.add(mi);
		popupMenu.addSeparator();
		// The Database submenu is built only when the settings report this feature as valid.
		if (context.isValidFor("yemCustomARPAFVG")) {
			JMenu databaseMenu = new JMenu(context.translate("Database"));
			mi = new JMenuItem(context.translate("SetState"));
			// Acts only for exactly one selected site and passes that site's name as the id.
			mi.addActionListener(event -> {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length == 1) {
					String id = this.project.getItem(selectedIndices[0]).getName();
					SetStatoParerePanel.open(context, id, this);
				}

			});
			databaseMenu.add(mi);
			mi = new JMenuItem(context.translate("SetProto"));
			mi.addActionListener(event -> {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length == 1) {
					String id = this.project.getItem(selectedIndices[0]).getName();
					SetProtoOutPanel.open(context, id, this);
				}

			});
			databaseMenu.add(mi);
			popupMenu.add(databaseMenu);
			popupMenu.addSeparator();
		}

		mi = new JMenuItem(context.translate("Activate"));
		mi.addActionListener(event -> {
			this.setSelectedEnabled(true);
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("Deactivate"));
		mi.addActionListener(event -> {
			this.setSelectedEnabled(false);
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("BtnAttenuatePower"));
		// Null from a cancelled prompt or non-numeric text makes parseDouble throw, which the
		// catch swallows so nothing changes. A valid number is applied to every selected site
		// through setAllGainOffset.
		mi.addActionListener(event -> {
			String val = AppUtils.askInput(context.translate("InsertAttenuationPower"));

			try {
				double attenuation = Double.parseDouble(val);
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()) == null) {
					return;
				}

				int count = selectedIndices.length;

				for (int pos = 0; pos < count; ++pos) {
					int i = selectedIndices[pos];
					Site s = this.project.getItem(i);
					s.setAllGainOffset(attenuation);
				}

				this.modified = true;
				this.refreshList();
			} catch (Exception ex) {
				// invalid input or no project: nothing to change
			}

		});
		popupMenu.add(mi);
		popupMenu.addSeparator();
		JMenu moveMenu = new JMenu(context.translate("Move"));
		mi = new JMenuItem(context.translate("MoveDesc"));
		// MoveDesc and MoveAsc sort the whole project by name, not just the selection.
		mi.addActionListener(e -> {
			this.sortSites(true);
		});
		moveMenu.add(mi);
		mi = new JMenuItem(context.translate("MoveAsc"));
		mi.addActionListener(e -> {
			this.sortSites(false);
		});
		moveMenu.add(mi);
		moveMenu.addSeparator();
		mi = new JMenuItem(context.translate("MoveFirst"));
		// Builds a permutation where order[newPos] is the old index: selected rows first in
		// ascending order, then the rest. With four sites and {2,3} selected this gives {2,3,0,1}.
		mi.addActionListener(event -> {
			if (this.project != null) {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length != 0) {
					Arrays.sort(selectedIndices);
					int[] order = new int[this.project.getItems().length];
					int pos = 0;

					int i;
					for (i = 0; i < order.length; ++i) {
						if (containsIndex(selectedIndices, i)) {
							order[pos++] = i;
						}
					}

					for (i = 0; i < order.length; ++i) {
						if (!containsIndex(selectedIndices, i)) {
							order[pos++] = i;
						}
					}

					if (isReordered(order)) {
						this.reorderSites(order);
						this.modified = true;
						this.refreshList();
					}

				}
			}
		});
		moveMenu.add(mi);
		mi = new JMenuItem(context.translate("MoveUp"));
		mi.addActionListener(event -> {
			if (this.project != null) {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length != 0) {
					// The move loops below depend on the indices being ascending.
					Arrays.sort(selectedIndices);
					int[] order = new int[this.project.getItems().length];

					for (int i = 0; i < order.length; ++i) {
						order[i] = i;
					}

					int count = selectedIndices.length;

					// Indices are ascending, so a contiguous block moves up one row as a unit. For
					// example, selecting {1,2} over A,B,C gives order {1,2,0}, which is B,C,A. Rows
					// of a block already at the top (i == pos) have nothing free above and are
					// skipped.
					for (int pos = 0; pos < count; ++pos) {
						int i = selectedIndices[pos];
						if (i > pos) {
							int swap = order[i];
							order[i] = order[i - 1];
							order[i - 1] = swap;
						}
					}

					if (isReordered(order)) {
						this.reorderSites(order);
						this.modified = true;
						this.refreshList();
					}

				}
			}
		});
		moveMenu.add(mi);
		mi = new JMenuItem(context.translate("MoveDown"));
		mi.addActionListener(event -> {
			if (this.project != null) {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length != 0) {
					Arrays.sort(selectedIndices);
					int[] order = new int[this.project.getItems().length];

					for (int i = 0; i < order.length; ++i) {
						order[i] = i;
					}

					int count = selectedIndices.length;

					// Descending, so a contiguous block moves down one row as a unit. Rows of a
					// block already at the bottom have nothing free below and are skipped.
					for (int pos = count - 1; pos >= 0; --pos) {
						int i = selectedIndices[pos];
						// The bound keeps a block packed at the bottom in place. With A,B,C and
						// {0,1} selected, pos 1 swaps rows 1 and 2, then pos 0 swaps rows 0 and 1,
						// giving {2,0,1}, which is C,A,B.
						if (i < order.length - count + pos) {
							int swap = order[i];
							order[i] = order[i + 1];
							order[i + 1] = swap;
						}
					}

					if (isReordered(order)) {
						this.reorderSites(order);
						this.modified = true;
						this.refreshList();
					}

				}
			}
		});
		moveMenu.add(mi);
		mi = new JMenuItem(context.translate("MoveLast"));
		// Mirror of MoveFirst: unselected rows keep their order, then the selected rows follow, so
		// {0,1} over four sites gives {2,3,0,1}.
		mi.addActionListener(event -> {
			if (this.project != null) {
				int[] selectedIndices;
				if ((selectedIndices = this.siteList.getSelectedIndices()).length != 0) {
					Arrays.sort(selectedIndices);
					int[] order = new int[this.project.getItems().length];
					int pos = 0;

					int i;
					for (i = 0; i < order.length; ++i) {
						if (!containsIndex(selectedIndices, i)) {
							order[pos++] = i;
						}
					}

					for (i = 0; i < order.length; ++i) {
						if (containsIndex(selectedIndices, i)) {
							order[pos++] = i;
						}
					}

					if (isReordered(order)) {
						this.reorderSites(order);
						this.modified = true;
						this.refreshList();
					}

				}
			}
		});
		moveMenu.add(mi);
		mi = new JMenuItem(context.translate("AddID"));
		mi.addActionListener(event -> {
			this.runQuery();
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("ReloadDB"));
		// Replaces each selected site with the first result of a datasource query by its name,
		// from the last selection back to the first. An empty result or a query error stops the
		// loop and shows a message, leaving the sites already replaced, and the project is still
		// marked modified.
		mi.addActionListener(event -> {
			int[] selectedIndices;
			if ((selectedIndices = this.siteList.getSelectedIndices()).length <= 0) {
				return;
			} else {
				try {
					for (int idx = selectedIndices.length - 1; idx >= 0; --idx) {
						String id = this.project.getItem(selectedIndices[idx]).getName();
						this.project.setItem(selectedIndices[idx],
								(Site) context.dsBtsRead
										.queryBySiteIds(context, id, false,
												AppUtils.parentDirectory(this.fileName))
										.get(0));
					}
				} catch (Exception ex) {
					AppUtils.showMessage(context.translate("Datasource") + ": " + context.dsBtsRead.name
							+ "\n" + ex.getMessage(), context.translate("ErrorExecutingQuery"));
				}

				this.modified = true;
				this.siteList.clearSelection();
				// The same rows are selected again before the list is rebuilt.
				this.siteList.setSelectedIndices(selectedIndices);
				this.refreshList();
			}
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("AddNext"));
		mi.addActionListener(event -> {
			this.openSiteEditor();
		});
		popupMenu.add(mi);
		mi = new JMenuItem(context.translate("AddPrjFile"));
		mi.addActionListener(event -> {
			host.addProject();
		});
		popupMenu.add(mi);
		popupMenu.addSeparator();
		popupMenu.add(moveMenu);
		// Right clicks on the list open the popup menu through PopupMenuMouseAdapter.
		this.siteList.addMouseListener(new PopupMenuMouseAdapter(popupMenu));
		// Adjusting events are skipped. setSite is called for every selected row from min to max,
		// so with several rows selected the panel ends on the last one.
		this.siteList.addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				ListSelectionModel lsm;
				if (!(lsm = this.siteList.getSelectionModel()).isSelectionEmpty()) {
					int minIndex = lsm.getMinSelectionIndex();
					int maxIndex = lsm.getMaxSelectionIndex();

					for (int i = minIndex; i <= maxIndex; ++i) {
						Site s;
						if (lsm.isSelectedIndex(i) && (s = this.project.getItem(i)) != null) {
							this.sitePanel.setSite(s);
						}
					}

				}
			}
		});
		this.siteList.setCellRenderer(new SiteCellRenderer(this));
		this.refreshList();
		// Selecting row 0 fires the listener above, so the first site is shown without a click.
		if (!this.listModel.isEmpty()) {
			this.siteList.setSelectedIndex(0);
		}

	}

	/**
	 * Rebuilds the font only when its italic bit differs from the request, so a bold font asked
	 * for italic becomes BOLD|ITALIC at the same name and size. Strikethrough is then added to or
	 * removed from that font's attribute map, and the result is built from the map.
	 */
	static Font deriveStyledFont(Font font, boolean italic, boolean strikethrough) {
		boolean isCurrentlyItalic = (font.getStyle() & Font.ITALIC) != 0;
		if (isCurrentlyItalic != italic) {
			font = italic ? new Font(font.getName(), font.getStyle() | Font.ITALIC, font.getSize()) : new Font(font.getName(), font.getStyle() & ~Font.ITALIC, font.getSize());
		}

		Map attrs = font.getAttributes();
		if (strikethrough) {
			attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		} else {
			attrs.remove(TextAttribute.STRIKETHROUGH);
		}

		return new Font(attrs);
	}

	/**
	 * Returns the raw choice. Choice 0 saves through saveProjectTab, passing true when the project has
	 * no file name yet. runQuery treats 2 as abort.
	 */
	private int promptSave() {
		int choice = AppUtils.confirmOption(this, this.context.translate("ProjectModified"),
				this.context.translate("AskSaveProject"));
		if (choice == 0) {
			if (this.fileName != null) {
				this.host.saveProjectTab(false, this);
			} else {
				this.host.saveProjectTab(true, this);
			}
		}

		return choice;
	}

	/**
	 * The prompt appears only when there are unsaved edits, and the method returns true whatever
	 * the user chose.
	 */
	public final boolean saveIfModified() {
		if (this.modified) {
			this.promptSave();
		}

		return true;
	}

	/**
	 * Marks the panel modified only when merge reports a change, but refreshes the list in every
	 * case.
	 */
	public final void mergeProject(Project prj) {
		if (this.project.merge(prj)) {
			this.modified = true;
		}

		this.refreshList();
	}

	/**
	 * Keeping list row i equal to project item i is what lets every action map selected rows
	 * straight to project.getItem.
	 */
	public final void refreshList() {
		Site[] allSites = this.project.getItems();
		this.listModel.removeAllElements();
		int count = allSites.length;

		for (int i = 0; i < count; ++i) {
			Site s = allSites[i];
			this.listModel.addElement(s.getName());
		}

	}

	/**
	 * A null project raises an Exception with a translated message, and sneakyThrow lets that
	 * checked exception leave this method without a throws clause or a wrapper.
	 */
	public static ProjectPanel createPanel(Settings context, MainWindow host, Project prj, String prjFileName) 
	{
		try {
			if (prj == null) {
				throw new Exception(context.translate("WTF3"));
			} else {
				return new ProjectPanel(context, host, prj, prjFileName);
			}
		} catch (Throwable t) {
			throw ProjectPanel.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * With selected true, returns the sites at the selected rows. With false, returns the rest in
	 * row order, stepping selPos past each selected row; with five rows and {1,3} selected it
	 * returns rows 0, 2 and 4. This relies on the selected indices being ascending.
	 */
	public final Site[] getSelectedSites(boolean selected) {
		if (this.project == null) {
			return new Site[0];
		}
		int[] selectedIndices = this.siteList.getSelectedIndices();
		Site[] sites = new Site[selected ? selectedIndices.length : this.listModel.size() - selectedIndices.length];
		if (selected) {
			for (int x = 0; x < selectedIndices.length; ++x) {
				sites[x] = this.project.getItem(selectedIndices[x]);
			}
		} else {
			// walk all rows, skipping the (ascending) selected ones
			int selPos = 0;
			int outPos = 0;
			int size = this.listModel.size();
			for (int row = 0; row < size; ++row) {
				if (selPos >= size || selPos >= selectedIndices.length || row < selectedIndices[selPos]) {
					sites[outPos++] = this.project.getItem(row);
				} else if (row == selectedIndices[selPos]) {
					++selPos;
				}
			}
		}

		return sites;
	}

	/**
	 * Wraps the same sites in a new Project, as used for exporting or processing part of the list.
	 */
	public final Project getSelectedAsProject(boolean selected) {
		return new Project(this.getSelectedSites(selected));
	}

	/**
	 * With a file name present, exports in place and returns the export's result. Otherwise it
	 * falls back to the save-as dialog, and a null project yields false.
	 */
	public final boolean saveProject() {
		if (this.fileName != null && !this.fileName.isEmpty()) {
			boolean saved;
			if (saved = this.project == null ? false : Project.export(this.context, this.project, this.fileName, false)) {
				this.modified = false;
			}

			return saved;
		} else {
			return this.saveProjectAs();
		}
	}

	/**
	 * An empty name from the dialog is treated as cancel and returns false. A successful export
	 * also makes the new name this panel's file.
	 */
	public final boolean saveProjectAs() {
		String newFileName;
		if ((newFileName = FileDialogs.saveProjectFile(null, this.context, Cli.instance, this.context.defaultProjectFiletype.getExtension().toLowerCase()))
				.isEmpty()) {
			return false;
		} else {
			boolean saved;
			if (saved = this.project == null ? false : Project.export(this.context, this.project, newFileName, true)) {
				this.modified = false;
				this.fileName = newFileName;
			}

			return saved;
		}
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.Project;
	}

	/**
	 * Applies setAllActive to each selected site, and marks the panel modified whatever the
	 * selection was.
	 */
	public final void setSelectedEnabled(boolean enabled) {
		int[] selectedIndices;
		if ((selectedIndices = this.siteList.getSelectedIndices()) == null) {
			return;
		}

		int count = selectedIndices.length;

		for (int pos = 0; pos < count; ++pos) {
			int i = selectedIndices[pos];
			Site s = this.project.getItem(i);
			s.setAllActive(enabled);
		}

		this.modified = true;
		this.refreshList();
	}

	/**
	 * Marks the panel modified before asking, so a cancelled prompt still leaves it flagged. The
	 * first prompt asks for an id and later ones say it is already taken, and a cancelled or empty
	 * answer ends the loop with nothing added.
	 */
	public final void addSite() {
		this.modified = true;
		if (this.project == null) {
			this.project = new Project();
		}

		String requestedName = null;
		int attempt = 0;

		while ((requestedName = AppUtils.askInput(
				attempt++ == 0 ? this.context.translate("DesiredID") : this.context.translate("IDAlreadyPresent")))
				!= null && !requestedName.isEmpty()) {
			if (this.project.findByName(requestedName) == null) {
				Site newSite = new Site(requestedName);
				this.project.add(newSite);
				this.refreshList();
				return;
			}
		}

	}

	/**
	 * Removes rows from the highest index down so earlier removals don't shift the ones still to
	 * go; {1,3} removes 3 and then 1. If the shown site is among them, a placeholder named "dummy"
	 * holding the sectors of all sites, gathered before that removal, is shown instead.
	 */
	public final void deleteSelectedSites() {
		int[] selectedIndices;
		if ((selectedIndices = this.siteList.getSelectedIndices()).length == 0) {
			return;
		}

		Arrays.sort(selectedIndices);

		for (int i = selectedIndices.length - 1; i >= 0; --i) {
			String siteName = this.project.getItems()[selectedIndices[i]].getName();
			if (this.sitePanel.site.getName().equals(siteName)) {
				// the shown site is being deleted: show a placeholder holding all sectors instead
				Site placeholder = new Site("dummy");
				Site[] allSites = this.project.getItems();
				int count = allSites.length;

				for (int pos = 0; pos < count; ++pos) {
					Site s;
					if ((s = allSites[pos]) != null) {
						List sectors = s.getSectors();
						for (Iterator it = sectors.iterator(); it.hasNext();) {
							placeholder.addSector((AntennaCell) it.next());
						}
					}
				}

				this.sitePanel.setSite(placeholder);
			}

			this.project.removeAt(selectedIndices[i]);
		}

		this.modified = true;
		this.refreshList();
	}

	/**
	 * The window opens only when the shown site has cells, and the new panel gets both the frame
	 * and this panel.
	 */
	public final void openActivateCells() {
		if (this.sitePanel.hasCells()) {
			JFrame frame;
			(frame = new JFrame(this.context.translate("ActivateCells"))).add(new ActivateCellsPanel(this.context, frame, this));
			frame.pack();
			AppUtils.centerFrame(frame);
			frame.setVisible(true);
		}
	}

	/**
	 * Applies the state to the whole project rather than the selection, and does nothing when
	 * there is no project.
	 */
	public final void setAllEnabled(boolean enabled) {
		if (this.project == null) {
			return;
		}

		this.project.setAllActive(enabled);
		this.modified = true;
		this.refreshList();
	}

	public final void runQuery()
	{
		String ids;
		if ((ids = AppUtils.askInput(this.context.translate("IDscommaSeparated"))) != null && !ids.isEmpty())
		{
			try
			{
				// The non-short-circuit | evaluates both sides. Without the option set and with a
				// file name present, choice is 1, so the query runs with no prompt and no title
				// refresh.
				boolean askToSave = this.context.savePrjOnDBExport | (this.fileName == null || this.fileName.isEmpty());
				
				// promptSave returns 2 to abort. Choice 0 saves before the query, and again after
				// the new sites are added.
				int choice = askToSave ? this.promptSave() : 1;
				if (choice != 2) 
				{
					// The query resolves paths relative to the project file's directory, and the
					// results are appended through addSites.
					List<Site> sites = this.context.dsBtsRead.queryBySiteIds(this.context, ids, false, AppUtils.parentDirectory(this.fileName));
					this.addSites(sites);
					if (choice == 0)
					{
						this.host.saveProjectTab(false, this);
					}
				}
			} 
			catch (Exception ex) 
			{
				AppUtils.showMessage(this.context.translate("Datasource") + ": " + this.context.dsBtsRead.name + "\n" + ex.toString(),
						this.context.translate("ErrorExecutingQuery"));
			}
		}
	}

	/**
	 * Needs exactly one selected site, whose position seeds the editor. The default output
	 * directory is the project file's directory, or null when there is no file yet.
	 */
	public final void openSiteEditor() 
	{
		Site[] selSites;
		if ((selSites = this.getSelectedSites(true)).length != 1) {
			AppUtils.showMessage(this, this.context.translate("SelectOnlyOneSite"), this.context.translate("ERROR"));
			return;
		} else {
			Point3d seed = selSites[0].getPosition();
			String defOutputPath = null;
			if (this.fileName != null && !this.fileName.isEmpty()) {
				defOutputPath = AppUtils.parentDirectory(this.fileName);
			}

			SiteEditorDialog.show(this.context, this, seed, this.host, defOutputPath);
		}
	}

	/**
	 * Falls back to all project sites when nothing is selected and reports an error only when the
	 * project is empty too. The first site's position is the seed.
	 */
	public final void openEditorFor(String outputDir) {
		Site[] selSites;
		if ((selSites = this.getSelectedSites(true)).length == 0 && (selSites = this.project.getItems()).length == 0) {
			AppUtils.showMessage(this, this.context.translate("ErrorNoSitesInPrj"), this.context.translate("ERROR"));
			return;
		} else {
			Point3d seed = selSites[0].getPosition();
			SiteEditorDialog.show(this.context, this, seed, this.host, outputDir);
		}
	}

	/**
	 * A null or empty list changes nothing and leaves the modified flag as it was.
	 */
	public final void addSites(List<Site> sites) {
		if (sites != null && sites.size() > 0) {
			if (this.project == null) {
				this.project = new Project();
			}

			for (Site s : sites) {
				this.project.add(s);
			}

			this.modified = true;
			this.refreshList();
		}

	}

	/**
	 * Sorts indices by name instead of moving sites directly, then applies the permutation through
	 * reorderSites only if it differs from the current order.
	 */
	private void sortSites(boolean descending) {
		if (this.project != null) {
			Site[] allSites;
			String[] names = new String[(allSites = this.project.getItems()).length];
			List<Integer> indices = new ArrayList<Integer>(allSites.length);

			for (int i = 0; i < allSites.length; ++i) {
				names[i] = allSites[i].getName();
				indices.add(i);
			}

			// numeric names compare by value, non-numeric ones by text
			indices.sort((Comparator<Integer>) (ia, ib) -> {
				int aValue = 0;
				boolean aNumeric = true;

				try {
					aValue = Integer.parseInt(names[ia]);
				} catch (Exception ex) {
					aNumeric = false;
				}

				int bValue = 0;
				boolean bNumeric = true;

				try {
					bValue = Integer.parseInt(names[ib]);
				} catch (Exception ex) {
					bNumeric = false;
				}

				int result;
				if (aNumeric && bNumeric) {
					result = Integer.compare(bValue, aValue);
				} else if (aNumeric) {
					result = 1;
				} else if (bNumeric) {
					result = -1;
				} else {
					result = -names[ia].compareTo(names[ib]);
				}

				if (descending) {
					return result;
				} else {
					return -result;
				}
			});
			int[] newOrder = new int[indices.size()];

			for (int i = 0; i < newOrder.length; ++i) {
				newOrder[i] = indices.get(i);
			}

			if (isReordered(newOrder)) {
				this.reorderSites(newOrder);
				this.modified = true;
				this.refreshList();
			}

		}
	}

	/**
	 * order[i] is the old index of the site placed at position i, so {2,0,1} over A,B,C gives
	 * C,A,B. The result is written back into the array obtained from getItems rather than handed
	 * to the project.
	 */
	private void reorderSites(int[] order) {
		Site[] allSites;
		Site[] reordered = new Site[(allSites = this.project.getItems()).length];

		for (int i = 0; i < order.length; ++i) {
			int oldIndex = order[i];
			reordered[i] = allSites[oldIndex];
		}

		System.arraycopy(reordered, 0, allSites, 0, order.length);
	}

	/**
	 * False for the identity permutation, so a move that changes nothing, such as MoveFirst on
	 * rows already at the top, neither marks the panel modified nor refreshes it.
	 */
	private static boolean isReordered(int[] order) {
		for (int i = 0; i < order.length; ++i) {
			if (order[i] != i) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Linear scan of the selection, used while building the MoveFirst and MoveLast permutations.
	 */
	private static boolean containsIndex(int[] arr, int value) {
		int count = arr.length;

		for (int pos = 0; pos < count; ++pos) {
			if (arr[pos] == value) {
				return true;
			}
		}

		return false;
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged, and
		// the declared return type lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
