/*
 * Exposes the HTTP proxy tunnel to Sleep scripts by registering &proxy_init, &proxy_set and
 * &proxy_uninit in the script environment when the bridge loads. &proxy_init builds and starts a
 * ProxyInstance and returns it as a scalar. The other two functions find that instance only
 * through the "PROXY_INSTANCE" key of the script's %GLOBAL hash, so the script must store the
 * returned scalar there before calling them.
 */
package org.ru.amip.httpproxy;

import java.util.Hashtable;
import java.util.Stack;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.runtime.Scalar;
import sleep.runtime.ScalarHash;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

public class ProxyBridge implements Loadable {
    public boolean scriptLoaded(ScriptInstance script) {
		Hashtable env = script.getScriptEnvironment().getEnvironment();

        // register the proxy functions

        env.put("&proxy_init",      new ProxyInit());
        env.put("&proxy_set",       new ProxySet());
        env.put("&proxy_uninit",    new ProxyUninit());

        return true;
    }

    public boolean scriptUnloaded(ScriptInstance script) {
        return true;
    }

    class ProxyInit implements Function {
        /**
         * Cached on this function object, so only the first call's config path is used and later
         * calls return the same instance.
         */
        ProxyInstance proxy;

        public Scalar evaluate(String functionName, ScriptInstance anInstance, Stack passedInLocals) {
            String     config  = BridgeUtilities.getString(passedInLocals, null);

            if (proxy == null) {
                proxy = new ProxyInstance();
                proxy.init(config);
            }

            return SleepUtils.getScalar(proxy);
        }
    }

    class ProxySet implements Function {
        public Scalar evaluate(String functionName, ScriptInstance anInstance, Stack passedInLocals) {
            ProxyInstance proxy = (ProxyInstance) getProxyInstance(anInstance);

            // A null lookup makes this a no-op that still returns an empty scalar.
            if (proxy != null)
                proxy.configure();

            return SleepUtils.getEmptyScalar();
        }
    }

    class ProxyUninit implements Function {
        public Scalar evaluate(String functionName, ScriptInstance anInstance, Stack passedInLocals) {
            ProxyInstance proxy = (ProxyInstance) getProxyInstance(anInstance);
            // Stays false when no instance is found; otherwise it takes whatever uninit reports.
            boolean res = false;

            if (proxy != null) {
                res = proxy.uninit();
            }
            return SleepUtils.getScalar(res);
        }
    }

    // the script keeps the proxy object in %GLOBAL under "PROXY_INSTANCE"
	public static Object getProxyInstance(ScriptInstance anInstance) {
		// Reads %GLOBAL["PROXY_INSTANCE"] and unwraps the Java object held there; callers cast it
		// to ProxyInstance.
		Scalar s = anInstance.getScriptVariables().getGlobalVariables().getScalar("%GLOBAL");
        ScalarHash h = s.getHash();
        Scalar  idS = SleepUtils.getScalar("PROXY_INSTANCE");

		return h.getAt(idS).objectValue();
	}
}
