/*
 * Bridges named calls arriving on a channel to an Android NFC adapter, and drives ISO 15693 (NfcV)
 * tags by sending raw command frames. The flow runs in this order: startTagListener enables
 * foreground dispatch, and a lifecycle observer pauses and resumes it. The new-intent listener
 * stores the discovered NfcV handle and its byte-reversed UID in fields and pushes an
 * onTagDiscovery JSON string back over the channel. A later connect call opens the tag. The read,
 * write, config and password handlers then parse JSON arguments, build frames from requestFlags
 * and tagId, transceive them, and pass the decoded outcome to the result object. Other calls
 * report adapter or GPS state, open system settings screens, or hand data to FileUtils.saveFile.
 */
package nfc.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r1.j_2;
import r1.k_2;
import r1.n_2;

//only support nfcv tag now.
public class NfcPlugin implements m1.a_2, k_2.c_2, n1.a_2 {
    //tag技术类型
    public enum TagType {

        /**
         * detectTagType returns UNKNOWN when none of its rules match. getManufacturerIndex
         * switches on these values to decide which UID byte holds the manufacturer code.
         */
        NFC_TAG_TYPE_UNKNOWN,
        NFC_TAG_TYPE_1,
        NFC_TAG_TYPE_2,
        //! FeliCa            (NFC Forum Type 3 Tag )
        NFC_TAG_TYPE_3,
        //! NfcA              (NFC Forum Type 4 Tag )
        NFC_TAG_TYPE_4A,
        NFC_TAG_ISO14443A_TYPE2_TYPE4A,
        //! NFC peer through ISO 18092
        NFC_TAG_ISO18092,
        //! NfcB Tag (ISO-DEP), NFC-B sometimes
        NFC_TAG_TYPE_4B,
        NFC_TAG_ISO14443SR,

        NFC_TAG_TYPE_A,               //!< NfcA Tag
        NFC_TAG_TYPE_B,               //!< NfcB Tag
        NFC_TAG_TYPE_F,               //!< NfcF Tag
        NFC_TAG_TYPE_V,               //!< NfcV Tag
        NFC_TAG_PICOPASS              //!< Picopass Tag
    }

    /**
     * The index into this table is the unsigned manufacturer byte that getManufacturerIndex picks
     * from the reversed UID. For example, a byte of 0x04 selects index 4, "NXP Semiconductors".
     * Any code at or past the table length falls back to index 0, "Unknown".
     */
    public static final String[] MANUFACTURERS =
            {
                    "Unknown",
                    "Motorola",
                    "STMicroelectronics",
                    "Hitachi Ltd",
                    "NXP Semiconductors",
                    "Infineon Technologies",
                    "Cylink",
                    "Texas Instruments",
                    "Fujitsu Limited",
                    "Matsushita Electronics Corporation",
                    "NEC",
                    "Oki Electric Industry Co. Ltd",
                    "Toshiba Corp.",
                    "Mitsubishi Electric Corp.",
                    "Samsung Electronics Co. Ltd",
                    "Hyundai Electronics Industries Co. Ltd",
                    "LG-Semiconductors Co. Ltd",
                    "Emosyn-EM Microelectronics",
                    "Inside Technology",
                    "ORGA Kartensysteme GmbH",
                    "SHARP Corporation",
                    "ATMEL",
                    "EM Microelectronic-Marin SA",
                    "KSW Microtec GmbH",
                    "Unknown",
                    "XICOR, Inc.",
                    "Sony Corporation",
                    "Malaysia Microelectronic Solutions Sdn Bhd (MY)",
                    "Emosyn (US)",
                    "Shanghai Fudan Microelectronics Co Ltd (CN)",
                    "Magellan Technology Pty Limited (AU)",
                    "Melexis NV BO (CH)",
                    "Renesas Technology Corp (JP)",
                    "TAGSYS (FR)",
                    "Transcore (US)",
                    "Shanghai Belling Corp Ltd (CN)",
                    "Masktech Germany GmbH (DE)",
                    "Innovision Research and Technology",
                    "Hitachi ULSI Systems Co Ltd (JP)",
                    "Cypak AB (SE)",
                    "Ricoh (JP)",
                    "ASK (FR)",
                    "Unicore Microsystems LLC (RU)",
                    "Dallas semiconductor/Maxim (US)",
                    "Impinj Inc (US)",
                    "RightPlug Alliance (US)",
                    "Broadcom Corporation (US)",
                    "MStar Semiconductor Inc (TW)",
                    "BeeDar Technology Inc (US)",
                    "RFIDsec (DK)",
                    "Schweizer Electronic AG (DE)",
                    "AMIC Technology Corp (TW)",
                    "Mikron JSC (RU)",
                    "Fraunhofer Institute for Photonic Microsystems (DE)",
                    "IDS Microship AG (CH)",
                    "Kovio (US)",
                    "AHMT Microelectronic Ltd (CH)",
                    "Silicon Craft Technology (TH)",
                    "Advanced Film Device Inc. (JP)",
                    "Nitecrest Ltd (UK)",
                    "Verayo Inc. (US)",
                    "HID Global (US)",
                    "Productivity Engineering Gmbh (DE)",
                    "AMS (Austria Microsystems)",
                    "Gemalto SA (FR)",
                    "Renesas Electronics Corporation (JP)",
                    "3Alogics Inc (KR)",
                    "Top TroniQ Asia Limited (Hong Kong)",
                    "Gentag Inc (USA)",
                    "Invengo Information Technology Co.Ltd (CN)",
                    "Guangzhou Sysur Microelectronics, Inc (CN)",
                    "CEITEC S.A. (BR)",
                    "Shanghai Quanray Electronics Co. Ltd. (CN)",
                    "MediaTek Inc (TW)",
                    "Angstrem PJSC (RU)",
                    "Celisic Semiconductor (Hong Kong) Limited (CN)",
                    "LEGIC Identsystems AG (CH)",
                    "Balluff GmbH (DE)",
                    "Oberthur Technologies (FR)",
                    "Silterra Malaysia Sdn. Bhd. (MY)",
                    "DELTA Danish Electronics, Light & Acoustics (DK)",
                    "Giesecke & Devrient GmbH (DE)",
                    "Shenzhen China Vision Microelectronics Co., Ltd. (CN)",
                    "Shanghai Feiju Microelectronics Co. Ltd. (CN)",
                    "Intel Corporation (US)",
                    "Microsensys GmbH (DE)",
                    "Sonix Technology Co., Ltd. (TW)",
                    "Qualcomm Technologies Inc (US)",
                    "Realtek Semiconductor Corp (TW)",
                    "Freevision Technologies Co. Ltd (CN)",
                    "Giantec Semiconductor Inc. (CN)",
                    "JSC Angstrem-T (RU)",
                    "STARCHIP France",
                    "SPIRTECH (FR)",
                    "GANTNER Electronic GmbH (AT)",
                    "Nordic Semiconductor (NO)",
                    "Verisiti Inc (US)",
                    "Wearlinks Technology Inc. (CN)",
                    "Userstar Information Systems Co., Ltd (TW)",
                    "Pragmatic Printing Ltd. (UK)",
                    "Associacao do Laboratorio de Sistemas Integraveis Tecnologico - LSI-TEC (BR)",
                    "Tendyron Corporation (CN)",
                    "MUTO Smart Co., Ltd.(KR)",
                    "ON Semiconductor (US)",
                    "TUBITAK BILGEM (TR)",
                    "Huada Semiconductor Co., Ltd (CN)",
                    "SEVENEY (FR)",
                    "ISSM (FR)",
                    "Wisesec Ltd (IL)"
            };

    /**
     * Created in e() and used by the intent listener to send onTagDiscovery. It stays null until
     * e() runs.
     */
    private k_2 channel;
    /**
     * Set from the binding in d() and h(), and cleared in g() and i(). The settings launchers and
     * handleStartTagListener dereference it, so those calls need a bound activity.
     */
    private Activity activity;
    /**
     * Assigned only by handleStartTagListener. Until then it is null, so the lifecycle observer
     * and handleStopTagListener do nothing. The availability checks use their own local adapter
     * and never fill this field.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Kept so that onResume can re-enable dispatch with the same PendingIntent built in
     * handleStartTagListener.
     */
    private PendingIntent pendingIntent;

    //当前tag
    private NfcV nfcV;
    //tag uid
    private byte[] tagId;
    // ISO 15693 request flags: high data rate (0x02) | 0x20
    private byte requestFlags = 0x22;
    /**
     * Set when the tag listener starts and cleared when it stops. onResume re-enables foreground
     * dispatch only while this is true, so a stopped listener stays off across pause and resume.
     */
    private boolean dispatchEnabled;


    /**
     * Registers a callback that inspects every new intent delivered to the activity. Only
     * tag-discovery intents update nfcV and tagId and emit onTagDiscovery. The tag command
     * handlers all depend on the state this callback leaves behind.
     */
    private void addNewIntentListener(n1.c_2 activityPluginBinding) {
        activityPluginBinding.g(new n_2() {
            @Override
            public boolean b(Intent intent) {

                // Any exception in building or sending the discovery payload, such as a
                // JSONException, is printed and logged here. The callback still returns normally.
                try {
                    String action = intent.getAction();

                    // Foreground dispatch is enabled with null filters and tech lists, and in that
                    // mode Android delivers every tag as ACTION_TAG_DISCOVERED. That is why only
                    // this action is checked.
                    if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        if (tag != null) {
                            // The stored UID is the reverse of Tag.getId(). reverseBytes allocates
                            // a new array, so the Tag's own id array is left in its original
                            // order.
                            tagId = tag.getId();
                            // uid in reversed byte order
                            tagId = reverseBytes(tagId);
                            // NfcV.get returns null for a tag without NfcV technology. nfcV and
                            // tagId are still overwritten in that case, so later commands fail
                            // their parameter checks until an NfcV tag is seen.
                            nfcV = NfcV.get(tag);
                            //只support nfcV
                            if (nfcV != null) {
                                // NO_WRAP keeps the Base64 text on one line inside the JSON
                                // string. The encoded bytes are the reversed UID, not the raw
                                // Tag.getId() order.
                                String tagIdBase64 = Base64.encodeToString(tagId, Base64.NO_WRAP);
                                //fill techList
                                JSONArray techList = new JSONArray();
                                for (String value : tag.getTechList()) {
                                    techList.put(value);
                                }

                                // The payload is sent as a JSON string rather than a map. The
                                // other side must parse keys id, dsfId, responseFlags,
                                // maxTransceiveLength, techList and manufacturerName.
                                JSONObject nfcVArgs = new JSONObject();
                                nfcVArgs.put("id", tagIdBase64);
                                nfcVArgs.put("dsfId", nfcV.getDsfId());
                                nfcVArgs.put("responseFlags", nfcV.getResponseFlags());
                                nfcVArgs.put("maxTransceiveLength", nfcV.getMaxTransceiveLength());
                                nfcVArgs.put("techList", techList);
                                // getManufacturerName reads and reverses the tag id again itself
                                // rather than reusing tagId, and runs detectTagType to choose
                                // which UID byte to look up.
                                nfcVArgs.put("manufacturerName", getManufacturerName(tag));

                                //call platform: onTagDiscovery
                                channel.c("onTagDiscovery", nfcVArgs.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.d("NfcPlugin", e.getMessage());
                }
                // The callback returns false for every intent, whether or not it carried a tag or
                // was handled.
                return false;
            }
        });
    }

    /**
     * Reports only whether the device has an NFC adapter, regardless of whether NFC is switched
     * on. The local variable hides the field, so this call does not prime nfcAdapter for the
     * lifecycle observer.
     */
    private void handleIsAvailable(j_2 call, k_2.d_2 result) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        boolean isAvailable = (nfcAdapter != null);
        result.a(isAvailable);
    }

    /**
     * True only when an adapter exists and NFC is switched on. Like handleIsAvailable, it leaves
     * the nfcAdapter field untouched.
     */
    private void handleIsEnabled(j_2 call, k_2.d_2 result) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        boolean isEnabled = (nfcAdapter != null && nfcAdapter.isEnabled());
        result.a(isEnabled);
    }

    //设备是否开启gps
    private void handleIsLocationEnabled(j_2 call, k_2.d_2 result) {
        // 获取LocationManager的实例
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // 检查GPS是否可用
        boolean isGpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Only the GPS provider is checked. A device with network location on but GPS off reports
        // false, and a missing LocationManager also yields false.
        result.a(isGpsEnabled);
    }

    /**
     * Opens the system details page for this app. The package URI identifies which app's page to
     * show.
     */
    private void openAppDetailsSettings(j_2 call, k_2.d_2 result) {
        // 创建一个新的Intent对象，并指定Action为"android.settings.APPLICATION_DETAILS_SETTINGS"
        Intent intent = new Intent();

        // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI as data. Without the setData
        // call below, the settings screen cannot tell which app to show.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // 设置Data为应用的包名
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // 启动Activity
        activity.startActivity(intent);

        // The reply is sent right after startActivity returns. It does not wait for the user to
        // leave the settings screen, so it carries no outcome.
        result.a(null);
    }

    /**
     * If no activity handles the Bluetooth settings action, startActivity throws
     * ActivityNotFoundException, which the dispatcher's catch turns into an error reply.
     */
    private void openBluetoothSettings(j_2 call, k_2.d_2 result) {
        // 创建一个新的Intent对象，并指定Action为蓝牙设置
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // 启动Activity
        activity.startActivity(intent);

        result.a(null);
    }

    /**
     * Same pattern as the other settings launchers: fire the intent and reply null at once.
     */
    private void openLocationSettings(j_2 call, k_2.d_2 result) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);

        result.a(null);
    }

    /**
     * Opens the NFC settings screen, typically so the user can turn on NFC after handleIsEnabled
     * returned false.
     */
    private void openNfcSettings(j_2 call, k_2.d_2 result) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        activity.startActivity(intent);

        result.a(null);
    }

    /**
     * Argument parsing shared by the tag command handlers. It returns null when call.b is not a
     * String or is not valid JSON. The parse error is printed and swallowed, and each caller turns
     * null into a BAD_PARAMETER exception.
     */
    private JSONObject getArgumentsJson(j_2 call) {
        JSONObject args = null;
        try {
            if (call.b instanceof String) {
                args = new JSONObject((String) call.b);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return args;
    }

    /**
     * Expects JSON with an integer pwd_num and a Base64 pwd. It acts on whichever tag was
     * discovered last, using the shared flags and UID.
     */
    private void handlePresentPwd(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // The cast keeps only the low 8 bits of pwd_num. For example, 257 is sent as 1.
        byte pwdNum = (byte) args.getInt("pwd_num");
        String passwordBase64 = args.getString("pwd");
        byte[] password = Base64.decode(passwordBase64, Base64.DEFAULT);
        // nfcV must already be connected through the connect call, otherwise transceive fails and
        // the dispatcher reports the exception.
        boolean success = presentPassword(nfcV, requestFlags, tagId, pwdNum, password);
        result.a(success);
    }

    // Present password (0xB3)
    private boolean presentPassword(NfcV activeTag, byte flags, byte[] uid,
                                    byte pwdNum, byte[] password) throws Exception {
        // An empty password is rejected here, before any frame is built. An empty decoded Base64
        // string ends up in this branch too.
        if (activeTag == null || uid == null
                || uid.length == 0
                || password == null || password.length == 0) {
            throw new Exception("presentPwd: parameter error");
        }

        // With the default flags 0x22 the address length is 11. A 4-byte password then gives a 1 +
        // 11 + 4 = 16 byte frame: flags, 0xB3, 0x02, 8 UID bytes, pwdNum and the password.
        int len = getAddressLength(flags);
        byte[] bytes = new byte[1 + len + password.length];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xB3;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x02;
        // The UID goes into the frame only when bit 0x20 of flags is set. The buffer sizes from
        // getAddressLength follow the same test, so the index and the allocation stay in step.
        if (hasSelectFlag(flags)) {
            // tagId is stored reversed, so reversing it again writes the UID in the order
            // Tag.getId() returned it. If the UID is not 8 bytes long, nothing is copied and those
            // 8 slots stay zero.
            copyReversedUid(bytes, index,
                    uid);
            index += 8;
        }
        bytes[index++] = pwdNum;
        System.arraycopy(password, 0, bytes, index, password.length);
        // transceive blocks until the tag answers. It throws IOException if the tag has left the
        // field, and the dispatcher reports that as an error.
        byte[] result = activeTag.transceive(bytes);
        // A one-byte response counts as success. A two-byte response carries an error code in its
        // second byte. Any other length, or a code not listed below, ends in the "unknown error"
        // exception.
        if (result.length == 1) {
            return true;
        } else if (result.length == 2) {
            if (result[1] == 0x02) {
                throw new Exception("presentPwd: command not recognized");
            } else if (result[1] == 0x03) {
                throw new Exception("presentPwd: command option not supported");
            } else if (result[1] == 0x0F) {
                android.util.Log.d("NfcPlugin", "presentPwd: the present password is incorrect");
                return false;
            } else if (result[1] == 0x10) {
                throw new Exception("presentPwd: the password number is incorrect");
            }
        }
        // Reached when the response is neither one byte long nor a two-byte response with a
        // recognised code.
        throw new Exception("presentPwd: unknown error");
    }

    /**
     * Takes only a Base64 pwd from the JSON. No password number is involved, unlike
     * handlePresentPwd.
     */
    private void handlePwdAuth(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        String passwordBase64 = args.getString("pwd");
        byte[] password = Base64.decode(passwordBase64, Base64.DEFAULT);
        boolean success = pwdAuth(nfcV, requestFlags, tagId, password);
        result.a(success);
    }

    //pwdAuth 0xC6
    private boolean pwdAuth(NfcV activeTag, byte flags, byte[] uid, byte[] password) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0
                || password == null || password.length == 0) {
            throw new Exception("presentPwd: parameter error");
        }

        // The frame has a fixed 15 bytes, and the UID is written whatever the 0x20 flag says.
        // After the 11-byte header, 4 bytes remain. A shorter password leaves trailing zeros, and
        // a longer one makes System.arraycopy throw.
        byte[] bytes = new byte[15];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xC6;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x1D;
        // copyReversedUid restores Tag.getId() order from the reversed tagId, the same as in the
        // other frames.
        copyReversedUid(bytes, index,
                uid);
        index += 8;
        System.arraycopy(password, 0, bytes, index, password.length);
        byte[] result = activeTag.transceive(bytes);
        // Success means the first response byte is 0x00. An empty response returns false rather
        // than throwing.
        if (result.length > 0) {
            return result[0] == 0x00;
        }
        return false;
    }

    /**
     * Reads one byte selected by configId. Callers get the second byte of a two-byte response, and
     * any other response length throws.
     */
    private byte readConfig(NfcV activeTag, byte flags, byte[] uid, byte configId) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0) {
            throw new Exception("readConfig: parameter error");
        }

        // With flags 0x22 the frame is 1 + 11 = 12 bytes: flags, 0xA0, 0x02, 8 UID bytes and
        // configId. Without bit 0x20 it shrinks to 4 bytes.
        int len = getAddressLength(flags);
        byte[] bytes = new byte[1 + len];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xA0;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x02;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index, uid);
            index += 8;
        }
        // configId is the last byte of the frame. No data follows it for a read.
        bytes[index++] = configId;

        byte[] result = activeTag.transceive(bytes);
        // The first byte is taken as the status and the second as the value. A response of any
        // other length, including a one-byte error-only response, is reported as "readConfig:
        // failed".
        if (result.length == 2) {
            return result[1];
        }
        throw new Exception("readConfig: failed");
    }

    /**
     * Takes an integer config_id from the JSON and replies with the single byte read back. That
     * byte is signed in Java, so values above 0x7F come out negative.
     */
    private void handleReadConfig(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // config_id is not range-checked, and the cast keeps the low 8 bits. For example, 0x1A5 is
        // sent as 0xA5.
        byte configId = (byte) args.getInt("config_id");
        byte configValue = readConfig(nfcV, requestFlags, tagId, configId);
        result.a(configValue);
    }

    /**
     * Reads block_address from the JSON and replies with the block bytes that follow the status
     * byte.
     */
    private void handleReadMemory(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        int addr = args.getInt("block_address");

        // The range 0 to 255 is what fits in the one address byte of the frame.
        if (addr < 0 || addr > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // Addresses above 127 become negative Java bytes but keep their bit pattern. For example,
        // 200 is sent as 0xC8.
        byte[] value = readMemory(nfcV, requestFlags, tagId, (byte) addr);
        result.a(value);
    }

    /**
     * Uses a fixed 12-byte frame that always carries the UID: flags, 0xB0, 0x1D, 8 UID bytes and
     * the address. The flag-based length helpers are not used here.
     */
    private byte[] readMemory(NfcV activeTag, byte flags, byte[] uid, byte addr) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0) {
            throw new Exception("readSingleBlock: parameter error");
        }

        byte[] bytes = new byte[12];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xB0;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x1D;
        copyReversedUid(bytes, index, uid);
        index += 8;
        bytes[index++] = addr;

        byte[] result = activeTag.transceive(bytes);
        // A null, empty or non-zero-status response throws. Only a leading 0x00 is accepted.
        if (result == null || result.length <= 0 || result[0] != 0x00) {
            throw new Exception("readMemory: error");
        }
        // Strips the status byte, so the caller receives only data. An exact 0x00 response yields
        // an empty array.
        return Arrays.copyOfRange(result, 1, result.length);
    }

    /**
     * Builds the multiple-block read frame 0x23. blkCount is the number of blocks minus one, as
     * prepared by handleReadMultipleBlocks.
     */
    private byte[] readMultipleBlocks(NfcV activeTag, byte flags, byte[] uid,
                                      byte blkStart, byte blkCount) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0) {
            throw new Exception("readMultipleBlock: parameter error");
        }

        // With flags 0x22 the frame is 2 + 10 = 12 bytes: flags, 0x23, 8 UID bytes, the start
        // block and the count byte.
        int len = getBlockAddressLength(flags);
        byte[] bytes = new byte[2 + len];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = 0x23;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index, uid);
            index += 8;
        }

        bytes[index++] = blkStart;
        bytes[index++] = blkCount;
        // The response holds one status byte followed by the bytes of all requested blocks back to
        // back.
        byte[] result = activeTag.transceive(bytes);
        if (result == null || result.length <= 0 || result[0] != 0x00) {
            throw new Exception("readMultipleBlock: error");
        }
        // The status byte is removed. The block size is not known here, so the caller must split
        // the data itself.
        return Arrays.copyOfRange(result, 1, result.length);
    }

    /**
     * Expects block_address and nbr_of_blocks in the JSON. nbr_of_blocks is a real count, which is
     * converted to the frame's count-minus-one form below.
     */
    private void handleReadMultipleBlocks(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        int addr = args.getInt("block_address");
        int nb = args.getInt("nbr_of_blocks");

        if (addr < 0 || addr > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // Zero blocks are rejected. After the decrement, the largest accepted count of 255 is sent
        // as 254, so this path never sends 0xFF.
        if (nb <= 0 || nb > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        //0x23: 1 block:  0x00
        //0x23: 2 blocks: 0x01
        //0x23: 1 block start == 3 read blocks: 0x02
        //0x23: 0xFF, means read 256 blocks
        nb--;

        // Example: block_address 10 with nbr_of_blocks 3 sends start 0x0A and count byte 0x02,
        // which asks for blocks 10, 11 and 12.
        byte[] value = readMultipleBlocks(nfcV, requestFlags, tagId, (byte) addr, (byte) nb);
        result.a(value);
    }

    //read register
    private byte readRegister(byte addr) throws Exception {
        // Registers are read with the same 0xA0 frame as readConfig. The register address takes
        // the place of the config id.
        return readConfig(nfcV, requestFlags, tagId, addr);
    }

    /**
     * Expects an integer address and replies with one signed byte read through readConfig.
     */
    private void handleReadRegisterValue(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (null == args) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // The address is truncated to 8 bits without a range check, unlike the block-address
        // handlers.
        byte addr = (byte) args.getInt("address");
        byte configValue = readRegister(addr);
        result.a(configValue);
    }

    /**
     * Checks block_address before calling readSingleBlock, and replies with the block data without
     * its status byte.
     */
    private void handleReadSingleBlock(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (null == args) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // The range check happens before the cast, so 256 is rejected instead of wrapping to block
        // 0.
        int addr = args.getInt("block_address");
        if (addr < 0 || addr > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        byte[] value = readSingleBlock(nfcV, requestFlags, tagId, (byte) addr);
        result.a(value);
    }

    /**
     * Builds the standard single-block read frame 0x20. The UID is included only when bit 0x20 of
     * flags is set.
     */
    private byte[] readSingleBlock(NfcV activeTag, byte flags, byte[] uid,
                                   byte blk) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0) {
            throw new Exception("readSingleBlock: parameter error");
        }

        int len = getBlockAddressLength(flags);
        // With the UID bit set, flags + 0x20 + 8 UID + block = 11 = 1 + 10.
        byte[] bytes = new byte[1 + len];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = 0x20;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index, uid);
            index += 8;
        }

        // The block number is the last byte. With flags lacking 0x20, the frame is just flags,
        // 0x20 and the block number.
        bytes[index++] = blk;

        byte[] result = activeTag.transceive(bytes);
        // A non-zero first byte means the tag reported an error, and this path throws without
        // decoding the error code.
        if (result == null || result.length <= 0 || result[0] != 0x00) {
            throw new Exception("readSingleBlock: error");
        }

        // Returns the block contents only. For example, a 4-byte block answered as 00 11 22 33 44
        // gives 11 22 33 44.
        return Arrays.copyOfRange(result, 1, result.length);
    }

    /**
     * Expects filename, filedata and app_sub_dir in the JSON and replies with the string
     * FileUtils.saveFile returns. filedata is text here, unlike handleSaveFile.
     */
    private void handleSaveConfig(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        String configFileName = args.getString("filename");
        String configContent = args.getString("filedata");
        String appSubDir = args.getString("app_sub_dir");
        // String.getBytes() without a charset uses the platform default charset to turn the text
        // into bytes.
        String path = FileUtils.saveFile(activity, configFileName, configContent.getBytes(), appSubDir);
        result.a(path);
    }

    /**
     * Unlike the JSON handlers, this reads its values straight from call by key, so the caller
     * must send a map with a byte-array filedata instead of a JSON string.
     */
    private void handleSaveFile(j_2 call, k_2.d_2 result) {
        String filename = call.a("filename");
        byte[] fileData = call.a("filedata");
        String appSubDir = call.a("app_sub_dir");
        String path = FileUtils.saveFile(activity, filename, fileData, appSubDir);
        result.a(path);
    }

    /**
     * Accepts the call and does nothing, replying null.
     */
    private void handleSetTips(j_2 call, k_2.d_2 result) {
        result.a(null);
    }

    /**
     * Does no session work and always replies true. Tag access depends on the tag listener and
     * connect instead.
     */
    private void handleStartSession(j_2 call, k_2.d_2 result) {
        result.a(Boolean.TRUE);
    }

    /**
     * Replies true only when an activity is bound, the device has an adapter and NFC is on.
     * Otherwise it replies false and nothing is enabled. This is the step that fills nfcAdapter
     * and pendingIntent for the lifecycle observer.
     */
    private void handleStartTagListener(j_2 call, k_2.d_2 result) {
        boolean success = false;
        if (activity != null) {
            // Storing the adapter in the field is what lets onResume and onPause act later. Before
            // this call those callbacks see null and skip.
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            boolean isCapable = (nfcAdapter != null);
            if (isCapable && nfcAdapter.isEnabled()) {
                // The intent targets the current activity class, so tag intents come back to the
                // same activity and reach the new-intent listener.
                Intent intent = new Intent(activity, activity.getClass());

                // SINGLE_TOP delivers the tag intent to the running activity instance as a new
                // intent, instead of starting a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The NFC system adds the tag extras to this intent when it fires, so the
                // PendingIntent must be mutable. Recent Android versions also require a mutability
                // flag to be given explicitly.
                pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                        PendingIntent.FLAG_MUTABLE);
                // Null filters and tech lists make the activity receive every tag while it is in
                // the foreground, as ACTION_TAG_DISCOVERED intents.
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
                // Remembering that dispatch is wanted lets onResume turn it back on after onPause
                // has disabled it.
                dispatchEnabled = true;
                success = true;
            }
        }
        // A false reply covers all three cases: no activity, no adapter, or NFC switched off.
        result.a(success);
    }

    private void handleStopSession(j_2 call, k_2.d_2 result) {
        result.a(null);
    }

    /**
     * Disables dispatch only when an activity and an enabled adapter exist. The flag is cleared in
     * every case.
     */
    private void handleStopTagListener(j_2 call, k_2.d_2 result) {
        if (activity != null) {
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.disableForegroundDispatch(activity);
            }
        }
        // Clearing the flag even when no call to the adapter was made keeps onResume from
        // re-enabling dispatch later.
        dispatchEnabled = false;
        result.a(null);
    }

    /**
     * Tests bit 0x20 of the request flags. The default 0x22 gives 0x22 & 0x20 = 0x20, so the
     * default frames carry the UID.
     */
    private boolean hasSelectFlag(byte flags) {
        return (flags & 0x20) == 0x20;
    }

    /**
     * Expects config_id and config_value in the JSON. Both are truncated to 8 bits before the
     * write.
     */
    private void handleWriteConfig(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // Values outside 0 to 255 wrap silently. For example, -1 and 255 both send 0xFF.
        byte configId = (byte) args.getInt("config_id");
        byte configValue = (byte) args.getInt("config_value");
        boolean success = writeConfig(nfcV, requestFlags, tagId, configId, configValue);
        result.a(success);
    }

    /**
     * Writes one config byte with the 0xA1 frame. It returns true on a one-byte response and
     * throws on every other outcome, so it never returns false.
     */
    private boolean writeConfig(NfcV activeTag, byte flags, byte[] uid,
                                byte configId, byte configValue) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0) {
            throw new Exception("writeConfig: parameter error");
        }

        int len = getAddressLength(flags);
        // With flags 0x22 the frame is 1 + 11 + 1 = 13 bytes: flags, 0xA1, 0x02, 8 UID bytes,
        // configId and configValue.
        byte[] bytes = new byte[1 + len + 1];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xA1;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x02;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index, uid);
            index += 8;
        }
        bytes[index++] = configId;
        bytes[index++] = configValue;

        // As in presentPassword, the length of the response decides between success and an error
        // code held in its second byte.
        byte[] result = activeTag.transceive(bytes);
        // A response holding only one byte is counted as success, without checking that byte's
        // value.
        if (result.length == 1) {
            return true;
        } else if (result.length == 2) {
            // The error code sits right after the first response byte.
            int dataIndex = 1;
            //0x02: the command is not recognized
            if (result[dataIndex] == 0x02) {
                throw new Exception("writeConfig: command not recognized");
            } else if (result[dataIndex] == 0x03) {
                //0x03: the command option is not supported
                throw new Exception("writeConfig: command option is not supported");
            } else if (result[dataIndex] == 0x0F) {
                //0x0F: the error with no information
                throw new Exception("writeConfig: error with no information given");
            } else if (result[dataIndex] == 0x10) {
                //0x10: the specified block is not available
                throw new Exception("writeConfig: block not available");
            } else if (result[dataIndex] == 0x12) {
                //0x12: the specified block is already locked and its content cannot be changed
                throw new Exception("writeConfig: block already locked, content can't change");
            } else if (result[dataIndex] == 0x13) {
                //0x13: the specified block was not successfully programmed.
                throw new Exception("writeConfig: the specified block was not successfully programmed");
            }
        }
        // Reached for response lengths other than 1 or 2, and for two-byte responses with a code
        // not listed above.
        throw new Exception("writeConfig: unknown error");
    }

    /**
     * Expects block_address and a Base64 data string. The data is decoded before the address
     * check, so a bad Base64 string throws even when the address is also invalid.
     */
    private void handleWriteMemory(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        int addr = args.getInt("block_address");
        String dataBase64 = args.getString("data");
        byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
        if (addr < 0 || addr > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // A false reply means the tag answered with a non-zero status. Parameter problems reach
        // the caller as exceptions instead.
        boolean success = writeMemory(nfcV, requestFlags, tagId, (byte) addr, data);
        result.a(success);
    }

    /**
     * Uses a fixed 16-byte frame that always carries the UID: flags, 0xB1, 0x1D, 8 UID bytes, the
     * block number, then data.
     */
    private boolean writeMemory(NfcV activeTag, byte flags, byte[] uid,
                                byte blk, byte[] data) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0 || data == null || data.length == 0) {
            throw new Exception("writeMemory: parameter error");
        }

        // Four bytes of data fit after the 12-byte header. Shorter data leaves trailing zeros, and
        // longer data makes System.arraycopy throw.
        byte[] bytes = new byte[16];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = (byte) 0xB1;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x1D;
        copyReversedUid(bytes, index,
                uid);
        index += 8;
        bytes[index++] = blk;
        System.arraycopy(data, 0, bytes, index, data.length);
        byte[] result = activeTag.transceive(bytes);
        // Any null, empty or non-zero-status response returns false. The error code is not decoded
        // here.
        if (result != null && result.length > 0 && result[0] == 0x00) {
            return true;
        }

        return false;
    }

    /**
     * Builds the 0x24 multiple-block write frame. blkCount is the number of blocks minus one, and
     * data must already hold all blocks back to back.
     */
    private boolean writeMultipleBlocks(NfcV activeTag, byte flags, byte[] uid,
                                        byte blkStart, byte blkCount, byte[] data) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0 || data == null || data.length <= 0) {
            throw new Exception("writeMultipleBlock: parameter error");
        }

        int blockAddrlen = getBlockAddressLength(flags);
        // With flags 0x22 and 8 bytes of data, the frame is 10 + 2 + 8 = 20 bytes: flags, 0x24, 8
        // UID bytes, the start block, the count byte and the data.
        byte[] bytes = new byte[blockAddrlen + 2 + data.length];
        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = 0x24;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index,
                    uid);
            index += 8;
        }
        bytes[index++] = blkStart;
        // Nothing here checks that data.length matches the block count times the block size. The
        // tag alone judges the payload.
        bytes[index++] = blkCount;
        System.arraycopy(data, 0, bytes, index, data.length);
        byte[] result = activeTag.transceive(bytes);
        if (result != null && result.length > 0 && result[0] == 0x00) {
            return true;
        }

        // On failure the second response byte is read as an error code and turned into a message.
        // Codes not listed fall through to the generic exception.
        if (result.length > 1) {
            if (result[1] == 0x03) {
                throw new Exception("command option is not supported");
            } else if (result[1] == 0x0F) {
                throw new Exception("error with no information given");
            } else if (result[1] == 0x10) {
                throw new Exception("the specified block is not available");
            } else if (result[1] == 0x12) {
                throw new Exception("the specified block is locked and its contents cannot be changed");
            } else if (result[1] == 0x13) {
                throw new Exception("the specified block was not successfully programmed");
            }
        }

        // Covers a non-zero status whose error code is missing or not one of the listed values.
        throw new Exception("writeMultipleBlock: error");
    }

    /**
     * Expects block_address, nbr_of_blocks and a Base64 data string. As in
     * handleReadMultipleBlocks, the real count is turned into count-minus-one.
     */
    private void handleWriteMultipleBlocks(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        int addr = args.getInt("block_address");
        int nb = args.getInt("nbr_of_blocks");
        String dataBase64 = args.getString("data");

        if (addr < 0 || addr > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // Counts from 1 to 255 are accepted, which after the decrement become 0 to 254 in the
        // frame.
        if (nb <= 0 || nb > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        //0x24: 1 block:  0x00
        //0x24: 2 blocks: 0x01
        //0x24: 1 block start == 3 write blocks: 0x02
        //0x24: 0xFF, means write 256 blocks
        nb--;
        byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
        // Example: block_address 4 with nbr_of_blocks 2 sends start 0x04 and count byte 0x01, so
        // data should hold two blocks.
        boolean success = writeMultipleBlocks(nfcV, requestFlags, tagId, (byte) addr, (byte) nb, data);
        result.a(success);
    }

    /**
     * Expects pwd_num and a Base64 pwd. It replies true only when the tag's response is exactly
     * one byte long.
     */
    private void handleWritePwd(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // pwd_num is truncated to 8 bits and not range-checked.
        byte pwdNum = (byte) args.getInt("pwd_num");
        String passwordBase64 = args.getString("pwd");
        byte[] password = Base64.decode(passwordBase64, Base64.DEFAULT);
        boolean success = writePwd(nfcV, requestFlags, tagId, pwdNum, password);
        result.a(success);
    }

    // Write password (0xB1)
    private boolean writePwd(NfcV activeTag, byte flags, byte[] uid,
                             byte pwdNum, byte[] password) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0
                || password == null || password.length == 0) {
            throw new Exception("writePwd: parameter error");
        }

        int len = getAddressLength(flags);
        // With flags 0x22 and a 4-byte password, the frame is 1 + 11 + 4 = 16 bytes: flags, 0xB1,
        // 0x02, 8 UID bytes, pwdNum and the password.
        byte[] bytes = new byte[1 + len + password.length];
        int index = 0;
        bytes[index++] = flags;
        // The command byte is followed by the fixed byte 0x02, the same layout used by the 0xB3
        // and 0xA0/0xA1 frames here.
        bytes[index++] = (byte) 0xB1;
        //ISO15693 RFID EEPROM
        bytes[index++] = 0x02;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index,
                    uid);
            index += 8;
        }
        bytes[index++] = pwdNum;
        System.arraycopy(password, 0, bytes, index, password.length);
        // Any response that is not exactly one byte long returns false, and error codes are not
        // decoded.
        byte[] result = activeTag.transceive(bytes);
        //0x00: the request has been executed successfully
        if (result.length == 1) {
            return true;
        }

        return false;
    }

    /**
     * Expects address and value in the JSON and writes through writeConfig, so its errors surface
     * as the writeConfig exceptions.
     */
    private void handleWriteRegisterValue(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (null == args) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // Both numbers keep only their low 8 bits.
        byte addr = (byte) args.getInt("address");
        byte value = (byte) args.getInt("value");
        boolean res = writeRegister(addr, value);
        result.a(res);
    }

    /**
     * A register write is the 0xA1 config write, with the register address used as the config id.
     */
    private boolean writeRegister(byte addr, byte value) throws Exception {
        return writeConfig(nfcV, requestFlags, tagId, addr, value);
    }

    /**
     * Expects block_address and a Base64 data string, and replies whether the tag returned status
     * 0x00.
     */
    private void handleWriteSingleBlock(j_2 call, k_2.d_2 result) throws Exception {
        JSONObject args = getArgumentsJson(call);
        if (args == null) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        int blk = args.getInt("block_address");
        String dataBase64 = args.getString("data");
        // The data length is not checked here. writeSingleBlock sizes its frame to fit whatever
        // was decoded.
        byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
        if (blk < 0 || blk > 255) {
            throw new Exception(call.a + ": BAD_PARAMETER, arguments: " + call.b);
        }

        // The address was range-checked before the cast, so values from 128 to 255 keep their bit
        // pattern as negative Java bytes.
        boolean success = writeSingleBlock(nfcV, requestFlags, tagId, (byte) blk, data);
        result.a(success);
    }

    /**
     * Builds the standard 0x21 single-block write frame, with the UID included only when bit 0x20
     * of flags is set.
     */
    private boolean writeSingleBlock(NfcV activeTag, byte flags, byte[] uid,
                                     byte blk, byte[] data) throws Exception {
        if (activeTag == null || uid == null
                || uid.length == 0 || data == null || data.length == 0) {
            throw new Exception("writeSingleBlock: parameter error");
        }

        int len = getBlockAddressLength(flags);
        // The frame grows with the data. With flags 0x22 and 4 bytes of data it is 1 + 10 + 4 = 15
        // bytes.
        byte[] bytes = new byte[1 + len + data.length];

        int index = 0;
        bytes[index++] = flags;
        bytes[index++] = 0x21;
        if (hasSelectFlag(flags)) {
            copyReversedUid(bytes, index,
                    uid);
            index += 8;
        }
        // The block number comes before the data. The data is copied right after it.
        bytes[index++] = blk;
        System.arraycopy(data, 0, bytes, index, data.length);

        byte[] result = activeTag.transceive(bytes);
        // Only a leading 0x00 counts as success. Every other response, including null, returns
        // false without throwing.
        if (result != null && result.length > 0 && result[0] == 0x00) {
            return true;
        }

        return false;
    }

    /**
     * Opens the connection that the transceive calls in the command handlers need. With no NfcV
     * tag stored, it does nothing and still replies null, so a null reply does not prove a
     * connection.
     */
    private void handleConnect(j_2 call, k_2.d_2 result) throws IOException {
        if (nfcV != null) {
            nfcV.connect();
        }

        result.a(null);
    }

    /**
     * Masks the sign so that manufacturer codes can index the table. For example, (byte) 0xC8
     * becomes 200, not -56.
     */
    private int toUnsigned(byte data) {
        return data & 0xFF;
    }

    /**
     * Classifies a tag from its NDEF type when NDEF is present. Otherwise it goes by IsoDep and
     * then the raw technology list. The result is used only to pick the UID byte that holds the
     * manufacturer code.
     */
    private TagType detectTagType(Tag tag) {
        TagType tagType = TagType.NFC_TAG_TYPE_UNKNOWN;
        // The tech list holds fully qualified class names, which is why the checks below prefix
        // "android.nfc.tech." to each simple class name.
        List<String> tagTechs = Arrays.asList(tag.getTechList());
        Ndef ndef = Ndef.get(tag);
        // Ndef.get returns null when the tag exposes no NDEF technology, and that sends
        // classification to the else branch below.
        if (ndef != null) {
            // The NFC Forum type strings are checked in order 1 to 4. A type-4 tag with neither
            // NfcA nor NfcB stays UNKNOWN.
            if (ndef.getType().equals("org.nfcforum.ndef.type1"))
                tagType = TagType.NFC_TAG_TYPE_1;
            else if (ndef.getType().equals("org.nfcforum.ndef.type2"))
                tagType = TagType.NFC_TAG_TYPE_2;
            else if (ndef.getType().equals("org.nfcforum.ndef.type3"))
                tagType = TagType.NFC_TAG_TYPE_3;
            else if (ndef.getType().equals("org.nfcforum.ndef.type4")) {
                // A type-4 tag is told apart as A or B by which radio technology it also lists.
                // NfcA is checked first.
                if (tagTechs.contains("android.nfc.tech." + NfcA.class.getSimpleName())) {
                    tagType = TagType.NFC_TAG_TYPE_4A;
                } else if (tagTechs.contains("android.nfc.tech." + NfcB.class.getSimpleName())) {
                    tagType = TagType.NFC_TAG_TYPE_4B;
                }
            } else if (tagTechs.contains("android.nfc.tech." + NfcV.class.getSimpleName())) {
                // This NfcV check is reached only when NDEF is present but its type is none of the
                // four NFC Forum types listed.
                tagType = TagType.NFC_TAG_TYPE_V;
            }
        } else {
            // Without NDEF, an IsoDep tag is type 4A or 4B by the same NfcA-before-NfcB rule.
            IsoDep isoDep = IsoDep.get(tag);
            if (isoDep != null) {
                if (tagTechs.contains("android.nfc.tech." + NfcA.class.getSimpleName())) {
                    tagType = TagType.NFC_TAG_TYPE_4A;
                } else if (tagTechs.contains("android.nfc.tech." + NfcB.class.getSimpleName())) {
                    tagType = TagType.NFC_TAG_TYPE_4B;
                }
            } else if (tagTechs.contains("android.nfc.tech." + NfcA.class.getSimpleName())) {
                // A plain NfcA tag without IsoDep is treated as type 2. The later NfcB, NfcF and
                // NfcV checks are tried only when NfcA is absent.
                tagType = TagType.NFC_TAG_TYPE_2;
            } else if (tagTechs.contains("android.nfc.tech." + NfcB.class.getSimpleName())) {
                tagType = TagType.NFC_TAG_TYPE_B;
            } else if (tagTechs.contains("android.nfc.tech." + NfcF.class.getSimpleName())) {
                tagType = TagType.NFC_TAG_TYPE_F;
            } else if (tagTechs.contains("android.nfc.tech." + NfcV.class.getSimpleName())) {
                tagType = TagType.NFC_TAG_TYPE_V;
            }
        }
        return tagType;
    }

    /**
     * The length of the frame after the flags byte, for the 0xA0, 0xA1, 0xB1 and 0xB3 frames. With
     * bit 0x20 set: command, fixed byte, 8 UID bytes and one parameter = 11. Without it: 3.
     */
    private int getAddressLength(byte flags) {
        return hasSelectFlag(flags) ? 11 : 3;
    }

    /**
     * The same count for the standard block frames: command, 8 UID bytes and block number = 10
     * with bit 0x20 set, or 2 without it. readMultipleBlocks adds 2 to this because its frame
     * carries a start byte and a count byte.
     */
    private int getBlockAddressLength(byte flags) {
        return hasSelectFlag(flags) ? 10 : 2;
    }

    /**
     * The uid passed in is already reversed. NfcV and the other first-case types take byte 1. Type
     * 2 and type 4A take byte 0, but only when the UID has at least 7 bytes. Any other type keeps
     * code 0.
     */
    private int getManufacturerIndex(byte[] uid, TagType tagType) {
        int manufacturerCode = 0;
        switch (tagType) {
            case NFC_TAG_PICOPASS:
            case NFC_TAG_TYPE_4B:
            case NFC_TAG_ISO14443SR:
            case NFC_TAG_TYPE_V:
                // uid[1] is read without a length check, so a UID shorter than 2 bytes would throw
                // ArrayIndexOutOfBoundsException.
                manufacturerCode = toUnsigned(uid[1]);
                break;
            case NFC_TAG_ISO14443A_TYPE2_TYPE4A:
            case NFC_TAG_TYPE_2:
            case NFC_TAG_TYPE_4A:
                // Shorter type-2 or type-4A UIDs leave the code at 0, which maps to "Unknown".
                if (uid.length >= 7) {
                    manufacturerCode = toUnsigned(uid[0]);
                }
                break;
        }

        // Clamping keeps the lookup in bounds. For example, a code of 200 is past the table and
        // becomes index 0.
        if (manufacturerCode >= MANUFACTURERS.length) {
            manufacturerCode = 0;
        }

        return manufacturerCode;
    }

    /**
     * Reverses the raw tag id, classifies the tag, and looks up the name. The call chain always
     * returns an entry of MANUFACTURERS, never null.
     */
    private String getManufacturerName(Tag tag) {
        // This works from a fresh copy of tag.getId(), independent of the tagId field.
        byte[] uid = reverseBytes(tag.getId());
        TagType tagType = detectTagType(tag);
        return MANUFACTURERS[getManufacturerIndex(uid, tagType)];
    }

    /**
     * Ties foreground dispatch to the activity lifecycle through the lifecycle that the binding
     * exposes. Only the resume and pause callbacks do any work.
     */
    private void registerLifecycleObserver(n1.c_2 activityPluginBinding) {
        // The cast assumes the binding hands back a HiddenLifecycleReference. Any other object
        // would throw ClassCastException here.
        Lifecycle lifecycle = ((HiddenLifecycleReference) activityPluginBinding.a()).getLifecycle();
        if (lifecycle == null) {
            return;
        }

        // Each call adds a new observer. d() and h() both call this, so every attach adds another
        // one.
        lifecycle.addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            public void onCreate() {
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onStart() {
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onResume() {
                // Android allows foreground dispatch only while the activity is resumed, so it
                // must be turned on again after each pause, provided the tag listener is still
                // started.
                if (nfcAdapter != null && nfcAdapter.isEnabled() && dispatchEnabled) {
                    nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void onPause() {
                // Disabling in onPause is required before the activity leaves the foreground.
                // dispatchEnabled is left unchanged, so onResume can restore dispatch.
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    nfcAdapter.disableForegroundDispatch(activity);
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onStop() {
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
            }
        });
    }

    /**
     * Writes exactly 8 reversed bytes at offset. The frames reserve 8 UID slots, and a source of
     * any other length, or null, leaves those slots untouched.
     */
    protected void copyReversedUid(byte[] target, int offset,
                                   byte[] source) {
        // The length check means a non-8-byte UID quietly yields a frame with zero UID bytes
        // instead of an exception.
        if (source != null && source.length == 8) {
            System.arraycopy(reverseBytes(source), 0, target, offset, 8);
        }
    }

    /**
     * @param source byte数组
     *               byte数组和反转后byte数组隶属同一个对象，故反转时要新new一个对象再返回
     * @return 新new出来的反转后的byte数组
     */
    public byte[] reverseBytes(byte[] source) {
        // A fresh array is filled from the far end. For example, {1, 2, 3} becomes {3, 2, 1}. An
        // empty array gives an empty array, and a null source throws NullPointerException when
        // source.length is read.
        byte[] reversedSource = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            reversedSource[i] = source[source.length - 1 - i];
        }
        return reversedSource;
    }

    /**
     * Dispatches on the call name in call.a by comparing strings in sequence. Any exception from a
     * handler is caught here and passed to result.b with call.a as the code and the exception's
     * message, so no handler failure escapes.
     */
    @Override
    public void b(j_2 call, k_2.d_2 result) {
        try {
            if (call.a.equals("isAvailable")) {
                handleIsAvailable(call, result);
            } else if (call.a.equals("isEnabled")) {
                handleIsEnabled(call, result);
            } else if (call.a.equals("isLocationEnabled")) {
                handleIsLocationEnabled(call, result);
            } else if (call.a.equals("startTagListener")) {
                handleStartTagListener(call, result);
            } else if (call.a.equals("stopTagListener")) {
                handleStopTagListener(call, result);
            } else if (call.a.equals("startSession")) {
                handleStartSession(call, result);
            } else if (call.a.equals("stopSession")) {
                handleStopSession(call, result);
            } else if (call.a.equals("connect")) {
                handleConnect(call, result);
            } else if (call.a.equals("readRegisterValue")) {
                handleReadRegisterValue(call, result);
            } else if (call.a.equals("writeRegisterValue")) {
                handleWriteRegisterValue(call, result);
            } else if (call.a.equals("presentPwd")) {
                handlePresentPwd(call, result);
            } else if (call.a.equals("writePwd")) {
                handleWritePwd(call, result);
            } else if (call.a.equals("readSingleBlock")) {
                handleReadSingleBlock(call, result);
            } else if (call.a.equals("writeSingleBlock")) {
                handleWriteSingleBlock(call, result);
            } else if (call.a.equals("readMultipleBlocks")) {
                handleReadMultipleBlocks(call, result);
            } else if (call.a.equals("writeMultipleBlocks")) {
                handleWriteMultipleBlocks(call, result);
            } else if (call.a.equals("readConfig")) {
                handleReadConfig(call, result);
            } else if (call.a.equals("writeConfig")) {
                handleWriteConfig(call, result);
            } else if (call.a.equals("saveConfig")) {
                handleSaveConfig(call, result);
            } else if (call.a.equals("saveFile")) {
                handleSaveFile(call, result);
            } else if (call.a.equals("setTips")) {
                handleSetTips(call, result);
            } else if (call.a.equals("openAppDetailsSettings")) {
                openAppDetailsSettings(call, result);
            } else if (call.a.equals("openNfcSysSettings")) {
                openNfcSettings(call, result);
            } else if (call.a.equals("openBluetoothSysSettings")) {
                openBluetoothSettings(call, result);
            } else if (call.a.equals("openLocationSysSettings")) {
                openLocationSettings(call, result);
            } else if (call.a.equals("readMemory")) {
                handleReadMemory(call, result);
            } else if (call.a.equals("writeMemory")) {
                handleWriteMemory(call, result);
            } else if (call.a.equals("pwdAuth")) {
                handlePwdAuth(call, result);
            } else {
                // A name matching none of the branches goes to result.c(), and no handler runs.
                result.c();
            }
        } catch (Exception ex) {
            // The stack trace is printed and logged before the failure is reported through
            // result.b.
            ex.printStackTrace();
            android.util.Log.d("NfcPlugin", ex.getMessage());
            result.b(call.a, ex.getMessage(), null);
        }
    }

    /**
     * Binds to an activity. It stores the activity, then installs the lifecycle observer and the
     * new-intent listener, which the tag flow needs before startTagListener can deliver tags.
     */
    @Override
    public void d(n1.c_2 activityPluginBinding) {
        activity = activityPluginBinding.e();
        registerLifecycleObserver(activityPluginBinding);
        addNewIntentListener(activityPluginBinding);
    }

    /**
     * Creates the channel under the name "com.kgp/nfc_plugin" and registers this object with it.
     * The other side must use the same name.
     */
    @Override
    public void e(m1.a_2.b_2 binding) {
        channel = new k_2(binding.b(), "com.kgp/nfc_plugin");
        // Registering this object is what routes incoming calls into b().
        channel.e(this);
    }

    /**
     * Passes null to channel.e, undoing the registration made in e(). The channel field itself is
     * kept.
     */
    @Override
    public void f(m1.a_2.b_2 binding) {
        channel.e(null);
    }

    /**
     * Clears the activity. Later settings or listener calls then fail or reply false until an
     * activity is bound again.
     */
    @Override
    public void g() {
        activity = null;
    }

    /**
     * Repeats the work of d(). Because of that, the observer and listener are added again on each
     * call.
     */
    @Override
    public void h(n1.c_2 activityPluginBinding) {
        activity = activityPluginBinding.e();
        registerLifecycleObserver(activityPluginBinding);
        addNewIntentListener(activityPluginBinding);
    }

    /**
     * Clears the activity, as g() does. The stored tag and adapter fields are kept.
     */
    @Override
    public void i() {
        activity = null;
    }
}
