/*
 * Holds a project as an array of sites plus a key-value settings map, and loads or saves it
 * through an importer chosen from the file path. Loading tries the importer picked from the path,
 * then falls back to the project importer and then the generic one until a result with a non-null
 * site array appears. Adding and removing sites build a new array rather than resizing the old
 * one, so an array taken earlier from getItems does not see later additions or removals.
 */
package unnamed;

import java.util.List;

public class Project {

	private Site[] items;
	private KeyValueMap settings;

	// picks the importer by file extension
	private static SiteImporter importerFor(String path) {
		// The whole path is lower-cased and matched without a dot, so "A.PRJ" and a name merely
		// ending in "cem" both pick the project importer; anything unmatched goes to the generic
		// importer.
		if (path.toLowerCase().endsWith("prj") || path.toLowerCase().endsWith("cem")) {
			return new ProjectImporter();
		}
		if (path.toLowerCase().endsWith("xml")) {
			return new SiteXmlStore();
		}
		return new GenericImporter();
	}

	public static Project load(Settings appSettings, String path) {
		try {
			SiteImporter importer = importerFor(path);

			// A null project or a project with a null site array counts as failure and triggers
			// the fallbacks below; the project importer may run a second time if it was already
			// the first choice.
			Project result = importer.importSites(appSettings, path);
			if (null == result || null == result.getItems()) {
				// try project importer
				result = new ProjectImporter().importSites(appSettings, path);
			}
			if (null == result || null == result.getItems()) {
				// try generic importer
				result = new GenericImporter().importSites(appSettings, path);
			}
			if ((null == result) || (null == result.getItems())) {
				throw new Exception(appSettings.translate("ExporterErrorTheFile") + " \"" + path + "\" " + appSettings.translate("ExporterErrorDoesntSeemPrjFile"));
			}
			return result;
		} catch (Throwable e) {
			// Checked exceptions, including the one built above, pass out unwrapped even though
			// load declares none.
			throw rethrow(e);
		}
	}

	public static boolean export(Settings appSettings, Project project, String path, boolean askIfexists) {
		// When confirmOverwrite returns true the export is skipped and false is returned.
		if (askIfexists && AppUtils.confirmOverwrite(path)){
			return false;
		}
		SiteImporter importer = importerFor(path);
		return importer.exportSites(appSettings, project, path);
	}

	public Project() {
		this(new Site[0]);
	}

	public Project(Site[] items) {
		this.items = items;
		this.settings = new KeyValueMap();
	}

	public Project copy() {
		Project result = new Project();
		// Each site and the settings map are copied through their own copy methods, so replacing
		// entries in the copy's array does not touch this project's array.
		result.items = new Site[items.length];
		for (int i = 0; i < items.length; i++) {
			result.items[i] = items[i].copy();
		}
		result.settings = this.settings.copy();
		return result;
	}

	public void add(Site s) {
		Site[] tmp = new Site[items.length + 1];
		System.arraycopy(this.items, 0, tmp, 0, items.length);
		tmp[items.length] = s;
		this.items = tmp;
	}

	public boolean merge(Project other) {
		if (null == other) return false;
		return addItems(other.items);

	}

	public boolean addItems(Site[] newItems) {

		// An empty project adopts the given array itself, so a null or empty argument leaves it
		// empty and the method returns false.
		if (null == this.items || this.items.length == 0) {
			this.items = newItems;
		} else if (null == newItems || newItems.length <= 0) {
			return false;
		} else {
			// For example, 2 existing and 3 new sites give a 5-slot array with the existing sites
			// first.
			Site[] tmp = new Site[(items == null ? 0 : items.length) + (newItems == null ? 0 : newItems.length)];
			int ix = 0;
			for (Site s : items) {
				tmp[ix++] = s;
			}
			for (Site s : newItems) {
				tmp[ix++] = s;
			}
			this.items = tmp;
		}

		if (null == this.items || this.items.length <= 0) {
			return false;
		}

		return true;

	}

	public int countActive(boolean onlyActive) {
		int result = 0;
		for (Site site : items) {
			for (final AntennaCell cell : site.getSectors()) {
				// With onlyActive false, every sector of every site is counted.
				if (onlyActive && !cell.active) continue;
				result += 1;
			}
		}
		return result;
	}

	public Site getItem(int i) {
		return items[i];
	}

	public Site findByName(String name) {
		for (Site s : this.items) {
			// Returns the first site whose name matches.
			if (s.getName().equals(name)) return s;
		}
		return null;
	}

	public Site first() {
		if (items == null || items.length == 0) return null;
		return items[0];
	}

	public void removeAt(int index) {
		// Out-of-range indexes are ignored; for example, removing index 1 from three sites keeps
		// sites 0 and 2 in order.
		if (index < 0 || index >= items.length) return;
		Site[] tmp = new Site[items.length - 1];
		int ix = 0;
		for (int i = 0; i < items.length; i++) {
			if (i == index) continue;
			tmp[ix++] = items[i];
		}
		items = tmp;
	}

	public void setItem(int index, Site site) {
		// An out-of-range index leaves the array unchanged instead of throwing.
		if (index < 0 || index >= items.length) return;
		items[index] = site;
	}

	/**
	 * Averages the site positions, e.g. two sites give their sum scaled by 0.5; an empty list
	 * returns ORIGIN.
	 */
	public Point3d centroid() {
		Point3d center = Point3d.ORIGIN;
		if (items.length > 0) {
			for (Site site : items) {
				center = Point3d.add(center, site.getPosition());
			}
			center = Point3d.scale(center, 1.0 / items.length);
		}
		return center;
	}

	public Site[] getItems() {
		return items;
	}

	public void setAllActive(boolean isActive) {
		for (final Site site : items) {
			site.setAllActive(isActive);
		}
	}

	public KeyValueMap getSettings() {
		return this.settings;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
