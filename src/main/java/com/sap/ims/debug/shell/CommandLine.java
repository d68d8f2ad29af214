/*
 * Runs the debugger's text shell: a reader thread takes lines from the input, splits them on
 * spaces and dispatches each one. "cd" moves between menus, "help" prints every menu's commands, a
 * command name hands the remaining tokens to that Command, and a number runs the subcommand with
 * that id. The debugger calls connect, disconnect, resume and manageBreakpointEvent to update the
 * VM state and the menu that the prompt shows. readLine is shared between the reader thread and
 * yes/no prompts, and it hands a line over when two callers wait for input.
 */
package com.sap.ims.debug.shell;

import com.sap.ims.debug.gui.ConfigProperties;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.shell.commands.AdditionalCommand;
import com.sap.ims.debug.shell.commands.BreakpointCommand;
import com.sap.ims.debug.shell.commands.ClassCommand;
import com.sap.ims.debug.shell.commands.ClassLoadersCommand;
import com.sap.ims.debug.shell.commands.EvalCommand;
import com.sap.ims.debug.shell.commands.HelpCommand;
import com.sap.ims.debug.shell.commands.MainCommand;
import com.sap.ims.debug.shell.commands.PluginsCommand;
import com.sap.ims.debug.shell.commands.RightButtonsCommand;
import com.sap.ims.debug.shell.commands.SelectCommand;
import com.sap.ims.debug.shell.commands.ShowFrameCommand;
import com.sap.ims.debug.shell.commands.ThreadCommand;
import com.sap.ims.debug.shell.commands.VariablesCommand;
import com.sap.ims.debug.utils.DoubleStream;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.Location;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

public class CommandLine
    implements Runnable {
    LightDebugger main;

    BufferedReader in;

    PrintStream out;

    /**
     * Maps command names to Command objects and is filled only in the constructor; a second
     * command with the same name would replace the first.
     */
    Hashtable commands = new Hashtable();

    /**
     * An empty string is the root, where no menu help is printed with the prompt.
     */
    String currentMenu = "";

    Thread consoleReader;

    /**
     * Holds one of the four VM_ strings, which is put into the prompt only in console mode.
     */
    String currentVMState = VM_NOT_CONNECTED;

    public static final String VM_RUNNING = "vm:\"running\"";

    public static final String VM_NOT_CONNECTED = "vm:\"not connected\"";

    public static final String VM_AT_BREAKPOINT = "vm:\"at breakpoint\"";

    public static final String VM_SUSPENDED = "vm:\"suspended\"";

    public static final String MENU_DEBUG = "debug";

    public static final String MENU_CONNECT = "connect";

    public static final String MENU_ADDITIONAL = "additional";

    public static final String MENU_BREAKPOINT = "breakpoint";

    public static final String MENU_CLASS = "class";

    public static final String MENU_PLUGIN = "plugin";


    /**
     * Command.main is set before the commands are created, so they all see the debugger. Outside
     * console mode the reader thread is a daemon and does not keep the JVM running. In console
     * mode it is not a daemon, and the thread view is requested and the connect menu chosen before
     * the thread starts. The working mode is read from startup.properties in the current directory
     * and then from the system properties, so a system property with the same flag wins.
     */
    public CommandLine(LightDebugger main) {
        this.main = main;
        Command.main = main;
        in = new BufferedReader(new InputStreamReader(System.in));
        out = new PrintStream(System.out);
        MainCommand breakpoints = new MainCommand();
        registerCommand(breakpoints);
        ThreadCommand threadCommand = new ThreadCommand();
        registerCommand(threadCommand);
        AdditionalCommand additionalCommand = new AdditionalCommand();
        registerCommand(additionalCommand);
        ClassLoadersCommand classLoadersCommand = new ClassLoadersCommand();
        registerCommand(classLoadersCommand);
        HelpCommand helpCommand = new HelpCommand();
        registerCommand(helpCommand);
        VariablesCommand variablesCommand = new VariablesCommand();
        registerCommand(variablesCommand);
        RightButtonsCommand rightButtonsCommand = new RightButtonsCommand();
        registerCommand(rightButtonsCommand);
        BreakpointCommand breakpointCommand = new BreakpointCommand();
        registerCommand(breakpointCommand);
        EvalCommand evalCommand = new EvalCommand();
        registerCommand(evalCommand);
        ClassCommand classCommand = new ClassCommand();
        registerCommand(classCommand);
        SelectCommand selectCommand = new SelectCommand();
        registerCommand(selectCommand);
        ShowFrameCommand showFrameCommand = new ShowFrameCommand();
        registerCommand(showFrameCommand);
        PluginsCommand pluginsCommand = new PluginsCommand();
        registerCommand(pluginsCommand);
        
        consoleReader = new Thread(this);
        if (!LightDebugger.consoleMode) {
            consoleReader.setDaemon(true);
        } else {
            main.actionPerformed(new ActionEvent(this, 0, "ShowThread"));
            setMenu(MENU_CONNECT);
        }
        // The thread starts before the properties are read, so the first prompt can print before
        // the working mode message.
        consoleReader.start();

        File f = new File(".", "startup.properties");
        Properties p = null;
        if (f.exists() && f.isFile()) {
            p = ConfigProperties.readProperties(f);
            processProperties(p);
        }
        p = System.getProperties();
        processProperties(p);
    }

    /**
     * A null Properties is ignored. Only the working mode flag is read; it is trimmed and stored
     * in LightDebugger.WORKING_MODE, and an absent flag leaves the mode as it was.
     */
    private void processProperties(Properties p) {
        if (p == null) {
            return;
        }
        String WORKING_MODE = p.getProperty(LightDebugger.WORKING_MODE_FLAG);
        if (WORKING_MODE != null) {
            WORKING_MODE = WORKING_MODE.trim();
            System.out.println("Setting working mode to : " + WORKING_MODE);
            LightDebugger.WORKING_MODE = WORKING_MODE;
        }
    }

    public void setMenu(String menu) {
        currentMenu = menu;
    }

    public String getMenu() {
        return currentMenu;
    }

    /**
     * Returns each distinct menu name across all commands, sorted; cd and help use it to list the
     * menus.
     */
    public String[] getMenus() {
        Iterator iter = commands.values().iterator();
        HashSet menus = new HashSet();
        while (iter.hasNext()) {
            Command command = (Command) iter.next();
            menus.add(command.getMenu());
        }
        String[] result = (String[]) menus.toArray(new String[menus.size()]);
        Arrays.sort(result);
        return result;
    }

    /**
     * Returns the names of the commands whose menu equals menu exactly, in no set order; an empty
     * array is how exec tells that a menu does not exist.
     */
    public String[] getCommands(String menu) {
        Iterator iter = commands.values().iterator();
        HashSet menus = new HashSet();
        while (iter.hasNext()) {
            Command command = (Command) iter.next();
            if (menu.equals(command.getMenu())) {
                menus.add(command.getName());
            }
        }
        return (String[]) menus.toArray(new String[menus.size()]);
    }

    /**
     * Only in console mode are the thread and variable trees listed and the state switched to at
     * breakpoint with the debug menu; outside console mode just the prompt is printed again. The
     * full names of the subcommands with ids 6 and 7 are printed as hints for the detailed views.
     */
    public void manageBreakpointEvent(Location location, boolean step) {
        if (LightDebugger.consoleMode) {
            System.out.println();
            System.out.println("thread ============================= details with \"" + getSubCommand(6).getFullName() + "\"");
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) main.rootFrame.threadTree.getModel().getRoot();
            Utility.list(root, true, 5, 2);
            System.out.println("variables =============================  details with \"" + getSubCommand(7).getFullName() + "\"");
            DefaultMutableTreeNode root1 = (DefaultMutableTreeNode) main.rootFrame.variableTree.getModel().getRoot();
            Utility.list(root1, false, 5, 1);
            currentVMState = VM_AT_BREAKPOINT;
            setMenu(MENU_DEBUG);
            dumpPrompt(true);
        } else {
            dumpPrompt(false);
        }
    }

    /**
     * Counts the callers inside readLine right now, the one reading plus any waiting; it is
     * guarded by monitor.
     */
    int threadsReading = 0;

    // Set when the input is at its end, so that the console loop stops instead of reading again.
    boolean endOfInput = false;

    Object monitor = new Object();

    /**
     * Keeps a line the console thread read for a waiting caller until that caller takes it.
     */
    String line = null;

    // A second caller waits for the current reader; a line read by the console thread is handed over to it.
    public String readLine() throws IOException {
        String nextLine = null;
        synchronized (monitor) {
            threadsReading++;
            // The first caller reads from in itself. A later caller waits and, once woken, takes
            // line if the console thread left one there, or else reads on its own. Example: the
            // console thread is blocked reading when another thread calls getYesNoInput; the user
            // types "y", the console thread stores it in line and returns null, and the other
            // thread returns "y".
            if (threadsReading > 1) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (line != null) {
                    nextLine = line;
                    line = null;
                }
            }
        }
        if (nextLine == null) {
            try {
                nextLine = in.readLine();
                // A null from in means the input has ended, and run stops once it sees this.
                endOfInput = nextLine == null;
            } catch (IOException e) {
                // a waiting caller is woken to read on its own
                synchronized (monitor) {
                    threadsReading--;
                    monitor.notify();
                }
                throw e;
            }
        }
        synchronized (monitor) {
            threadsReading--;
            // If a caller is still waiting, it is woken. A line read by the console thread goes to
            // that caller and the console thread gets null, while a line read by any other thread
            // stays with it and the waiter then reads its own.
            if (threadsReading != 0) {
                if (Thread.currentThread() == consoleReader) {
                    line = nextLine;
                    nextLine = null;
                }
                monitor.notify();
            }
        }
        return nextLine;
    }

    /**
     * The loop ends when the input ends, when Web Start mode is set and a null line comes back, or
     * when reading fails and no console window can be opened. Any Throwable from a command is
     * printed, so one failing command does not stop the reader thread.
     */
    public void run() {
        out.print("\n");
        dumpPrompt(LightDebugger.consoleMode);
        for (;;) {
            String line = null;
            try {
                line = readLine();
            } catch (IOException e) {
                LightDebugger.WEBSTART_MODE = true;
                System.out.println("this is java webstart, no default console : " + e.toString());
                // Without a console the commands are typed in the console window, once.
                if (LightDebugger.consoleMode || consoleWindow != null || !openConsoleWindow()) {
                    return;
                }
                continue;
            }
            // A null line means the console thread handed its line to another reader, or the end
            // of the input. The loop goes on unless Web Start mode is set or the input has ended.
            if (line != null) {
                // Only spaces separate tokens, so a tab stays inside a token; a blank line gives
                // no tokens and just prints the prompt again.
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                int tokens = tokenizer.countTokens();
                boolean showMennHelp = false;
                if (tokens > 0) {
                    String[] params = new String[tokens];
                    int i = 0;
                    while (tokenizer.hasMoreTokens()) {
                        params[i++] = tokenizer.nextToken();
                    }
                    if (params.length > 0) {
                        try {
                            // exec returns true after cd or a dispatched command, and that makes
                            // the next prompt show the current menu's help.
                            showMennHelp = exec(params);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                dumpPrompt(showMennHelp);
            } else {
                if (LightDebugger.WEBSTART_MODE || endOfInput) {
                    return;
                }
            }
        }
    }

    /**
     * Set by openConsoleWindow; a non-null value stops run from opening a second window after
     * another read failure.
     */
    CommandLineDialog consoleWindow;

    /**
     * Reads the commands from the console window and copies the output into it.
     */
    private boolean openConsoleWindow() {
        try {
            CommandLineInputStream input = CommandLineInputStream.getCommandLineInputStream();
            CommandLineOutputStream output = CommandLineOutputStream.getCommandLineOutputStream();
            // When System.out is a DoubleStream, the window is added as its third target and the
            // shell writes through System.out; otherwise the shell's own output goes only to the
            // window. The reader is switched to the window's input, so later readLine calls read
            // what is typed there. Any exception gives false, and run then returns.
            if (System.out instanceof DoubleStream) {
                ((DoubleStream) System.out).setOut3(output.getOut());
                out = System.out;
            } else {
                out = output.getOut();
            }
            in = new BufferedReader(new InputStreamReader(input.getIn()));
            consoleWindow = new CommandLineDialog(main, input, output);
            dumpPrompt(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In console mode the prompt is printed again with the new state.
     */
    public void resume() {
        currentVMState = VM_RUNNING;
        if (LightDebugger.consoleMode) {
            dumpPrompt(false);
        }
    }

    String debuggeeName = null;

    /**
     * The trailing space keeps the debuggee details apart from the VM state in the prompt. The
     * state becomes suspended or running from the connection's vmSuspended flag, and in console
     * mode the breakpoint menu is chosen and its help shown.
     */
    public void connect() {
        debuggeeName = main.connection.vmConnectionDetails() + " ";
        System.out.println("\nconnected to " + main.getConnectionAbbreviation());
        if (main.connection.vmSuspended) {
            currentVMState = VM_SUSPENDED;
        } else {
            currentVMState = VM_RUNNING;
        }
        if (LightDebugger.consoleMode) {
            setMenu(MENU_BREAKPOINT);
            dumpPrompt(true);
        } else {
            dumpPrompt(false);
        }
    }

    /**
     * The message is printed only if connect ran since the last disconnect, and clearing
     * debuggeeName keeps a repeated call silent. In console mode the menu returns to connect, but
     * no prompt is printed here.
     */
    public void disconnect() {
        if (debuggeeName != null) {
            System.out.println("\ndisconnected from " + debuggeeName);
            debuggeeName = null;
        }
        currentVMState = VM_NOT_CONNECTED;
        if (LightDebugger.consoleMode) {
            setMenu(MENU_CONNECT);
        } else {
            dumpPrompt(false);
        }
    }

    /**
     * Outside console mode the prompt is just ">". In console mode it is the debuggee details,
     * then the VM state, then ">", for example vm:"not connected"> before any connect. Menu help,
     * when asked for and a menu is set, is the short view of its commands and goes to System.out,
     * while the prompt goes to out.
     */
    public void dumpPrompt(boolean withMenuHelp) {
        String prompt = ">";
        String menuString = "";
        String vmState = currentVMState;
        String debuggeeNameString = "";
        if (!LightDebugger.consoleMode) {
            vmState = "";
        } else {
            if (debuggeeName != null)
                debuggeeNameString = debuggeeName;
        }
        if (currentMenu != null && currentMenu.length() > 0) {
        }
        if (withMenuHelp) {
            if (currentMenu != null && currentMenu.length() > 0) {
                String menuHelp = getHelpMessage(currentMenu, true);
                System.out.print("\n" + menuHelp);
                StringBuffer buffer = new StringBuffer();
            }
        }
        out.print(debuggeeNameString + vmState + menuString + prompt);
    }

    private boolean exec(String[] args) {
        return exec(args, null);
    }

    /**
     * Lists the menus too, so a wrong cd shows the valid targets.
     */
    public void dumpCdUsage() {
        System.out.println("Usage :");
        System.out.println("cd - going to the root");
        System.out.println("cd <menu> - going to menu with commands");
        dumpMenus();
    }

    public void dumpMenus() {
        System.out.println("available menus :");
        String[] menus = getMenus();
        for (int i = 0; i < menus.length; i++) {
            String menu = menus[i];
            System.out.print(menu + "   ");
        }
        System.out.println("");
    }

    /**
     * args holds at least one token, and the result is true when the next prompt should show menu
     * help. subCommand is non-null only on the call made for a numeric id, which also keeps that
     * call from trying the id lookup again.
     */
    private boolean exec(String[] args, SubCommand subCommand) {
        String command = args[0];
        // The word cd ignores case, but the menu name must match a command's menu exactly; "..",
        // "/" and "\" all go back to the root.
        if (command.equalsIgnoreCase("cd")) {
            if (args.length == 1) {
                setMenu("");
                dumpMenus();
            } else if (args.length > 2) {
                dumpCdUsage();
            } else {
                String menu = args[1];
                if (menu.equals("..") || menu.equals("/") || menu.equals("\\")) {
                    setMenu("");
                } else {
                    String[] commands = getCommands(menu);
                    if (commands.length == 0) {
                        System.out.println("no such menu : " + menu);
                        dumpCdUsage();
                        return false;
                    }
                    setMenu(menu);
                }
            }
            return true;
        }
        // help, man and ? count only when typed alone; followed by more tokens, they fall through
        // to the command lookup.
        if (args.length == 1 && (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("man") || command.equalsIgnoreCase("?"))) {
            System.out.println(getHelpMessage());
            return false;
        }
        Command executor = getCommand(command);
        if (executor != null) {
            // A command that needs a debuggee is refused only while main.connected is false.
            if (!main.connected) {
                if (executor.needsConnection()) {
                    System.out.println("this command needs connection to a debuggee");
                    return false;
                }
            }
            if (args.length == 1) {
                System.out.println("provide sub command for : \"" + command + "\" probably try \"help\" ... ");
                return false;
            }
            String[] params = new String[args.length - 1];
            System.arraycopy(args, 1, params, 0, params.length);
            executor.exec(this, params, subCommand);
            return true;
        } else {
            // Example: the line "12 5", where id 12 belongs to subcommand S of command C, becomes
            // {C's name, S's name, "5"}. S's name stays one token even if it holds spaces. The
            // recursive call finds C and hands {S's name, "5"} with S to Command.exec, which drops
            // the first token and runs S with {"5"}. A number with no such id, or a token that is
            // not a number, ends in the unrecognized command message.
            if (subCommand == null) {
                String idString = args[0];
                try {
                    boolean found = false;
                    int commandId = Integer.parseInt(idString);
                    SubCommand next = getSubCommand(commandId);
                    if (next != null) {
                        Command nextCommand = next.getRootCommand();
                        String[] newArgs = new String[args.length + 1];
                        newArgs[0] = nextCommand.getName();
                        newArgs[1] = next.getName();
                        System.arraycopy(args, 1, newArgs, 2, args.length - 1);
                        StringBuffer buffer = new StringBuffer("executing : " + commandId + " \"");
                        for (int i = 0; i < newArgs.length; i++) {
                            String newArg = newArgs[i];
                            buffer.append(" " + newArg);
                        }
                        buffer.append("\"");
                        exec(newArgs, next);
                    }
                    if (next != null) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // not a number
                }
            }
            System.out.println("unrecognized command : \"" + command + "\" probably try \"help\" ... ");
            return false;
        }
    }

    /**
     * The example uses the full name of the subcommand with id MainCommand.CONNECT, followed by
     * the literal example ">10".
     */
    public String dumpUsage() {
        StringBuffer result = new StringBuffer();
        result.append("You can execute a command with its id, for example : \n").append("\"" + getSubCommand(MainCommand.CONNECT).getFullName()).append("\"\n");
        result.append("execute :\n").append(">10").append("\n");
        return result.toString();
    }

    /**
     * Builds one block per menu in sorted menu order, each in the long view and followed by an
     * empty line.
     */
    private String getHelpMessage() {
        StringBuffer result = new StringBuffer();
        result.append("\n");
        String[] menus = getMenus();
        for (int i = 0; i < menus.length; i++) {
            String menu = menus[i];
            result.append(getHelpMessage(menu, false)).append("\n");
        }
        return result.toString();
    }

    /**
     * Each command's help is sorted as one whole string, not line by line, so the order of the
     * commands is set by the start of each block.
     */
    private String getHelpMessage(String menu, boolean shortView) {
        StringBuffer result = new StringBuffer();
        String[] names = getCommands(menu);
        String[] helps = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            Command command = getCommand(name);
            helps[i] = command.getHelp(shortView);
        }
        Arrays.sort(helps);
        for (int j = 0; j < helps.length; j++) {
            String s = helps[j];
            result.append(s);
        }
        return result.toString();
    }

    /**
     * These are the codes returned by getYesNoAbortInput.
     */
    public static int INPUT_YES = 1;
    public static int INPUT_NO = 2;
    public static int INPUT_ABORT = 3;
    /**
     * Asks again until the trimmed answer is a yes, no or abort word in any case; a read error
     * counts as abort.
     */
    public int getYesNoAbortInput() {
        String line;
        try {
            for(;;) {
                System.out.print("type (yes/no/abort) (y/n/a) (Y/N/A) :");
                line = readLine().trim();
                if (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes")) {
                    return INPUT_YES;
                }
                if (line.equalsIgnoreCase("n") || line.equalsIgnoreCase("no")) {
                    return INPUT_NO;
                }
                if (line.equalsIgnoreCase("abort") || line.equalsIgnoreCase("a")) {
                    return INPUT_ABORT;
                }
            }
        } catch (IOException e) {
            return INPUT_ABORT;
        }
    }
    
    /**
     * Runs the same loop without abort, and a read error counts as no.
     */
    public boolean getYesNoInput() {
        String line;
        try {
            for(;;) {
                System.out.print("type (yes/no) (y/n) (Y/N) :");
                line = readLine().trim();
                if (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes")) {
                    return true;
                }
                if (line.equalsIgnoreCase("n") || line.equalsIgnoreCase("no")) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    static int nextId = 10;

    /**
     * Keys the command by getName, which getCommand also matches, ignoring case on a miss.
     */
    private void registerCommand(Command command) {
        String name = command.getName();
        commands.put(name, command);
    }

    /**
     * Scans every subcommand of every command and returns the first whose id matches, in the
     * tables' unspecified order, so ids need to be unique for a predictable result; returns null
     * when none matches.
     */
    private SubCommand getSubCommand(int commandId) {
        Iterator iter = commands.values().iterator();
        while (iter.hasNext()) {
            Command nextCommand = (Command) iter.next();
            Hashtable subCommands = nextCommand.subCommands;
            Iterator iter2 = subCommands.values().iterator();
            while (iter2.hasNext()) {
                SubCommand next = (SubCommand) iter2.next();
                if (next.getId() == commandId) {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * Tries the exact name first, then a scan that ignores case; returns null if neither finds a
     * command.
     */
    private Command getCommand(String name) {
        Command result = (Command) commands.get(name);
        if (result == null) {
            for (Enumeration enumeration = commands.keys(); enumeration.hasMoreElements();) {
                String key = (String) enumeration.nextElement();
                if (key.equalsIgnoreCase(name)) {
                    result = (Command) commands.get(key);
                    break;
                }
            }
        }
        return result;
    }

}
