/*
 * Holds the SDK's shared logging switches and the helpers that format trace, debug and engine
 * lines with the calling thread's id. loadConfig parses an XML configuration whose root element
 * holds appender, logger and root children. Only after the whole document parses and a root
 * element is present does it replace the static fields and recompute four flags. isLoggable
 * returns the trace flag and isPFSEngineLoggable returns the catch flag, while canEngineLog and
 * canSDKLog are public fields. All state is static, so every caller shares one configuration, and
 * the flags stay false until loadConfig succeeds.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LogUtility {
    public final static String TAG = "PFSCSDK";

    /**
     * Loop states for loadConfig: CONTINUE reads the next child element, SUCCESS is reached at the
     * configuration closing tag, and ERROR abandons the load.
     */
    private static class State {
        public static final int CONTINUE = 0;
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
    }

    /**
     * Builds a verbose trace line with the id in hex and the numbered arguments. For example,
     * enter(0x10, "a") on thread 7 logs "TID: 7 : enter: id=10 arg0=a".
     */
    public static int enter(int id, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("enter: id=").append(Integer.toHexString(id));
        int argi = 0;
        for (String arg : args) {
            sb.append(" arg").append(argi).append("=").append(arg);
            argi++;
        }
        appendThreadId(sb);
        return Log.v(TAG, sb.toString());
    }

    /**
     * The exit id is printed in decimal after the hex id. For example, leave(0x10, 3) on thread 7
     * logs "TID: 7 : leave: id=10 exitId=3".
     */
    public static int leave(int id, int exitId, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("leave: id=").append(Integer.toHexString(id)).append(" exitId=").append(exitId);
        int argi = 0;
        for (String arg : args) {
            sb.append(" arg").append(argi).append("=").append(arg);
            argi++;
        }
        appendThreadId(sb);
        return Log.v(TAG, sb.toString());
    }

    /**
     * HttpClient checks this before every enter and leave call, so trace lines appear only after
     * loadConfig has set canTraceLog.
     */
    public static boolean isLoggable() {
        return canTraceLog;
    }

    /**
     * Depends only on Android's level setting for the tag, not on the loaded configuration.
     */
    public static boolean isDebugLoggable() {
        final boolean retval = Log.isLoggable(TAG, Log.DEBUG);
        return retval;
    }

    /**
     * Unlike enter and leave, this prints the id in decimal.
     */
    public static int debug(int id, String msg) {
        String outMsg = String.format("%d: %s", id, msg);
        StringBuilder sb = new StringBuilder(outMsg);
        appendThreadId(sb);
        String outMsg2 = sb.toString();
        int retval = Log.d(TAG, outMsg2);
        return retval;
    }

    /**
     * The dir text of the engine appender after Utility.translateDirectoryName, or null when the
     * configuration has no such appender.
     */
    public static String engineLogDir = null;

    /**
     * The appender-ref of the root element; it stays "None" until a configuration loads.
     */
    public static String rootRef = "None";

    /**
     * Maps each logger name attribute to its appender-ref. A later logger with the same name
     * replaces an earlier one, and the whole map is replaced on a successful load.
     */
    public static Map<String, String> loggerMap = new HashMap<String, String>();

    public static boolean canEngineLog = false;

    public static boolean canCatchLogMessageLog = false;

    public static boolean canSDKLog = false;

    public static boolean canTraceLog = false;

    /**
     * Reads the log configuration and sets which log outputs are enabled.
     */
    public static boolean loadConfig(Context context, XmlPullParser parser) throws PFSEngineException {
        // Returns false with no static field changed when an argument is null, the first element
        // is not configuration, a child is unknown or malformed, anything follows the closing tag,
        // or no root element was found. PFSEngineException is thrown only when the parser itself
        // fails inside next or nextTag.
        boolean retval = false;
        if (context == null) {
            return retval;
        }
        if (parser == null) {
            return retval;
        }

        int eventState;
        eventState = next(parser);
        if (eventState != XmlPullParser.START_DOCUMENT) {
            return retval;
        }

        eventState = nextTag(parser);
        if (eventState != XmlPullParser.START_TAG) {
            return retval;
        }

        final String rootElementName = "configuration";
        String elementName = parser.getName();
        if (!rootElementName.equals(elementName)) {
            return retval;
        }

        /*
         * <configuration> <appender name="PFSENGINE"> <dir>...</dir> </appender>
         * <logger name="teltaria.pfsengine"> <appender-ref ref="PFSENGINE">
         * </logger> <root> <appender-ref ref="LOGCAT"> </root>
         * </configuration>
         */
        String root = null;
        String logDir = null;
        Map<String, String> logger = new HashMap<String, String>();

        int state = State.CONTINUE;
        do {
            // nextTag skips whitespace but fails on other text, and that failure reaches the
            // caller as PFSEngineException.
            eventState = nextTag(parser);
            switch (eventState) {
                case XmlPullParser.START_TAG:
                    elementName = parser.getName();
                    if ("appender".equals(elementName)) {
                        String name = parser.getAttributeValue(null, "name");
                        // Only the engine appender reads a dir child; any other appender must
                        // close straight after its start tag.
                        if ("PFSENGINE".equals(name)) {
                            String dir = getDirText(parser);
                            dir = Utility.translateDirectoryName(dir, context);
                            if (dir == null) {
                                state = State.ERROR;
                                // This break leaves only the switch; the ERROR state is what ends
                                // the loop.
                                break;
                            } else {
                                logDir = dir;
                            }
                        }

                        // getDirText stops on the dir closing tag, so the next tag must close the
                        // appender.
                        eventState = nextTag(parser);
                        if (eventState != XmlPullParser.END_TAG) {
                            state = State.ERROR;
                            break;
                        }
                    } else if ("logger".equals(elementName)) {
                        String name = parser.getAttributeValue(null, "name");
                        // A logger without a name attribute is stored under a null key, which
                        // HashMap allows.
                        String appenderName = getAppenderRef(parser);
                        if (appenderName == null) {
                            state = State.ERROR;
                            break;
                        }
                        logger.put(name, appenderName);
                        eventState = nextTag(parser);
                        if (eventState != XmlPullParser.END_TAG) {
                            state = State.ERROR;
                            break;
                        }
                    } else if ("root".equals(elementName)) {
                        String appenderRef = getAppenderRef(parser);
                        if (appenderRef == null) {
                            state = State.ERROR;
                            break;
                        } else {
                            // If there are several root elements, the last one wins.
                            root = appenderRef;
                        }
                        eventState = nextTag(parser);
                        if (eventState != XmlPullParser.END_TAG) {
                            state = State.ERROR;
                            break;
                        }
                    } else {
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, String.format("unexpected tags name: %s", elementName));
                        }
                        state = State.ERROR;
                    }
                    break;
                // Each child consumes its own closing tag, so an END_TAG here is the configuration
                // closing tag.
                case XmlPullParser.END_TAG:
                    state = State.SUCCESS;
                    break;
                default:
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, String.format("unexpected event type: %d", eventState));
                    }
                    state = State.ERROR;
                    break;
            }
        } while (state == State.CONTINUE);

        if (state != State.SUCCESS) {
            return retval;
        }

        // After the configuration closing tag, only the end of the document is accepted.
        eventState = next(parser);
        if (eventState != XmlPullParser.END_DOCUMENT) {
            return retval;
        }

        // Without a root element nothing is applied, even when every child parsed.
        if (root != null) {
            rootRef = root;

            engineLogDir = logDir;

            loggerMap = logger;

            // A logger entry overrides root for its own name. With root LOGCAT and no loggers,
            // canEngineLog is false and the other three flags are true. Adding a
            // teltaria.pfsengine logger with ref PFSENGINE flips canEngineLog on and
            // canCatchLogMessageLog off.
            String logAppenderName = rootRef;
            if (loggerMap.containsKey("teltaria.pfsengine")) {
                logAppenderName = loggerMap.get("teltaria.pfsengine");
            }
            if ("PFSENGINE".equals(logAppenderName)) {
                canEngineLog = true;
                canCatchLogMessageLog = false;
            } else if ("LOGCAT".equals(logAppenderName)) {
                canEngineLog = false;
                canCatchLogMessageLog = true;
            } else {
                canEngineLog = false;
                canCatchLogMessageLog = false;
            }

            // The SDK flag is on only when the SDK logger, or root in its absence, names LOGCAT.
            // For example, a PFSENGINE root with no SDK logger turns it off.
            logAppenderName = rootRef;
            if (loggerMap.containsKey("teltaria.pfscsdk")) {
                logAppenderName = loggerMap.get("teltaria.pfscsdk");
            }
            if ("LOGCAT".equals(logAppenderName)) {
                canSDKLog = true;
            } else {
                canSDKLog = false;
            }

            // The same rule sets the trace flag that isLoggable returns, which gates every enter
            // and leave line in HttpClient.
            logAppenderName = rootRef;
            if (loggerMap.containsKey("teltaria.pfscsdk-trace")) {
                logAppenderName = loggerMap.get("teltaria.pfscsdk-trace");
            }
            if ("LOGCAT".equals(logAppenderName)) {
                canTraceLog = true;
            } else {
                canTraceLog = false;
            }

            retval = true;
        }

        return retval;
    }

    /**
     * Expects the next tag to be a dir start tag and returns its text, leaving the parser on the
     * dir closing tag. A different tag or any parser error yields null.
     */
    private static String getDirText(XmlPullParser parser) {
        if (parser == null)
            return null;

        String retval = null;
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "dir");
            retval = parser.nextText();
            parser.require(XmlPullParser.END_TAG, null, "dir");
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return retval;
    }

    /**
     * Expects exactly one appender-ref element with nothing inside and returns its ref attribute.
     * The parser is left on that element's closing tag. A missing attribute, another tag or a
     * parser error yields null, and loadConfig treats that as an error.
     */
    private static String getAppenderRef(XmlPullParser parser) {
        if (parser == null)
            return null;

        String retval = null;
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "appender-ref");
            retval = parser.getAttributeValue(null, "ref");
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "appender-ref");
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return retval;
    }

    /**
     * Turns the parser's checked exceptions into PFSEngineException, which is why loadConfig
     * declares that exception.
     */
    private static int next(XmlPullParser parser) throws PFSEngineException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new PFSEngineException(e);
        } catch (IOException e) {
            throw new PFSEngineException(e);
        }
    }

    private static int nextTag(XmlPullParser parser) throws PFSEngineException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw new PFSEngineException(e);
        } catch (IOException e) {
            throw new PFSEngineException(e);
        }
    }

    /**
     * True when the engine logger, or root in its absence, names LOGCAT.
     */
    public static boolean isPFSEngineLoggable() {
        return canCatchLogMessageLog;
    }

    /**
     * Logs at verbose level without checking any flag.
     */
    public static void logPFSEngineMessage(String msg) {
        StringBuilder sb = new StringBuilder(msg);
        appendThreadId(sb);
        String outMsg = sb.toString();
        Log.v(TAG, outMsg);
    }

    /**
     * Each insert goes to index 0, so the three pieces are added in reverse. Text "x" on thread 12
     * becomes "TID: 12 : x".
     */
    private static void appendThreadId(StringBuilder sb) {
        final long tid = Thread.currentThread().getId();

        sb.insert(0, " : ");
        sb.insert(0, tid);
        sb.insert(0, "TID: ");
    }

}
