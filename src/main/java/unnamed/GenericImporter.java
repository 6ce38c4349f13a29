/*
 * Reads and writes the native XML project file through the SiteImporter interface. exportSites
 * builds a DOM with a settings map and one site element per site, each holding its position, an
 * options map and one cell element per sector, then writes it as indented UTF-8; importSites walks
 * the same tree back through the children and text helpers. The two methods must therefore keep
 * the same tag names and the same tag-to-field pairing. A parse error, a different root element, a
 * bad number or an active value other than true or false gives null rather than an exception,
 * while I/O errors still reach the caller.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The native project file: an XML "project" element holding the project settings and every field
 * of each site and cell, so that a saved project reopens unchanged. A missing text element reads
 * as "" (Cli.appendTextElement writes none for an empty text), and values are read trimmed.
 */
final class GenericImporter implements SiteImporter {

    /**
     * Returns null for a file that is not a project file of this format, so that Project.load can
     * try the other importers.
     */
    @Override
    public Project importSites(Settings settings, String path)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc;
        // Only SAXException becomes null here; an unreadable or missing file still throws
        // IOException to the caller.
        try {
            doc = docBuilder.parse(new File(path));
        } catch (SAXException e) {
            return null;
        }
        Element root = doc.getDocumentElement();
        // A well-formed XML file with some other root element is left for the other importers
        // rather than being half-read.
        if (!root.getNodeName().equals("project")) {
            return null;
        }
        // A missing numeric tag reaches Double.parseDouble as "" because text returns "" for it,
        // and the NumberFormatException that follows is turned into null for the whole file by the
        // catch below.
        try {
            List<Site> sites = new ArrayList<Site>();
            for (Element siteTag : children(root, "site")) {
                Site site = new Site(text(siteTag, "name"));
                // These x, y and z are the site's own direct children; children does not descend,
                // so the x, y and z tags inside each cell element are not picked up here.
                site.setPosition(new Point3d(Double.parseDouble(text(siteTag, "x")),
                        Double.parseDouble(text(siteTag, "y")), Double.parseDouble(text(siteTag, "z"))));
                readMap(siteTag, "options", site.getOptions());
                for (Element cellTag : children(siteTag, "cell")) {
                    AntennaCell cell = new AntennaCell();
                    cell.position = new Point3d(Double.parseDouble(text(cellTag, "x")),
                            Double.parseDouble(text(cellTag, "y")), Double.parseDouble(text(cellTag, "z")));
                    // Each tag is read into the same field that exportSites writes it from (the
                    // frequency tag fills height, power fills mechanicalTilt, rotation fills
                    // frequency), so a saved file reloads unchanged; renaming a tag on only one
                    // side would move values into the wrong fields on reload.
                    cell.height = Double.parseDouble(text(cellTag, "frequency"));
                    cell.azimuth = Double.parseDouble(text(cellTag, "azimuth"));
                    cell.power = Double.parseDouble(text(cellTag, "mechanicalTilt"));
                    cell.gain = Double.parseDouble(text(cellTag, "gain"));
                    cell.mechanicalTilt = Double.parseDouble(text(cellTag, "power"));
                    cell.electricalTilt = Double.parseDouble(text(cellTag, "electricalTilt"));
                    String active = text(cellTag, "active");
                    // Boolean.parseBoolean would read any other text as false; this check rejects
                    // the file instead, so "yes" or a missing tag gives null.
                    if (!active.equals("true") && !active.equals("false")) {
                        return null;
                    }
                    cell.active = active.equals("true");
                    cell.frequency = Double.parseDouble(text(cellTag, "rotation"));
                    cell.gainOffset = Double.parseDouble(text(cellTag, "gainOffset"));
                    // assigned directly: setWeight/setLoad/setUsage would change out-of-range values
                    cell.weight = Double.parseDouble(text(cellTag, "weight"));
                    cell.load = Double.parseDouble(text(cellTag, "load"));
                    cell.usage = Double.parseDouble(text(cellTag, "usage"));
                    cell.baseName = text(cellTag, "baseName");
                    cell.variant = text(cellTag, "variant");
                    cell.technology = text(cellTag, "sectorLabel");
                    readMap(cellTag, "extras", cell.extras);
                    site.addSector(cell);
                }
                sites.add(site);
            }
            // Settings are read only after the sites because the Project, and with it its settings
            // map, exists only once the sites are known; their place in the file does not matter,
            // since children finds them by name.
            Project project = new Project(sites.toArray(new Site[0]));
            readMap(root, "settings", project.getSettings());
            return project;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean exportSites(Settings settings, Project project, String filename) {
        // A single catch covers building the DOM, transforming it and opening the file, so every
        // failure is reported with the translated message and gives false instead of an exception.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Node root = Cli.appendElement(doc, doc, "project");
            writeMap(doc, root, "settings", project.getSettings());
            for (Site site : project.getItems()) {
                Node siteTag = Cli.appendElement(doc, root, "site");
                Cli.appendTextElement(doc, siteTag, "name", site.getName());
                // Double.toString gives the shortest text that parses back to the same double, so
                // positions and cell values reload exactly.
                Cli.appendTextElement(doc, siteTag, "x", Double.toString(site.getPosition().getX()));
                Cli.appendTextElement(doc, siteTag, "y", Double.toString(site.getPosition().getY()));
                Cli.appendTextElement(doc, siteTag, "z", Double.toString(site.getPosition().getZ()));
                writeMap(doc, siteTag, "options", site.getOptions());
                for (AntennaCell cell : site.getSectors()) {
                    Node cellTag = Cli.appendElement(doc, siteTag, "cell");
                    Cli.appendTextElement(doc, cellTag, "x", Double.toString(cell.position.getX()));
                    Cli.appendTextElement(doc, cellTag, "y", Double.toString(cell.position.getY()));
                    Cli.appendTextElement(doc, cellTag, "z", Double.toString(cell.position.getZ()));
                    Cli.appendTextElement(doc, cellTag, "frequency", Double.toString(cell.height));
                    Cli.appendTextElement(doc, cellTag, "azimuth", Double.toString(cell.azimuth));
                    Cli.appendTextElement(doc, cellTag, "mechanicalTilt", Double.toString(cell.power));
                    Cli.appendTextElement(doc, cellTag, "gain", Double.toString(cell.gain));
                    Cli.appendTextElement(doc, cellTag, "power", Double.toString(cell.mechanicalTilt));
                    Cli.appendTextElement(doc, cellTag, "electricalTilt", Double.toString(cell.electricalTilt));
                    Cli.appendTextElement(doc, cellTag, "active", Boolean.toString(cell.active));
                    Cli.appendTextElement(doc, cellTag, "rotation", Double.toString(cell.frequency));
                    Cli.appendTextElement(doc, cellTag, "gainOffset", Double.toString(cell.gainOffset));
                    Cli.appendTextElement(doc, cellTag, "weight", Double.toString(cell.weight));
                    Cli.appendTextElement(doc, cellTag, "load", Double.toString(cell.load));
                    Cli.appendTextElement(doc, cellTag, "usage", Double.toString(cell.usage));
                    Cli.appendTextElement(doc, cellTag, "baseName", cell.baseName);
                    Cli.appendTextElement(doc, cellTag, "variant", cell.variant);
                    Cli.appendTextElement(doc, cellTag, "sectorLabel", cell.technology);
                    writeMap(doc, cellTag, "extras", cell.extras);
                }
            }
            // A transformer built without a stylesheet copies the DOM to the file unchanged,
            // adding only the encoding and the indentation set below.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(new File(filename)));
            return true;
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorTheFile") + " \"" + filename + "\":\n" + e.getMessage(),
                    settings.translate("ERROR"));
            return false;
        }
    }

    /**
     * Each entry becomes an entry element with a key and a value child, in the map's iteration
     * order; a null value is written as "", so it reloads as "" and not as null.
     */
    private static void writeMap(Document doc, Node parent, String tagName, KeyValueMap map) {
        Node mapTag = Cli.appendElement(doc, parent, tagName);
        for (Map.Entry<String, String> e : map.values.entrySet()) {
            Node entry = Cli.appendElement(doc, mapTag, "entry");
            Cli.appendTextElement(doc, entry, "key", e.getKey());
            Cli.appendTextElement(doc, entry, "value", e.getValue() == null ? "" : e.getValue());
        }
    }

    // entries are put in document order into the insertion-ordered map
    private static void readMap(Element parent, String tagName, KeyValueMap map) {
        // Every element with this tag name is read, so two options blocks under one site are
        // merged into one map, in document order.
        for (Element mapTag : children(parent, tagName)) {
            for (Element entry : children(mapTag, "entry")) {
                map.put(text(entry, "key"), text(entry, "value"));
            }
        }
    }

    // the child elements of that name, in document order
    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        NodeList items = parent.getChildNodes();
        // getChildNodes also returns text and comment nodes, such as indentation whitespace, so
        // only element nodes are kept; unlike getElementsByTagName, grandchildren are never
        // searched.
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName)) {
                result.add((Element) item);
            }
        }
        return result;
    }

    // the text of the first child element of that name, or "" when there is none
    private static String text(Element parent, String tagName) {
        // Only the first match counts, so a repeated tag later under the same parent is ignored.
        List<Element> found = children(parent, tagName);
        return found.isEmpty() ? "" : Cli.textOf(found.get(0));
    }
}
