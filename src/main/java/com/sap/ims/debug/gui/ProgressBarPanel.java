/*
 * Runs a task on its own thread while the source panel's status bar is swapped for a progress bar
 * that advances about once a second. It waits until the task ends, the timeout passes or forceStop
 * is called. execute is the entry point: it builds one panel, runs the task and returns the task's
 * value through getResult, which rethrows any failure.
 */
package com.sap.ims.debug.gui;

import java.awt.BorderLayout;

import javax.swing.JProgressBar;

public class ProgressBarPanel extends JProgressBar {

  final Object[] result = new Object[1];

  boolean finished = false;

  MainFrame rootFrame;

  int seconds;

  /**
   * Static, so forceStop ends the wait of whichever panel is running; run clears it on entry.
   */
  static boolean stop = false;

  private ProgressBarPanel(MainFrame rootFrame, int seconds) {
    super(0, seconds);
    this.seconds = seconds;
  this.rootFrame = rootFrame;
  }

  private void start() {
    setValue(0);
    setStringPainted(true);
    if (rootFrame != null) {
      rootFrame.sourcePanel.remove(rootFrame.sourceStatusBar);
      rootFrame.sourcePanel.add(this, BorderLayout.SOUTH);
      rootFrame.sourcePanel.revalidate();
      rootFrame.sourcePanel.updateUI();
      rootFrame.sourcePanel.revalidate();
      rootFrame.sourcePanel.repaint();
    }
  }

  /**
   * Runtime and checked exceptions are rethrown as they are; any other Throwable, such as an
   * Error, is wrapped in an Exception.
   */
  public Object getResult() throws Exception {
    if (result[0] instanceof RuntimeException) {
      throw (RuntimeException) result[0];
    }
    if (result[0] instanceof Exception) {
      throw (Exception) result[0];
    }
    if (result[0] instanceof Throwable) {
      throw new Exception((Throwable) result[0]);
    }
    return result[0];
  }

  public void run(Runnable run) {

    stop = false;

    start();

    try {
      final Object monitor = new Object();
      // The lock is held while the worker starts, so its notify cannot arrive before this thread
      // is waiting and be lost.
      synchronized (monitor) {
        new Thread(new MyRunnale(run, monitor, result)).start();
        long start = System.currentTimeMillis();
        int i = 0;
        try {
          while (!stop) {
            monitor.wait(1000);
            i++;
            setValue(i);
            long end = System.currentTimeMillis();
            if (finished) {
              setValue(seconds);
              break;
            }
            // With a 30 second timeout, the loop gives up once more than 30000 ms have passed.
            if ((end - start) > (seconds * 1000)) {
              break;
            }
          }
        } catch (InterruptedException e) {
          result[0] = e;
        }

        // A wait that ended with neither the task finished nor a forced stop turns into a timeout
        // exception. After a forced stop the flag is cleared and the result slot is left as it is.
        if (!stop) {
          if (!finished) {
            result[0] = new Exception(
                new StringBuffer().append("Timeout occured : ").
                append(seconds).append(" seconds").toString());
          }
        } else {
          stop = false;
        }

      }

    } finally {
      close();
    }
  }

  private void close() {
    if (rootFrame != null) {
      rootFrame.sourcePanel.remove(this);
      rootFrame.sourcePanel.add(rootFrame.sourceStatusBar, BorderLayout.SOUTH);
      rootFrame.sourcePanel.revalidate();
      rootFrame.sourcePanel.updateUI();
      rootFrame.sourcePanel.revalidate();
      rootFrame.sourcePanel.repaint();
    }
  }

  public static interface Runnable {

    public Object run() throws Exception;
  }

  class MyRunnale implements java.lang.Runnable {

    Runnable inner;

    Object monitor;

    Object[] result;

    public MyRunnale(Runnable in, Object m, Object[] obj) {
      this.inner = in;
      this.monitor = m;
      this.result = obj;
    }

    public void run() {

      try {
        result[0] = inner.run();
      } catch (Throwable e) {
        // Any Throwable is stored rather than thrown, so getResult can hand it to the caller.
        result[0] = e;
      }

      synchronized (monitor) {
        finished = true;
        monitor.notify();
      }
    }
  }

  public static void forceStop() {
    stop = true;
  }

  public static Object execute
      (Runnable in, MainFrame rootFrame, int timeoutSeconds) 
  throws Exception {
    ProgressBarPanel
        panel = new ProgressBarPanel(rootFrame,
        timeoutSeconds);
    panel.run(in);
    return panel.getResult();
  }

}
