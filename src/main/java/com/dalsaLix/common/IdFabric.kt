package com.dalsaLix.common

/**
 * The app's own ids, one range per kind so that they never meet each other or the core's:
 * recycler view types, menu item ids, custom types (limit dialogs, sticker placeholders, menu
 * buttons), hint ids, activity request codes and service notification ids.
 */
object IdFabric {

    /** View types of the rows that the app's adapters build. */
    object ViewTypes {
        const val ALL_DIALOGS_TAB_FLOATING_ACTION_BUTTONS = 1000
        const val ANIMATED_HEADER = 1001
        const val BOTTOM_SHEET_HEADER = 1002
        const val CHECK_BOX_CELL = 1003
        const val CIRCLE_ICON_TEXT_OPTIONS = 1004
        const val CREATE_NEW = 1005
        const val DAYS_PROGRESS = 1006
        const val DIALOGS_SORTING_TAB = 1007
        const val EXCLUDED_CHAT = 1008
        const val FEATURE_CELL = 1009
        const val FORMATTING_ITEM_CONFIG = 1010
        const val GLOBAL_STATE = 1011
        const val HEADER_CELL = 1012
        const val HEADER_CELL_WITH_COUNTER = 1013
        const val HEADER_WITH_LOTTIE = 1014
        const val HINT_HEADER = 1015
        const val ICON_SECTION = 1016
        const val MAIN_TAB_CONFIG = 1017
        const val MESSAGES_FILTER = 1018
        const val MESSAGES_FILTER_ACTION = 1019
        const val MESSAGES_FILTER_ENABLED_STATUS = 1020
        const val MESSAGES_FILTER_NAME = 1021
        const val MESSAGES_FILTER_WORD = 1022
        const val MINI_APP = 1023
        const val MINI_APP_PINNED = 1024
        const val MINI_APP_PLACEHOLDER = 1025
        const val NOTIFICATIONS_CHECK_CELL = 1026
        const val NOTIFICATIONS_CHECK_CELL_WITH_ICON = 1027
        const val RADIO_CELL = 1028
        const val RADIO_CELL_WITH_RIGHT_ICON = 1029
        const val RED_TEXT_ACTION = 1030
        const val REORDERED_TEXT_OPTIONS = 1031
        const val SECTION_DESCRIPTION = 1032
        const val SECTION_SPACE = 1033
        const val SLIDE_INT_CHOOSE_CELL = 1034
        const val STABLE_CONNECTION_HERO = 1035
        const val SUB_ITEM_BOTTOM = 1036
        const val SUB_ITEM_GAP = 1037
        const val SUB_ITEM_MIDDLE = 1038
        const val SUB_ITEM_TOP = 1039
        const val SUGGESTED_MESSAGES_FILTER = 1040
        const val TEXT_BUTTON = 1041
        const val TEXT_CELL = 1042
        const val TEXT_CHECK_BOX_CELL = 1043
        const val TEXT_CHECK_CELL = 1044
        const val TEXT_CHECK_CELL_2 = 1045
        const val TEXT_INFO_PRIVACY_CELL = 1046
        const val TEXT_INPUT_CELL = 1047
        const val TEXT_SETTINGS_CELL = 1048
        const val TODO_TASK_ITEM = 1049
        const val TODO_TASK_PLACEHOLDER = 1050
        const val TOP_PADDING = 1051
        const val DIVIDER_CELL = 1052
        const val CHAT_ATTACH_ALERT_BUTTON = 1053
        const val CONTEXT_MENUS_CHOOSER = 1054
        const val DIALOG_TYPES_CHOOSER = 1055
        const val MESSAGE_OWNER_CHOOSER = 1056
    }

    /** Ids of action bar and popup menu items. */
    object Menu {
        const val ADD_ITEM = 2000
        const val AI = 2001
        const val AI_ASK = 2002
        const val AI_BOT = 2003
        const val AI_HIDE_SUMMARY = 2004
        const val AI_SUMMARIZE = 2005
        const val BOOKMARKS = 2006
        const val BOOKMARKS_CREATE_TOPIC = 2007
        const val DELETE = 2008
        const val EDIT = 2009
        const val GO_TO_ORIGINAL = 2010
        const val MESSAGE_COPY_IMAGE = 2011
        const val MESSAGE_DELETE_FROM_CACHE = 2012
        const val MESSAGE_EDIT_TEMPLATE = 2013
        const val MESSAGE_FORWARD_CLOUD = 2014
        const val MESSAGE_FORWARD_VIBER = 2015
        const val MESSAGE_FORWARD_WHATSAPP = 2016
        const val MESSAGE_FORWARD_WHATSAPP_BUSINESS = 2017
        const val MESSAGE_SAVE_AS = 2018
        const val MESSAGE_SAVE_CLOUD = 2019
        const val OPTIONS = 2020
        const val SAVE = 2021
        const val SEARCH = 2022
        const val SETTINGS = 2023
        const val SHARE = 2024
        const val TODO_CREATE_TASK = 2025
        const val TODO_REMIND = 2026
        const val TOGGLE_HIDDEN_CHATS = 2027
        const val TRANSLATE = 2028
        const val TTS_LISTEN = 2029
    }

    /** Types that the app adds to the core's limit dialogs, sticker views and menus. */
    object CustomType {
        const val FORK_STICKER_TYPE_GENERAL = 3000
        const val FORK_STICKER_TYPE_SEARCH = 3001
        const val ICON_MENU_CLOSE = 3002
        const val QR_BOTTOM_SHEET_SHARE_TODO_FOLDER = 3003
        const val SUMMARY_REQUESTS_LIMIT = 3004
        const val TEXT_TO_SPEECH_REQUESTS_LIMIT = 3005
        const val TODO_FOLDERS_LIMIT = 3006
        const val TODO_LIMITS = 3007
        const val TODO_TASKS_LIMIT = 3008
        const val VOICE_TO_TEXT_REQUESTS_LIMIT = 3009
    }

    /** Ids of the hints shown over a view. */
    object Hint {
        const val AI_CHAT_APPLY_RESPONSE = 4000
        const val AI_CHAT_ATTACH_HISTORY = 4001
        const val AI_CHAT_SETTINGS = 4002
    }

    /** Request codes of activity results and pending intents. */
    object RequestCode {
        const val CHAT_HISTORY_EXPORT_DIRECTORY = 5000
        const val CHAT_HISTORY_EXPORT_RESUME = 5001
        const val DELETE_OWN_MESSAGES_RESUME = 5002
    }

    /** Ids of the foreground services' notifications. */
    object ServiceNotifications {
        const val CHAT_HISTORY_EXPORT = 6000
        const val DELETE_OWN_MESSAGES = 6001
    }

    /** Ids of the local messages that the app draws into a chat; the AI summary is one. */
    object Message {
        const val SUMMARY = -7000
    }
}
