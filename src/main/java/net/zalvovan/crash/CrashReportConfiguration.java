/*
 * Deprecated wrapper that holds no settings itself: each method forwards to the object returned by
 * n.b() or t.k(), and only the context constructor does work at construction.
 */
package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.n;
import net.zalvovan.crash.impl.t;

@Deprecated
public final class CrashReportConfiguration {
    private static class InstanceHolder {
        private static CrashReportConfiguration instance = null;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static CrashReportConfiguration getInstance() {
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new CrashReportConfiguration();
        }
        return InstanceHolder.instance;
    }

    @Deprecated
    public CrashReportConfiguration(){}

    @Deprecated
    public CrashReportConfiguration(final Context context){
        createConfiguration(context);
    }

    @Deprecated
    public void createConfiguration(final Context context){
        n.b().a(context);
    }

    @Deprecated
    public void setNDKSupport(final boolean isNDKSupport){
        t.k().b(isNDKSupport);
    }

    @Deprecated
    public boolean isNDKSupport(){
        return t.k().d();
    }

    @Deprecated
    public void setUserKey(final String userKey){
        t.k().e(userKey);
    }

    @Deprecated
    public String getUserKey(){
        return n.b().a();
    }

    @Deprecated
    public void setUnityVersion(final String unityVersion){
        t.k().d(unityVersion);
    }

    @Deprecated
    public void setUnityScriptingBackend(final String unityScriptingBackend){
        t.k().c(unityScriptingBackend);
    }

    @Deprecated
    public String getUnityScriptingBackend(){
        return t.k().e();
    }
}
