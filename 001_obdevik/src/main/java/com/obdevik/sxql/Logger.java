package com.obdevik.sxql;

/** prints the messages at or below the level set
    (XPubServlet sets it from its loglevel init parameter) to System.err
 */
public final class Logger 
{
    private static int level = 0;

    public static void setLevel(int newlevel) {
	level = newlevel;
    }
    public static void log(int msglevel, String who, String msg) {
	// Lower levels print more rarely: a message shows only when its level is at most the level
	// set, so level 0 prints just level-0 messages.
	if(msglevel <= level) System.err.println(who+": "+msg);
    }
    public static void log(int msglevel, String msg) {
	if(msglevel <= level) System.err.println(msg);
    }
    public static void log(int msglevel, Exception e) {
	if(msglevel <= level) e.printStackTrace(System.err);
    }
}
