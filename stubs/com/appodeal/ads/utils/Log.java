// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
package com.appodeal.ads.utils;

public class Log {
   public enum LogLevel { none, debug, verbose }
}
