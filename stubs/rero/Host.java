/*
 * Stand-in for the host IRC client's script runner: loads ProxyBridge into a stand-in script and
 * calls the functions named on standard input, one a line, as a host script would.
 */
package rero;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Stack;

import org.ru.amip.httpproxy.ProxyBridge;

import sleep.interfaces.Function;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

public class Host {
    public static void main(String[] args) throws Exception {
        ScriptInstance script = new ScriptInstance();
        new ProxyBridge().scriptLoaded(script);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String name;
        while ((name = in.readLine()) != null) {
            name = name.trim();
            Function function = (Function) script.getScriptEnvironment().getEnvironment().get(name);
            if (function == null) {
                System.out.println(name + ": no such function");
                continue;
            }
            Stack arguments = new Stack();
            if (name.equals("&proxy_init"))
                arguments.push(SleepUtils.getScalar(args[0]));
            Scalar result = function.evaluate(name, script, arguments);
            // %GLOBAL["PROXY_INSTANCE"] = &proxy_init(...), which &proxy_set and &proxy_uninit read
            if (name.equals("&proxy_init"))
                script.getScriptVariables().getGlobalVariables().getScalar("%GLOBAL").getHash()
                    .getAt(SleepUtils.getScalar("PROXY_INSTANCE")).setValue(result);
            System.out.println(name + " returned " + result);
        }
        System.exit(0);
    }
}
