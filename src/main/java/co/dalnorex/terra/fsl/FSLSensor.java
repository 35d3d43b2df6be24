/*
 * Reads a sensor over NFC in an activity and hands the result to a static consumer. A tag arrives
 * either in the launching intent or through reader mode, which is enabled while the activity is
 * resumed. doReading gives the tag to SensorAsyncTask, and completeReading then delivers the
 * details, clears the consumer and the TerraManager scanning flag, and finishes. onCreate must
 * load the preferences and devId before doReading runs, since doReading rejects a null devId.
 */
package co.dalnorex.terra.fsl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.TagReadCallback;
import co.dalnorex.terra.ConstantsKt;
import co.dalnorex.terra.R;
import co.dalnorex.terra.TerraManager;
import co.dalnorex.terra.fsl.models.FSLSensorDetails;

import java.util.function.Consumer;

import kotlin.Unit;

public class FSLSensor extends AppCompatActivity implements NfcAdapter.ReaderCallback {
    private static final String TAG = "FSLSensor";
    private NfcAdapter nfcAdapter;
    /**
     * Static, so it is shared by every instance and set before the activity starts. It gets
     * details after a reading, or null when the feature is off or the user dismisses the screen,
     * and is cleared after each delivery.
     */
    public static Consumer<FSLSensorDetails> dataConsumer = null;
    private SharedPreferences preferences;
    private String devId;

    /**
     * dispatchActivity is true on the public onReadingComplete path and false on the reader-mode
     * path, so only the former can start the follow-up activity.
     */
    private void completeReading(FSLSensorDetails details, Tag tag, boolean dispatchActivity) {
        // Respond with vibration that the scanning is complete
        Vibrator vibratorService = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibratorService.vibrate(VibrationEffect.createOneShot(1000,60));
        if (dataConsumer != null) {
            dataConsumer.accept(details);
        }

        // Ignores the same tag for 1500 ms so that a tag still held to the phone does not start
        // another reading at once.
        nfcAdapter.ignore(tag, 1500, null, null);
        setDataConsumer(null);

        // The activity class to open next is stored by name in preferences; a name that does not
        // resolve is only logged.
        String dispatchClz = preferences.getString(ConstantsKt.TERRA_FSL_SCAN_FROM_BACKGROUND, null);
        if (dispatchClz != null && dispatchActivity) {
            try {
                Class<?> clz = Class.forName(dispatchClz);
                startActivity(new Intent(this, clz));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Clears the flag that doReading checks, so the next scan is not rejected.
        TerraManager.Companion.getSensorScanning().set(false);
        finish();
    }

    public static void setDataConsumer(Consumer<FSLSensorDetails> consumer) {
        dataConsumer = consumer;
    }

    /**
     * Returns Unit.INSTANCE so Kotlin code can use it as a function returning Unit.
     */
    public static Unit onReadingComplete(FSLSensor activity, Tag tag, FSLSensorDetails details) {
        activity.completeReading(details, tag, true);
        return Unit.INSTANCE;
    }

    /**
     * Only the first entry of customTag is used, and any extra tags are ignored.
     */
    public void doReading(Intent intent, Tag... customTag) {
        Log.d(TAG, "Doing reading");
        // Stops when there is no intent and no tag, no device id, or a scan already in progress.
        if ((intent == null && customTag.length == 0) || devId == null || TerraManager.Companion.getSensorScanning().get()) {
            Log.e(TAG, "Doing reading err 1");
            finish();
            return;
        }
        SensorAsyncTask sensorAsyncTask = new SensorAsyncTask(devId, this);
        // An intent with another action and no custom tag falls through both branches, so the
        // activity stays open with no reading started.
        if (intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Log.e(TAG, "Doing reading err 2");
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            sensorAsyncTask.readData(tag, new TagReadCallback(1, this, tag));
        }
        else if (customTag.length != 0){
            Log.e(TAG, "Doing reading err 3");
            Tag tag = customTag[0];
            sensorAsyncTask.readData(tag, details -> {
                completeReading(details, tag, false);
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Creating FSLSensor Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_reader);

        preferences = getSharedPreferences(TerraManager.TERRA_PREFS, MODE_PRIVATE);
        devId = preferences.getString(ConstantsKt.DEVID, null);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // When the feature is off in preferences or the device has no NFC adapter, the consumer
        // gets null before the activity closes.
        if (!preferences.getBoolean(ConstantsKt.TERRA_ENABLE_FSL_SDK, false) || nfcAdapter == null) {
            Log.e(TAG, "FSL has not yet been enabled. Did you call initConnection with FSL yet?");
            if (dataConsumer != null) {
                dataConsumer.accept(null);
            }
            dataConsumer = null;
            finish();
            return;
        }

        findViewById(R.id.dismiss_fsl).setOnClickListener(view -> {
            if (dataConsumer != null) {
                dataConsumer.accept(null);
            }
            dataConsumer = null;
            finish();
        });

        doReading(getIntent());
        Log.d(TAG, "FSLSensor Activity created");
    }

    @Override
    public void onPause() {
        // Paired with enableReaderMode in onResume, so reader mode stays on only while the
        // activity is in the foreground.
        nfcAdapter.disableReaderMode(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Bundle options = new Bundle();

        // Use this activity as the callback for reader mode
        nfcAdapter.enableReaderMode(this,
                this,
                NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NFC_F |
                        NfcAdapter.FLAG_READER_NFC_V |
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
        super.onResume();
    }

    //region reader mode
    @Override
    public void onTagDiscovered(Tag tag) {
        doReading(null, tag);
    }
    //endregion

}
