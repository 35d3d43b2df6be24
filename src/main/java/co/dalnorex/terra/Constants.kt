package co.dalnorex.terra

/* DevID to be passed when init'ing the service */
internal const val DEVID = "co.dalnorex.dev.id"

/* Key for the stored developer ID */
internal const val TERRA_DEV_ID = "co.dalnorex.co.devid"

/* Key to set the scheduler to ON or OFF state */
internal const val SCHEDULER_ON_KEY = "co.dalnorex.scheduler.on"

/* 20 mins in ms */
internal const val TWENTY_MINUTES = 20 * 60 * 1000L

/* 15 mins in ms */
internal const val FIFTEEN_MINUTES = 15 * 60 * 1000L

/* 8 hours in ms */
internal const val EIGHT_HOURS: Long = 8 * 60 * 60 * 1000L

/* HC key to retrieve & set for delta changes */
internal const val HC_CHANGES_TOKEN = "co.dalnorex.terra.health.connect.changes.token"

/* Activity timer key */
internal const val ACTIVITY_TIMER = "co.dalnorex.activity.timer"

/* Daily timer key */
internal const val DAILY_TIMER = "co.dalnorex.daily.timer"

/* Sleep timer key */
internal const val SLEEP_TIMER = "co.dalnorex.sleep.timer"

/* Body timer key */
internal const val BODY_TIMER = "co.dalnorex.body.timer"

/* Nutrition timer key */
const val NUTRITION_TIMER = "co.dalnorex.nutrition.timer"

/* The last time we sent new data to Terra */
internal const val LAST_UPDATE = "co.dalnorex.last.update"

/* The last time we sent new data to Terra specifically for steps */
internal const val LAST_STEPS_UPDATE = "co.dalnorex.last.steps.update"

/* The last value of steps when we synced to terra */
internal const val LAST_STEPS_VALUE = "co.dalnorex.last.steps.value"

/* Subscribed types key */
internal const val SUBSCRIBED_TYPES = "co.dalnorex.subscribed.types.google.fit"

/* Key to remember what permissions to ask for if custom permissions are set*/
internal const val HC_CUSTOM_PERMISSIONS = "co.dalnorex.googlefit.custom.permissions"

/* API URL for the Terra API */
internal const val BASE_URL = "https://api.dalnorex.co/v2"

/* Key to check if we are actively using the FSL sdk */
internal const val TERRA_ENABLE_FSL_SDK = "co.dalnorex.terra.fslsdk"

/* Key for starting the FSL sdk scan from background */
internal const val TERRA_FSL_SCAN_FROM_BACKGROUND = "co.dalnorex.terra.fslsdkscan"
