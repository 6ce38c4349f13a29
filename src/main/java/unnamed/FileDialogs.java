package unnamed;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Utilities for file dialogs
 */
public final class FileDialogs {

    /**
     * The filters are single shared instances, so the save methods can tell the chosen filter by
     * identity (==) after the dialog closes. Extension matching is case-insensitive, so "SHP" also
     * accepts "shp".
     */
    private static FileNameExtensionFilter allProjectsFilter = new FileNameExtensionFilter("All projects", "yem", "prj", "cem", "xml");
    private static FileNameExtensionFilter yemFilter = new FileNameExtensionFilter("YEM project", "yem");
    private static FileNameExtensionFilter cemViewFilter = new FileNameExtensionFilter("CEM/View Project files", "prj", "cem");
    private static FileNameExtensionFilter arpaXmlFilter = new FileNameExtensionFilter("ArpaVeneto xml", "xml");

    private static FileNameExtensionFilter shapeFilter = new FileNameExtensionFilter("Shape File", "SHP");
    private static FileNameExtensionFilter tiffFilter = new FileNameExtensionFilter("TIFF", "TIFF");
    private static FileNameExtensionFilter antennaFilter = new FileNameExtensionFilter("All Antenna Files", "msi", "ant");
    private static FileNameExtensionFilter msiFilter = new FileNameExtensionFilter("MSI File", "msi");
    private static FileNameExtensionFilter antFilter = new FileNameExtensionFilter("ANT File", "ant");

    /**
     * Shows a dialog for selecting an opening a project file
     * @param owner the window that selects the open file to display the dialog at
     * @param cli settings holding the last used directory
     * @param title the title of the dialog
     * @return an empty string if no file is selected or the absolute path to the selected file
     */
    public static String openProjectFile(java.awt.Component owner, Cli cli, String title) {
        // The dialog starts in the last used directory. On approval, the folder of the chosen file
        // is stored back for the next dialog.
        JFileChooser fc = new JFileChooser(cli.getProjectPath());
        fc.setDialogTitle(title);
        fc.addChoosableFileFilter(allProjectsFilter);
        fc.addChoosableFileFilter(yemFilter);
        fc.addChoosableFileFilter(cemViewFilter);
        fc.addChoosableFileFilter(arpaXmlFilter);
        // All projects is preselected. The narrower filters remain choosable.
        fc.setFileFilter(allProjectsFilter);

        if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            cli.setProjectPath(fc.getSelectedFile().getParent());
            return fc.getSelectedFile().getAbsolutePath();
        }
        // Cancel or close returns the empty string, never null.
        return "";
    }

    /**
     * Shows a dialog for selecting an antenna file
     * @param mainPanel panel to display the dialog at
     * @param cli settings holding the last used directory
     * @param context translator for the dialog title
     * @return an empty string if no file is selected or the absolute path to the selected file
     */
    public static String openAntennaFile(SiteInfoPanel mainPanel, Cli cli, Settings context) {
        String title = context.translate("SelectAntennaFileForOpen");
        JFileChooser fc = new JFileChooser(cli.getProjectPath());
        fc.setDialogTitle(title);
        fc.addChoosableFileFilter(antennaFilter);
        fc.addChoosableFileFilter(msiFilter);
        fc.addChoosableFileFilter(antFilter);
        fc.setFileFilter(antennaFilter);

        if (fc.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION) {
            cli.setProjectPath(fc.getSelectedFile().getParent());
            return fc.getSelectedFile().getAbsolutePath();
        }
        return "";
    }

    /**
     * Same as openProjectFile, owned by the main window and with a translated title
     */
    public static String openProjectFileLocalized(MainWindow ui, Cli cli, Settings context) {
        String title = context.translate("SelectProjectFileForOpen");
        return openProjectFile(ui, cli, title);
    }

    /**
     * Shows a dialog for selecting a save location for a project file
     * @param ui panel to display the dialog at
     * @param context translator for the dialog title
     * @param cli settings holding the last used directory
     * @param extension extension appended when "All projects" or all files is selected and the name has no project extension
     * @return an empty string if no file is selected or the absolute path to the output file
     */
    public static String saveProjectFile(MainWindow ui, Settings context, Cli cli, String extension) {
        String title = context.translate("SelectProjectFileForSave");
        JFileChooser fc = new JFileChooser(cli.getProjectPath());
        fc.setDialogTitle(title);
        fc.addChoosableFileFilter(allProjectsFilter);
        fc.addChoosableFileFilter(yemFilter);
        fc.addChoosableFileFilter(cemViewFilter);
        fc.addChoosableFileFilter(arpaXmlFilter);
        fc.setFileFilter(allProjectsFilter);

        if (fc.showSaveDialog(ui) == JFileChooser.APPROVE_OPTION) {
            cli.setProjectPath(fc.getSelectedFile().getParent());
            String absolutePath = fc.getSelectedFile().getAbsolutePath();
            // The directory has already been remembered when this check runs.
            if (absolutePath.isEmpty()) {
                return "";
            }
           //set extension
            FileNameExtensionFilter extensionFilter = chosenFilter(fc, allProjectsFilter);
            if (extensionFilter == allProjectsFilter) {
                // A name ending in yem, prj, cem or xml is returned unchanged. Any other name gets
                // the caller's extension: with extension "yem", "site" becomes "site.yem".
                if (extensionFor(absolutePath, allProjectsFilter).isEmpty()) {
                    return absolutePath;
                } else {
                    return absolutePath + "." + extension;
                }
            } else {
                // An empty result means the name already has one of the filter's extensions.
                // Otherwise the filter's first extension is appended, e.g. "site" under the
                // CEM/View filter becomes "site.prj".
                String ext = extensionFor(absolutePath, extensionFilter);
                if (!ext.isEmpty()) {
                    absolutePath += "." + ext;
                }
            }
            return absolutePath;
        }
        return "";
    }

    /**
     * Shows a dialog for selecting a save location for a shape file
     * @param ui panel to display the dialog at
     * @param context translator for the dialog title
     * @param cli settings holding the last used directory
     * @return an empty string if no file is selected or the absolute path to the shape file
     */
    public static String saveShapeFile(java.awt.Component ui, Settings context, Cli cli) {
        String title = context.translate("SelectShapeFileForSave");
        JFileChooser fc = new JFileChooser(cli.getProjectPath());
        fc.setDialogTitle(title);
        fc.addChoosableFileFilter(shapeFilter);
        fc.setFileFilter(shapeFilter);

        if (fc.showSaveDialog(ui) == JFileChooser.APPROVE_OPTION) {
            cli.setProjectPath(fc.getSelectedFile().getParent());
            String absolutePath = fc.getSelectedFile().getAbsolutePath();
            if (absolutePath.isEmpty()) {
                return "";
            }
            FileNameExtensionFilter extensionFilter = chosenFilter(fc, shapeFilter);
            // Names already ending in shp, in any case, are kept. Others get the uppercase ".SHP"
            // suffix.
            if (extensionFilter == shapeFilter) {
                if (extensionFor(absolutePath, shapeFilter).isEmpty()) {
                    return absolutePath;
                } else {
                    return absolutePath + ".SHP";
                }
            } else {
                String ext = extensionFor(absolutePath, extensionFilter);
                if (!ext.isEmpty()) {
                    absolutePath += "." + ext;
                }
            }
            return absolutePath;
        }
        return "";
    }

    /**
     * Shows a dialog for selecting a save location for a tiff file
     * @param ui panel to display the dialog at
     * @param context translator for the dialog title
     * @param cli settings holding the last used directory
     * @return an empty string if no file is selected or the absolute path to the tiff file
     */
    public static String saveTiffFile(java.awt.Component ui, Settings context, Cli cli) {
        String title = context.translate("SelectTIFFFileForSave");
        JFileChooser fc = new JFileChooser(cli.getProjectPath());
        fc.setDialogTitle(title);
        fc.addChoosableFileFilter(tiffFilter);
        fc.setFileFilter(tiffFilter);

        if (fc.showSaveDialog(ui) == JFileChooser.APPROVE_OPTION) {
            cli.setProjectPath(fc.getSelectedFile().getParent());
            String absolutePath = fc.getSelectedFile().getAbsolutePath();
            if (absolutePath.isEmpty()) {
                return "";
            }
            FileNameExtensionFilter extensionFilter = chosenFilter(fc, tiffFilter);
            // Only "tiff" counts as a TIFF extension here, so any other name gets ".TIFF"
            // appended.
            if (extensionFilter == tiffFilter) {
                if (extensionFor(absolutePath, tiffFilter).isEmpty()) {
                    return absolutePath;
                } else {
                    return absolutePath + ".TIFF";
                }
            } else {
                String ext = extensionFor(absolutePath, extensionFilter);
                if (!ext.isEmpty()) {
                    absolutePath += "." + ext;
                }
            }
            return absolutePath;
        }
        return "";
    }

    /**
     * The chooser's current filter, with the accept-all filter counted as the given one.
     */
    private static FileNameExtensionFilter chosenFilter(JFileChooser fc, FileNameExtensionFilter acceptAll) {
        return fc.getFileFilter() instanceof FileNameExtensionFilter ? (FileNameExtensionFilter) fc.getFileFilter() : acceptAll;
    }

    /**
     * Returns the extension to append to a path, based on whether its current extension is accepted by the filter
     * @param path path to check the extension of
     * @param filter filter to filter by
     * @return the empty string if the path already has an accepted extension, else the filter's first extension
     */
    private static String extensionFor(String path, FileNameExtensionFilter filter) {
        // The path's extension is compared to every extension of the filter, ignoring case. The
        // filter constructor rejects an empty extension list, so extensions[0] always exists.
        String ext = AppUtils.getFileExtension(path);
        String[] extensions = filter.getExtensions();
        for (String extension: extensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return "";
            }
        }
        return extensions[0];
    }
}
