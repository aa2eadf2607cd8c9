/*
 * Keeps one current Project in a process-wide singleton and derives the user's token, id and names
 * from it, each null when no one is signed in. The app version and build are looked up from the
 * package manager on every call.
 */
package com.galvoto.kiddocode.session;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.model.Project;

/**
 * Who is signed in (filled by the web service client when a login succeeds, cleared on logout)
 * and which build of the app is running.
 */
public class SessionManager
{
    private static SessionManager instance;
    /**
     * Null means signed out; WebServiceClient sets it to null at the start of every login and on
     * logout.
     */
    private Project project;

    public static synchronized SessionManager getInstance()
    {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    public void setProject(Project project) { this.project = project; }

    public Project getProject() { return project; }

    public String getUserId() { return project == null ? null : project.userId; }

    public String getUsername() { return project == null ? null : project.userName; }

    public String getUserDisplayName() { return project == null ? null : project.userDisplayName; }

    public String getTokenId() { return project == null ? null : project.tokenId; }

    public String getAppVersion() { PackageInfo info = getPackageInfo(); return info == null ? null : info.versionName; }

    public int getAppBuild() { PackageInfo info = getPackageInfo(); return info == null ? 0 : info.versionCode; }

    private PackageInfo getPackageInfo()
    {
        try {
            Context context = KiddoCodeApplication.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
