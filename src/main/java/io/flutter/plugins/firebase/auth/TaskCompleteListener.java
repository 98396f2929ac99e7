/*
 * Turns a finished Play services Task into a reply on a result object, and an integer kind fixed
 * at construction picks the branch. Kinds 0 to 4 cover a plain completion, a TOTP secret, a
 * storage completion, a byte array and a download URL, and any other kind handles location
 * settings. Each branch casts target to the type it expects and sends the task's result on
 * success. On failure, most branches pass the task's exception through a helper to the target.
 * Kind 1 also records the secret in the static TotpSecretStore map.
 */
package io.flutter.plugins.firebase.auth;

import android.net.Uri;

import authimpl.TotpSecretImpl;
import bridge.PendingResult;
import channel.ChannelResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import geolocation.ErrorCode;

import io.flutter.plugins.firebase.storage.StorageResult;

import locationsettings.SettingsResponse;
import locationsettings.SettingsStates;

public final class TaskCompleteListener implements OnCompleteListener {

    // Selects which completion handler below is applied to the finished task.
    public final int kind;
    /**
     * Must be the type that kind's branch casts to, otherwise onComplete throws
     * ClassCastException.
     */
    public final Object target;

    public TaskCompleteListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                PigeonResult voidResult = (PigeonResult) target;
                if (task.isSuccessful()) {
                    voidResult.complete();
                    return;
                } else {
                    voidResult.error(android.support.v4.media.session.a_2.s(task.getException()));
                    return;
                }
            case 1:
                PigeonResult secretResult = (PigeonResult) target;
                if (task.isSuccessful()) {
                    TotpSecretImpl secret = (TotpSecretImpl) task.getResult();
                    // Keeps the full secret object so later calls can find it by its key, since
                    // only plain data is sent back.
                    TotpSecretStore.secrets.put(secret.secretKey, secret);
                    TotpSecretData data = new TotpSecretData();
                    data.codeIntervalSeconds = Long.valueOf(secret.codeIntervalSeconds);
                    data.codeLength = Long.valueOf(secret.codeLength);
                    data.enrollmentCompletionDeadline = secret.enrollmentCompletionDeadline;
                    data.hashAlgorithm = secret.hashAlgorithm;
                    String secretKey = secret.secretKey;
                    if (secretKey == null) {
                        // The exception escapes onComplete, so secretResult receives neither
                        // success nor error.
                        throw new IllegalStateException("Nonnull field \"secretKey\" is null.");
                    }
                    data.secretKey = secretKey;
                    secretResult.success(data);
                    return;
                }
                secretResult.error(android.support.v4.media.session.a_2.s(task.getException()));
                return;
            case 2:
                StorageResult storageResult = (StorageResult) target;
                if (task.isSuccessful()) {
                    storageResult.success(null);
                    return;
                } else {
                    storageResult.error(org.slf4j.helpers.j_2.A(task.getException()));
                    return;
                }
            case 3:
                PigeonResult bytesResult = (PigeonResult) target;
                if (task.isSuccessful()) {
                    bytesResult.success((byte[]) task.getResult());
                    return;
                } else {
                    // This branch reports through failure() rather than error().
                    bytesResult.failure(org.slf4j.helpers.j_2.A(task.getException()));
                    return;
                }
            case 4:
                StorageResult urlResult = (StorageResult) target;
                if (task.isSuccessful()) {
                    // The Uri is sent as its string form.
                    urlResult.success(((Uri) task.getResult()).toString());
                    return;
                } else {
                    urlResult.error(org.slf4j.helpers.j_2.A(task.getException()));
                    return;
                }
            // Every kind other than 0 to 4 lands here, including negative values.
            default:
                PendingResult pendingResult = (PendingResult) target;
                if (!task.isSuccessful()) {
                    // The task's exception is not passed on, so any failure is reported as
                    // disabled location services.
                    ErrorCode disabledCode = ErrorCode.locationServicesDisabled;
                    ((ChannelResult) pendingResult.result).error(null, disabledCode.toString(), disabledCode.describe());
                    return;
                }
                SettingsResponse response = (SettingsResponse) task.getResult();
                if (response != null) {
                    SettingsStates states = response.settings.states;
                    // A null states object counts as unusable. For example, gpsUsable false and
                    // networkUsable true gives usable true.
                    boolean gpsUsable = states != null && states.gpsUsable;
                    boolean networkUsable = states != null && states.networkUsable;
                    boolean usable = gpsUsable || networkUsable;
                    ((ChannelResult) pendingResult.result).success(usable);
                    return;
                }
                // A successful task with a null response gets the same error as a failed task.
                ErrorCode disabledCode = ErrorCode.locationServicesDisabled;
                ((ChannelResult) pendingResult.result).error(null, disabledCode.toString(), disabledCode.describe());
                return;
        }
    }
}
