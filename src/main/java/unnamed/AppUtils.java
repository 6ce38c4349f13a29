package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * General helpers shared by the whole program: message dialogs, file choosers and picker panels,
 * clipboard, plain file I/O, paths and locale independent number formatting.
 */
public final class AppUtils {

    /** Path separator used when paths are built by concatenation. */
    public static final String fileSeparator = File.separator;

    /** The default foreground of table cells. */
    public static final Color tableForeground = UIManager.getColor("Table.foreground") != null
            ? UIManager.getColor("Table.foreground") : Color.BLACK;

    private AppUtils() {
    }

    // ---------------------------------------------------------------- dialogs and messages

    public static void showMessage(String message, String title) {
        showMessage(null, message, title);
    }

    public static void showMessage(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows a message that the user may dismiss for the rest of the run.
     * @return true to keep showing messages of this kind, false when the user dismissed them
     */
    public static boolean showDismissableMessage(String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(title + ": " + message);
            return true;
        }
        Object[] options = {"OK", "Non mostrare pi\u00f9"};
        int choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        return choice != 1;
    }

    /** @return the text typed (possibly ""), or null when cancelled */
    public static String askInput(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
            return null;
        }
        return JOptionPane.showInputDialog(message);
    }

    /** @return true only if the user answered Yes */
    public static boolean confirmYesNo(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(title + ": " + message);
            return false;
        }
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /** @return the raw choice: 0 yes, 1 no, 2 cancel, -1 closed */
    public static int confirmOption(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(title + ": " + message);
            return JOptionPane.CLOSED_OPTION;
        }
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * Asks before an existing file is overwritten.
     * @return true when nothing must be written (the file exists and the user declined), false to go ahead
     */
    public static boolean confirmOverwrite(String path) {
        if (!new File(path).exists())
            return false;
        String message = "Il file " + path + " esiste. Sovrascrivere?";
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("Warning: " + message);
            return true;
        }
        return JOptionPane.showConfirmDialog(null, message, "Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION;
    }

    // ---------------------------------------------------------------- choosers and picker panels

    private static JFileChooser newChooser(String title, String start) {
        JFileChooser fc = new JFileChooser(start != null ? start
                : (Cli.instance != null ? Cli.instance.getProjectPath() : null));
        fc.setDialogTitle(title);
        return fc;
    }

    private static void rememberFolder(JFileChooser fc) {
        if (Cli.instance != null && fc.getSelectedFile().getParent() != null)
            Cli.instance.setProjectPath(fc.getSelectedFile().getParent());
    }

    private static String chooseFile(boolean save, String title, Component parent, String filterDescription, String... extensions) {
        if (GraphicsEnvironment.isHeadless())
            return "";
        JFileChooser fc = newChooser(title, null);
        if (extensions != null && extensions.length > 0)
            fc.setFileFilter(new FileNameExtensionFilter(filterDescription, extensions));
        int result = save ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
            return "";
        rememberFolder(fc);
        return fc.getSelectedFile().getAbsolutePath();
    }

    /** @return the chosen file, or "" when cancelled */
    public static String chooseOpenFile(String title, Component parent, String filterDescription, String... extensions) {
        return chooseFile(false, title, parent, filterDescription, extensions);
    }

    /** @return the chosen file as chosen (no extension added, no overwrite question), or "" when cancelled */
    public static String chooseSaveFile(String title, Component parent, String filterDescription, String... extensions) {
        return chooseFile(true, title, parent, filterDescription, extensions);
    }

    private static String chooseDirectory(boolean save, String title, Component parent) {
        if (GraphicsEnvironment.isHeadless())
            return "";
        JFileChooser fc = newChooser(title, null);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        int result = save ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
            return "";
        rememberFolder(fc);
        return fc.getSelectedFile().getAbsolutePath();
    }

    /** @return the chosen folder without a trailing separator, or "" when cancelled */
    public static String chooseOpenDirectory(String title, Component parent) {
        return chooseDirectory(false, title, parent);
    }

    /** @return the chosen folder with a trailing separator, or "" when cancelled */
    public static String chooseSaveDirectory(String title, Component parent) {
        String dir = chooseDirectory(true, title, parent);
        if (dir.isEmpty() || dir.endsWith(fileSeparator))
            return dir;
        return dir + fileSeparator;
    }

    private static JPanel pickerPanel(final Component parent, final JTextField field, final String dialogTitle,
                                      final String extension, boolean enabled) {
        JPanel panel = new JPanel(new BorderLayout());
        JButton button = new JButton("...");
        panel.add(field, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        field.setEnabled(enabled);
        button.setEnabled(enabled);
        button.addActionListener(e -> {
            JFileChooser fc = newChooser(dialogTitle, !field.getText().isEmpty() ? field.getText()
                    : (Cli.instance != null ? Cli.instance.getFallbackPath() : null));
            if (extension == null) {
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setAcceptAllFileFilterUsed(false);
            } else {
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase(), extension));
            }
            if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
                field.setText(fc.getSelectedFile().getAbsolutePath());
        });
        return panel;
    }

    /** A panel with the caller's field and a "..." button choosing a folder into it. */
    public static JPanel directoryPickerPanel(Component parent, JTextField field, String dialogTitle) {
        return pickerPanel(parent, field, dialogTitle, null, true);
    }

    /** A panel with the caller's field and a "..." button choosing a file with the given extension into it. */
    public static JPanel filePickerPanel(Component parent, JTextField field, String dialogTitle, String extension) {
        return pickerPanel(parent, field, dialogTitle, extension, true);
    }

    public static JPanel filePickerPanel(Component parent, JTextField field, String dialogTitle, String extension, boolean enabled) {
        return pickerPanel(parent, field, dialogTitle, extension, enabled);
    }

    /** Centres the window on the screen, on its current size. */
    public static void centerFrame(Window w) {
        w.setLocationRelativeTo(null);
    }

    /** Binds key on target to the menu item of frame's menu bar whose text is label. */
    public static void bindKey(JFrame frame, JComponent target, KeyStroke key, String label) {
        JMenuBar bar = frame.getJMenuBar();
        final JMenuItem item = bar == null ? null : findMenuItem(bar, label);
        if (item == null)
            return;
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, label);
        target.getActionMap().put(label, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                item.doClick();
            }
        });
    }

    private static JMenuItem findMenuItem(MenuElement element, String label) {
        for (MenuElement child : element.getSubElements()) {
            if (child instanceof JMenuItem && !(child instanceof JMenu) && label != null
                    && label.equals(((JMenuItem) child).getText()))
                return (JMenuItem) child;
            JMenuItem found = findMenuItem(child, label);
            if (found != null)
                return found;
        }
        return null;
    }

    // ---------------------------------------------------------------- clipboard

    public static void copyToClipboard(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (Exception e) {
            // no clipboard (headless or busy): the text has been shown elsewhere
        }
    }

    /** @return the clipboard text, or "" when there is none */
    public static String getClipboardText() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data == null ? "" : data.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- file I/O

    /** @return the whole file, line terminators kept */
    public static String readText(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new FileReader(path)) {
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) > 0)
                sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    public static void writeText(String path, String text) throws IOException {
        try (Writer writer = new FileWriter(path)) {
            writer.write(text);
        }
    }

    /** @return true when the text was saved, false on any I/O error */
    public static boolean saveText(String path, String text) {
        try {
            writeText(path, text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a one-point CSV file (header X,Y,Z and one line). */
    public static void writeCsv(String x, String y, String z, String path) throws FileNotFoundException {
        try (PrintWriter out = new PrintWriter(path)) {
            out.println("X,Y,Z");
            out.println(x + "," + y + "," + z);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Creates the folder a file will be written into, if it is missing. */
    public static void createParentDirectory(String filePath) {
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
    }

    public static void createDirectories(String dirPath) {
        new File(dirPath).mkdirs();
    }

    // ---------------------------------------------------------------- paths and names

    /** @return the folder containing path without a trailing separator; "" for null or "" */
    public static String parentDirectory(String path) {
        if (path == null || path.isEmpty())
            return "";
        String parent = new File(path).getAbsoluteFile().getParent();
        return parent == null ? "" : parent;
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** @return the extension of the file name without the dot, or "" */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute() || path.startsWith("\\\\") || path.matches("^[A-Za-z]:[\\\\/].*");
    }

    /** @return the first value neither null nor empty, or "" */
    public static String firstNonEmpty(String... values) {
        for (String v : values)
            if (v != null && !v.isEmpty())
                return v;
        return "";
    }

    // ---------------------------------------------------------------- numbers, text and maths

    /**
     * @return value with exactly decimals fraction digits ('.' separator, no grouping);
     *         a negative decimals means not specified and gives formatNumber(value)
     */
    public static String formatDecimal(double value, int decimals) {
        if (decimals < 0)
            return formatNumber(value);
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** @return the shortest plain text of value, without ".0" for whole numbers */
    public static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        if (value == 0)
            return "0";
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** @return |value| with at least integerDigits integer digits and fractionDigits decimals, '-' when negative */
    public static String formatFixedWidth(double value, int integerDigits, int fractionDigits) {
        String s = String.format(Locale.US, "%." + Math.max(0, fractionDigits) + "f", Math.abs(value));
        int dot = s.indexOf('.');
        int intLen = dot < 0 ? s.length() : dot;
        StringBuilder sb = new StringBuilder();
        if (value < 0)
            sb.append('-');
        for (int i = intLen; i < integerDigits; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /** @return the number of fraction digits of the shortest decimal form of value */
    public static int countDecimals(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0;
        return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
    }

    public static String padTwoDigits(int n) {
        return String.format(Locale.US, "%02d", n);
    }

    /** @return today as dd/MM/yyyy */
    public static String currentDate() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    /** @return the angle folded into [0, 360) */
    public static double normalizeDegrees(double deg) {
        return ((deg % 360) + 360) % 360;
    }

    /** @return 10^x */
    public static double pow10(double x) {
        return Math.pow(10, x);
    }

    /** @return every run of digits in s as int, in order; an empty array for null */
    public static int[] extractIntegers(String s) {
        if (s == null)
            return new int[0];
        List<Integer> values = new ArrayList<>();
        Matcher m = Pattern.compile("[0-9]+").matcher(s);
        while (m.find()) {
            try {
                values.add(Integer.parseInt(m.group()));
            } catch (NumberFormatException e) {
                // too long for an int: skipped
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = values.get(i);
        return result;
    }
}
