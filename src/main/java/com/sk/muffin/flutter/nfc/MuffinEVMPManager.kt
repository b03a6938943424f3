/*
 * Wraps an EVMP member-card client so the rest of the app can await its results. Each client call
 * takes an EVMPCallback, and suspendCancellableCoroutine turns it into a suspend function that
 * resumes with whatever getBody delivers. The device's sdk id is kept in dataStore under
 * PrefKey.STR_EVMP_SDK_ID. initCardState compares that stored id with the server's id and then
 * resets, registers, re-enrolls or syncs, and registerCard relies on the id it leaves behind.
 * Results are mapped into EVMPdata, and the onPause, onResume and destroy methods pass lifecycle
 * events on to the client.
 */
package com.sk.muffin.flutter.nfc

import android.content.Intent
import androidx.activity.ComponentActivity
import com.sk.muffin.BuildConfig
import com.sk.muffin.dataStore
import com.sk.muffin.datastore.PrefKey
import com.sk.muffin.ext.blockingGet
import com.sk.muffin.ext.blockingSet
import com.sk.muffin.flutter.model.EVMPdata
import com.sk.muffin.ui.activity.EvmpNfcTagActivity
import com.fenlera.vezsdklib.data.EVMPUserInfo
import com.fenlera.vezsdklib.keep.EVMPCallback
import com.fenlera.vezsdklib.keep.EVMPCardReRegisterResult
import com.fenlera.vezsdklib.keep.EVMPCardRegisterResult
import com.fenlera.vezsdklib.keep.EVMPClient
import com.fenlera.vezsdklib.keep.EVMPRegisterResult
import com.fenlera.vezsdklib.keep.EVMPResult
import com.fenlera.vezsdklib.keep.EVMPResultCode
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.random.Random

/**
 * The activity builds the client and is also the context of the NFC tag intent in useCard.
 */
class MuffinEVMPManager(private val context: ComponentActivity) {

    private val spId = "YOUR_SP_ID"

    private val appKey = "YOUR_APP_KEY"

    private val encKey = "YOUR_ENC_KEY"

    /**
     * The "dev" flavor, matched in any case, selects the development server, and every other
     * flavor selects production.
     */
    private val client: EVMPClient = EVMPClient(context).apply {
        serverType = if (BuildConfig.FLAVOR.equals("dev", ignoreCase = true)) {
            EVMPClient.SERVER_DEVELOPMENT
        } else {
            EVMPClient.SERVER_PRODUCTION
        }
    }

    /**
     * EVMP_ALREADY_COMPLETED counts as success, so repeating a step still stores the id and
     * returns normally.
     */
    private val successCodes = arrayOf(EVMPResultCode.EVMP_SUCCESS, EVMPResultCode.EVMP_ALREADY_COMPLETED)

    /**
     * For example, stored "A" and server "B" runs a reset, then re-enrollment with "B". Stored
     * null and server null runs a register. Stored "A" and server "A" runs a sync. Stored null and
     * server "B" skips the reset and re-enrolls with "B".
     */
    suspend fun initCardState(serverSdkId: String?): EVMPdata {
        var clientSdkId = loadSdkId()
        Timber.d("EVMP getRegisteredCardNumber client id : $clientSdkId , server id : $serverSdkId")
        if (clientSdkId != null && clientSdkId != serverSdkId) {
            val resetResult = resetSdk()
            // A failed reset returns at once, so the stale id stays stored and no register or
            // re-enrollment is tried.
            if (resetResult.statusCode !in successCodes) {
                return EVMPdata(
                    statusCode = resetResult.statusCode,
                    statusMessage = resetResult.resultMessage,
                    cardNumber = null,
                    sdkId = null,
                )
            }
            // Clearing both the store and the local variable makes the next comparison treat the
            // device as having no id.
            saveSdkId(null)
            clientSdkId = null
        }

        if (serverSdkId == null) {
            val registerResult = registerSdk()
            if (registerResult.statusCode in successCodes) {
                // The id is stored only on a success code; the returned sdkId still comes from
                // sdkInfo whatever the status.
                saveSdkId(registerResult.sdkId)
            }
            return EVMPdata(
                statusCode = registerResult.statusCode,
                statusMessage = registerResult.resultMessage,
                cardNumber = null,
                sdkId = registerResult.sdkInfo?.sdkId,
            )
        } else if (clientSdkId != serverSdkId) {
            // The server's id is passed in, so the device takes on that identity and stores it
            // only if re-enrollment succeeds.
            val reResult = reEnrollmentMemberCard(serverSdkId)
            if (reResult.statusCode in successCodes) {
                saveSdkId(serverSdkId)
            }
            return EVMPdata(
                statusCode = reResult.statusCode,
                statusMessage = reResult.resultMessage,
                cardNumber = reResult.cardList.lastOrNull()?.cardNo,
                sdkId = reResult.sdkInfo?.sdkId,
            )
        } else {
            // This branch writes nothing to the store, and a null sync result gives an EVMPdata
            // with every field null.
            val syncResult = syncSdk(clientSdkId)
            return EVMPdata(
                statusCode = syncResult?.statusCode,
                statusMessage = syncResult?.resultMessage,
                cardNumber = syncResult?.cardList?.lastOrNull()?.cardNo,
                sdkId = syncResult?.sdkInfo?.sdkId,
            )
        }
    }

    suspend fun registerCard(): EVMPdata {
        // This throws unless an id is already stored, so initCardState must have run and
        // registered first.
        val sdkId = loadSdkId() ?: throw IllegalStateException("EVMP sdk not registered")
        val result = enrollmentMemberCard(sdkId)
        return EVMPdata(
            statusCode = result.statusCode,
            statusMessage = result.resultMessage,
            cardNumber = result.cardNo,
            sdkId = sdkId,
        )
    }

    suspend fun useCard(cardNumber: String): EVMPdata {
        Timber.d("EVMP use card number : $cardNumber")

        val intent = Intent(context, EvmpNfcTagActivity::class.java)
        // The coroutine suspends until the client calls back. The EvmpNfcTagActivity intent is
        // handed to the client for the tag step.
        return suspendCancellableCoroutine { continuation ->
            // 결제 요청
            client.memberCardTransaction(cardNumber, intent, object : EVMPCallback<EVMPResult> {
                override fun getBody(result: EVMPResult) {
                    Timber.d("EVMP useCard status : ${result.statusCode} ${result.resultMessage}")
                    // Only the status is reported, so cardNumber and sdkId are always null here.
                    continuation.resume(EVMPdata(
                        statusCode = result.statusCode,
                        statusMessage = result.resultMessage,
                        cardNumber = null,
                        sdkId = null,
                    ))
                }
            })
        }
    }

    fun onPause() {
        // Any exception from the client is discarded, so callers get no sign of failure.
        runCatching {
            client.onPause()
        }
    }

    fun onResume() {
        runCatching {
            client.onResume()
        }
    }

    fun destroy() {
        runCatching {
            client.destroy()
        }
    }

    private suspend fun registerSdk(): EVMPRegisterResult {
        val info = EVMPUserInfo()

        // Each registration gets a fresh transaction id from makeTid.
        val tid: String = makeTid()

        return suspendCancellableCoroutine { continuation ->
            client.registerSdk(info, spId, appKey, encKey, tid, object : EVMPCallback<EVMPRegisterResult> {
                override fun getBody(result: EVMPRegisterResult) {
                    Timber.d("EVMP registerSdk status : ${result.statusCode} ${result.resultMessage}")
                    Timber.d("EVMP registerSdk id : ${result.sdkInfo?.sdkId}")
                    continuation.resume(result)
                }
            })
        }
    }

    /**
     * Both the id sent and the result received may be null, so callers must handle a null result.
     */
    private suspend fun syncSdk(sdkId: String?): EVMPCardReRegisterResult? {
        return suspendCancellableCoroutine { continuation ->
            client.syncSdk(spId, appKey, encKey, sdkId, object : EVMPCallback<EVMPCardReRegisterResult> {
                override fun getBody(result: EVMPCardReRegisterResult?) {
                    Timber.d("EVMP syncSdk result : ${result?.statusCode} ${result?.resultMessage}")
                    Timber.d("EVMP syncSdk result : ${result?.sdkInfo?.sdkId} ")
                    Timber.d("EVMP syncSdk cardList : ${result?.cardList?.map { it.cardNo }} ")
                    continuation.resume(result)
                }
            })
        }
    }


    /**
     * Unlike the other calls, reset sends only spId and appKey, without encKey or an sdk id.
     */
    private suspend fun resetSdk(): EVMPResult {
        return suspendCancellableCoroutine { continuation ->
            // 단말내부 sdk 고유id 및 card id 초기화
            client.resetSdk(spId, appKey, object : EVMPCallback<EVMPResult> {
                override fun getBody(result: EVMPResult) {
                    Timber.d("EVMP resetSdk status : ${result.statusCode} ${result.resultMessage}")
                    continuation.resume(result)
                }
            })
        }
    }

    /**
     * The id is passed in from initCardState, unlike enrollmentMemberCard, which uses the stored
     * id.
     */
    private suspend fun reEnrollmentMemberCard(sdkId: String?): EVMPCardReRegisterResult {
        val info = EVMPUserInfo()
        return suspendCancellableCoroutine { continuation ->
            // 카드 사전 발급 요청
            client.memberCardReEnrollment(info, spId, appKey, sdkId, encKey, object : EVMPCallback<EVMPCardReRegisterResult> {
                override fun getBody(result: EVMPCardReRegisterResult) {
                    Timber.d("EVMP reEnrollmentMemberCard status : ${result.statusCode} ${result.resultMessage}")
                    Timber.d("EVMP reEnrollmentMemberCard cardList : ${result.cardList?.map { it.cardNo }}")
                    continuation.resume(result)
                }
            })
        }
    }

    /**
     * This takes no spId, appKey or encKey, only the user info and the stored id.
     */
    private suspend fun enrollmentMemberCard(sdkId: String): EVMPCardRegisterResult {
        val info = EVMPUserInfo()
        return suspendCancellableCoroutine { continuation ->
            // 카드 사전 발급 요청
            client.memberCardEnrollment(info, sdkId, object : EVMPCallback<EVMPCardRegisterResult> {
                override fun getBody(result: EVMPCardRegisterResult) {
                    Timber.d("EVMP enrollmentMemberCard status : ${result.statusCode} ${result.resultMessage}")
                    Timber.d("EVMP card : ${result.cardNo}")
                    continuation.resume(result)
                }
            })
        }
    }

    // registerSdk 시 전달하는 고유 transaction id
    private fun makeTid(): String {
        // The id is spId, then 12 date digits, then 6 random digits. For example, nextInt
        // returning 42 pads to "000042". The bound is exclusive, so the random part runs from
        // 000000 to 999998.
        val dateFormat = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
        val random = Random.nextInt(999_999).toString().padStart(6, '0')

        return spId + dateFormat.format(Date()) + random
    }

    private fun saveSdkId(id: String?) {
        // initCardState calls this with null right after a successful reset.
        dataStore.blockingSet(PrefKey.STR_EVMP_SDK_ID, id)
    }

    private fun loadSdkId(): String? {
        // A null return means no id is stored, which initCardState and registerCard each handle in
        // their own way.
        return dataStore.blockingGet(PrefKey.STR_EVMP_SDK_ID)
    }
}
