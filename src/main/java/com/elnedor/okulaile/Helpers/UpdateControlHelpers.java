/*
 * Asks a remote update service for version numbers and shows an update prompt when this build is
 * behind. CheckUpdate builds a Retrofit client, fetches the response asynchronously, and reads the
 * "version" and "minversion" numbers stored under this app's package name in the android map.
 * Those numbers are compared with the fixed installed version, and BuildUpdateAlertDialog is shown
 * either as a forced prompt or as an optional one. Request failures produce no prompt, and
 * exceptions while reading the response go to Crashlytics.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Models.CheckUpdateService;
import com.elnedor.okulaile.Models.UpdateServiceResponse;
import com.elnedor.okulaile.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateControlHelpers {
    public static void CheckUpdate(final Activity activity) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("okulaile.update.url", "http://updates.vendor.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        CheckUpdateService service =
                retrofit.create(CheckUpdateService.class);

        Call<UpdateServiceResponse> call = service.getJson();
        // The call runs in the background. On Android, Retrofit delivers the callback on the main
        // thread, which is what lets onResponse build and show a dialog.
        call.enqueue(new Callback<UpdateServiceResponse>() {
            @Override
            public void onResponse(Call<UpdateServiceResponse> call, Response<UpdateServiceResponse> response) {
                try {
                    if (response != null && response.body() != null) {

                        // The 0.0 defaults keep a missing key from ever prompting, because 8.0 <
                        // 0.0 is false.
                        Double minversion = 0.0;
                        Double version = 0.0;
                        Map<String, Map<String, Double>> apps = response.body().android;

                        Map<String, Double> versions = apps.get("com.elnedor.okulaile.erseegitimkurumlari");

                        if (versions.containsKey("version"))
                            version = versions.get("version");

                        if (versions.containsKey("minversion"))
                            minversion = versions.get("minversion");


                        // 8.0 is the installed version; below minversion the update is forced
                        if ((8.0 < minversion) && activity != null) {
                            // With minversion 8.5 this branch wins and the version check is
                            // skipped. Passing false gives a prompt with no cancel button.
                            BuildUpdateAlertDialog(activity, "com.elnedor.okulaile.erseegitimkurumlari", false, R.string.forceupdate_dialog_title, R.string.forceupdate_dialog_message);
                        } else if ((8.0 < version) && activity != null) {
                            L.d("xxx", "application updated");

                            // With version 9.0 and minversion 7.0 only this branch applies, so the
                            // user may decline.
                            BuildUpdateAlertDialog(activity, "com.elnedor.okulaile.erseegitimkurumlari", true, R.string.update_dialog_title, R.string.update_dialog_message);

                        } else {
                            L.d("xxx", "not updated");

                        }


                    }
                } catch (Exception e) {
                    // A missing package entry makes versions null, and the resulting exception is
                    // logged here, so no dialog is shown.
                    Crashlytics.logException(e);
                }

            }

            // A network or conversion failure ends the check silently, with no prompt and no log.
            @Override
            public void onFailure(Call<UpdateServiceResponse> call, Throwable t) {

            }
        });
    }

    /**
     * The title and message are string resource ids. The enableCancel flag decides whether the
     * prompt can be closed without updating.
     */
    private static void BuildUpdateAlertDialog(final Activity activity, final String applicationId, boolean enableCancel, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.update_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            // The market scheme opens the store app. If no activity handles it,
                            // the web store page is opened instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
                        }

                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_add_alert_white);
        // The negative listener is empty, so the button only dismisses the dialog.
        if (enableCancel)
            builder.setNegativeButton(R.string.update_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                }
            });
        else
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // The forced dialog comes back after Update.
                public void onDismiss(DialogInterface dialog) {
                    ((AlertDialog) dialog).show();
                }
            });


        // Builds the dialog and displays it immediately; nothing keeps a reference to it.
        builder.show();
    }
}
