/*
 * Drives the report-abuse window. It finds the window as the parent of the component with content
 * type 600, and opens it only when no other interface is open, storing the name and turning the
 * mute toggle off. Sending writes the report frame: the name as a long, the rule index, and a mute
 * byte. Rule labels come from the components with content types 601 to 613 in the interface cache.
 */
package com.alnenex.client;

/* The "Report a Player" window and the report packet. */
public final class ReportAbuse {

    private ReportAbuse() {}

    static final int NAME = 600;
    static final int FIRST_RULE = 601;   // 601..613
    static final int RULES = 13;
    static final int MUTE = 620;
    static final int PACKET = 218;
    static final int MAX_NAME = 12;
    static final String ENTER_NAME = "Please enter the name of the player you want to report.";

    static boolean isRule(int contentType) {
        // The range is half-open, so 613 is rule 12 and 614 is not a rule.
        return contentType >= FIRST_RULE && contentType < FIRST_RULE + RULES;
    }

    static int rule(int contentType) {
        return contentType - FIRST_RULE;
    }

    /* Only staff ranks may mute */
    static boolean canMute(int rights) {
        return rights >= 1 && rights <= 3;
    }

    /* Label of the moderator mute option */
    static String muteText(boolean on) {
        return on
                ? "Moderator option: Mute player for 48 hours: <ON>"
                : "Moderator option: Mute player for 48 hours: <OFF>";
    }

    static boolean isOpen(client c) {
        // Without the -1 check, a closed window (-1) would match an unset report id of -1.
        return c.openInterfaceID != -1 && c.openInterfaceID == c.reportAbuseInterfaceID;
    }

    // The report window is the parent of the name component
    static int windowId() {
        RSInterface[] cache = RSInterface.interfaceCache;
        for (int i = 0; cache != null && i < cache.length; i++) {
            // The first match wins; a null cache or no component with content type 600 gives -1.
            if (cache[i] != null && cache[i].contentType == NAME) return cache[i].parentID;
        }
        return -1;
    }

    static boolean open(client c, String name) {
        if (c.openInterfaceID != -1) {
            c.pushMessage("Please close the interface you have open before using 'report abuse'", 0, "");
            return false;
        }
        int id = windowId();
        if (id == -1) return false;
        c.clearTopInterfaces();
        c.reportAbuseInput = name == null ? "" : name;
        // The mute toggle starts off each time the window opens.
        c.canMute = false;
        c.openInterfaceID = id;
        c.reportAbuseInterfaceID = id;
        return true;
    }

    static void send(client c, int rule) {
        c.clearTopInterfaces();
        c.stream.createFrame(PACKET);
        // The typed name goes out as the long from longForName, not as text.
        c.stream.writeQWord(TextClass.longForName(c.reportAbuseInput));
        c.stream.writeByte(rule);
        // The byte is 1 only when the toggle is on and the rights are 1 to 3; rights 4 with the
        // toggle on sends 0.
        c.stream.writeByte(c.canMute && canMute(c.myPrivilege) ? 1 : 0);
        if (MobileUi.active) {
            MobileReport.sent(c);
        }
    }

    static void enter(client c) {
        if (MobileUi.active) {
            MobileReport.nameEntered(c);
        }
    }

    /* Whether a message is the server's answer to a report */
    static boolean isServerReply(String message) {
        return message != null
                && (message.startsWith("Thank you, your report") || message.startsWith("Report not sent"));
    }

    static String ruleText(int rule) {
        RSInterface[] cache = RSInterface.interfaceCache;
        for (int i = 0; cache != null && i < cache.length; i++) {
            if (cache[i] != null && cache[i].contentType == FIRST_RULE + rule && cache[i].message != null) {
                return cache[i].message;
            }
        }
        return "";
    }

    /* Rule text without a short leading "n: " number */
    static String ruleName(int rule) {
        String text = ruleText(rule);
        int colon = text.indexOf(": ");
        // Only a colon at index 0 to 3 counts, so "3: Foo" gives "Foo", while a colon further in
        // keeps the whole text.
        return colon >= 0 && colon <= 3 ? text.substring(colon + 2) : text;
    }

}
