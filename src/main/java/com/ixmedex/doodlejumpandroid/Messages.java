/*
 * Declares the integer ids for messages exchanged with native code, the ids for alert dialogs, and
 * one small holder class per message kind, each made of public fields that one side fills and the
 * other reads. Two holders do more than hold fields. MsgSystemConfigurationData builds a snapshot
 * from a Context: screen size, locale parts, CPU core count, memory size, a flag chosen from lists
 * of device models, and the app version code. MsgSyncPropertiesData converts between a Map and two
 * parallel arrays, keys and values.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.nio.Buffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Class contains static definitions of all messages passed between native and java
 * parts of the code, followed by the actual message data descriptions.
 */
@SuppressWarnings("unused")
public class Messages {

    /**
     * Id 0 and ids 20 through 63 are written in decimal, and the hex ids from 0x01 to 0x13 (1 to
     * 19) fill the gap between them, so no two non-negative ids share a value.
     */
    public static final int Msg_System_Configuration            = 0;

    public static final int Msg_Flurry_Log_Event                = 20;
    public static final int Msg_Generate_Scoremarker_Texture    = 21;
    public static final int Msg_Get_Highscores                  = 22;
    public static final int Msg_Highscores                      = 23;
    public static final int Msg_Submit_Highscore                = 24;
    public static final int Msg_Show_Alert_Dialog               = 25;
    public static final int Msg_Alert_Dialog_Result             = 26;
    public static final int Msg_Does_File_Exist                 = 27;
    public static final int Msg_Pause                           = 28;
    public static final int Msg_Resume                          = 29;
    public static final int Msg_Request_Ad_Status               = 30;
    public static final int Msg_Show_Ad                         = 31;
    public static final int Msg_Ad_WillAppear                   = 32;
    public static final int Msg_Ad_DidDisappear                 = 33;

    public static final int Msg_Ad_Failed                       = 34;
    public static final int Msg_Ad_Rewarded                     = 35;

    public static final int Msg_Terminate                       = 36;
    public static final int Msg_Rebuild_Graphics_Data           = 37;
    public static final int Msg_IAP_QueryProductSkus            = 38;
    public static final int Msg_IAP_ProductSkuStatus            = 39;
    public static final int Msg_IAP_PurchaseItem                = 40;
    public static final int Msg_IAP_Transaction                 = 41;
    public static final int Msg_IAP_RestorePurchases            = 42;

    public static final int Msg_Swap_Buffer     = 43;
    public static final int Msg_NewsPanel_Request               = 44;
    public static final int Msg_NewsPanel_Result                = 45;

    public static final int Msg_Navigate_Url                    = 46;

    public static final int Msg_Achievements_Read               = 47;
    public static final int Msg_Achievements_Write              = 48;
    public static final int Msg_Achievements_Update             = 49;

    public static final int Msg_Sync_Properties_Read            = 50;
    public static final int Msg_Sync_Properties_Write           = 51;
    public static final int Msg_Sync_Properties_Update          = 52;

    public static final int Msg_Icon_Badge_Update               = 53;
    public static final int Msg_Gameplay_Active                 = 54;
    public static final int Msg_Gameplay_Inactive               = 55;
    public static final int Msg_Share_Message                   = 56;
    public static final int Msg_Generate_NewHighScoreShareImage = 57;
    public static final int Msg_Services_Login                  = 58;
    public static final int Msg_Services_Logout                 = 59;
    public static final int Msg_Services_Status                 = 60;
    public static final int Msg_Services_GetStatus              = 61;
    public static final int Msg_Services_ShowAchievementsUI     = 62;
    public static final int Msg_Generate_Currency_Texture       = 63;

    /**
     * Hex literals from 0xFFFFFFFF downward are negative as Java ints, so this id is -1 and
     * Msg_Native_Environment_Ready is -3, which keeps them apart from every non-negative id above.
     */
    public static final int Msg_Initialize_Native_Environment     = 0xFFFFFFFF;
    public static final int Msg_Native_Environment_Ready          = 0xFFFFFFFD;

    /**
     * These four lifecycle and back-button ids are -4, -5, -6 and -7, and Msg_Show_Ad_Delayed
     * below continues with -8.
     */
    public static final int Msg_On_Start            = 0xFFFFFFFC;
    public static final int Msg_On_Stop             = 0xFFFFFFFB;
    public static final int Msg_On_Destroy          = 0xFFFFFFFA;
    public static final int Msg_On_Back_Pressed     = 0xFFFFFFF9;

    public static final int Msg_Show_Ad_Delayed     = 0xFFFFFFF8;

    /**
     * These continue the negative sequence with -9, -10, -11 and -12.
     */
    public static final int Msg_Launch_Android_Settings             = 0xFFFFFFF7;
    public static final int Msg_Cloud_Sync_Failed                   = 0xFFFFFFF6;
    public static final int Msg_Launch_Android_Permissions_Settings = 0xFFFFFFF5;
    public static final int Msg_Android_Permissions_Settings_Ready  = 0xFFFFFFF4;

    public static final int Msg_Map_File_To_Memory  = 0x00000001;
    public static final int Msg_Close_Mapped_File   = 0x00000002;

    public static final int Msg_TouchEvent_TouchDown    = 0x00000003;
    public static final int Msg_TouchEvent_TouchMove    = 0x00000004;
    public static final int Msg_TouchEvent_TouchUp      = 0x00000005;

    public static final int Msg_Load_Sound  = 0x00000006;
    public static final int Msg_Unload_Sound= 0x00000007;
    public static final int Msg_Play_Sound  = 0x00000008;
    public static final int Msg_Stop_Sound  = 0x00000009;
    public static final int Msg_Pause_Sound = 0x0000000A;
    public static final int Msg_Resume_Sound= 0x0000000B;
    public static final int Msg_Pause_All_Sound  = 0x0000000C;
    public static final int Msg_Resume_All_Sound = 0x0000000D;

    public static final int Msg_Stop_All_Sound      = 0x0000000E;
    public static final int Msg_Set_Sound_Volume    = 0x0000000F;

    /**
     * Msg_Load_Text_File is 0x12 (18) and Msg_Save_Text_File is 0x11 (17), so their declaration
     * order is the reverse of their numeric order.
     */
    public static final int Msg_Accel               = 0x00000010;
    public static final int Msg_Load_Text_File      = 0x00000012;
    public static final int Msg_Save_Text_File      = 0x00000011;
    public static final int Msg_Vibrate             = 0x00000013;

    /**
     * These three are -23, -24 and -25, the next two are -22 and -21, and the inventory ids are
     * -26 and -27, so this block covers -21 to -27 with each value used once.
     */
    public static final int Msg_Android_Check_Support_Data      = 0xFFFFFFE9;
    public static final int Msg_Android_Show_Support_Popup      = 0xFFFFFFE8;
    public static final int Msg_Android_Support_Message         = 0xFFFFFFE7;
    public static final int Msg_Android_Support_Message_Processed = 0xFFFFFFEA;
    public static final int Msg_Android_Support_Store_Config    = 0xFFFFFFEB;
    public static final int Msg_Android_Request_Stored_Inventory= 0xFFFFFFE6;
    public static final int Msg_Android_Restore_Stored_Inventory= 0xFFFFFFE5;


    /**
     * Instances come only from createSystemConfigurationMessage, because the constructor is
     * private, so every field is filled in one place.
     */
    public static class MsgSystemConfigurationData {
        public int version;
        public int screenWidth;
        public int screenHeight;
        public String locale;
        public String country;
        public String languageCode;
        public boolean ifga;
        public boolean areAllThemesAvailable;
        public int numCpuCores;
        public int totalMemSize;
        public boolean enableSlowAppAlert;

        // Reseeded every time a configuration message is created
        public static int randomSeed;
        {
            // An instance initializer runs on each construction before the constructor body, so
            // each new object overwrites the single static seed that all instances share, using a
            // Random seeded from the current time in milliseconds.
            Random rng = new Random(System.currentTimeMillis());
            randomSeed = rng.nextInt();
        }

        private MsgSystemConfigurationData() {
        }

        /**
         * x and y become screenWidth and screenHeight unchanged. The CPU count and version lookups
         * each have their own fallback, 1 and 0, so a failure in either still returns a complete
         * object.
         */
        public static MsgSystemConfigurationData createSystemConfigurationMessage(Context context, int x, int y) {

            MsgSystemConfigurationData result = new MsgSystemConfigurationData();
            result.screenWidth = x;
            result.screenHeight = y;
            // locale keeps the default locale's own casing, for example en_US. country is read
            // from the resource configuration's locale, which can differ from the default locale,
            // and is lowercased.
            result.locale = Locale.getDefault().toString();
            result.country = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
            // Example: en_US lowercases to en_us, the underscore is at index 2, and languageCode
            // becomes en. A locale with no underscore, such as fr, is used whole, and so is one
            // whose underscore is at index 0, because that fails the i > 0 test.
            String locale = Locale.getDefault().toString().toLowerCase();
            int i = locale.indexOf("_");
            if (i > 0) {
                result.languageCode = locale.substring(0, i);
            }
            else {
                result.languageCode = locale;
            }
            result.ifga = Util.ifga(context);
            result.areAllThemesAvailable = true;
            int cores = 1;
            try {
                // Counts entries of the sysfs CPU directory whose whole name is cpu followed by
                // exactly one digit, since Pattern.matches tests the full name, so entries such as
                // cpufreq and cpuidle are not counted. If listFiles returns null, reading its
                // length throws and the catch keeps the count at 1.
                File[] cpu_files = new File("/sys/devices/system/cpu/").listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return Pattern.matches("cpu[0-9]", pathname.getName());
                        }
                    }
                );
                cores = cpu_files.length;
            }
            catch (Exception ex) {
                cores = 1;
            }
            result.numCpuCores = cores;
            result.totalMemSize = Util.deviceRamSize();

            // Lowercasing with Locale.ENGLISH gives the same result on every device language,
            // because some locales map letter case differently.
            String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
            Log.i("INFO", "Model Number: " + model);
            // Each entry is tested as a substring of the lowercased model, so a model name that
            // contains an entry anywhere counts as a match.
            String tier_2_list[] = new String[] {
                "gt-i9300",
                "gt-i9305",
                "shv-e210",
                "sgh-t999",
                "sgh-i747",
                "sgh-i747",
                "sgh-n064",
                "sc-06d",
                "sgh-n035",
                "sc-03e",
                "sch-j021",
                "scl21",
                "sch-r530",
                "sch-i535",
                "sph-l710",
                "gt-i9308",
                "sch-i939",
            };
            String tier_1_list[] = new String[] {
                "gt-i9500",
                "shv-e300k",
                "gt-i9505",
                "sgh-i337",
                "sgh-m919",
                "sch-i545",
                "sph-l720",
                "sch-r970",
                "gt-i9508",
                "sch-i959",
                "gt-i9502",
                "sgh-n045",
                "sc-04e"
            };
            boolean isTier2Device = false;
            int index = 0;

            // Both loops test the same flag, so each stops at its first match, and the second loop
            // does not run at all once the first list has matched.
            for (index=0; (index < tier_2_list.length) && (isTier2Device == false); index++) {
                if (model.indexOf(tier_2_list[index]) != -1) {
                    isTier2Device = true;
                }
            }
            for (index=0; (index < tier_1_list.length) && (isTier2Device == false); index++) {
                if (model.indexOf(tier_1_list[index]) != -1) {
                    // Devices from the tier 1 list also get the slow app alert
                    isTier2Device = true;
                }
            }
            // The result is true when the model contains an entry from either list and false
            // otherwise.
            result.enableSlowAppAlert = isTier2Device;
            int version = 0;
            try {
                // Reads versionCode from the app's own package entry. If the lookup throws
                // NameNotFoundException, the version stays 0.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                version = 0;
            }
            result.version = version;
            return result;
        }
    }


    /**
     * buffer starts as null, and the other fields start at Java defaults (0 or null) until a
     * sender or handler assigns them.
     */
    public static class MsgMapFileToMemoryData {
        public int handle;
        public String filename;
        public int length;
        public Buffer buffer = null;
        public long offset;
        public int status;
    };

    public static class MsgCloseMappedFileData {
        public int handle;
    };

    public static class MsgSoundIdData {
        public long identifier;
    };

    public static class MsgSoundVolumeData {
        public long identifier;
        public float volume;
    };

    public static class MsgLoadSoundData {
        public long identifier;
        public String filename;
        public boolean isLooping;
    };

    public static class MsgPlaySoundData {
        public long identifier;
        public int loop;
        public float volume;
    }

    public static class MsgSaveTextFileData {
        public String filename;
        public String text;
        public int status;
    }

    public static class MsgLoadTextFileData {
        public String filename;
        public int text_size;
        public int status;
        public String text;
    };

    public static class MsgVibrateData {
        public long milliseconds;
    }

    public static class MsgFlurryLogEventData {
        public String event;
        public String[] params;
    }

    public static class MsgGenerateScoremarkerTextureData {
        public int status;
        public int texture_id;
        public int width;
        public int height;
        public float texture_multiplier;
        public String[] local_names;
        public String[] recent_names;
    }

    public static class MsgGenerateCurrencyTextureData {
        public int status;
        public int texture_id;
        public int width;
        public int height;
        public String[] texts;
        public float texture_multiplier;
    }

    public static class MsgGetHighscoresData {
        public int request_id;
        public int leaderboard_id;
    };

    public static class MsgHighscoresData {
        public int requestId;
        public int status;
        public String[] names;
        public int[] scores;
    }

    public static class MsgNewHighScoreShareImageData {
        public float[] font_chars;
        public int[] font_color;
        public float font_rotation;
        public String theme_asset_path;
        public String doodler_asset_path;
        public String font_asset_path;
        public String generated_file_path;
    }

    public static class MsgSubmitHighscoreData {
        public int score;
        public int game_duration;
        public String player_name;
        public String dev_id;
        public int this_version;
        public int theme_mode;
        public int average_fps;
        public String fault_code_hash;
    }

    /**
     * user_data is typed Object, so any value can travel with a dialog request. The Dialog_
     * constants at the end of this class are int ids of the same kind as alert_dialog_id.
     */
    public static class MsgShowAlertDialogData {
        public String title;
        public String message;
        public String positive_button_text;
        public String neutral_button_text;
        public String negative_button_text;
        public int alert_dialog_id;
        public Object user_data;
    }

    public static class MsgDoesFileExistData {
        public String filename;
        public boolean file_exists;
    }

    public static class MsgAdStatusData {
        public int adTypesAvailable;
        public int adTypeSelected;
        public int status;
    }

    public static class MsgShowAdData {
        public int adType;
        public int status;
    }

    public static class MsgQueryProductSkusData {
        public String[] skus;
    }

    public static class MsgProductSkuStatusData {
        public int status;
        public SkuData[] skus;
    }

    public static class MsgIAPPurchaseItemData {
        public String sku;
        public int status;
    }

    public static class MsgIAPTransactionData {
        public String sku;
        public int status;
    }

    public static class MsgNewsPanelRequestData {
        public boolean metadata_only;
    }

    public static class MsgNewsPanelResultData {
        public int news_id;
        public int image_length;
        public String news_link;
        public Buffer image;
        public int status;
    }

    public static class MsgNavigateUrlData {
        public String url;
    }

    public static class MsgAchievementsStatusData {
        public AchievementData[] achievements;
    }

    /**
     * Holds properties as two parallel arrays in which keys[i] pairs with values[i]. The map
     * constructor builds the arrays from a Map, and toMap rebuilds a Map from them.
     */
    public static class MsgSyncPropertiesData {
        /**
         * Uses zero-length arrays rather than null, so toMap on a default instance returns an
         * empty map.
         */
        public MsgSyncPropertiesData() {
            this.keys = new String[0];
            this.values = new SyncVariant[0];
        }
        /**
         * Copies entries in the map's key iteration order, so a two-entry map gives two-element
         * arrays with each value at its key's index. An empty map gives zero-length arrays, and a
         * null map throws at data.size().
         */
        public MsgSyncPropertiesData(Map<String, SyncVariant> data){
            this.keys = new String[data.size()];
            this.values = new SyncVariant[data.size()];
            int index = 0;
            for (Iterator<String> i = data.keySet().iterator(); i.hasNext(); ) {
                this.keys[index] = i.next();
                this.values[index] = data.get(this.keys[index]);
                index++;
            }
        }
        Map<String, SyncVariant> toMap() {
            Map<String, SyncVariant> result = new HashMap<String, SyncVariant>();
            // If either array is null or their lengths differ, nothing is copied and an empty map
            // is returned rather than an index error. A key that appears twice ends up with the
            // value at its later index, because put replaces the earlier entry.
            if ( (keys != null) && (values != null) && (keys.length == values.length) ){ // Self-check
                for (int i=0; i<keys.length; i++) {
                    result.put(keys[i], values[i]);
                }
            }
            return result;
        }
        public String keys[];
        public SyncVariant values[];
        /**
         * This field is package-private and neither constructor sets it, so it starts false until
         * code in this package assigns it.
         */
        boolean executeWriteOperation;
    }

    public static class MsgIconBadgeData {
        int numericInfo;
    }

    public static class MsgServicesStatusData {
        public boolean connecting;
        public boolean connected;
        public boolean user_declined;
    }

    public static class MsgAndroidSupportInfoData {
        public int numberOfSessions;
        public int totalPlayTime;
        public int numberOfAchievements;
        public String inventory;
    }
    public static class MsgSupportMessageData {
        public String message_text;
    }

    public static class MsgShareMessageData {
        public String value;
        public int shareType;

        /**
         * These are static ints shared by all instances, 0 for score and 1 for level-up, and they
         * are kept separate from the per-instance shareType field.
         */
        public static int typeScore = 0;
        public static int typeLevelUp = 1;
        public String image;
    }

    // Alert dialog ids
    public static final int Dialog_PermissionStorageSuggest = 1000001;
    public static final int Dialog_PermissionStorageDeny = 1000002;
    public static final int Dialog_RestoreInventorySuggest = 1000003;
    public static final int Dialog_RestoreInventorySuggestAgain = 1000004;
}
