/*
 * Holds shared string and character constants for the GUI: line endings and whitespace, action
 * command names, shortcut key letters, bracket characters, and two fixed texts for display. All
 * fields are public static final and are set once during class initialization. HELP_TOPICS is
 * built from Utility.getDebugParamsNoSuspend() and Utility.getDebugParamsSuspend(), so those calls
 * run when Constants is first used, and a failure in either of them makes the class fail to
 * initialise.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.utils.Utility;

public class Constants {
	/**
	 * Read from the JVM's line.separator property at class load. Unlike END_OF_LINE_RN and
	 * END_OF_LINE_N it varies by platform, so use the fixed ones where one specific ending is
	 * required.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Shared empty string; compare to it with equals or isEmpty, since other empty strings need
	 * not be the same instance.
	 */
	public static final String EMPTY_STRING = "";
	/**
	 * A single space character held as a String, for concatenation.
	 */
	public static final String SPAICE = " ";
	public static final String POINT = ".";
	/**
	 * These line endings are fixed and do not depend on the platform, unlike LINE_SEPARATOR.
	 */
	public static final String END_OF_LINE_RN = "\r\n";
	public static final String END_OF_LINE_N = "\n";
	public static final String TAB_CONSTANT = "\t";
	/**
	 * The two-character marker that starts a single-line Java comment.
	 */
	public static final String SINGLE_LINE_COMMENT = "//";
	
	/**
	 * Action command strings. Their case varies ("GoToLine", "connect", "Setframetitle"), so code
	 * comparing an incoming command with them must use the identical spelling, and changing a
	 * value here changes what it matches.
	 */
	public static final String ACTION_GO_TO_LINE = "GoToLine";
	public static final String ACTION_FIND = "Find";
	/**
	 * Disabling and enabling exception tracing are two separate commands, not one toggle, so each
	 * needs its own handling.
	 */
	public static final String ACTION_DISABLE_EXCEPTION_TRACING = "DisableExceptionTracing";
	public static final String ACTION_DELETE_ALL_BREAKS = "deleteallbreaks";
	public static final String ACTION_REFRESH_BREACKS = "refreshbreacks";
	public static final String ACTION_REMOVE_BREACKS = "removebreak";
	public static final String ACTION_CONNECT = "connect";
	public static final String ACTION_DISCONNECT = "disconnect";
	public static final String ACTION_SOURCE_PATH = "SourcePath";
	public static final String ACTION_SET_FRAME_TITLE = "Setframetitle";
	public static final String ACTION_VM_DETAILS = "VMDetails";
	public static final String ACTION_EXIT = "exit";
	public static final String ACTION_ENABLE_EXCEPTION_TRACING = "EnableExceptionTracing";
	public static final String ACTION_DEBUG_PARAMETERS = "DebugParameters";
	public static final String ACTION_ABAUT = "about";
	public static final String ACTION_SHOW_THREAD = "ShowThread";
	public static final String ACTION_RESUME = "resume";
	public static final String ACTION_SUSPEND = "suspend";
	public static final String ACTION_STEP_INTO= "stepinto";
	public static final String ACTION_STEP_OVER= "stepover";
	public static final String ACTION_STEP_OUT= "stepout";
	public static final String ACTION_ADD_BREAK = "addbreak";
	public static final String ACTION_SHOW_STATIC= "ShowStatic";
	public static final String ACTION_META_DATA_INFO= "metadataInfo";
	public static final String ACTION_SOURCE_CHECK = "sourceCheck";
	public static final String ACTION_COMPILE = "compile";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_REMOVE_SOURCE_TAB = "removesourcetab";
	public static final String ACTION_CHANGE_VARIABLE_VALUE =  "changeVariableValue";

	/**
	 * Name of a key action, kept apart from the action command group above.
	 */
	public static final String ESCAPE = "escape";
	/**
	 * Shortcut letters are stored as upper-case chars, not strings, so they compare with ==
	 * against a char.
	 */
	public static final char KEY_L = 'L';
	public static final char KEY_G = 'G';
	public static final char KEY_F = 'F';
	
	/**
	 * Each bracket kind has an open form and a close form, kept as one-character strings rather
	 * than chars so they can be concatenated or passed to String methods directly.
	 */
	public static final String BRACKET_OPEN_CURLY = "{";
	public static final String BRACKET_CLOSE_CURLY = "}";
	public static final String BRACKET_OPEN_ANGLE = "<";
	public static final String BRACKET_CLOSE_ANGLE = ">";
	public static final String BRACKET_OPEN_ROUND = "(";
	public static final String BRACKET_CLOSE_ROUND = ")";
	public static final String BRACKET_OPEN_SQUARE = "[";
	public static final String BRACKET_CLOSE_SQUARE = "]";
	
	/**
	 * -1 is the value String.indexOf returns for "not found", so it can mark a bracket position
	 * that has not been found or set yet.
	 */
	public static final int INIT_BRACKET_POSITION = -1;
	

	
	/**
	 * Help text assembled once at class load, with the two debug parameter strings inserted. Later
	 * changes to what Utility returns do not appear here. Sections are numbered 1 to 5, separated
	 * by blank lines, and each button section starts with the button's quoted label.
	 */
	public static final String HELP_TOPICS =
			"1. debug VM : \n" +Utility.getDebugParamsNoSuspend() + "\n" +
			"\n" +
			"2. debug VM with suspending (debuggee waits for debugger to connect before starting) : " + "\n" +
			Utility.getDebugParamsSuspend()+ "\n" +
			"\n" +
			"3. \"Compile\" (button) : " + "\n" +
			"" +
			"Try to compile the opened source class.\n" +
			"If the class is loaded and the debugger could read the classpath, it will compile the class using :\n" +
			"- the classpath entries provided from the debuggee" + "\n" +
			"\n" +
			"4. \"Check\" (button) : " + "\n" +
			"" +
			"Try to check the opened source class versus the running class in the debuggee.\n" +
			"If the class is loaded, it will show:\n" +
			"- if the executable lines on the debuggee have corresponding executable lines in the source code\n" +
			"- this check makes only line number comparison without any bytecode or instructions checks" + "\n" +
			"\n" +
			"5. \"Info\" (button) : " + "\n" +
			"" +
			"Try to find information for the opened source class.\n" +
			"If the class is loaded and the debugger could read the classpath, it will show:\n" +
			"- the classloader that loaded the class\n" +
			"- the location where the .class file resides (with timestamp when it was last updated)\n" +
			"- if the .class is from a .jar, it will read the META-INF/MANIFEST.MF entry \n" +
			"- dump signature of the class" +
			"";

	/**
	 * Fixed notice text. Each line is padded with trailing spaces and ends with a newline, except
	 * the last, which has none. It is a plain string constant, and any dialog that shows it
	 * controls its layout and wrapping.
	 */
	public static final String TERMS_OF_USE =
		"                                                                                  \n" +
		"                                                                                  \n" +
		" Security Standards and Data Protection                                           \n" +
		"                                                                                  \n" +
		"   SAP attaches the greatest importance to applying the highest security          \n" +
		"   standards to both customer data access and customer data protection. We        \n" +
		"   are obligated to maintain secrecy with regard to confidential data, in         \n" +
		"   particular with regard to all personal data and trade secrets. SAP             \n" +
		"   Support staff act on the customer's instructions only, and the company         \n" +
		"   must abide by the legal regulations relating to the processing of              \n" +
		"   personal data at the customer's request.                                       \n" +
		"                                                                                  \n" +
		"   Please remember that our customers are legally responsible for access to       \n" +
		"   their systems and for any changes that are made to their systems. This         \n" +
		"   means that we access customer systems and make changes to them on the          \n" +
		"   customer's instructions only.                                                  \n" +
		"                                                                                  \n" +
		"   We would like to draw your attention to the fact that you are not              \n" +
		"   permitted to extract, process, or use personal data without consent and        \n" +
		"   to remind you that you have signed a written undertaking to observe a          \n" +
		"   duty of confidentiality under the German Data Protection Act which             \n" +
		"   remains in force after termination of your employment with SAP. For            \n" +
		"   further information please refer to /dataprotection.                           \n" +
		"                                                                                  \n" +
		"   The following security standards are mandatory for remote access to live       \n" +
		"   customer systems:                                                              \n" +
		"   Never store logon data in CS* message notes etc. - store logon data in         \n" +
		"   the designated logon data memory only (message menu: Goto  -> Customer         \n" +
		"   Logon Data, see SAP Note 508140).                                              \n" +
		"                                                                                  \n" +
		"   o   Never store confidential customer system data in CS* messages, SAP         \n" +
		"       systems, on your own PC, or on any other media                             \n" +
		"                                                                                  \n" +
		"   o   Never make changes to the customer system (with the exception of           \n" +
		"       logs, trace activation, debugging, etc.) without the customer's            \n" +
		"       prior agreement. Be sure to document any changes you make to the           \n" +
		"       system in the customer message so that the customer can trace them         \n" +
		"       and check them.                                                            \n" +
		"                                                                                  \n" +
		"   o   If a customer offers to give you access to a live system, only             \n" +
		"       accept the offer if there are no alternatives. Your main focus must        \n" +
		"       be on reproducing errors in systems that do not contain any                \n" +
		"       confidential or personal data.                                             \n" +
		"                                                                                  \n" +
		"   o   Never request SAP_ALL authorization, but ask only for those                \n" +
		"       authorizations that will enable you to perform your Support tasks.         \n" +
		"       If a customer offers you SAP_ALL, make it clear to them that the           \n" +
		"       allocation of authorizations lies within their sphere of                   \n" +
		"       responsibility.                                                            \n" +
		"                                                                                  \n" +
		"   o   Never make printouts or screenshots without first obtaining the            \n" +
		"       customer's permission.                                                     \n" +
		"                                                                                  \n" +
		"   You will find further recommendations and guidelines under the following       \n" +
		"   quicklinks in the portal:                                                      \n" +
		"                                                                                  \n" +
		"   -   /remote-access                                                             \n" +
		"                                                                                  \n" +
		"   -   /securitypolicy                                                            \n" +
		"                                                                                  \n" +
		"   -   /security@sap                                                              \n" +
		"                                                                                  \n" +
		"   -   /dataprotection                                                            \n" +
		"                                                                                  \n" +
		"   You are obligated to observe the above procedures whenever you set up a        \n" +
		"   remote connection.                                                             ";
}
