/*
 * Builds a problem-report email and hands it to a mail app through the system chooser.
 * displayReportProblem calls createEmail, which fills the recipient from a string resource, the
 * subject with app version, version code, commit and build type, and the body with the device
 * model, OS release and headings for the user to complete.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solveren.Weather.R;

public class FeedbackViewHelper {

    /**
     * message/rfc822 asks the chooser to list apps that handle email messages.
     */
    private static final String MIME_TYPE = "message/rfc822";

    public static void displayReportProblem(Activity parentActivity) {
        createEmail(parentActivity);
    }

    private static void createEmail(Activity parentActivity) {

        // Build.VERSION.RELEASE is the user-visible OS version string, not the API level.
        String sdkVersion = Build.VERSION.RELEASE;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, buildReportEmailSubject(parentActivity));
        // EXTRA_EMAIL takes an array of recipients; here it holds one address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { parentActivity.getString(R.string.report_problem_email) });
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildBugReportEmail(parentActivity, sdkVersion));
        emailIntent.setType(MIME_TYPE);

        // The chooser is shown on every call, titled "Send mail".
        parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail"));
    }

    private static String buildReportEmailSubject(Activity parentActivity) {
        PackageInfo packageInfo = null;
        String versionNameAndBuildInfo = null;

        try {
            String gitCommit = parentActivity.getString(R.string.GIT_COMMIT_ABBREV7);
            String buildType = parentActivity.getString(R.string.BUILD_TYPE);

            packageInfo = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0);
            // For example versionName "3.1", versionCode 42, commit abc1234 and build type release
            // give "3.1 42 (abc1234 release)".
            versionNameAndBuildInfo = packageInfo.versionName + " " + packageInfo.versionCode + " (" + gitCommit + " " + buildType + ")";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return parentActivity.getString(R.string.report_problem_sys_version) + " " + versionNameAndBuildInfo;
    }

    private static String buildBugReportEmail(Activity parentActivity, String sdkVersion) {
        String deviceName = Build.MODEL;

        String bodyTitle = parentActivity.getString(R.string.report_problem_body_title) + " ";
        String reportDevice = parentActivity.getString(R.string.report_problem_device) + " ";
        String reportDeviceName = deviceName + "\n";
        String reportOS = parentActivity.getString(R.string.report_problem_os) + " ";
        String reportOSVersion = sdkVersion + "\n\n";
        String reportIssue = parentActivity.getString(R.string.report_problem_issue) + "\n";
        String reportSteps = parentActivity.getString(R.string.report_problem_steps) + "\n\n";
        String reportStackTrace = parentActivity.getString(R.string.report_problem_stack_trace) + "\n\n";

        // The body order is: title, blank line, device line, OS line, blank line, issue heading,
        // steps heading, blank line, stack-trace heading.
        return  bodyTitle + "\n\n" +
                reportDevice + reportDeviceName +
                reportOS + reportOSVersion +
                reportIssue +
                reportSteps +
                reportStackTrace;
    }
}
