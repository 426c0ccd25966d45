// Stand-in for the remote crawler host's activation daemon and its client (not the product): that
// daemon runs on another machine, and RMI activation is gone from Java 17. This client starts the
// program at -agent_path on this machine with the crawler arguments that follow the options, hands
// it the configuration line read from standard input, lets its stderr reach this process's own,
// and with -synchronous_launch true waits for it to end and exits with its status.
// Not used: -rmid_host (there is no daemon to reach), -init_heap_size, -max_heap_size and
// -remote_classpath (they size and place the JVM that the daemon would start for the crawler;
// here the crawler program is started directly).
package oracle.context.isearch.activation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.context.isearch.GenerateConfig;

public class ActivationClient
{
    private static final List<String> OPTIONS = Arrays.asList(
        "-rmid_host", "-init_heap_size", "-max_heap_size", "-remote_classpath", "-agent_path",
        "-synchronous_launch");

    public static void main(String[] args) throws Exception
    {
        Map<String, String> options = new HashMap<String, String>();
        int i = 0;
        while (i + 1 < args.length && OPTIONS.contains(args[i])) {
            options.put(args[i], args[i + 1]);
            i += 2;
        }
        List<String> command = new ArrayList<String>();
        command.add(options.get("-agent_path"));
        for (; i < args.length; i++) {
            command.add(args[i]);
        }
        String cfg = new BufferedReader(new InputStreamReader(System.in)).readLine();

        Process crawler = new ProcessBuilder(command).inheritIO()
                              .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        GenerateConfig.writeConfig(crawler.getOutputStream(), cfg == null ? "" : cfg);
        if (Boolean.parseBoolean(options.get("-synchronous_launch"))) {
            System.exit(crawler.waitFor());
        }
    }
}
