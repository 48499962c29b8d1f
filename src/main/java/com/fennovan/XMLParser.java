/*
 * A single shared pull parser reads a login response into a UserInfo and a list of Projects, then
 * publishes both to NVContext.userinfo and NVContext.projects. Callers get it from ins(), call
 * resetUserInfo, set the parser input and then call handleData. userinfo starts null, so
 * resetUserInfo must run before the first parse. The status and confirmation id from the last
 * parse stay available through getStatus and getConfirmationID.
 */
package com.fennovan;

import android.util.Log;

import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;

import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class XMLParser extends KXmlParser {
    private UserInfo userinfo;
    private final ArrayList<Project> projects = new ArrayList<Project>();
    private Project current;

    private String status;
    private String confirmationid;

    // singleton instance
    private static XMLParser instance;

    private XMLParser() { // singleton
    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls do not create two.
     */
    public static synchronized XMLParser ins() {
        if (instance == null) {
            instance = new XMLParser();
        }
        return instance;
    }

    /**
     * The cleared list is the same object earlier handed to NVContext.projects, so this also
     * empties that list.
     */
    public void resetUserInfo() {
        userinfo = new UserInfo();
        projects.clear();
    }

    void reset() {
        status = null;
        confirmationid = null;
    }

    /**
     * Text elements are read by stepping to the event after their start tag. A "project" tag
     * starts a new Project that the projectid, projectname, shortname and company tags after it
     * fill in. Unknown tags are ignored. An exception on one tag is logged and parsing goes on,
     * while a failure to advance ends the loop.
     */
    public synchronized void handleData() {
        reset();
        // Starting at START_DOCUMENT makes the first pass just advance to the first real event.
        int eventtype = XmlPullParser.START_DOCUMENT;
        while (eventtype != XmlPullParser.END_DOCUMENT) {
            if (eventtype == XmlPullParser.START_TAG) {
                try {
                    String name = getName();
                    if ("firstname".equalsIgnoreCase(name)) {
                        next();
                        userinfo.firstname = getText();
                    } else if ("subscriberid".equalsIgnoreCase(name)) {
                        next();
                        userinfo.subscriberid = getText();
                    } else if ("statusid".equalsIgnoreCase(name)) {
                        next();
                        status = getText();
                        if (userinfo != null) {
                            userinfo.status = status;
                        }
                    } else if ("confirmationid".equalsIgnoreCase(name)) {
                        next();
                        confirmationid = getText();
                    } else if ("lastname".equalsIgnoreCase(name)) {
                        next();
                        userinfo.lastname = getText();
                    } else if ("username".equalsIgnoreCase(name)) {
                        next();
                        userinfo.username = getText();
                    } else if ("subscribersig".equalsIgnoreCase(name)) {
                        next();
                        userinfo.subscribersig = getText();
                    } else if ("projectssig".equalsIgnoreCase(name)) {
                        next();
                        userinfo.projectssig = getText();
                    } else if ("project".equalsIgnoreCase(name)) {
                        current = new Project();
                        projects.add(current);
                    } else if ("projectid".equalsIgnoreCase(name)) {
                        next();
                        // A non-numeric id throws, is logged, and leaves the id at its default.
                        current.id = Integer.parseInt(getText());
                    } else if ("projectname".equalsIgnoreCase(name)) {
                        next();
                        current.name = getText();
                    } else if ("shortname".equalsIgnoreCase(name)) {
                        next();
                        current.shortname = getText();
                    } else if ("company".equalsIgnoreCase(name)) {
                        next();
                        current.company = getText();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(getClass().getName(), "Exception while parsing: " + e.getMessage());
                }
            }
            try {
                eventtype = next();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(getClass().getName(), "Exception while parsing: " + e.getMessage());
                break;
            }
        }
        // The results are published even when parsing stopped early, so they may be partial.
        NVContext.userinfo = userinfo;
        NVContext.projects = projects;
    }

    public String getStatus() {
        return status;
    }

    public String getConfirmationID() {
        return confirmationid;
    }

    String trimmed(String val) {
        // Null passes through as null; any other value loses its leading and trailing whitespace.
        return (val == null) ? null : val.trim();
    }

    int intValue(String val) {
        // Null maps to 0; a non-numeric string throws NumberFormatException.
        return (val == null) ? 0 : Integer.parseInt(val);
    }
}
