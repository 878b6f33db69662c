package tr.gov.evnovia.ui.profile

import com.google.gson.reflect.TypeToken

import tr.gov.evnovia.api.response.unit.UserActiveUnitChangeResponse

/**
 * Gives Gson the target type for the decrypted unit-change payload.
 */
internal class UserActiveUnitChangeResponseToken : TypeToken<UserActiveUnitChangeResponse?>()
