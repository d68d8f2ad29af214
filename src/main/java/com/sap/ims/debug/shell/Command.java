/*
 * Groups named subcommands under one command, picks the one a typed line names, and runs it with
 * the remaining tokens. Before it runs, the number of those tokens is checked against the counts
 * the subcommand accepts. Subcommands sit in a Hashtable keyed by their names, and lookups try the
 * exact name first, then ignore case. Help text is built from the sorted help texts or full names
 * of all subcommands, and the static main is shared by every subclass.
 */
package com.sap.ims.debug.shell;

import com.sap.ims.debug.gui.LightDebugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Command {
    /**
     * Set by the CommandLine constructor; every Command instance reads this same reference.
     */
    public static LightDebugger main;
    
    /**
     * Keys are subcommand names and values are SubCommand objects; CommandLine also reads this
     * table directly to find subcommands by id.
     */
    Hashtable subCommands = new Hashtable();
    /**
     * Name of the menu the command belongs to; CommandLine groups commands by this string for cd
     * and help, so commands with the same menu string are listed together.
     */
    String menu;

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    /**
     * A second subcommand with an equal name replaces the first, and Hashtable rejects a null name
     * with NullPointerException.
     */
    public void addSubCommand(SubCommand subCommand) {
        subCommands.put(subCommand.getName(),subCommand);
    }
    
    /**
     * The order follows the Hashtable's key enumeration, which is unspecified, so callers that
     * need an order sort the result, as getHelp does.
     */
    public String[] getSubCommandNames() {
        String[] result = new String[subCommands.size()];
        int i = 0;
        for(Enumeration enumeration = subCommands.keys(); enumeration.hasMoreElements(); ) {
            result[i++] = (String) enumeration.nextElement();
        }
        return result;
    }

    /**
     * The exact lookup comes first, and keys are scanned ignoring case only on a miss, so "remove
     * all" finds "Remove All". If several keys differ only by case, the first one enumerated wins;
     * returns null if nothing matches.
     */
    public SubCommand getSubCommand(String name) {
        SubCommand result = (SubCommand) subCommands.get(name);
        if(result == null) {
            for(Enumeration enumeration = subCommands.keys(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                if(key.equalsIgnoreCase(name)) {
                    result = (SubCommand) subCommands.get(key);
                    break;
                }
            }
        }
        return result;
    }

    public abstract boolean needsConnection();

    public abstract String getName();

    /**
     * shortView lists each subcommand's full name, otherwise its help text; either way there is
     * one entry per subcommand, sorted as whole strings, each ending in a newline.
     */
    public final String getHelp(boolean shortView) {
        StringBuffer buffer = new StringBuffer();
        String[] names = getSubCommandNames();
        String[] helps = new String[names.length]; 
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if(!shortView) {
                helps[i] = getSubCommand(name).getHelp();
            } else {
                helps[i] = getSubCommand(name).getFullName();
            }
        }
        Arrays.sort(helps);
        for (int i = 0; i < helps.length; i++) {
            String help = helps[i];
            if(!shortView) {
                buffer.append(help).append("\n");
            } else {
                buffer.append(help).append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * When subCommand is given, args[0] is taken as its name and dropped; when it is null, args
     * must hold at least one token. The call goes ahead only if the number of tokens after the
     * name equals one of the entries of getParameterCount, otherwise the subcommand's help is
     * printed.
     */
    public final void exec(CommandLine commandLine, String[] args, SubCommand subCommand) {
        int commandLength = 1;
        
        // A subcommand name may span up to three tokens, and the longest name that matches wins:
        // {"Remove", "All"} runs "Remove All", not "Remove" with the id "All". For {"a", "b", "5"}
        // with a subcommand "a b", commandLength is 2, which leaves params {"5"}.
        if(subCommand == null) {
            for(commandLength = Math.min(3, args.length); commandLength > 0; commandLength--) {
                StringBuffer name = new StringBuffer(args[0]);
                for (int i = 1; i < commandLength; i++) {
                    name.append(" ").append(args[i]);
                }
                subCommand = getSubCommand(name.toString());
                if(subCommand != null) {
                    break;
                }
            }
            if(subCommand == null) {
                System.out.println("no such subcommand");
                return;
            }
        }
        int currentCount = args.length - commandLength;
        int[] parameterCount = subCommand.getParameterCount();
        // With no tokens after the name, the subcommand runs only if one of its accepted counts is
        // zero; enteredParams stays empty here, so args is unchanged.
        if(currentCount == 0) {
            int maxCount = parameterCount[parameterCount.length - 1];
            ArrayList enteredParams = new ArrayList();
            boolean correct = false;
            for (int i = 0; i < parameterCount.length; i++) {
                int expectedCount = parameterCount[i];
                if(expectedCount == enteredParams.size()) {
                    correct = true;
                    break;
                }
            }
            if(!correct) {
                System.out.println("command needs different input : \n" + subCommand.getHelp());
                return;
            }
            String[] newArgs = new String[args.length + enteredParams.size()];  
            System.arraycopy(args,0,newArgs,0,args.length);
            for (int i = 0; i < enteredParams.size(); i++) {
                String param = (String) enteredParams.get(i);
                newArgs[args.length + i] = param;
            }
            args = newArgs;
        } else { 
            // Example: {"a", "b", "5"} with subcommand "a b" gives currentCount 1, so accepted
            // counts {0, 1} let it run and {2} print the help.
            boolean correct = false;
            for (int i = 0; i < parameterCount.length; i++) {
                int expectedCount = parameterCount[i];
                if(expectedCount == currentCount) {
                    correct = true;
                    break;
                }
            }
            if(!correct) {
                System.out.println("command needs different input : \n" + subCommand.getHelp());
                return;
            }
        }
        // params are the tokens after the subcommand's name, e.g. {"5"} from {"a", "b", "5"} with
        // commandLength 2.
        String[] params = new String[args.length - commandLength];
        System.arraycopy(args,commandLength,params,0,params.length);
        subCommand.exec(params);
    }

    public void execNonUI(SubCommand subCommand, String[] args) {
    }
}
