package demo;

/**
 * The debuggee of the tests: keeps calling work() on a thread named "worker".
 */
public class Sample {
    int count;
    String name = "sample";

    int work(int n) {
        // The test changes local while stopped on the return line below it.
        int local = n * 2;
        count++;
        return local + name.length();
    }

    void fail() {
        try {
            // The RuntimeException is passed as the cause, so the test can trace it as a field of
            // e.
            throw new IllegalStateException("count " + count, new RuntimeException("cause"));
        } catch (IllegalStateException e) {
            count += 0;
        }
    }

    public static void main(String[] args) throws Exception {
        final Sample s = new Sample();
        Runnable loop = new Runnable() {
            public void run() {
                while (true) {
                    int r = s.work(s.count);
                    s.fail();
                    System.out.println("result " + r);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        Thread worker = new Thread(loop, "worker");
        worker.start();
        // a second thread on the same loop, when named by an argument
        if (args.length > 0) new Thread(loop, args[0]).start();
        try {
            // loaded when the tests put their library jar on the class path
            Class.forName("demo.lib.Helper");
        } catch (Throwable e) {
        }
        try {
            // the worker's user, application and session, when the monitor API is at hand
            Class.forName("com.sap.jvm.monitor.vm.VmInfo").getMethod("setThreadAppInfo", Thread.class, String.class, String.class, String.class)
                    .invoke(null, worker, "alice", "shop", "session-1");
        } catch (Throwable e) {
        }
    }

    // a static field, for the variables view's show static
    static int loops = 1;
}
