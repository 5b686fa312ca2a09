package com.dalvinia.plugin.wpicore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.privilege.ApplicationMode;

/**
 * What the in-workbench tests do as the user of the window (in the display's thread): press
 * buttons, wait a moment, answer the dialogs a pressed button opens.
 */
public class WindowUser {

    /** Set while a pressed button's action runs: a dialog it opened holds it until answered. */
    static boolean busy;

    public static void press(Button button) {
        if (button == null)
            throw new AssertionError("no such button");
        if (button.isEnabled())
            click(button, null);
    }

    /** Clicks the widget (a tool bar button, a tree's item, ...), the item being the one clicked. */
    public static void click(Widget widget, Widget item) {
        Event event = new Event();
        event.item = item;
        // a click in a dialog a pressed button opened leaves that button's action still running
        boolean was_busy = busy;
        busy = true;
        try {
            widget.notifyListeners(SWT.Selection, event);
        } finally {
            busy = was_busy;
        }
    }

    /** Types the text on the keyboard ("\r" is Return), into what has the focus (a native file dialog too). */
    public static void type(String text) {
        Display display = Display.getCurrent();
        for (char c : text.toCharArray())
            key(display, c);
    }

    /**
     * Runs the action, typing the path into the native file dialog it opens (Ctrl+L, the path,
     * Return), again every few seconds until the action ends or a new window shows: a dialog slow
     * to open misses the first keys.
     */
    public static void chooseFile(String path, Runnable action) {
        Display display = Display.getCurrent();
        List<Shell> before = Arrays.asList(display.getShells());
        boolean[] done = {false};
        display.timerExec(2000, new Runnable() {
            int step;
            public void run() {
                if (done[0] || Arrays.stream(display.getShells()).anyMatch(s -> s.isVisible() && !before.contains(s)))
                    return;
                if (step % 3 == 0)
                    typeWithCtrl('l');
                else if (step % 3 == 1) {
                    typeWithCtrl('a');
                    type(path);
                } else
                    type("\r");
                display.timerExec(++step % 3 == 0 ? 3000 : 1000, this);
            }
        });
        try {
            action.run();
        } finally {
            done[0] = true;
        }
    }

    /** Presses Ctrl with the key: Ctrl+L opens a file dialog's location field. */
    public static void typeWithCtrl(char c) {
        Event ctrl = new Event();
        ctrl.type = SWT.KeyDown;
        ctrl.keyCode = SWT.CTRL;
        Display.getCurrent().post(ctrl);
        key(Display.getCurrent(), c);
        ctrl.type = SWT.KeyUp;
        Display.getCurrent().post(ctrl);
    }

    private static void key(Display display, char c) {
        for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
            Event key = new Event();
            key.type = type;
            key.character = c;
            if (c == SWT.CR)
                key.keyCode = SWT.CR;
            display.post(key);
        }
    }

    /** The item of the window's menus at the path of labels, its menus filled as opening them does. */
    public static MenuItem menuItem(Shell window, String... path) {
        return menuItem(window.getMenuBar(), path);
    }

    /** The item of the menu (a context menu) at the path of labels, filled as opening it does. */
    public static MenuItem menuItem(Menu menu, String... path) {
        MenuItem item = null;
        for (String label : path) {
            if (item != null)
                menu = item.getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            item = null;
            for (MenuItem candidate : menu.getItems())
                if (candidate.getText().replace("&", "").split("\t")[0].equals(label))
                    item = candidate;
            if (item == null)
                throw new AssertionError("no menu item " + label);
        }
        return item;
    }

    /** The tool bar button the window shows with the text (the action sets' labels). */
    public static ToolItem toolItem(Shell window, String text) {
        for (ToolBar bar : findAll(window, ToolBar.class))
            for (ToolItem item : bar.isVisible() ? bar.getItems() : new ToolItem[0])
                if (text.equals(item.getText()) || text.equals(item.getToolTipText()))
                    return item;
        throw new AssertionError("no tool bar button " + text);
    }

    /** Clicks a radio button: it becomes the chosen one of its group. */
    public static void choose(Button radio) {
        for (Control sibling : radio.getParent().getChildren())
            if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
                ((Button) sibling).setSelection(sibling == radio);
        radio.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Does the steps in the next dialog that opens (a shell other than the workbench window's),
     * once it is open.
     */
    public static void inDialog(java.util.function.Consumer<Shell> steps) {
        Display display = Display.getCurrent();
        Shell window = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        List<Shell> before = Arrays.asList(display.getShells());
        display.timerExec(500, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells())
                    if (shell != window && shell.isVisible() && !before.contains(shell)) {
                        steps.accept(shell);
                        return;
                    }
                display.timerExec(200, this);
            }
        });
    }

    /** Waits in the window until the condition holds or the seconds have passed. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean was_busy = busy;
        // a dialog the window opens meanwhile is answered
        busy = true;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end)
                    return false;
                settle(200);
            }
            return true;
        } finally {
            busy = was_busy;
        }
    }

    /** The first control of the type (with the text, if one is given) in the control. */
    public static <T extends Control> T find(Control in, Class<T> type, String text) {
        if (type.isInstance(in) && (text == null || (in instanceof Button && text.equals(((Button) in).getText()))))
            return type.cast(in);
        if (in instanceof Composite)
            for (Control child : ((Composite) in).getChildren()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every control of the type in the control, in the order a user tabs through them. */
    public static <T extends Control> List<T> findAll(Control in, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(in))
            found.add(type.cast(in));
        if (in instanceof Composite)
            for (Control child : ((Composite) in).getChildren())
                found.addAll(findAll(child, type));
        return found;
    }

    /** Runs what the window has queued for the given milliseconds, as a user's pause does. */
    public static void settle(long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            if (!display.readAndDispatch())
                display.timerExec(20, () -> {});
    }

    /** Calls a method the class keeps to itself, as a button of the window would. */
    public static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * Until the returned runnable runs, answers a dialog that holds a pressed button (other than
     * the given shells) with its default button, an application mode dialog with the Demo mode, or
     * a native message box with the Return key;
     * the titles of the dialogs answered are added to the list.
     */
    public static Runnable answerDialogs(List<String> answered, Shell... known) {
        Display display = Display.getCurrent();
        List<Shell> shells = new ArrayList<Shell>(Arrays.asList(known));
        Runnable answer = new Runnable() {
            public void run() {
                if (shells.isEmpty())
                    return;
                display.timerExec(1000, this);
                if (!busy)
                    return;
                for (Shell shell : display.getShells())
                    if (shell.isVisible() && shell.getData() instanceof ApplicationModeDialog) { // a task asks for a mode: Demo
                        answered.add(shell.getText());
                        chooseMode(shell, ApplicationMode.Mode.DEMO);
                        return;
                    }
                for (Shell shell : display.getShells())
                    if (shell.isVisible() && shell.getDefaultButton() != null && !shells.contains(shell)) {
                        answered.add(shell.getText());
                        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                answered.add("message box");
                for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                    Event key = new Event();
                    key.type = type;
                    key.character = SWT.CR;
                    key.keyCode = SWT.CR;
                    display.post(key);
                }
            }
        };
        display.timerExec(1000, answer);
        return shells::clear;
    }

    /**
     * From now on a mode dialog that a task opens and that no test answers within a few seconds
     * (it is the newest window shown) gets the Demo mode, as the unlicensed user answers it.
     */
    public static void answerModeDialogs(Display display) {
        display.timerExec(1000, new Runnable() {
            Shell seen;
            int ticks;
            public void run() {
                Shell newest = null;
                for (Shell shell : display.getShells())
                    if (shell.isVisible())
                        newest = shell;
                ticks = newest != null && newest == seen ? ticks + 1 : 0;
                seen = newest != null && newest.getData() instanceof ApplicationModeDialog ? newest : null;
                if (seen != null && ticks >= 3) {
                    ticks = 0;
                    chooseMode(seen, ApplicationMode.Mode.DEMO);
                }
                display.timerExec(1000, this);
            }
        });
    }

    /** Clicks the mode's box in the picture of the application mode dialog (edition-splash.png). */
    public static void chooseMode(Shell dialog, ApplicationMode.Mode mode) {
        Event up = new Event();
        up.x = 520;
        up.y = mode == ApplicationMode.Mode.LITE ? 80 : mode == ApplicationMode.Mode.PROFESSIONAL ? 200 : 300;
        up.button = 1;
        Canvas picture = null; // in the shell, itself a Canvas
        for (Control child : dialog.getChildren())
            picture = picture != null ? picture : find(child, Canvas.class, null);
        picture.notifyListeners(SWT.MouseUp, up);
    }

    /** The testcase item of the repository in the navigator, its folders opened as a click does. */
    public static TreeItem testcaseItem(Shell window, String repository) {
        for (Tree tree : findAll(window, Tree.class)) {
            TreeItem item = testcaseItem(tree, repository);
            if (item != null)
                return item;
        }
        return null;
    }

    /** The testcase item of the repository in the tree (of a navigator view). */
    public static TreeItem testcaseItem(Tree tree, String repository) {
        for (TreeItem top : tree.getItems())
            if (top.getText().equals(repository)) {
                TreeItem item = top;
                for (int level = 0; level < 2 && item != null; level++) {
                    Event expand = new Event();
                    expand.item = item;
                    tree.notifyListeners(SWT.Expand, expand);
                    item.setExpanded(true);
                    item = item.getItemCount() > 0 && !item.getItem(0).getText().isEmpty() ? item.getItem(0) : null;
                }
                return item;
            }
        return null;
    }
}
