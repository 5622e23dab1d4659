/*
 * Exchanges a per-device user record, reached through "Users" and the Android id, with the
 * com.google.firebase.database API, and mirrors AvailableBytes, Rated and Unlimited in
 * PreferenceStore. syncUser passes a callback to that reference. One branch fills in absent keys
 * and copies the three values locally, while the other writes a fresh UserRecord; both then call
 * onSuccess, and the error method calls onFailure. setAvailableBytes writes a whole UserRecord and
 * updates the local byte count.
 */
package net.zalvodex.easysmb.account;

import android.content.Context;
import android.os.Build;

import com.google.firebase.database.d;
import com.google.firebase.database.f;

import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.PreferenceStore;

public class UserSync {

    private Context context;
    /**
     * Starts as a no-op and is replaced by each syncUser call. The callback reads this field
     * rather than its parameter, so a second syncUser before the first answers sends both outcomes
     * to the newer listener.
     */
    public SyncListener listener = new SyncListener() {
        @Override
        public void onSuccess(Context context) {

        }

        @Override
        public void onFailure() {

        }
    };

    public UserSync(Context context){
        this.context = context;
    }

    public void syncUser(final SyncListener listener){

        this.listener = listener;
        f database = f.a();
        final String deviceId = AppUtils.getAndroidId(context);
        final d ref = database.a("Users").a(deviceId);
        // Read once before the callback is passed, so a new or incomplete record receives the
        // count stored at call time.
        final long availableBytes = PreferenceStore.getStoredLong(context);

        ref.a(new com.google.firebase.database.m() {
            @Override
            public void a(com.google.firebase.database.a_2 dataSnapshot) {

                if(dataSnapshot.a()) {

                    // Fill in fields missing from the stored record; String values are cast to Object
                    // so the value setter is called instead of the child lookup
                    if(!dataSnapshot.a("AvailableBytes")){
                        ref.a("AvailableBytes").a(availableBytes);
                    }
                    if(!dataSnapshot.a("Rated")){
                        ref.a("Rated").a(false);
                    }
                    if(!dataSnapshot.a("Unlimited")){
                        ref.a("Unlimited").a(false);
                    }

                    if(!dataSnapshot.a("DeviceId")){
                        ref.a("DeviceId").a((Object) deviceId);
                    }
                    if(!dataSnapshot.a("DeviceVersion")){
                        ref.a("DeviceVersion").a((Object) Build.VERSION.RELEASE);
                    }
                    if(!dataSnapshot.a("DeviceSdk")){
                        ref.a("DeviceSdk").a(Build.VERSION.SDK_INT);
                    }
                    if(!dataSnapshot.a("DeviceBrand")){
                        ref.a("DeviceBrand").a((Object) Build.BRAND);
                    }
                    if(!dataSnapshot.a("DeviceModel")){
                        ref.a("DeviceModel").a((Object) Build.MODEL);
                    }

                    // Elements whose d() value equals one of the three key names have their b()
                    // value cast and stored in PreferenceStore; others, such as the device fields,
                    // are skipped.
                    for (com.google.firebase.database.a_2 postSnapshot: dataSnapshot.e()) {

                        if(postSnapshot.d().equals("AvailableBytes"))
                            PreferenceStore.setStoredLong((Long) postSnapshot.b(), context);

                        if(postSnapshot.d().equals("Rated"))
                            PreferenceStore.setFlagR((boolean) postSnapshot.b(), context);

                        if(postSnapshot.d().equals("Unlimited"))
                            PreferenceStore.setFlagU((boolean) postSnapshot.b(),context);

                    }

                } else {
                    UserRecord update = new UserRecord(availableBytes, deviceId, false, false);
                    ref.a(update);
                }

                UserSync.this.listener.onSuccess(context);
            }

            @Override
            public void a(com.google.firebase.database.b_2 databaseError) {
                UserSync.this.listener.onFailure();
            }
        });
    }

    public void setAvailableBytes(long bytes){

        f database = f.a();
        final String deviceId = AppUtils.getAndroidId(context);
        final d ref = database.a("Users").a(deviceId);

        // Flags come from PreferenceStore so the whole-record write keeps the last synced values;
        // the device fields come from Build via the constructor.
        UserRecord update = new UserRecord(bytes, deviceId, PreferenceStore.getFlagR(context), PreferenceStore.getFlagU(context));
        ref.a(update);

        PreferenceStore.setStoredLong(bytes, context);

    }

    public interface SyncListener {
        void onSuccess(Context context);
        void onFailure();
    }
}
