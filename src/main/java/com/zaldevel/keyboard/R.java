package com.zaldevel.keyboard;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_additional_settings = 2131427357;
        public static int activity_backup_settings = 2131427358;
        public static int activity_buttons_settings = 2131427359;
        public static int activity_clipboard_cells_settings = 2131427360;
        public static int activity_color_scheme_settings = 2131427361;
        public static int activity_external_keyboard_more = 2131427362;
        public static int activity_external_keyboard_settings = 2131427363;
        public static int activity_feedback_settings = 2131427364;
        public static int activity_gestures_settings = 2131427365;
        public static int activity_hotkey_edit = 2131427366;
        public static int activity_main = 2131427367;
        public static int activity_recognition_settings = 2131427368;
        public static int activity_settings = 2131427369;
        public static int activity_system_settings = 2131427370;
        private layout() {}
    }

    public static final class xml {
        public static int method = 2131820544;
        public static int provider_paths = 2131820545;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131623965;

        public static int key_backspace = 2131623994;
        public static int key_shift = 2131624004;
        public static int key_enter = 2131623998;
        public static int key_period = 2131624002;
        public static int key_comma = 2131623995;
        public static int key_space = 2131624005;
        public static int key_emoji = 2131623997;
        public static int key_language_switch = 2131623999;
        public static int key_settings = 2131624003;
        public static int key_voice = 2131624007;
        public static int key_voice_active = 2131624008;

        public static int key_symbols = 2131624006;
        public static int key_letters = 2131624000;

        public static int key_copy = 2131623996;
        public static int key_paste = 2131624001;

        public static int settings_title = 2131624125;

        public static int about_version_format = 2131623963;

        public static int main_choose_button = 2131624025;
        public static int main_enable_button = 2131624026;
        public static int main_settings_button = 2131624027;
        public static int main_welcome_body = 2131624028;
        public static int main_welcome_title = 2131624029;

        public static int subtype_english = 2131624129;
        public static int subtype_russian = 2131624130;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165329;
        private drawable() {}
    }

    public static final class color {
        public static int keyboard_background = 2131034212;
        public static int key_background = 2131034208;
        public static int key_background_pressed = 2131034209;
        public static int key_active_background = 2131034207;
        public static int key_text = 2131034211;
        public static int key_border = 2131034210;
        private color() {}
    }

    public static final class style {
        public static int Theme_ZaldevelKeyboard = 2131690132;
        private style() {}
    }

    public static final class id {
        public static int stickyFocusTimeoutInput = 2131231210;

        public static int stickyFocusEnabledCheckbox = 2131231209;

        public static int changelogButton = 2131230832;

        public static int descriptionButton = 2131230871;

        public static int enterSoundSpinner = 2131230911;

        public static int otherSoundSpinner = 2131231090;

        public static int lettersSymbolsSoundSpinner = 2131230991;

        public static int insertionSoundCheckbox = 2131230978;

        public static int recordingSoundCheckbox = 2131231121;

        public static int soundVolumeLabel = 2131231189;

        public static int soundVolumeSeekBar = 2131231190;

        public static int recordingSoundVolumeLabel = 2131231122;

        public static int recordingSoundVolumeSeekBar = 2131231123;

        public static int recordingStartSoundSpinner = 2131231124;

        public static int recordingStopSoundSpinner = 2131231125;

        public static int recordingVibrationCheckbox = 2131231126;

        public static int backspaceSoundSpinner = 2131230811;

        public static int saveKeySoundsButton = 2131231142;

        public static int saveSystemSettingsButton = 2131231145;

        public static int doubleEnterSendCheckbox = 2131230885;

        public static int doubleEnterSendTimeoutInput = 2131230886;

        public static int suppressZeroPlusHintCheckbox = 2131231218;

        public static int gesturesSettingsButton = 2131230941;

        public static int versionText = 2131231276;

        public static int aboutButton = 2131230734;
        public static int aboutVersionText = 2131230735;
        public static int faqButton = 2131230918;

        public static int recognitionSettingsButton = 2131231119;

        public static int keyboardHeightSpinner = 2131230985;

        public static int styleSpinner = 2131231213;

        public static int backupSettingsButton = 2131230812;

        public static int createBackupButton = 2131230859;
        public static int restoreBackupButton = 2131231130;
        public static int externalKeyboardSettingsButton = 2131230916;

        public static int physicalKeyboardOverrideCheckbox = 2131231106;

        public static int savePhysicalKeyboardOverrideButton = 2131231143;

        public static int disableLoggingCheckbox = 2131230881;
        public static int clearLogsCheckbox = 2131230839;
        public static int createLogButton = 2131230860;

        public static int backspaceRepeatIntervalInput = 2131230810;

        public static int doubleSpacePeriodCheckbox = 2131230887;

        public static int doubleSpacePeriodTimeoutInput = 2131230888;

        public static int longPressGraceTimeoutInput = 2131230998;

        public static int fastWordDeleteCheckbox = 2131230919;

        public static int fastWordDeleteIntervalInput = 2131230920;

        public static int fastWordDeleteThresholdInput = 2131230921;

        public static int autoSpaceCheckbox = 2131230808;

        public static int colorSchemeSettingsButton = 2131230848;

        public static int fontColorSpinner = 2131230935;

        public static int backgroundColorSpinner = 2131230809;

        public static int emojiBackgroundColorSpinner = 2131230905;

        public static int settingsWindowColorCheckbox = 2131231175;

        public static int settingsWindowColorSpinner = 2131231176;

        public static int saveColorSchemeButton = 2131231140;

        public static int googleRadio = 2131230949;

        public static int whisperRadio = 2131231284;

        public static int gigaamRadio = 2131230944;

        public static int polzaAiRadio = 2131231108;

        public static int grokRadio = 2131230954;

        public static int grokKeyLinkButton = 2131230952;

        public static int geminiRadio = 2131230940;

        public static int geminiKeyLinkButton = 2131230939;

        public static int gigachatRadio = 2131230947;

        public static int gigachatKeyLinkButton = 2131230945;

        public static int selectLanguagesButton = 2131231168;

        public static int selectedLanguagesSummary = 2131231171;

        public static int autoCheckUpdatesCheckbox = 2131230804;

        public static int checkUpdatesButton = 2131230833;

        public static int saveRecognitionButton = 2131231144;

        public static int buttonsSettingsButton = 2131230822;
        public static int clipboardHistoryCheckbox = 2131230845;
        public static int clipboardCellsButton = 2131230843;
        public static int additionalSettingsButton = 2131230791;

        public static int clipboardCellsContainer = 2131230844;
        public static int saveClipboardCellsButton = 2131231139;

        public static int hapticFeedbackCheckbox = 2131230957;

        public static int hapticStrengthSpinner = 2131230958;

        public static int feedbackSettingsButton = 2131230922;

        public static int alwaysShowDigitsCheckbox = 2131230796;

        public static int hotkeyListContainer = 2131230966;
        public static int addHotkeyButton = 2131230790;
        public static int saveHotkeyButton = 2131231141;

        public static int supportAuthorButton = 2131231217;

        public static int grokPodcastButton = 2131230953;

        public static int gigachatPodcastButton = 2131230946;

        public static int systemSettingsButton = 2131231220;

        public static int hotkeyNameInput = 2131230967;
        public static int hotkeyActionSpinner = 2131230965;
        public static int recordComboButton = 2131231120;
        public static int cancelHotkeyButton = 2131230823;
        public static int deleteHotkeyButton = 2131230869;

        public static int container = 2131230851;
        public static int titleText = 2131231254;
        public static int bodyText = 2131230818;
        public static int enableButton = 2131230906;
        public static int chooseButton = 2131230836;
        public static int settingsButton = 2131231174;
        public static int subscribeButton = 2131231216;
        public static int moreOptionsButton = 2131231034;
        public static int serviceRadioGroup = 2131231173;
        public static int insertOnSecondGestureCheck = 2131230977;
        public static int silenceTimeoutInput = 2131231181;
        public static int phoneticIntervalInput = 2131231105;
        public static int phoneticAnnouncementCheckbox = 2131231104;
        public static int dynamicSection = 2131230896;
        private id() {}
    }
}
