/*
 * Looks up a class by name in the debuggee VM through JDI and searches the classpath of that
 * class's loader, or the bootstrap classpath, for the jar or directory holding its .class file. It
 * then builds text tabs with general data, the jar manifests, class details and fingerprints.
 * getMetaDataInfoPanel does all the work. It also records the located path, and whether it came
 * from a jar, in the two fields the getters return, so the getters mean something only after a
 * call. In GUI mode the tabs go into a TextInfoDialog; in console mode they are printed and null
 * is returned.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.ClassFingerprint;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.jpda.ClassLoaderInfo;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;

public class MetaDataInfo {

  LightDebugger main;

  /**
   * Canonical path of the .class file or jar found by the last lookup, or an empty string when
   * none was found; it is set only when the VM knows the class.
   */
  String filePath;

  boolean jarEntry;
  
  public MetaDataInfo(LightDebugger main) {
    this.main = main;
  }
  
  public String getFilePath(){
    return filePath;
  }

  public boolean isJarEntry(){
   return jarEntry;
 }
  
  
  /**
   * Returns null when the VM has no loaded type named cName, or in console mode. A missing .class
   * file still yields the dialog, with a warning shown only when showWarning is set.
   */
  public TextInfoDialog getMetaDataInfoPanel(String cName,
      boolean showWarning) {

    // A dotted name maps to a resource path, e.g. com.x.Foo becomes com/x/Foo.class.
    String entryNamePath = new StringBuffer().append(cName.replace('.', '/'))
        .append(".class").toString();
    // set again below only for a class found in a jar
    jarEntry = false;

    // Several types of this name can exist under different loaders; only the first one returned is
    // examined.
    List classes = main.connection.vm.classesByName(cName);

    String title = new StringBuffer()
        .append("Information for : ").append(cName).toString();

    if (classes.size() > 0) {

      ReferenceType ref = (ReferenceType) classes.get(0);

      // Strips array dimensions down to the element type, e.g. Foo[][] to Foo[] to Foo, so the
      // loader and fingerprint belong to the element class. A component whose class is not loaded
      // stops the loop at the current array type.
      while (true && ref instanceof ArrayType) {
        try {
          ArrayType rType = (ArrayType) ref;
          // a primitive component, as in int[], has no class: the array type itself is used
          Type component = rType.componentType();
          if (!(component instanceof ReferenceType)) {
            break;
          }
          ref = (ReferenceType) component;
        } catch (ClassNotLoadedException e) {
          e.printStackTrace();
          break;
        }
      }

      // A null loader means the bootstrap loader, whose classpath is then taken from the
      // connection below.
      ClassLoaderReference cl = ref.classLoader();
      ClassLoaderInfo loader = new ClassLoaderInfo(cl);
      ClassManager.initClasspath();
      String[] classpaths = loader.getClassPath();

      boolean found = false;

      String clInfo = loader.toString();
      
      String filePath = "";
      
      long zipEntryTime = 0;
      long fileTime = 0;

      String manifestContent = null;
      String sapManifestContent = null;
      
      if(cl==null){
        classpaths = main.connection.getBoostrapClasspath();
      }
      
      // For a remote debuggee, each classpath entry is translated to a local path before it is
      // checked, because the File checks run on this machine.
      boolean remotehost = Utility.isRemoteHost(main.connection);

      // The first entry that holds the class wins. Entries that do not exist are skipped, and an
      // IOException on one entry is printed before the search moves on to the next.
      for (int i = 0; i < classpaths.length; i++) {

        String classpath = classpaths[i];
        if(remotehost){
          classpath = Utility.getMappedPath(classpath);
        }
        File file = new File(classpath);
        JarFile jarfile = null;
        try {
          if (!file.exists()) {            
            continue;
          }
          if(file.isFile()){
            jarfile = new JarFile(file);
            ZipEntry zEntry = jarfile.getEntry(entryNamePath);            
            if (zEntry != null) {
              found = true;
              jarEntry = true;
              // fileTime is the jar's own modification time, while zipEntryTime is the time stored
              // for the class entry inside it.
              fileTime = file.lastModified();
              filePath = file.getCanonicalPath();
              zipEntryTime = zEntry.getTime();
              
              String MANIFEST = "META-INF/MANIFEST.MF";
              manifestContent = Utility.getEntryContent(jarfile, MANIFEST);
              String SAP_MANIFEST = "META-INF/SAP_MANIFEST.MF";
              sapManifestContent = Utility.getEntryContent(jarfile, SAP_MANIFEST);
             
              break;
            }
          } else if(file.isDirectory()){
            // In a directory the class is a plain file under the package path. Both dates are that
            // file's modification time, and no manifest is read, so the manifest tabs are left
            // out.
            File f = new File(file, entryNamePath);                      
            if(f.exists()){
              if(f.isFile()){
                filePath = f.getCanonicalPath();
                zipEntryTime = f.lastModified();
                fileTime = zipEntryTime;             
                found = true;
                break;              
              }
            }
            
          } else {
            // An entry that exists but is neither a file nor a directory ends the whole search.
            break;
          }
        } catch(IOException e){
         System.out.println(e.toString());
        } finally {
          // Runs on every exit from the iteration, including continue and break, so each opened
          // jar is closed.
          if(jarfile!=null){
            try {
              jarfile.close();
              jarfile = null;
              
            } catch (IOException e) {
              System.out.println(e.toString());
            }            
          }          
        }
      }

      // The warning lists every classpath entry tried, or says the classpath could not be read
      // when the list is empty; the tabs are built either way.
      if (!found) {
        StringBuffer buf = new StringBuffer();
        buf.append(cName).append("\n");
        if (classpaths.length > 0) {
          buf
              .append("The corresponding .class file could not be found in the classpath." +
               "Check manually :")
              .append("\n");
          for (int i = 0; i < classpaths.length; i++) {
            String part = classpaths[i];
            buf.append(part).append('\n');
          }
          if(remotehost){
             buf.append("Probably debugger and debuggee are on different hosts.");
          }
        } else {
          buf.append("Could not read classpath from debuggee!");
        }
        if (showWarning) {
          Utility.showMessageDialog(main.rootFrame.frame, buf.toString(),
              title,
              JOptionPane.WARNING_MESSAGE);
        }
        
      }
      
      // Tabs are added in this order: General, then the two manifest tabs when a manifest was
      // read, then Class Info and Class Fingerprint.
      ArrayList panelList = new ArrayList();

      TabContent tabPanel;
      
      tabPanel = new TabContent(main, 1, false);
      tabPanel.setClassName("");

      StringBuffer buf = new StringBuffer();
      buf
          .append(new StringBuffer().append(
              "class name      : ").append(cName).toString())
          .append("\n");

      buf.append(new StringBuffer().append(
          "class loader    : ").append(clInfo)
          .toString()).append("\n");

      for (int i = 0; i < classpaths.length; i++) {
        String classpath = classpaths[i];
        buf.append(new StringBuffer().append(
            "    classpath    : ").append(classpath)
            .toString()).append("\n");
      }
      
      
      buf.append(new StringBuffer().append(
      "file            : ").append(filePath)
      .toString()).append("\n");
      
      // Publishes the local result to the field behind getFilePath; it stays empty when no file
      // was found.
      this.filePath = filePath;
      
      
      // When nothing was found fileTime is still 0, so this prints the epoch instant.
      buf.append(new StringBuffer().append(
          "file date       : ").append(new Date(fileTime)
          .toString()).toString()).append("\n");
      
      // Manifest content is set only for a class found in a jar, so directory hits get no entry
      // date line.
      if(manifestContent!=null){
       buf.append(new StringBuffer().append(
          "zip entry date  : ").append(new Date(zipEntryTime)
          .toString()).toString()).append("\n");
      }

      buf.append("\n");
      
      tabPanel.source.setText(buf.toString());
      tabPanel.source.setCaretPosition(0);
      tabPanel.setToolTipText("General");
      
      panelList.add(tabPanel);
      
      if(manifestContent!=null){
        
        tabPanel = new TabContent(main, 1, false);
        tabPanel.setClassName("");    
        tabPanel.source.setText(manifestContent);
        tabPanel.source.setCaretPosition(0);
        String MANIFEST = "META-INF/MANIFEST.MF";
        tabPanel.setToolTipText(MANIFEST);
        
        panelList.add(tabPanel);
        
        tabPanel = new TabContent(main, 1, false);
        tabPanel.setClassName("");   
        
        String SAP_MANIFEST = "META-INF/SAP_MANIFEST.MF";        
        
        tabPanel.source.setText(sapManifestContent);
        tabPanel.source.setCaretPosition(0);
        tabPanel.setToolTipText(SAP_MANIFEST);
        
        panelList.add(tabPanel);
       }

      tabPanel = new TabContent(main, 1, false);

      tabPanel.setClassName("");

      buf = new StringBuffer();

      buf.append(
          new ClassInfo(ref).debugInfo()).append("\n");

      tabPanel.source.setText(buf.toString());
      tabPanel.source.setCaretPosition(0);
      tabPanel.setToolTipText("Class Info");

      panelList.add(tabPanel);
      
      tabPanel = new TabContent(main, 1, false);

      tabPanel.setClassName("");

      buf = new StringBuffer();
      
      buf.append(cName).append("\n");
      buf.append("==============================================================").append("\n");
      if(manifestContent!=null){
        buf.append(manifestContent);
      }
      buf.append("==============================================================").append("\n");
      // a primitive array type, left as it is above, has no class and so no fingerprint
      if (!(ref instanceof ArrayType)) {
      final ClassFingerprint finger = ClassFingerprint.getClassFingerprint(ref);
      buf.append(finger.getClassFingerPrint(true).toString()).append("\n");
      buf.append("==============================================================").append("\n");
      buf.append(finger.getClassFingerPrint(false).toString()).append("\n");
      buf.append("==============================================================").append("\n");
      }
      

      tabPanel.source.setText(buf.toString());
      tabPanel.source.setCaretPosition(0);
      tabPanel.setToolTipText("Class Fingerprint");
      
      panelList.add(tabPanel);

      // In console mode each tab's title and text go to standard output, and the method falls
      // through to return null.
      if (!LightDebugger.consoleMode) {
        return new TextInfoDialog(
            (TabContent[]) panelList.toArray
                (new TabContent[panelList.size()]));
      } else {
        for (int i = 0; i < panelList.size(); i++) {
          tabPanel = (TabContent) panelList.get(i);
          System.out.println(tabPanel.getToolTipText());
          System.out.println(tabPanel.source.getText());
        }
      }
    }
    return null;
  }
}
