/*
 * Holds the application's user settings in public fields, fills them from three text files and
 * writes two of them back. The private constructor sets the defaults, and create then loads data
 * sources, key/value settings and calculation presets, in that order, before it attaches the
 * license. Settings that name a data source are resolved against the loaded list, so that list
 * must exist before the settings file is parsed. saveSettings and savePresets write the same "key:
 * value" line format that the loaders read, and relative measure-date modes are stored as keywords
 * so that the date is computed again on each load. The formatting helpers, path helpers and
 * isValidFor read the loaded fields.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import app.Launcher;

/**
 * Only the static create method can build an instance, because the constructor is private. Fields
 * are public and can be changed directly, but data-source fields should be set through the setDs
 * methods so that names are checked against the loaded list.
 */
public final class Settings {

    /**
     * Looks up a message key in the current LocalizedMessages. The constructor creates that object
     * first, so this works during loading, for example in the error dialog of loadDataSources.
     */
    public final String translate(String key) {
        return this.messages.getMessage(key);
    }
    /**
     * Created with it/IT in the constructor and switched later by the "locale" setting through
     * setLocale.
     */
    public LocalizedMessages messages;
    public List<CalcPreset> calcPresets;
    /**
     * Raw list of Query objects. After loadDataSources its first element is DataSource.NULL,
     * followed by the entries parsed from the XML file, and findDataSource and dataSourceNames
     * search it in that order.
     */
    private List dataSources;
    //General
    public DataSource dsBtsRead;
    /**
     * dsBtsRead and dsBtsWrite start as DataSource.NULL and are replaced only with a data source
     * that findDataSource locates and that casts to DataSource. Otherwise they fall back to NULL.
     */
    public DataSource dsBtsWrite;
    /**
     * Declared as Query rather than DataSource, so any listed data source is accepted for
     * cartography with no capability cast.
     */
    public Query dsCartography;

    public String personalName;
    public String personalPhone;
    public String personalUsername;
    public String personalPassword;
    public String mapRadius;
    public String cadastreRadius;
    public String workingFolder;
    public int celldirectionArrowLength;
    public String proxyHost;
    public int proxyPort;
    public String proxyUsername;
    public String proxyPassword;
    public String antennasFolder;
    public Config defaultProjectFiletype;
    public boolean warnOverwriteSimulations;
    public boolean askForSHPExportFilename;
    public boolean savePrjOnDBExport;
    public boolean startMaximized;
    public boolean saveLastCalcSettings;
    public boolean showSplashScreen;
    /**
     * Set only by create from its argument, and never read or written by the loaders.
     */
    public boolean startupFlag;
    public MeasFileType measureMode;
    public String measureDate;
    public String exportFont;
    public String gdalPath;
    /**
     * When true, personalPassword is decrypted after a settings file is read and encrypted when it
     * is written. proxyPassword is written as it stands either way.
     */
    private boolean storeCryptedPasswords;
    public boolean displayAboutPanel;
    public boolean showProtoPanel;
    public boolean showFullPathNameInTab;
    //Simulazioni
    public boolean useGainFromAntenna;
    public double gainSmallErrorThreshold;
    public double gainCriticalErrorThreshold;
    public double calcGridAlign;
    public boolean calcGridZ0;
    public boolean createPreesistentiFromQgis;
    public boolean checkAntennasPreesistenti;
    public boolean checkAntennasTilts;
    public boolean saveEmpty;
    public boolean preesistentiXls;
    public boolean onTabSelectAll;
    public boolean exportDiagramsInLibrary;
    public boolean importAttenuationRaw;
    public PropagationModel interpolationMode;
    /**
     * Stays null until create assigns LicenseChecker.createDefault(). isValidFor reads it whenever
     * the edition is neither FREE nor UNLIMITED.
     */
    public LicenseChecker license = null;
    public int decimalsHorr;
    public int decimalsVert;
    public int decimalsDiag;
    public int decimalsGain;
    public int minCellPositionGrouping;
    public int coresPerSimulation;
    public String respectVolumeType;
    public double respectVolumeLimit;

    public String textEditorPath;
    public String exportDiagramsFolder;

    /**
     * Builds and loads an instance, then attaches the license last. Each loader tolerates a
     * missing or unreadable file, so the result always carries at least the constructor defaults
     * and a non-empty preset list.
     */
    public static Settings create(boolean startupFlag) {
        Settings aThis;
        (aThis = new Settings()).startupFlag = startupFlag;
        // Data sources must be loaded before the settings file, because the ds_bts_read,
        // ds_bts_write and ds_cartography keys look names up in dataSources. With an empty list
        // every lookup fails, shows a warning and leaves the field as DataSource.NULL.
        aThis.loadDataSources("yEM.datasources");
        aThis.loadSettings("yEM.conf");
        aThis.loadCalcPresets("yEM.presets");
        aThis.license = LicenseChecker.createDefault();
        return aThis;
    }

    /**
     * Reloads the same three files in the same order as create, but keeps the license and
     * startupFlag. A setting whose key is absent from the file keeps its current value rather than
     * its default.
     */
    public final void loadAll() {
        this.loadDataSources("yEM.datasources");
        this.loadSettings("yEM.conf");
        this.loadCalcPresets("yEM.presets");
    }

    /**
     * Sets a default for every setting that the files may override. The loaders only assign fields
     * whose key they find, so these values stay in place for missing keys and files.
     */
    private Settings() {
        this.calcPresets = new ArrayList();
        this.dataSources = new ArrayList();
        this.defaultProjectFiletype = Config.YEM;
        this.dsBtsRead = DataSource.NULL;
        this.dsBtsWrite = DataSource.NULL;
        this.dsCartography = DataSource.NULL;
        this.personalUsername = "";
        this.personalPassword = "";
        this.showSplashScreen = false;
        this.saveLastCalcSettings = true;
        this.warnOverwriteSimulations = false;
        this.askForSHPExportFilename = false;
        this.savePrjOnDBExport = false;
        this.startMaximized = true;
        this.personalName = "";
        this.personalPhone = "";
        this.textEditorPath = "";
        this.exportDiagramsFolder = "diagrams";
        this.exportDiagramsInLibrary = false;
        this.importAttenuationRaw = false;
        this.interpolationMode = PropagationModels.FALLBACK;
        this.calcGridAlign = 0.0;
        this.calcGridZ0 = false;
        this.mapRadius = "1500";
        this.cadastreRadius = "1500";
        this.workingFolder = ".";
        this.measureMode = MeasFileType.FIXED;
        this.measureDate = "2013-01-01";
        this.exportFont = "Garamond";
        this.gdalPath = "";
        this.storeCryptedPasswords = true;
        this.displayAboutPanel = true;
        this.showProtoPanel = false;
        this.showFullPathNameInTab = false;
        this.useGainFromAntenna = false;
        this.gainSmallErrorThreshold = 0.1;
        this.gainCriticalErrorThreshold = 0.3;
        this.checkAntennasPreesistenti = false;
        this.createPreesistentiFromQgis = true;
        this.checkAntennasTilts = true;
        this.preesistentiXls = true;
        this.saveEmpty = true;
        this.onTabSelectAll = true;
        this.messages = new LocalizedMessages("it", "IT");
        this.decimalsHorr = 1;
        this.decimalsVert = 2;
        this.decimalsDiag = 2;
        this.decimalsGain = 2;
        this.celldirectionArrowLength = 30;
        this.proxyHost = "";
        this.proxyPort = 0;
        this.proxyUsername = "";
        this.proxyPassword = "";
        this.minCellPositionGrouping = 3;
        this.coresPerSimulation = 4;
        this.respectVolumeLimit = 20.0;
        // Defaults to the first shape, so respectVolumeType always holds a name from
        // VolumePanel.SHAPES.
        this.respectVolumeType = VolumePanel.SHAPES[0];
        this.antennasFolder = ".";
    }

    /**
     * Clears calcPresets, then adds the fourteen built-in presets: seven base presets followed by
     * their seven 4G counterparts in the same order.
     */
    public final void loadDefaultPresets() {
        this.calcPresets.clear();
        this.calcPresets.add(CalcPreset.VOLUME);
        this.calcPresets.add(CalcPreset.TOTAL_FIELD);
        this.calcPresets.add(CalcPreset.FIELD_1_5M);
        this.calcPresets.add(CalcPreset.DETAIL);
        this.calcPresets.add(CalcPreset.OROGRAPHIC);
        this.calcPresets.add(CalcPreset.OROGRAPHIC_DETAIL);
        this.calcPresets.add(CalcPreset.MEASURES);
        this.calcPresets.add(CalcPreset.VOLUME_4G);
        this.calcPresets.add(CalcPreset.TOTAL_FIELD_4G);
        this.calcPresets.add(CalcPreset.FIELD_1_5M_4G);
        this.calcPresets.add(CalcPreset.DETAIL_4G);
        this.calcPresets.add(CalcPreset.OROGRAPHIC_4G);
        this.calcPresets.add(CalcPreset.OROGRAPHIC_DETAIL_4G);
        this.calcPresets.add(CalcPreset.MEASURES_4G);
    }

    /**
     * Reads "key value" or "key: value" lines and assigns the matching field. Unknown keys are
     * ignored. If the file cannot be opened, the method returns at once and leaves the fields
     * untouched, including the password decryption step.
     */
    private void loadSettings(String file) {
        boolean failed = false;
        BufferedReader reader;
        try {
            // Any failure to open the file, such as a missing file, ends the load silently.
            reader = new BufferedReader(new FileReader(file));
        } catch (Exception ex) {
            return;
        }
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed;
                String[] parts;
                // Skips blank lines and comment lines starting with #, ; or //. A line is used
                // only if splitting it on single spaces yields at least two parts, so a key with
                // no value, or a key separated from its value only by a tab, is ignored.
                if (!(trimmed = line.trim()).isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith(";") && !trimmed.startsWith("//") && (parts = trimmed.split(" ")) != null && parts.length > 1) {
                    String rawKey = parts[0];
                    // The value is everything after the first token, trimmed, so it may itself
                    // contain spaces. For example, "workingFolder: C:\my data" gives rawKey
                    // "workingFolder:" and value "C:\my data".
                    String value = trimmed.substring(rawKey.length()).trim();
                    String key;
                    // A single trailing colon is dropped, so "raggioCatasto:" and "raggioCatasto"
                    // select the same field.
                    if (rawKey.endsWith(":")) {
                        key = rawKey.substring(0, rawKey.length() - 1);
                    } else {
                        key = rawKey;
                    }
                    // Both raggioMappa and raggioVisuale reach the else branch at the end and set
                    // mapRadius. Every other key goes through the chain below.
                    if (!key.equals("raggioMappa") && !key.equals("raggioVisuale")) {
                        if (key.equals("raggioCatasto")) {
                            this.cadastreRadius = value;
                        } else if (key.equals("dataMisure")) {
                            // The mode is parsed first, and the date is derived from it. For the
                            // keyword "oneyear" the stored date is recomputed from today, while
                            // for any other unrecognised text the mode becomes FIXED and the text
                            // itself becomes measureDate.
                            this.measureMode = parseMeasureMode(value);
                            this.measureDate = measureDateFor(this.measureMode, value);
                        } else if (key.equals("exportFontXLS")) {
                            this.exportFont = value;
                        } else if (key.equals("warnOverwriteSimulations")) {
                            // Boolean settings are true only for the exact lowercase text "true".
                            // Any other value, including "True" or "1", sets false.
                            this.warnOverwriteSimulations = value.equals("true");
                        } else if (key.equals("askForSHPExportFilename")) {
                            this.askForSHPExportFilename = value.equals("true");
                        } else if (key.equals("savePrj_onDBExport")) {
                            this.savePrjOnDBExport = value.equals("true");
                        } else if (key.equals("startMaximized")) {
                            this.startMaximized = value.equals("true");
                        } else if (key.equals("saveLastCalcSettings")) {
                            this.saveLastCalcSettings = value.equals("true");
                        } else if (key.equals("showSlashScreen")) {
                            this.showSplashScreen = value.equals("true");
                        } else if (key.equals("workingFolder")) {
                            this.workingFolder = value;
                        } else if (key.equals("pathGDAL")) {
                            this.gdalPath = value;
                        } else if (key.equals("store_crypted_passwords")) {
                            this.storeCryptedPasswords = value.equals("true");
                        } else if (key.equals("textEditorPath")) {
                            this.textEditorPath = value;
                        } else if (key.equals("exportDiagramsFolder")) {
                            this.exportDiagramsFolder = value;
                        } else if (key.equals("exportDiagramsInLibrary")) {
                            this.exportDiagramsInLibrary = value.equals("true");
                        } else if (key.equals("importAttenuationRaw")) {
                            this.importAttenuationRaw = value.equals("true");
                        } else if (key.equals("locale")) {
                            String[] localeParts;
                            try {
                                // Expects "language;country", such as "it;IT". Text without a
                                // semicolon makes localeParts[1] throw, which selects en/US
                                // instead.
                                this.setLocale((localeParts = value.split(";"))[0], localeParts[1]);
                            } catch (Exception ex2) {
                                this.setLocale("en", "US");
                            }
                        } else if (key.equals("personalName")) {
                            this.personalName = value;
                        } else if (key.equals("personalPhone")) {
                            this.personalPhone = value;
                        } else if (key.equals("personalUsername")) {
                            this.personalUsername = value;
                        } else if (key.equals("personalPassword")) {
                            this.personalPassword = value;
                        } else if (key.equals("displayAboutPanel")) {
                            this.displayAboutPanel = value.equals("true");
                        } else if (key.equals("showProtoPanel")) {
                            this.showProtoPanel = value.equals("true");
                        } else if (key.equals("showFullPathNameInTab")) {
                            this.showFullPathNameInTab = value.equals("true");
                        } else if (key.equals("preesistenti_xls")) {
                            this.preesistentiXls = value.equals("true");
                        } else if (key.equals("checkAntennasPreesistenti")) {
                            this.checkAntennasPreesistenti = value.equals("true");
                        } else if (key.equals("createPreesistentiFromQGIS")) {
                            this.createPreesistentiFromQgis = value.equals("true");
                        } else if (key.equals("checkAntennasTilts")) {
                            this.checkAntennasTilts = value.equals("true");
                        } else if (key.equals("saveEmpty")) {
                            this.saveEmpty = value.equals("true");
                        } else if (key.equals("calcGridZ0")) {
                            this.calcGridZ0 = value.equals("true");
                        } else if (key.equals("onTabSelectAll")) {
                            this.onTabSelectAll = value.equals("true");
                        } else if (key.equals("useGainFromAntenna")) {
                            this.useGainFromAntenna = value.equals("true");
                        } else if (key.equals("gainSmallErrorThreshold")) {
                            // Unlike the integer keys below, these three parseDouble calls are not
                            // wrapped locally. A malformed number reaches the outer catch, which
                            // stops reading, so settings on later lines are not applied.
                            this.gainSmallErrorThreshold = Double.parseDouble(value);
                        } else if (key.equals("gainCriticalErrorThreshold")) {
                            this.gainCriticalErrorThreshold = Double.parseDouble(value);
                        } else if (key.equals("calcGridAlign")) {
                            this.calcGridAlign = Double.parseDouble(value);
                        } else if (key.equals("calcoloInterpolazioneAngoli")) {
                            this.interpolationMode = PropagationModels.fromName(value);
                        } else if (key.equals("ndecimalHorr")) {
                            // A non-numeric value is swallowed here, so the field keeps its
                            // previous value and reading continues with the next line.
                            try {
                                this.decimalsHorr = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("ndecimalVert")) {
                            try {
                                this.decimalsVert = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("ndecimalDiag")) {
                            try {
                                this.decimalsDiag = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("ndecimalGain")) {
                            try {
                                this.decimalsGain = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("minCellPositionGrouping")) {
                            try {
                                this.minCellPositionGrouping = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("coresPerSimulation")) {
                            try {
                                this.coresPerSimulation = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("celldirection_arrow_length")) {
                            try {
                                this.celldirectionArrowLength = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("proxy_port")) {
                            try {
                                this.proxyPort = Integer.parseInt(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("proxy_host")) {
                            this.proxyHost = value;
                        } else if (key.equals("proxy_username")) {
                            this.proxyUsername = value;
                        } else if (key.equals("proxy_password")) {
                            this.proxyPassword = value;
                        } else if (key.equals("default_project_filetype")) {
                            this.defaultProjectFiletype = Config.fromSetting(value);
                        } else if (key.equals("respectVolumeLimit")) {
                            try {
                                this.respectVolumeLimit = Double.parseDouble(value);
                            } catch (Exception ex2) {
                            }
                        } else if (key.equals("ds_bts_read")) {
                            // These setters look the name up in dataSources and may show a warning
                            // dialog during loading if the name is unknown.
                            this.setDsBtsRead(value);
                        } else if (key.equals("ds_bts_write")) {
                            this.setDsBtsWrite(value);
                        } else if (key.equals("ds_cartography")) {
                            this.setDsCartography(value);
                        } else if (key.equals("antennasFolder")) {
                            this.antennasFolder = value;
                        } else if (key.equals("locale")) {
                            String[] localeParts;
                            try {
                                this.messages.setLocale((localeParts = value.split(";"))[0], localeParts[1]);
                            } catch (Exception ex2) {
                                this.messages.setLocale("it", "IT");
                            }
                        } else if (key.equals("respectVolumeType")) {
                            // Only a name listed in VolumePanel.SHAPES is taken; an unknown name
                            // leaves the previous type in place.
                            for (int i = 0; i < VolumePanel.SHAPES.length; i++) {
                                if (VolumePanel.SHAPES[i].equals(value)) {
                                    this.respectVolumeType = value;
                                    break;
                                }
                            }
                        }
                    } else {
                        this.mapRadius = value;
                    }
                }
            }
        } catch (Exception ex) {
            // When reading stops on an exception, the reader is closed and the password is still
            // decrypted. The failed flag keeps the finally block from doing both steps a second
            // time.
            failed = true;
            try {
                reader.close();
            } catch (IOException ex3) {
            }
            if (this.storeCryptedPasswords && !this.personalPassword.isEmpty()) {
                this.personalPassword = CryptoUtil.decrypt(this.personalPassword);
            }
        } finally {
            // Normal completion path: close the reader, then decrypt personalPassword if
            // encryption is enabled and a password was loaded or set.
            if (!failed) {
                try {
                    reader.close();
                } catch (IOException ex2) {
                }
                if (this.storeCryptedPasswords && !this.personalPassword.isEmpty()) {
                    this.personalPassword = CryptoUtil.decrypt(this.personalPassword);
                }
            }
        }
    }

    /**
     * Linear search that returns the first entry whose name equals dsName, so with duplicate names
     * the earlier entry wins. It returns null when no entry matches.
     */
    private Query findDataSource(String dsName) {
        Iterator iterator = this.dataSources.iterator();
        Query dataSource;
        while (iterator.hasNext()) {
            if ((dataSource = (Query) iterator.next()).name.equals(dsName)) {
                return dataSource;
            }
        }
        return null;
    }

    /**
     * Returns the names in list order, so after loadDataSources the first name is that of
     * DataSource.NULL.
     */
    public final String[] dataSourceNames() {
        String[] names = new String[this.dataSources.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Query) this.dataSources.get(i)).name;
        }
        return names;
    }

    /**
     * Rebuilds the list from scratch on each call. DataSource.NULL is added before parsing, so it
     * stays in the list even when parsing throws and only the error dialog is shown.
     */
    private void loadDataSources(String path) {
        try {
            this.dataSources.clear();
            this.dataSources.add(DataSource.NULL);
            this.dataSources.addAll(DataSourceXmlParser.parseFile(path));
        } catch (Exception ex) {
            AppUtils.showMessage(ex.getMessage(), this.translate("ERROR") + " Loading DataSources");
        }
    }

    /**
     * Reads lines whose first token starts with "calcpreset" and appends one preset per line to
     * whatever calcPresets already holds. The fourteen defaults are used only if the list is still
     * empty afterwards, for example when the file is missing.
     */
    private void loadCalcPresets(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed;
                String[] parts;
                if (!(trimmed = line.trim()).isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith(";") && !trimmed.startsWith("//") && (parts = trimmed.split(" ")) != null && parts.length > 1) {
                    String key = parts[0];
                    String value = trimmed.substring(key.length()).trim();
                    // Other keys, and lines whose first token does not start with calcpreset, are
                    // skipped. The "calcpreset:" prefix that savePresets writes matches this test.
                    if (!key.startsWith("calcpreset")) {
                        continue;
                    }
                    // The rest of the line after the key is handed to CalcPreset.fromCsvLine. An
                    // exception from it stops the loop, and the presets parsed before that point
                    // are kept.
                    this.calcPresets.add(CalcPreset.fromCsvLine(value));
                }
            }
        } catch (Exception ex) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex2) {
                }
            }
            // If opening or parsing fails before any preset is added, this falls back to the
            // defaults. The same check in finally then finds the list non-empty and does nothing
            // more.
            if (this.calcPresets.isEmpty()) {
                this.loadDefaultPresets();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex3) {
                }
            }
            if (this.calcPresets.isEmpty()) {
                this.loadDefaultPresets();
            }
        }
    }

    /**
     * Writes every setting as one "key: value" line that loadSettings can read back. It returns
     * false on any exception and true when the path is empty, in which case nothing is written.
     */
    public boolean saveSettings(String path) {
        if (path.isEmpty()) {
            return true;
        }
        // The try-with-resources block closes and flushes the writer on both success and failure.
        // A failure part way through can leave a partly written file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            // The locale is written as "language;country", the same split that loadSettings uses.
            if (this.messages.locale != null) {
                writer.write("locale: " + this.messages.locale.getLanguage() + ";" + this.messages.locale.getCountry() + "\n");
            }
            // Only the raggioMappa key is written, although raggioVisuale is also read into
            // mapRadius.
            writer.write("raggioMappa: " + this.mapRadius + "\n");
            writer.write("raggioCatasto: " + this.cadastreRadius + "\n");
            writer.write("default_project_filetype: " + this.defaultProjectFiletype.getKey() + "\n");
            Calendar.getInstance().get(Calendar.YEAR);
            MeasFileType measFileType;
            // Relative modes are saved as their keyword, so the next load recomputes the date from
            // that day. Only FIXED writes the literal date stored in measureDate.
            String measureDateSetting = ((measFileType = this.measureMode) == MeasFileType.PREVSOLAR) ? "prevsolar" : ((measFileType == MeasFileType.CURSOLAR) ? "cursolar" : ((measFileType == MeasFileType.ONEYEAR) ? "oneyear" : ((measFileType == MeasFileType.THREEYEARS) ? "threeyears" : ((measFileType == MeasFileType.THREESOLARS) ? "threesolars" : this.measureDate))));
            writer.write("dataMisure: " + measureDateSetting + "\n");
            writer.write("exportFontXLS: " + this.exportFont + "\n");
            writer.write("store_crypted_passwords: " + (this.storeCryptedPasswords ? "true" : "false") + "\n");
            writer.write("warnOverwriteSimulations: " + (this.warnOverwriteSimulations ? "true" : "false") + "\n");
            writer.write("askForSHPExportFilename: " + (this.askForSHPExportFilename ? "true" : "false") + "\n");
            writer.write("savePrj_onDBExport: " + (this.savePrjOnDBExport ? "true" : "false") + "\n");
            writer.write("startMaximized: " + (this.startMaximized ? "true" : "false") + "\n");
            writer.write("saveLastCalcSettings: " + (this.saveLastCalcSettings ? "true" : "false") + "\n");
            writer.write("showSlashScreen: " + (this.showSplashScreen ? "true" : "false") + "\n");
            writer.write("displayAboutPanel: " + (this.displayAboutPanel ? "true" : "false") + "\n");
            writer.write("showProtoPanel: " + (this.showProtoPanel ? "true" : "false") + "\n");
            writer.write("showFullPathNameInTab: " + (this.showFullPathNameInTab ? "true" : "false") + "\n");
            writer.write("checkAntennasPreesistenti: " + (this.checkAntennasPreesistenti ? "true" : "false") + "\n");
            writer.write("preesistenti_xls: " + (this.preesistentiXls ? "true" : "false") + "\n");
            writer.write("createPreesistentiFromQGIS: " + (this.createPreesistentiFromQgis ? "true" : "false") + "\n");
            writer.write("checkAntennasTilts: " + (this.checkAntennasTilts ? "true" : "false") + "\n");
            writer.write("saveEmpty: " + (this.saveEmpty ? "true" : "false") + "\n");
            writer.write("onTabSelectAll: " + (this.onTabSelectAll ? "true" : "false") + "\n");
            writer.write("useGainFromAntenna: " + (this.useGainFromAntenna ? "true" : "false") + "\n");
            writer.write("calcGridZ0: " + (this.calcGridZ0 ? "true" : "false") + "\n");
            writer.write("gainSmallErrorThreshold: " + AppUtils.formatDecimal(this.gainSmallErrorThreshold, 2) + "\n");
            writer.write("gainCriticalErrorThreshold: " + AppUtils.formatDecimal(this.gainCriticalErrorThreshold, 2) + "\n");
            writer.write("textEditorPath: " + this.textEditorPath + "\n");
            writer.write("exportDiagramsFolder: " + this.exportDiagramsFolder + "\n");
            writer.write("exportDiagramsInLibrary: " + (this.exportDiagramsInLibrary ? "true" : "false") + "\n");
            writer.write("importAttenuationRaw: " + (this.importAttenuationRaw ? "true" : "false") + "\n");
            writer.write("personalName: " + this.personalName + "\n");
            writer.write("personalPhone: " + this.personalPhone + "\n");
            writer.write("personalUsername: " + this.personalUsername + "\n");
            // When storeCryptedPasswords is true, the in-memory password is plain text and is
            // encrypted only here. loadSettings decrypts it again on the next read.
            writer.write("personalPassword: " + (this.storeCryptedPasswords ? CryptoUtil.encrypt(this.personalPassword) : this.personalPassword) + "\n");
            writer.write("workingFolder: " + this.workingFolder + "\n");
            writer.write("minCellPositionGrouping: " + this.minCellPositionGrouping + "\n");
            writer.write("coresPerSimulation: " + this.coresPerSimulation + "\n");
            writer.write("pathGDAL: " + this.gdalPath + "\n");
            writer.write("calcoloInterpolazioneAngoli: " + this.interpolationMode.modelName() + "\n");
            writer.write("calcGridAlign: " + AppUtils.formatDecimal(this.calcGridAlign, 2) + "\n");
            writer.write("ndecimalHorr: " + this.decimalsHorr + "\n");
            writer.write("ndecimalVert: " + this.decimalsVert + "\n");
            writer.write("ndecimalDiag: " + this.decimalsDiag + "\n");
            writer.write("ndecimalGain: " + this.decimalsGain + "\n");
            // Written with Double.toString, for example "20.0", rather than through formatDecimal
            // like the other doubles, and read back with parseDouble.
            writer.write("respectVolumeLimit: " + this.respectVolumeLimit + "\n");
            writer.write("respectVolumeType: " + this.respectVolumeType + "\n");
            writer.write("antennasFolder: " + this.antennasFolder + "\n");
            writer.write("celldirection_arrow_length: " + this.celldirectionArrowLength + "\n");
            writer.write("proxy_host: " + this.proxyHost + "\n");
            writer.write("proxy_port: " + this.proxyPort + "\n");
            writer.write("proxy_username: " + this.proxyUsername + "\n");
            writer.write("proxy_password: " + this.proxyPassword + "\n");
            // Data sources are saved by name and resolved again through findDataSource when the
            // file is loaded.
            writer.write("ds_bts_read: " + this.dsBtsRead.name + "\n");
            writer.write("ds_bts_write: " + this.dsBtsWrite.name + "\n");
            writer.write("ds_cartography: " + this.dsCartography.name + "\n");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes the CSV header line first, then one "calcpreset: ..." line per preset in list order.
     * It returns true for an empty file name without writing, and false on any exception.
     */
    public boolean savePresets(String file) {
        if (file.isEmpty()) {
            return true;
        }
        try {
            BufferedWriter writer;
            (writer = new BufferedWriter(new FileWriter(file))).write(CalcPreset.csvHeader() + "\n");
            Iterator iterator = this.calcPresets.iterator();
            while (iterator.hasNext()) {
                // Each preset is serialised with this Settings object passed in, and the
                // "calcpreset: " prefix is the one that loadCalcPresets filters on.
                writer.write("calcpreset: " + ((CalcPreset) iterator.next()).toCsvString(this) + "\n");
            }
            writer.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Maps the saved keywords to modes. A null value gives PREVSOLAR, and any text that is not one
     * of the five keywords gives FIXED, so that text is then treated as a literal date.
     */
    private static MeasFileType parseMeasureMode(String value) {
        return ((value == null || value.equals("prevsolar")) ? MeasFileType.PREVSOLAR : (value.equals("cursolar") ? MeasFileType.CURSOLAR : (value.equals("oneyear") ? MeasFileType.ONEYEAR : (value.equals("threeyears") ? MeasFileType.THREEYEARS : (value.equals("threesolars") ? MeasFileType.THREESOLARS : MeasFileType.FIXED)))));
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. With current year Y: prevsolar gives
     * (Y-1)-01-01, cursolar Y-01-01 and threesolars (Y-3)-01-01. oneyear and threeyears keep
     * today's month and day and subtract 1 or 3 from the year. FIXED returns value unchanged.
     */
    private static String measureDateFor(MeasFileType measFileType, String value) {
        return ((measFileType == MeasFileType.PREVSOLAR) ? (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-01-01" : ((measFileType == MeasFileType.CURSOLAR) ? (Calendar.getInstance().get(Calendar.YEAR)) + "-01-01" : ((measFileType == MeasFileType.ONEYEAR) ? (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-" + AppUtils.padTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + AppUtils.padTwoDigits(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) : ((measFileType == MeasFileType.THREEYEARS) ? (Calendar.getInstance().get(Calendar.YEAR) - 3) + "-" + AppUtils.padTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + AppUtils.padTwoDigits(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) : ((measFileType == MeasFileType.THREESOLARS) ? (Calendar.getInstance().get(Calendar.YEAR) - 3) + "-01-01" : value)))));
    }

    /**
     * Each of these three formatters uses its own decimal count from the settings. With the
     * defaults, horizontal values get 1 decimal and vertical and diagonal values get 2.
     */
    public final String formatHorr(double value) {
        return AppUtils.formatDecimal(value, this.decimalsHorr);
    }

    public final String formatVert(double value) {
        return AppUtils.formatDecimal(value, this.decimalsVert);
    }

    public final String formatDiag(double value) {
        return AppUtils.formatDecimal(value, this.decimalsDiag);
    }

    /**
     * The mode is assigned before measureDateFor runs, so the computed date always matches the new
     * mode. dateText is used only when the mode is FIXED.
     */
    public final void setMeasureMode(MeasFileType measFileType, String dateText) {
        this.measureDate = measureDateFor(this.measureMode = measFileType, dateText);
    }

    /**
     * Appends a separator and the ogr2ogr.exe name without checking for one already present. With
     * gdalPath "tools" and separator S, the result is "tools" + S + "ogr2ogr.exe", and an empty
     * gdalPath yields S + "ogr2ogr.exe".
     */
    public final String ogr2ogrPath() {
        return this.gdalPath + AppUtils.fileSeparator + "ogr2ogr.exe";
    }

    /**
     * Adds the separator only when it is missing, so "ants" becomes "ants" + S, while "ants" + S
     * is returned unchanged.
     */
    public final String antennasFolderWithSeparator() {
        return this.antennasFolder.endsWith(AppUtils.fileSeparator) ? this.antennasFolder : (this.antennasFolder + AppUtils.fileSeparator);
    }

    /**
     * Resolves a name to a BTS-capable data source. Each failure path shows a warning dialog and
     * falls back to DataSource.NULL rather than leaving the old value.
     */
    public final void setDsBtsRead(String dsName) {
        Query dataSource;
        if ((dataSource = this.findDataSource(dsName)) == null) {
            AppUtils.showMessage(this.translate("DataSourceBTSNotExists") + ": " + dsName, this.translate("Warning"));
            this.dsBtsRead = DataSource.NULL;
            return;
        }
        try {
            // The found entry is a Query. If it is not a DataSource, the cast throws
            // ClassCastException, and the catch reports that the source is not BTS capable.
            this.dsBtsRead = (DataSource) dataSource;
        } catch (Exception ex) {
            AppUtils.showMessage(this.translate("DataSource") + " \"" + dsName + "\" " + this.translate("DataSourceNotBtsCapable"), this.translate("Warning"));
            this.dsBtsRead = DataSource.NULL;
        }
    }

    /**
     * Same lookup and cast rules as setDsBtsRead, applied to the write data source.
     */
    public final void setDsBtsWrite(String dsName) {
        Query dataSource;
        if ((dataSource = this.findDataSource(dsName)) == null) {
            AppUtils.showMessage(this.translate("DataSourceBTSNotExists") + ": " + dsName, this.translate("Warning"));
            this.dsBtsWrite = DataSource.NULL;
            return;
        }
        try {
            this.dsBtsWrite = (DataSource) dataSource;
        } catch (Exception ex) {
            AppUtils.showMessage(this.translate("DataSource") + " \"" + dsName + "\" " + this.translate("DataSourceNotBtsCapable"), this.translate("Warning"));
            this.dsBtsWrite = DataSource.NULL;
        }
    }

    /**
     * Any listed data source is accepted, because dsCartography is a Query. Only a missing name
     * produces the warning and the NULL fallback.
     */
    public final void setDsCartography(String dsName) {
        Query dataSource;
        if ((dataSource = this.findDataSource(dsName)) == null) {
            AppUtils.showMessage("DataSource(Cartography) does not exist: " + dsName, this.translate("Warning"));
            this.dsCartography = DataSource.NULL;
            return;
        }
        this.dsCartography = dataSource;
    }

    /**
     * Delegates to LocalizedMessages, so later translate calls use the new language.
     */
    public final void setLocale(String lang, String country) {
        this.messages.setLocale(lang, country);
    }

    /**
     * Decides whether a module may be used. FREE and UNLIMITED editions allow every module, and
     * other editions need a licensed entry for the module whose date is not before the day the
     * license was loaded.
     */
    public final boolean isValidFor(String module) {
        LicenseChecker edition;
        if (Launcher.edition == LicenseType.FREE || Launcher.edition == LicenseType.UNLIMITED) {
            return true;
        }
        if ((edition = this.license).isLicensed()) {
            for (int i = 0; i < edition.names.length; i++) {
                if (edition.names[i].equals(module)) {
                    // Only the first entry with a matching name is checked, and times of day are
                    // ignored. An entry dated the same day as loadTime compares as 0 and still
                    // passes, while an entry dated one day earlier gives -1 and returns false.
                    return edition.dates[i].toLocalDate().compareTo(edition.loadTime.toLocalDate()) >= 0;
                }
            }
        }
        return false;
    }

}
