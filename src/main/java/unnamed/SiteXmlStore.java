/*
 * Reads and writes antenna sites as a pair of XML files: a site file and a ModelliDiagrammi.xml
 * beside it holding antenna models with 360-sample radiation diagrams. On import, readSiteFile
 * turns sito and antenna elements into a Project of Sites and AntennaCells, and parseModels builds
 * a map from modello id to AntennaModel. importSites then links each cell to its model through
 * IDMOD and registers that model in PatternCache. On export, exportSites first numbers sites,
 * cells and distinct pattern files into the three instance maps, and only then do writeSites and
 * writeModels emit both files using those numbers. Diagram levels are linear in the file and
 * decibels in memory.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SiteXmlStore implements SiteImporter {
    /**
     * Maps each Site to its 0-based position in sites.getItems(); rebuilt by every exportSites
     * call and read by writeSites for the IDSITO values.
     */
    private Map siteIndex;
    /**
     * Maps each AntennaCell to a running number counted across all sites, so the numbers don't
     * restart at each site; written as the antenna id attribute.
     */
    private Map antennaIndex;
    /**
     * Maps each distinct resolved pattern file path to an id in order of first use; the same id is
     * written as IDANT/IDMOD in the site file and as the modello id in the models file, which is
     * what ties the two files together.
     */
    private Map modelIndex;

    /**
     * Returns null only when the site file cannot be read or parsed; a missing or broken models
     * file still yields the sites, with every cell left as read.
     */
    @Override
    public final Project importSites(Settings settings, String filePath) {
        Project sites = readSiteFile(filePath);
        if (sites == null) return null;
        // The models file is always looked up next to the site file, under the fixed name from
        // modelFilePath.
        Map models = this.parseModels(sites, modelFilePath(filePath));
        String patternDir = AppUtils.parentDirectory(filePath);
        // Counter for generated pattern names; it advances only for cells whose IDMOD matched, so
        // names run antenna0, antenna1, ... in site-then-sector order within one import.
        int id = 0;

        Site[] siteArray = sites.getItems();
        int siteCount = siteArray.length;

        for(int i = 0; i < siteCount; ++i) {
            Site site = siteArray[i];
            Iterator itr = site.getSectors().iterator();

            while(itr.hasNext()) {
                AntennaCell cell = (AntennaCell)itr.next();
                // A cell's IDMOD (kept in variant) is matched against the modello "id" values
                // from the models file. Cells with no match keep the variant, gain and tilt read
                // from the site file, as do all cells when the models file is missing or unreadable.
                AntennaModel model = models == null ? null : (AntennaModel)models.get(cell.variant);
                if (model != null) {
                    String cachedId = "antenna" + id++;
                    // Cleared before the cell is pointed at a new cache entry, so nothing the cell
                    // holds stays tied to the IDMOD it was read with.
                    cell.cachedModel = null;
                    // variant must be set before putPattern because the cell's resolved file is
                    // the cache key. It replaces the IDMOD value stored by parseAntenna.
                    cell.variant = cachedId.toLowerCase();
                    // The model is stored under the cell's resolved file, which is the key later
                    // lookups use, for example PatternCache.getPattern in writeModels.
                    PatternCache.getInstance().putPattern(cell.resolveFile(settings, patternDir), model);
                    // The model's gain overrides any GUADAGNO read from the site file for this
                    // cell.
                    cell.gain = model.getGain();

                    try {
                        // The tilt is cut to a whole number toward zero before storing, e.g. 6.7
                        // becomes 6.0 and -2.5 becomes -2.0.
                        cell.electricalTilt = (double)((int)model.getTilt());
                    } catch (Exception e) {
                    }
                }
            }
        }

        return sites;
    }

    /**
     * Any failure while reading returns null, not a partial project. This covers a missing file,
     * bad XML, or an unguarded number parse inside parseSite or parseAntenna.
     */
    private static Project readSiteFile(String filePath) {
        try {
            File file = new File(filePath);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of parsing
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(file);
            // Merges adjacent text nodes so the child lists walked below are in a stable form.
            doc.getDocumentElement().normalize();
            Element root = doc.getDocumentElement();
            NodeList items = root.getChildNodes();
            List sites = new ArrayList();

            // Only direct children of the root named sito become sites, in document order; other
            // root children, such as the alfa24 flag that writeSites emits, are skipped.
            for(int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("sito")) {
                    sites.add(parseSite(item));
                }
            }

            Project project = new Project();
            Site[] siteArray = (Site[])sites.toArray(new Site[0]);
            project.addItems(siteArray);
            return project;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The id attribute becomes the site name, or "" when it is absent.
     */
    private static Site parseSite(Node node) {
        String name = readAttribute(node, "id");
        Point3d pos = new Point3d();
        Site site = new Site(name);
        site.setPosition(pos);
        NodeList items = node.getChildNodes();

        for(int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                String tagName;
                // Only the children of a property element are read as site fields; unknown names
                // among them are ignored.
                if ((tagName = item.getNodeName()).equals("property")) {
                    NodeList props = item.getChildNodes();

                    for(int j = 0; j < props.getLength(); j++) {
                        Node prop = props.item(j);
                        if (prop.getNodeType() == Node.ELEMENT_NODE) {
                            String propName;
                            // NOTE1 is tested apart from the else-if chain below, but since it can
                            // match only one name the result is the same as a single chain.
                            if ((propName = prop.getNodeName()).equals("NOTE1")) {
                                site.getOptions().put("note", readAttribute(prop, "value"));
                            }

                            if (propName.equals("NOTE2")) {
                                site.getOptions().put("note2", readAttribute(prop, "value"));
                            } else if (propName.equals("INDIRIZZO")) {
                                site.getOptions().put("address", readAttribute(prop, "value"));
                            } else if (propName.equals("IDCOMUNE")) {
                                site.getOptions().put("municipality", readAttribute(prop, "value"));
                            } else if (propName.equals("IDGEST")) {
                                site.getOptions().put("operator", readAttribute(prop, "value"));
                            } else if (propName.equals("CODSITO")) {
                                site.getOptions().put("codice_sito", readAttribute(prop, "value"));
                            } else if (propName.equals("ATTIVA")) {
                                // ATTIVA is stored under date_activation and CREAZIONE under
                                // realizzato. writeSites writes IDSTATO as 1 exactly when
                                // realizzato is present.
                                site.getOptions().put("date_activation", readAttribute(prop, "value"));
                            } else if (propName.equals("CREAZIONE")) {
                                site.getOptions().put("realizzato", readAttribute(prop, "value"));
                            } else if (propName.equals("X_SITO")) {
                                // Coordinate parses are not guarded: a missing value attribute
                                // reads as "" and throws NumberFormatException, which makes
                                // readSiteFile return null for the whole file.
                                pos.setX(Double.parseDouble(readAttribute(prop, "value")));
                            } else if (propName.equals("Y_SITO")) {
                                pos.setY(Double.parseDouble(readAttribute(prop, "value")));
                            } else if (propName.equals("Z_SITO")) {
                                pos.setZ(Double.parseDouble(readAttribute(prop, "value")));
                            }
                        }
                    }
                } else if (tagName.equals("antenna")) {
                    // Each antenna child becomes one sector, added in document order.
                    site.addSector(parseAntenna(item));
                }
            }
        }

        return site;
    }

    /**
     * Returns "" both when the attribute is missing (getNamedItem gives null) and when the node
     * has no attribute map; the resulting NullPointerException is caught in both cases.
     */
    private static String readAttribute(Node node, String attr) {
        try {
            return node.getAttributes().getNamedItem(attr).getNodeValue();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds one cell from the direct children of an antenna element, matching each by tag name.
     * Most numeric fields are parsed in their own try, so a missing or non-numeric value leaves
     * that field at its initial value and parsing goes on.
     */
    private static AntennaCell parseAntenna(Node node) {
        AntennaCell antenna = new AntennaCell();
        NodeList items = node.getChildNodes();

        for(int i = 0; i < items.getLength(); i++) {
            Node prop = items.item(i);
            if (prop.getNodeType() == Node.ELEMENT_NODE) {
                String name;
                if ((name = prop.getNodeName()).equals("IDMOD")) {
                    String value = readAttribute(prop, "value");
                    // The raw IDMOD string is kept in variant so importSites can use it as the key
                    // into the models map.
                    antenna.variant = value;
                } else if (name.equals("H")) {
                    try {
                        antenna.height = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("DIREZIONE")) {
                    try {
                        antenna.azimuth = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("POT_TX")) {
                    try {
                        antenna.power = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("GUADAGNO")) {
                    try {
                        antenna.gain = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("TILT")) {
                    try {
                        antenna.mechanicalTilt = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("PPERC")) {
                    // PPERC is the one numeric field parsed outside a try; an empty or non-numeric
                    // value throws and fails the whole site file read.
                    double weight = Double.parseDouble(readAttribute(prop, "value"));
                    // Only weights in (0, 1] are kept; e.g. 0.5 stays 0.5, while 0, 1.5 or NaN all
                    // become 1.0, since every comparison with NaN is false.
                    if (weight > 0.0D && weight <= 1.0D) {
                        antenna.setWeight(weight);
                    } else {
                        antenna.setWeight(1.0D);
                    }
                } else if (name.equals("NOTE1")) {
                    antenna.extras.put("note", readAttribute(prop, "value"));
                } else if (name.equals("NOTE2")) {
                    antenna.extras.put("note2", readAttribute(prop, "value"));
                } else if (name.equals("FMIN")) {
                    try {
                        antenna.frequency = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("FMAX")) {
                    try {
                        antenna.frequency = Double.parseDouble(readAttribute(prop, "value"));
                    } catch (Exception e) {
                    }
                } else if (name.equals("X_ANT")) {
                    try {
                        antenna.position.setX(Double.parseDouble(readAttribute(prop, "value")));
                    } catch (Exception e) {
                    }
                } else if (name.equals("Y_ANT")) {
                    try {
                        antenna.position.setY(Double.parseDouble(readAttribute(prop, "value")));
                    } catch (Exception e) {
                    }
                }
            }
        }

        return antenna;
    }

    /**
     * Returns a map from each modello id attribute to its parsed model, or null when sites is null
     * or anything in the models file fails. importSites treats null as "no models".
     */
    private HashMap parseModels(Project sites, String modelsFile) {
        HashMap models = new HashMap();
        if (sites == null) {
            return null;
        } else {
            try {
                File file = new File(modelsFile);
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // Keep external entities and DTDs out of parsing
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(file);
                doc.getDocumentElement().normalize();
                Element root = doc.getDocumentElement();
                NodeList items = root.getChildNodes();

                for(int i = 0; i < items.getLength(); i++) {
                    Node item = items.item(i);
                    // Only direct children named modello are read; if two share an id, the later
                    // one replaces the earlier in the map.
                    if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("modello")) {
                        String name = readAttribute(item, "id");
                        models.put(name, parseModel(item));
                    }
                }

                return models;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Collects scalar properties into the model and the ATT samples into two maps keyed by angle,
     * then turns each map into a 360-entry dB array. Property and sample parses are unguarded, so
     * one bad number throws up to parseModels and discards every model in the file.
     */
    private static AntennaModel parseModel(Node node) {
        AntennaModel model = new AntennaModel();
        NodeList items = node.getChildNodes();
        HashMap verticalLevels = new HashMap();
        HashMap horizontalLevels = new HashMap();

        for(int i = 0; i < items.getLength(); i++) {
            Node prop = items.item(i);
            if (prop.getNodeType() == Node.ELEMENT_NODE) {
                String propName;
                String tagName;
                if ((tagName = prop.getNodeName()).equals("property")) {
                    NodeList children = prop.getChildNodes();

                    for(int j = 0; j < children.getLength(); j++) {
                        prop = children.item(j);
                        if (prop.getNodeType() == Node.ELEMENT_NODE) {
                            if ((propName = prop.getNodeName()).equals("FREQUENZA")) {
                                model.setFrequency(Double.parseDouble(readAttribute(prop, "value")));
                            } else if (propName.equals("TILT_EL")) {
                                model.setTilt(Double.parseDouble(readAttribute(prop, "value")));
                            } else if (propName.equals("GUADAGNO")) {
                                model.setGain(Double.parseDouble(readAttribute(prop, "value")));
                            } else if (propName.equals("MODELLO")) {
                                // The model name goes into metadata under ProjectKeys.nameKey,
                                // which writeModels reads back for both MARCA and MODELLO.
                                model.getMetadata().put(ProjectKeys.nameKey, readAttribute(prop, "value"));
                            }
                        }
                    }
                } else if (tagName.equals("diagram")) {
                    NodeList samples = prop.getChildNodes();

                    for(int j = 0; j < samples.getLength(); j++) {
                        prop = samples.item(j);
                        // Each ATT sample gives one angle in grad with a vertical level att_v and
                        // a horizontal level att_o. A repeated angle keeps the last values seen,
                        // and the keys are boxed Doubles, as toDecibels expects.
                        if (prop.getNodeType() == Node.ELEMENT_NODE && (propName = prop.getNodeName()).equals("ATT")) {
                            double angle = Double.parseDouble(readAttribute(prop, "grad"));
                            double vertical = Double.parseDouble(readAttribute(prop, "att_v"));
                            double horizontal = Double.parseDouble(readAttribute(prop, "att_o"));
                            horizontalLevels.put(angle, horizontal);
                            verticalLevels.put(angle, vertical);
                        }
                    }
                }
            }
        }

        // Both patterns always have 360 entries, whatever the number of samples the diagram held.
        model.setHorizontal(new CircularPattern(toDecibels(horizontalLevels)));
        model.setVertical(new CircularPattern(toDecibels(verticalLevels)));
        return model;
    }

    // Linear levels per whole degree to dB; missing degrees become 0 dB
    private static double[] toDecibels(HashMap levels) {
        // Lookup uses the boxed double i, so only samples whose grad parses to a whole number,
        // such as 45 or 45.0, are used; 45.5 is never read. For example, a linear 0.5 becomes
        // 10·log10(0.5) ≈ -3.01 dB and 1.0 becomes 0 dB, while a level of 0 gives negative
        // infinity.
        double[] dbs = new double[360];

        for(int i = 0; i < 360; i++) {
            Double value = (Double) levels.get((double)i);
            dbs[i] = value != null ? 10.0D * Math.log10(value.doubleValue()) : 0.0D;
        }

        return dbs;
    }

    /**
     * The models file name is fixed and sits in the directory given by AppUtils.parentDirectory,
     * so import and export always pair a site file with the ModelliDiagrammi.xml beside it.
     */
    private static String modelFilePath(String filePath) {
        return AppUtils.parentDirectory(filePath) + File.separator + "ModelliDiagrammi.xml";
    }

    /**
     * The three index maps must be filled before either writer runs, because both look up every id
     * in them. They are reset here, so ids never carry over between exports.
     */
    @Override
    public final boolean exportSites(Settings settings, Project sites, String filePath) {
        String baseDir = AppUtils.parentDirectory(filePath);
        this.siteIndex = new HashMap();
        this.antennaIndex = new HashMap();
        this.modelIndex = new HashMap();
        int antennaIdx = 0;
        int modelIdx = 0;

        Site[] siteArray = sites.getItems();

        for (int i = 0; i < siteArray.length; i++) {
            Site site = siteArray[i];
            // Sites are numbered by their position in the array; the cell counter carries on
            // across sites.
            this.siteIndex.put(site, i);
            for (AntennaCell cell : site.getSectors()) {
                this.antennaIndex.put(cell, antennaIdx++);
                String modelFile = cell.resolveFile(settings, baseDir);
                // Only the first cell that uses a resolved file assigns its id. For example, with
                // cells on files A, B, A, C in that order, the ids are A=0, B=1, C=2.
                if (!this.modelIndex.containsKey(modelFile)) {
                    this.modelIndex.put(modelFile, modelIdx++);
                }
            }
        }

        boolean result = this.writeSites(settings, sites, filePath, baseDir);
        // &= always evaluates its right side, so the models file is written even when the site
        // file failed; the result is true only if both succeeded.
        result &= this.writeModels(settings, sites, modelFilePath(filePath), baseDir);
        return result;
    }

    /**
     * Builds the whole site document in memory and writes it in one transform at the end. Any
     * exception is reported through a translated message box and turns into false.
     */
    private boolean writeSites(Settings settings, Project sites, String filePath, String dir) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element sitesTag = doc.createElement("siti");
            doc.appendChild(sitesTag);
            // A fixed alfa24 flag element goes first under the root; import reads only sito
            // elements and skips it.
            Element alfa = doc.createElement("alfa24");
            alfa.setAttribute("type", "&lt;type 'bool'&gt");
            alfa.setAttribute("value", "True");
            sitesTag.appendChild(alfa);

            Site[] siteArray = sites.getItems();
            for (Site site : siteArray) {
                Element siteTag = doc.createElement("sito");
                siteTag.setAttribute("id", site.getName());
                Element propTag = doc.createElement("property");
                propTag.appendChild(createProperty(doc, "X_SITO", "float", "" + site.getPosition().getX()));
                propTag.appendChild(createProperty(doc, "Y_SITO", "float", "" + site.getPosition().getY()));
                propTag.appendChild(createProperty(doc, "Z_SITO", "float", "" + site.getPosition().getZ()));
                propTag.appendChild(createProperty(doc, "NOME", "unicode", site.getName()));
                // IDSITO is the site's array position from siteIndex; each antenna repeats it to
                // point back to its site.
                propTag.appendChild(createProperty(doc, "IDSITO", "int", "" + this.siteIndex.get(site)));
                propTag.appendChild(createProperty(doc, "CODSITO", "unicode", site.getOptions().get("codice_sito")));
                propTag.appendChild(createProperty(doc, "INDIRIZZO", "unicode", site.getOptions().get("address")));
                propTag.appendChild(createProperty(doc, "NOTE1", "NoneType", site.getOptions().get("note")));
                propTag.appendChild(createProperty(doc, "NOTE2", "NoneType", ""));
                // IDSTATO is 1 when the site has a realizzato option, which import fills from
                // CREAZIONE, and 0 otherwise.
                propTag.appendChild(createProperty(doc, "IDSTATO", "int", site.getOptions().get("realizzato") == null ? "0" : "1"));
                propTag.appendChild(createProperty(doc, "CREAZIONE", "datetime.date", site.getOptions().get("date_proto_in")));
                propTag.appendChild(createProperty(doc, "PARERE", "datetime.date", site.getOptions().get("date_proto_out")));
                propTag.appendChild(createProperty(doc, "DATAMODIFY", "datetime.date", site.getOptions().get("date_proto_in")));
                propTag.appendChild(createProperty(doc, "COMUNICAZ", "datetime.date", site.getOptions().get("date_proto_out")));
                propTag.appendChild(createProperty(doc, "CHECKED", "bool", "False"));
                propTag.appendChild(createProperty(doc, "IMMAGINE", "NoneType", "None"));
                propTag.appendChild(createProperty(doc, "DISMISSION", "NoneType", "None"));
                siteTag.appendChild(propTag);

                for (AntennaCell antenna : site.getSectors()) {
                    Element antennaTag = doc.createElement("antenna");
                    antennaTag.setAttribute("id", "" + this.antennaIndex.get(antenna));
                    antennaTag.appendChild(createProperty(doc, "DATA_FIN", "NoneType", "None"));
                    // X_ANT and Y_ANT are written only when at least one is non-zero, so a cell at
                    // (0, 0) leaves them out and a re-import keeps its initial position.
                    if (antenna.position.getX() != 0.0D || antenna.position.getY() != 0.0D) {
                        antennaTag.appendChild(createProperty(doc, "X_ANT", "float", "" + antenna.position.getX()));
                        antennaTag.appendChild(createProperty(doc, "Y_ANT", "float", "" + antenna.position.getY()));
                    }

                    antennaTag.appendChild(createProperty(doc, "H", "float", "" + antenna.height));
                    antennaTag.appendChild(createProperty(doc, "ATTIVA", "unicode", "SI"));
                    antennaTag.appendChild(createProperty(doc, "IDSITO", "int", "" + this.siteIndex.get(site)));
                    antennaTag.appendChild(createProperty(doc, "IMMAGINE", "NoneType", "None"));
                    antennaTag.appendChild(createProperty(doc, "TILT", "float", "" + antenna.mechanicalTilt));
                    antennaTag.appendChild(createProperty(doc, "FASE", "float", "0.0"));
                    antennaTag.appendChild(createProperty(doc, "CHECKED", "bool", "True"));
                    antennaTag.appendChild(createProperty(doc, "DIREZIONE", "float", "" + antenna.azimuth));
                    antennaTag.appendChild(createProperty(doc, "PPERC", "float", "" + antenna.weight));
                    antennaTag.appendChild(createProperty(doc, "FMIN", "float", "" + antenna.frequency));
                    // FMIN and FMAX both carry the single stored frequency.
                    antennaTag.appendChild(createProperty(doc, "FMAX", "float", "" + antenna.frequency));
                    antennaTag.appendChild(createProperty(doc, "POT_TX", "float", "" + antenna.power));
                    antennaTag.appendChild(createProperty(doc, "NOTE1", "NoneType", antenna.extras.get("note")));
                    antennaTag.appendChild(createProperty(doc, "ID_PADRE", "int", "0"));
                    antennaTag.appendChild(createProperty(doc, "IDSTATO", "int", "0"));
                    // IDANT and IDMOD both hold the model index of the cell's resolved file, the
                    // same number writeModels uses as the modello id. On re-import, IDMOD "0"
                    // matches modello id "0" in parseModels.
                    antennaTag.appendChild(createProperty(doc, "IDANT", "int", "" + this.modelIndex.get(antenna.resolveFile(settings, dir))));
                    antennaTag.appendChild(createProperty(doc, "IDSERV", "int", "2"));
                    antennaTag.appendChild(createProperty(doc, "N_TX", "float", "4.0"));
                    antennaTag.appendChild(createProperty(doc, "DATA_INI", "unicode", "11/02/2013"));
                    antennaTag.appendChild(createProperty(doc, "IDMOD", "int", "" + this.modelIndex.get(antenna.resolveFile(settings, dir))));
                    siteTag.appendChild(antennaTag);
                }

                sitesTag.appendChild(siteTag);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            // The transformer serialises the DOM straight to the target file, replacing any
            // existing content.
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterWriteARPAVeneto") + ":\n" + e.getMessage(), settings.translate("ERROR"));
            return false;
        }
    }

    /**
     * Every property element has the same shape: a mod flag, a type label and the value. Import
     * reads only the value attribute.
     */
    private static Node createProperty(Document doc, String name, String type, String value) {
        Element tag = doc.createElement(name);
        tag.setAttribute("mod", "False");
        tag.setAttribute("type", "&lt;type '" + type + "'&gt");
        tag.setAttribute("value", value);
        return tag;
    }

    /**
     * Writes one modello element per cell, in the same site-then-sector order as writeSites. Cells
     * that share a resolved file therefore repeat the same id and content, and a later import
     * keeps just one of them.
     */
    private boolean writeModels(Settings settings, Project sites, String filePath, String dir) {
        try {
            PatternCache patternCache = PatternCache.getInstance();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element modelsTag = doc.createElement("modelli");
            doc.appendChild(modelsTag);

            Site[] siteArray = sites.getItems();
            for (Site site : siteArray) {
                for (AntennaCell antenna : site.getSectors()) {
                    // The model comes from PatternCache under the cell's resolved file, the same
                    // key importSites used when storing it.
                    AntennaModel model = patternCache.getPattern(settings, antenna.resolveFile(settings, dir));
                    String modelFile = antenna.resolveFile(settings, dir);
                    Element modelTag = doc.createElement("modello");
                    modelTag.setAttribute("id", "" + this.modelIndex.get(modelFile));
                    Element propTag = doc.createElement("property");
                    propTag.appendChild(createProperty(doc, "FREQUENZA", "float", "" + model.getFrequency()));
                    propTag.appendChild(createProperty(doc, "IMMAGINE", "NoneType", "None"));
                    propTag.appendChild(createProperty(doc, "NOTE1", "NoneType", "None"));
                    propTag.appendChild(createProperty(doc, "TILT_EL", "float", "" + model.getTilt()));
                    propTag.appendChild(createProperty(doc, "MARCA", "unicode", model.getMetadata().get(ProjectKeys.nameKey)));
                    propTag.appendChild(createProperty(doc, "MODELLO", "unicode", model.getMetadata().get(ProjectKeys.nameKey)));
                    propTag.appendChild(createProperty(doc, "LUNGHEZZA", "float", "1"));
                    propTag.appendChild(createProperty(doc, "GUADAGNO", "float", "" + model.getGain()));
                    // This IDMOD inside the model is a fixed 1; the link between cells and models
                    // goes through the modello id attribute set above.
                    propTag.appendChild(createProperty(doc, "IDMOD", "int", "1"));
                    modelTag.appendChild(propTag);
                    Element diagramTag = doc.createElement("diagram");
                    CircularPattern horizontal = model.getHorizontal();
                    CircularPattern vertical = model.getVertical();

                    // dB values back to linear levels per degree
                    for (int angle = 0; angle < 360; angle++) {
                        Element attTag = doc.createElement("ATT");
                        attTag.setAttribute("grad", "" + angle);
                        // gainAt takes each whole degree; e.g. -3.01 dB gives 10^(-0.301) ≈ 0.5
                        // and 0 dB gives 1.0, which reverses toDecibels.
                        attTag.setAttribute("att_o", "" + Math.pow(10.0D, horizontal.gainAt(angle) / 10.0D));
                        attTag.setAttribute("att_v", "" + Math.pow(10.0D, vertical.gainAt(angle) / 10.0D));
                        diagramTag.appendChild(attTag);
                    }

                    modelTag.appendChild(diagramTag);
                    modelsTag.appendChild(modelTag);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            // Fails the same way as writeSites, with the same translated message and a false
            // result.
            AppUtils.showMessage(settings.translate("ExporterWriteARPAVeneto") + ":\n" + e.getMessage(), settings.translate("ERROR"));
            return false;
        }
    }
}
