/*
 * Manual concurrency check: it connects a remote factory client and shares one ScriptUnitContext
 * among four threads, each running a script that logs a begin line, sleeps ten seconds and logs an
 * end line. A launcher thread starts them with random pauses between starts. The main thread polls
 * once a second, printing the state of each unfinished thread, and disconnects once all of them
 * have terminated.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.ThreadHelper;
import ch.dunes.util.UserToken;

public class TestExecution {

    public static void main(String[] args) {

        VSOFactoryClient cf = new VSOFactoryClient(true);

        // The same token is used for connect, for the shared context and for every ScriptUnit.
        final UserToken ut = new UserToken("vsoadmin", "<password>".toString());

        try {
            // Without a connection nothing else can run, so a failure exits with status -1.
            cf.connect("127.0.0.1:8230", ut);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }

        final ScriptUnitContext context = new ScriptUnitContext(ut, "test", cf);

        System.out.println("Testing with '4' threads");

        final Thread[] runs = new Thread[4];
        for (int i = 0; i < runs.length; i++) {

            runs[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        String threadName = Thread.currentThread().getName();
                        // The thread name is embedded in the script so that each log line shows
                        // its thread; the sleep is 1000*10 milliseconds.
                        final ScriptUnit unit =
                            new ScriptUnit(ut, "System.log(\"" + threadName + " begin !\") ; System.sleep(1000*10) ; System.log(\""
                                + threadName + " end !\") ;", null, null);
                        context.executeSynchronousUnit(unit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "run" + i);
        }

        Thread launcher = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < runs.length; i++) {
                        runs[i].start();
                        // The random pause staggers the starts, so the shared context gets
                        // overlapping but not simultaneous units.
                        ThreadHelper.randomSleep(500);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(-1);
                }
            }
        }, "LAUNCHER");

        launcher.start();

        // Printed right after the launcher starts, so most threads are likely still NEW here.
        for (Thread th : runs) {
            System.out.println(th.getName() + "=" + th.getState());
        }

        try {
            // wait until all threads are dead
            boolean keepOnWaiting = false;
            for (Thread th : runs) {
                // NEW counts as unfinished because isAlive is false for a thread not yet started
                // by the launcher; without it the wait could end before any worker ran.
                if (th.isAlive() || th.getState() == Thread.State.NEW) {
                    keepOnWaiting = true;
                    break;
                }
            }
            // Re-checks every second and stops only when no thread is alive or NEW.
            while (keepOnWaiting) {
                Thread.sleep(1000);
                keepOnWaiting = false;
                for (Thread th : runs) {
                    if (th.isAlive() || th.getState() == Thread.State.NEW) {
                        System.out.println(th.getName() + "=" + th.getState());

                        if (th.isAlive()) {
                            StackTraceElement[] trace = th.getStackTrace();
                            for (StackTraceElement ele : trace) {
                            }
                        }
                        keepOnWaiting = true;
                    }
                }
                System.out.println("");
            }

            System.out.println("Finished !!");

            // Reached only after all four workers have terminated.
            cf.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
