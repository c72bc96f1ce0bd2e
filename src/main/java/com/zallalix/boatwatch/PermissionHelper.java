/*
 * Shows permission dialogs and requests Android runtime permissions, keyed by small integer codes:
 * 1 location, 2 write, 4 read, 16 read for upload and 32 notifications, with other codes taking a
 * default. requestPermission asks the system directly unless a rationale should be shown. In that
 * case PermissionRationaleDialog explains first and requests on OK, with the code offset by 1024.
 * PermissionSettingsDialog explains a denial and can store a per-code show-again flag. Both
 * dialogs report dismissal to an explicit callback or, failing that, to a host activity that
 * implements PermissionCallback.
 */
package com.zallalix.boatwatch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;

public abstract class PermissionHelper {
    /**
     * Implemented by the caller or the host activity; each method receives the code its dialog was
     * created with.
     */
    public interface PermissionCallback {
        void onRationaleDismissed(int requestCode);

        void onSettingsDismissed(int requestCode);
    }

    /**
     * On OK it requests the permission; any other dismissal reports back through
     * onRationaleDismissed.
     */
    public static class PermissionRationaleDialog extends DialogFragment {
        /**
         * Tells an OK dismissal, which already led to a permission request, apart from a cancel or
         * back press.
         */
        private boolean positiveClicked = false;
        public int requestCode;
        /**
         * Kept only in the field, not in the arguments, so it is null after the system recreates
         * the fragment; onDismiss then falls back to the activity.
         */
        public PermissionCallback callback;

        /**
         * requestCode is kept both in the field and in the fragment arguments, which restore the
         * field when the dialog is recreated.
         */
        public static PermissionRationaleDialog newInstance(int requestCode, PermissionCallback callback) {

            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);

            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.callback = callback;
            fragment.requestCode = requestCode;
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            requestCode = getArguments().getInt("requestCode");
            // Result handlers therefore see 1025 for code 1 when the request comes through this
            // dialog, but 1 through the direct path in requestPermission.
            final int permissionCode = requestCode + 1024;
            final String[] permissions;
            int message;
            // Reset on every creation so a recreated dialog does not carry over an earlier OK.
            positiveClicked = false;
            // Codes 1, 2, 4, 16 and 32 have their own permission and message; any other, such as
            // 8, falls to write storage with the upload message.
            switch (requestCode) {
                case 1:
                    permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                    message = R.string.permission_rationale_location;
                    break;
                case 2:
                    permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    message = R.string.permission_rationale_write;
                    break;
                case 4:
                    permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    message = R.string.permission_rationale_read;
                    break;
                case 16:
                    permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    message = R.string.permission_rationale_read_upload;
                    break;
                case 32:
                    permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
                    message = R.string.permission_rationale_notify;
                    break;
                default:
                    permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    message = R.string.permission_rationale_write_upload;
                    break;
            }
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is made on the host activity, which receives the result;
                            // the flag makes onDismiss skip the callback.
                            ActivityCompat.requestPermissions(getActivity(), permissions, permissionCode);
                            positiveClicked = true;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Only cancel, back or an outside touch reaches the callback. The explicit callback
            // wins over the activity, and with neither nothing is reported.
            if (!positiveClicked) {
                PermissionCallback callback = null;
                if (this.callback != null) {
                    callback = this.callback;
                } else if (getActivity() instanceof PermissionCallback) {
                    callback = (PermissionCallback) getActivity();
                }
                if (callback != null) {
                    callback.onRationaleDismissed(requestCode);
                }
            }
        }
    }

    /**
     * Tells the user a permission was denied. With hasCheckbox set, it adds a checkbox that writes
     * the stored show-again flag for that code.
     */
    public static class PermissionSettingsDialog extends DialogFragment {
        public int permissionCode;
        public boolean hasCheckbox;
        public PermissionCallback callback;

        public static PermissionSettingsDialog newInstance(int permissionCode, boolean hasCheckbox, PermissionCallback callback) {
            Bundle arguments = new Bundle();
            arguments.putInt("permissionCode", permissionCode);
            arguments.putBoolean("hasCheckbox", hasCheckbox);

            PermissionSettingsDialog fragment = new PermissionSettingsDialog();
            fragment.callback = callback;
            fragment.permissionCode = permissionCode;
            fragment.setArguments(arguments);
            fragment.hasCheckbox = hasCheckbox;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both values are re-read from the arguments, which survive recreation, while callback
            // does not.
            permissionCode = getArguments().getInt("permissionCode");
            hasCheckbox = getArguments().getBoolean("hasCheckbox");
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null parent because AlertDialog attaches it through setView; it is
            // built even when the checkbox is left out.
            @SuppressLint("InflateParams") View checkboxLayout = inflater.inflate(R.layout.checkbox_dialog, null);

            CheckBox cb = checkboxLayout.findViewById(R.id.confirm_check);
            // Checking stores false and unchecking stores true in the AppUtils show-denied-dialog
            // flag for this code; codes other than 1, 2, 4, 8, 16 and 32 change nothing.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (compoundButton.isChecked()) {
                        switch (permissionCode) {
                            case 1:
                                AppUtils.setShowLocationPermissionDeniedDialog(getActivity(), false);
                                break;
                            case 2:
                                AppUtils.setShowWriteExternalStoragePermissionDeniedDialog(getActivity(), false);
                                break;
                            case 4:
                                AppUtils.setShowReadExternalStoragePermissionDeniedDialog(getActivity(), false);
                                break;
                            case 8:
                                AppUtils.setShowWriteExternalStorageForUploadPermissionDeniedDialog(getActivity(), false);
                                break;
                            case 16:
                                AppUtils.setShowReadExternalStorageForUploadPermissionDeniedDialog(getActivity(), false);
                                break;
                            case 32:
                                AppUtils.setShowNotificationPermissionDeniedDialog(getActivity(), false);
                                break;
                        }
                    } else {
                        switch (permissionCode) {
                            case 1:
                                AppUtils.setShowLocationPermissionDeniedDialog(getActivity(), true);
                                break;
                            case 2:
                                AppUtils.setShowWriteExternalStoragePermissionDeniedDialog(getActivity(), true);
                                break;
                            case 4:
                                AppUtils.setShowReadExternalStoragePermissionDeniedDialog(getActivity(), true);
                                break;
                            case 8:
                                AppUtils.setShowWriteExternalStorageForUploadPermissionDeniedDialog(getActivity(), true);
                                break;
                            case 16:
                                AppUtils.setShowReadExternalStorageForUploadPermissionDeniedDialog(getActivity(), true);
                                break;
                            case 32:
                                AppUtils.setShowNotificationPermissionDeniedDialog(getActivity(), true);
                                break;
                        }
                    }
                }
            });


            final int message;
            // Code 8, like any unlisted code, shows the generic permission_denied_all message.
            switch (this.permissionCode) {
                default:
                    message = R.string.permission_denied_all;
                    break;
                case 1:
                    message = R.string.permission_denied_location;
                    break;
                case 2:
                    message = R.string.permission_denied_write;
                    break;
                case 4:
                    message = R.string.permission_denied_read;
                    break;
                case 16:
                    message = R.string.permission_denied_read_uploads;
                    break;
                case 32:
                    message = R.string.permission_denied_notifications;
                    break;
            }
            // OK has no listener; all follow-up happens in onDismiss.
            if (hasCheckbox) {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setView(checkboxLayout)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            } else {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Unlike the rationale dialog, every dismissal is reported, including OK, with the
            // explicit callback preferred over the host activity.
            PermissionCallback callback = null;
            if (this.callback != null) {
                callback = this.callback;
            } else if (getActivity() instanceof PermissionCallback) {
                callback = (PermissionCallback) getActivity();
            }
            if (callback != null) {
                callback.onSettingsDismissed(permissionCode);
            }
        }
    }

    /**
     * Finds the first entry equal to permissionName and returns whether the grantResults entry at
     * the same index is granted; a name not in the array gives false. grantResults must be at
     * least as long as permissions.
     */
    public static boolean isGranted(String[] permissions, int[] grantResults, String permissionName) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissionName.equals(permissions[i])) {
                return (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        return false;
    }

    /**
     * If the system says a rationale should be shown, as after an earlier denial, the dialog is
     * added through the framework fragment manager under the tag dialog. Otherwise the request
     * goes out at once with permissionCode unchanged.
     */
    public static void requestPermission(AppCompatActivity activity, int permissionCode, String permission, PermissionHelper.PermissionCallback callback) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            DialogFragment dialogFragment = PermissionHelper.PermissionRationaleDialog.newInstance(permissionCode, callback);
            dialogFragment.show(activity.getFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionCode);
        }
    }
}
