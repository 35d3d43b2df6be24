package co.dalnorex.terra.backend.models

/**
 * Neither the SDK nor the API fills this section yet.
 */
class ActivityLevelSample
