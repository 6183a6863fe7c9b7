/*
 * Wires the library together at startup: it registers the core handlers in code, then creates the
 * plugin singletons listed in res/xml/nmplugin.xml. Each known XML tag names a class in its
 * className attribute. That class is loaded by reflection, its static getInstance() is called, and
 * the result is checked against the tag's interface before it is handed to the matching managers,
 * such as ActivityManager, SessionImpl, UIViewManager or DeepLinkDispatcher. Most rejected entries
 * (no className, unknown class, wrong type, no host or location) are logged and skipped. An
 * exception that escapes an add method instead ends the whole parse in loadXml's catch block.
 */
package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ClassLoader {

    private static final String TAG = ClassLoader.class.getCanonicalName();

    /**
     * Set only after the whole XML file parses; it is read inside the synchronized
     * loadPluginClass, so two callers cannot both parse the file.
     */
    private boolean isLoadPluginClass = false;

    // tag
    private static final String TAG_NAME_CHANNEL = "Channel";
    private static final String TAG_NAME_DEEPLINK = "DeepLink";
    private static final String TAG_NAME_REQUEST = "Request";
    private static final String TAG_NAME_UIVIEW = "UIView";
    private static final String TAG_NAME_LOGEVENT = "LogEvent";
    private static final String TAG_NAME_TCP_SESSION = "TCPSession";
    private static final String TAG_NAME_TRANSFER = "Transfer";

    // attribute
    private static final String ATTRIBUTE_NAME_HOST = "host";
    private static final String ATTRIBUTE_NAME_CLASSNAME = "className";
    private static final String ATTRIBUTE_NAME_LOCATION = "location";

    /**
     * Fixed host under which AppEventManager is registered with DeepLinkDispatcher.
     */
    private static final String HOST_APP_EVENT_MANAGER = "app.event.manager";

    private static final int PROMOTION_VIEW_RANGE_LOWER = 1;
    private static final int PROMOTION_VIEW_RANGE_UPPER = 1000;

    private ClassLoader() {}

    /**
     * Core registration is not guarded by the flag, so each call adds the core handlers to the
     * callback lists again; plugin parsing is skipped once it has succeeded.
     */
    public void loadPlugin(Context context) {
        loadCoreClass();
        loadPluginClass(context);
    }

    /**
     * Only plugins are loaded
     */
    public void loadOnlyPluginClass(Context context) {
        loadPluginClass(context);
    }

    /**
     * Because ActivityManager notifies callbacks from last to first, these handlers, registered
     * before any plugin, get lifecycle events after the plugins do.
     */
    private void loadCoreClass() {
        addRequest(RequiredLog.getInstance());
        addDeepLink(HOST_APP_EVENT_MANAGER, AppEventManager.getInstance());
        addRequest(TCPSessionManager.getInstance());
    }

    private synchronized void loadPluginClass(Context context) {
        if (isLoadPluginClass) {
            return;
        }

        // The XML resource is looked up by name; getIdentifier returns 0 when it is missing. In
        // that case the flag stays false, so a later call tries again.
        int pluginsResId = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        if (0 == pluginsResId) {
            Log.e(TAG, "res/xml/nmplugin.xml file is not found.");
            return;
        }
        android.content.res.XmlResourceParser parser = context.getResources().getXml(pluginsResId);
        loadXml(parser);
        // loadXml catches its own exceptions, so the parser is closed after a failed parse as
        // well.
        parser.close();
    }

    /**
     * Walks every pull event to END_DOCUMENT and acts only on START_TAG. Tag names are matched
     * case-sensitively by the switch, unknown tags are ignored, and nesting does not matter, so an
     * entry is picked up at any depth.
     */
    private void loadXml(XmlPullParser xmlParser) {
        try {
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    switch (tagName) {
                        case TAG_NAME_CHANNEL:
                            addChannel(xmlParser);
                            break;
                        case TAG_NAME_DEEPLINK:
                            addDeepLink(xmlParser);
                            break;
                        case TAG_NAME_REQUEST:
                            addRequest(xmlParser);
                            break;
                        case TAG_NAME_UIVIEW:
                            addUIView(xmlParser);
                            break;
                        case TAG_NAME_LOGEVENT:
                            addLogEvent(xmlParser);
                            break;
                        case TAG_NAME_TCP_SESSION:
                            addTCPSession(xmlParser);
                            break;
                        case TAG_NAME_TRANSFER:
                            addTransfer(xmlParser);
                            break;
                        default:
                            break;
                    }
                }
                eventType = xmlParser.next();
            }
            // Reached only when END_DOCUMENT arrives without an exception. If parsing fails, the
            // flag stays false, but entries added before the failure stay registered and would be
            // added again on a later successful call.
            isLoadPluginClass = true;
        } catch (Exception e) {
            Log.w(TAG, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    private void addTransfer(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;

        // Attribute names are compared ignoring case, so "classname" also matches; if the
        // attribute appears twice, the last value wins. The other add methods read their
        // attributes the same way.
        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);

            }
        }

        // A missing className makes getInstance return null, which is reported by the null-object
        // check below.
        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (!(obj instanceof ITransfer)) {
            Log.e(TAG, "Create Request Object failure: object is not ITransfer");
            return;
        }

        addTransfer((ITransfer) obj);
    }

    private void addTransfer(ITransfer transfer) {
        TransferManager.getInstance().addTransfer(transfer);
    }

    private void addTCPSession(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (!(obj instanceof ITCPSession)) {
            Log.e(TAG, "Create Request Object failure: object is not ITCPSession");
            return;
        }

        // The object is also cast to ApplicationCallback and SessionCallback without a type check.
        // If it is not of those types, a ClassCastException reaches loadXml and ends the parse.
        addTCPSession((ITCPSession)obj);
        ActivityManager.getInstance().addApplicationCallback((ApplicationCallback) obj);
        SessionImpl.getInstance().addSessionCallback((SessionCallback) obj);
    }

    private void addTCPSession(ITCPSession tcpSession) {
        TCPSessionManager.getInstance().addTCPSession(tcpSession);
    }

    private void addRequest(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (!(obj instanceof IRequest)) {
            Log.e(TAG, "Create Request Object failure: object is not IRequest");
            return;
        }

        addRequest((IRequest) obj);
    }

    /**
     * IRequest is accepted directly by both add methods, so requests receive lifecycle and session
     * callbacks without any cast.
     */
    private void addRequest(IRequest request) {
        ActivityManager.getInstance().addApplicationCallback(request);
        SessionImpl.getInstance().addSessionCallback(request);
    }

    private void removeRequest(IRequest request) {
        ActivityManager.getInstance().removeApplicationCallback(request);
        SessionImpl.getInstance().removeSessionCallback(request);
    }

    private void addUIView(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;
        String location = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            } else if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_LOCATION)) {
                location = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create UIView Object failure: object is null");
            return;
        }

        if (!(obj instanceof IUIView)) {
            Log.e(TAG, "Create UIView Object failure: object is not IUIView");
            return;
        }

        // The singleton has already been created by getInstance at this point, so its
        // initialization runs even when the entry is rejected here.
        if (location == null) {
            Log.e(TAG, "Location is null");
            return;
        }

        int section;
        int offset;

        // Only the text before the first dot and after the last dot is used: "3" gives section 3
        // and offset 3; "3.7" gives 3 and 7; "3.1.7" gives 3 and 7; "3." gives 3 and 3. Text that
        // is not a number throws NumberFormatException, which ends the parse in loadXml.
        int firstIdx = location.indexOf(".");
        if (-1 == firstIdx) {
            section = Integer.parseInt(location);
            offset = section;
        } else {
            int lastIdx = location.lastIndexOf(".");
            section = Integer.parseInt(location.substring(0, firstIdx));
            if ((lastIdx + 1) < location.length()) {
                offset = Integer.parseInt(location.substring(lastIdx + 1));
            } else {
                offset = section;
            }
        }

        addUIView(section, offset, (IUIView) obj);
    }

    /**
     * The view is given its location, then registered for lifecycle and session callbacks and with
     * UIViewManager under the same section and offset pair.
     */
    private void addUIView(int section, int offset, IUIView obj) {
        obj.setLocation(section, offset);
        ActivityManager.getInstance().addApplicationCallback(obj);
        SessionImpl.getInstance().addSessionCallback(obj);
        UIViewManager.getInstance().addUIView(section, offset, obj);
    }

    private void addLogEvent(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create LogEvent Object failure: object is null");
            return;
        }

        if (!(obj instanceof ILogEvent)) {
            Log.e(TAG, "Create LogEvent Object failure: object is not ILogEvent");
            return;
        }

        addLogEvent((ILogEvent) obj);
    }

    private void addLogEvent(ILogEvent logEvent) {
        LogImpl.getInstance().addLogEvent(logEvent);
    }

    /**
     * Both host and className are needed; the object is created before host is checked, the same
     * order as for UIView entries.
     */
    private void addDeepLink(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;
        String host = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            } else if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_HOST)) {
                host = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create DeepLink Object failure: object is null");
            return;
        }

        if (!(obj instanceof IDeepLink)) {
            Log.e(TAG, "Create DeepLink Object failure: object is not IDeepLink");
            return;
        }

        if (host == null) {
            Log.e(TAG, "Host is null");
            return;
        }
        addDeepLink(host, (IDeepLink) obj);
    }

    private void addDeepLink(String host, IDeepLink deepLink) {
        DeepLinkDispatcher.getInstance().addDeepLink(host, deepLink);
    }

    private void addChannel(XmlPullParser xmlParser) {
        int attributeCount = xmlParser.getAttributeCount();
        String className = null;

        for (int index = 0; index < attributeCount; index++) {
            String attributeName = xmlParser.getAttributeName(index);
            if (attributeName.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = xmlParser.getAttributeValue(index);
            }
        }

        Object obj = getInstance(className);

        if (obj == null) {
            Log.e(TAG, "Create Channel Object failure: object is null");
            return;
        }

        if (!(obj instanceof IChannel)) {
            Log.e(TAG, "Create Channel Object failure: object is not IChannel");
            return;
        }

        addChannel((IChannel) obj);
    }

    /**
     * Channels receive lifecycle callbacks but, unlike requests and UI views, are not registered
     * as session callbacks.
     */
    private void addChannel(IChannel channel) {
        ActivityManager.getInstance().addApplicationCallback(channel);
        ChannelManager.getInstance().addChannel(channel);
    }

    /**
     * The named class must declare its own static no-argument getInstance: getDeclaredMethod does
     * not find inherited methods, and invoke(null) only works for a static method. Accessibility
     * is never changed, so calling a method that is not accessible from here raises
     * IllegalAccessException. Each of the four caught exceptions is printed, and the method
     * returns null.
     */
    private Object getInstance(String className) {
        if (className == null) {
            Log.w(TAG, "className is null");
            return null;
        }

        try {
            // Class.forName resolves the name with the class loader that loaded this class.
            Class<?> clz = Class.forName(className);
            Method method = clz.getDeclaredMethod("getInstance");
            return method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ClassLoader getInstance() {
        return ClassLoaderHolder.instance;
    }

    /**
     * Holder-class idiom: the single instance is created the first time getInstance is called, and
     * class initialization makes that creation thread-safe.
     */
    private static class ClassLoaderHolder {
        static final ClassLoader instance = new ClassLoader();
    }
}
