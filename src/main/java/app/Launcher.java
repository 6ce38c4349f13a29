/*
 * Starts the application: sets the system look and feel and US number formatting, then chooses
 * between a command-line run and the GUI. Command-line mode needs a license valid for "yem";
 * otherwise it prints a generated key and copies it to the clipboard. In GUI mode an unlicensed
 * install gets only the license window. A licensed install builds the main window, may show a
 * centered splash image, and opens a single argument as a project.
 */
package app;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.joda.time.DateTime;

import unnamed.Cli;
import unnamed.LicenseChecker;
import unnamed.LicenseFrame;
import unnamed.LicenseType;
import unnamed.MainWindow;
import unnamed.AppUtils;
import unnamed.Settings;

public class Launcher
{
    static private DateTime releaseDate = new DateTime(2024, 7, 11, 0, 0);

    static public final LicenseType edition = LicenseType.NORMAL;
    /**
     * The suffix is picked by the edition's ordinal, so suffixes needs an entry for every
     * LicenseType constant up to the one used.
     */
    static public final String version
        = "5G.02.30" + LicenseType.suffixes[edition.ordinal()];

    static {
        String fullVersion = version + " (" + releaseDate.toString() + ")";
    }

    public static void main(String[] args)
    {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception e) {AppUtils.showMessage(null,"Invalid look and feel.","ERROR");}

        Locale.setDefault(Locale.US);
        NumberFormat.getInstance(Locale.US).setGroupingUsed(false);

        MainWindow.loadIcon();
        // Example: a lone argument "proj.xyz" is not CLI and is opened as a project later, while
        // "-h" alone or any two arguments select CLI.
        boolean cli = args.length >= 2 || (args.length == 1 && args[0].startsWith("-"));
        Settings settings = Settings.create(cli);

        if (cli) {
            if (settings.license.isLicensed() && settings.isValidFor("yem"))
                Cli.runWithArgs(settings,args);
            else {
                String pass = LicenseChecker.hashLicense("cmdline","enable");
                System.out.println("ERROR! License required for: " + pass);
                System.out.println("\nThis key has been copied into system clipboard");
                AppUtils.copyToClipboard(pass);
            }

            return;
        }

        if (!settings.license.isLicensed()) {
            LicenseFrame licenseFrame = new LicenseFrame(settings);
            licenseFrame.setVisible(true);
            return;
        }

        MainWindow mainWindow = new MainWindow(settings);

        if (settings.showSplashScreen)
        {
            JWindow w = new JWindow();
            ImageIcon image = new ImageIcon("Splashscreen.jpg");
            w.getContentPane().add(new JLabel("",image,SwingConstants.CENTER));

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            int width = image.getIconWidth();
            int height = image.getIconHeight();
            // Centers the image, e.g. a 600x400 image on a 1920x1080 screen gets x=660, y=340.
            int x = (screenSize.width - width) / 2;
            int y = (screenSize.height - height) / 2;
            w.setBounds(x,y,width,height);
            w.setAlwaysOnTop(true);
            w.setVisible(true);

            if (w.isDisplayable()) {
                try {
                    long duration = 3214L;
                    // Blocks the calling thread for about 3.2 seconds, so the main window appears
                    // only after the splash is disposed.
                    Thread.sleep(duration);
                } catch (InterruptedException e) {}
                w.dispose();
            }
        }

        mainWindow.setVisible(true);

        // Reached only in GUI mode, so a lone argument here never starts with a dash.
        if (args.length == 1)
            mainWindow.openProject(args[0]);
    }
}
