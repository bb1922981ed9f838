package com.ralnonor.xmleditor;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs every *HostTest class of the test fragment inside the started workbench, on its UI thread,
 * prints "N passed, N failed", writes the same line to the file named by the system property
 * hosttest.result and closes the workbench. The system property hosttest.only (simple class names,
 * comma-separated) limits the run to those classes.
 */
public class HostTestRunner implements IStartup {

    /** The workspace log as it stood when the workbench had started, before any test ran. */
    static String logAtStart = "";

    public void earlyStartup() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        try {
            Path log = Platform.getLogFileLocation().toFile().toPath();
            // Read before any test runs, so a test can compare the log with it and see only what
            // was written during the run.
            logAtStart = Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuilder report = new StringBuilder();
        // earlyStartup runs off the UI thread; the tests drive widgets, so they run on the UI
        // thread while this thread waits.
        workbench.getDisplay().syncExec(() -> {
            try {
                // Started before JUnit, so reminders are closed while the tests run.
                closeForgottenReminders(workbench.getDisplay(), new HashSet<>());
                Result result = new JUnitCore().run(testClasses());
                for (Failure failure : result.getFailures()) {
                    report.append("FAILED ").append(failure.getTestHeader()).append('\n')
                          .append(failure.getTrace()).append('\n');
                }
                int failed = result.getFailureCount();
                report.append(result.getRunCount() - failed).append(" passed, ").append(failed).append(" failed\n");
            } catch (Throwable e) {
                report.append("error: ").append(e).append('\n');
            }
        });
        System.out.print(report);
        try {
            Files.write(Paths.get(System.getProperty("hosttest.result", "hosttest-result.txt")),
                        report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The close is queued on the UI thread, after the report has been written.
        workbench.getDisplay().asyncExec(workbench::close);
    }

    /**
     * A PRO editor opened without a key shows the modal "License Reminder" a second later; one that
     * a test left behind (for instance when its editor closed after the test's own dismisser had
     * stopped) would block the run. This closes any reminder still open two seconds on.
     */
    private static void closeForgottenReminders(Display display, Set<Shell> seen) {
        // A reminder seen at one tick and still open at the next is closed, so each stays open
        // between two and four seconds; only the reminders just seen carry forward.
        display.timerExec(2000, () -> {
            Set<Shell> open = new HashSet<>();
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && "License Reminder".equals(shell.getText())) {
                    if (seen.contains(shell))
                        shell.close();
                    else
                        open.add(shell);
                }
            }
            // Re-arms itself, so it runs for the life of the display.
            closeForgottenReminders(display, open);
        });
    }

    private static Class<?>[] testClasses() throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        // Commas around the list and around each name keep "A" from matching "AB"; an empty
        // property gives ",," and runs every class.
        String only = "," + System.getProperty("hosttest.only", "") + ",";
        Enumeration<URL> entries = Platform.getBundle("com.ralnonor.xmleditor").findEntries("/", "*HostTest.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // Dropping the six characters of ".class" leaves the simple class name.
            if (only.length() > 2 && !only.contains("," + path.substring(path.lastIndexOf('/') + 1, path.length() - 6) + ",")) {
                continue;
            }
            // The entry path runs from the bundle root, so without the leading '/' and ".class",
            // with '/' turned to '.', it is the class name.
            classes.add(Class.forName(path.substring(1, path.length() - 6).replace('/', '.')));
        }
        return classes.toArray(new Class<?>[0]);
    }
}
